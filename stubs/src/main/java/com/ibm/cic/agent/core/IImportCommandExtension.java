// Stand-in for the host agent API: what an importCommand extension creates; the agent's import
// command calls it for the install location of its type.
package com.ibm.cic.agent.core;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IImportCommandExtension {

    IStatus executeImport(Agent agent, IProgressMonitor monitor, Profile profile, Properties props);

    IStatus executeImport(Agent agent, IProgressMonitor monitor, String installLocation, Properties props);
}
