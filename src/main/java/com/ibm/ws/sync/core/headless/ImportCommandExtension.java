package com.ibm.ws.sync.core.headless;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.IImportCommandExtension;
import com.ibm.cic.agent.core.Profile;
import com.ibm.ws.sync.core.SyncEngine;
import com.ibm.ws.sync.core.SyncLocation;
import com.ibm.ws.sync.core.internal.SyncUtil;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This class extends the import command common core interface so that sync tools can execute headless.
 */
public class ImportCommandExtension implements IImportCommandExtension {
    
    public static final String IMPORT_TYPE = "WAS";

    /**
     * This method is called when WAS is the type of install home. It will attempt to execute the 
     * synchronization based on the install location of the profile provided.
     * 
     * @param agent The Agent instance.
     * @param monitor The progress monitor provided by the agent.
     * @param profile The profile whose install location is imported.
     * @param props The properties you provided to isimport.
     * 
     * @return IStatus The status for the sync executed. 
     */
    public IStatus executeImport(Agent agent, IProgressMonitor monitor, Profile profile, Properties props) {
    	// Delegates on the profile's install location, so both entry points run the same steps.
    	return executeImport(agent, monitor, profile.getInstallLocation(), props);
    }

    /**
     * The order matters: the location must validate before the lookup, and the agent check and the
     * engine both take the looked-up location. Only ERROR severity stops the chain. A WARNING or
     * INFO from an earlier step is overwritten by the next step's status and is not returned.
     */
    public IStatus executeImport(Agent agent, IProgressMonitor monitor, String installLocation,
			Properties props) {
		SyncLocation syncLocation = new SyncLocation(installLocation);
        IStatus status = syncLocation.validateLocation();
        
        if (status.getSeverity() == IStatus.ERROR) {
            return status;
        }
        
        status = syncLocation.performLookup(monitor);
        
        if (status.getSeverity() == IStatus.ERROR) {
            return status;
        }
        
        status = SyncUtil.checkAgentRequirement(syncLocation, true);
        if (status.getSeverity() == IStatus.ERROR) {
            return status;
        }
        
        SyncEngine syncEngine = new SyncEngine(agent);
        status = syncEngine.performSynchronization(syncLocation, monitor, props);
        return status;
    }
}
