// Stand-in for the host agent API: what a locationCheck extension creates; the agent runs it on
// the profile of every job before the job.
package com.ibm.cic.agent.core.api;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ILocationCheck {

    IStatus run(IProfile profile, IAgentJobType jobType, IProgressMonitor monitor);
}
