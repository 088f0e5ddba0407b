/*
 * Runs as an agent location check. For install, modify, update, rollback and uninstall jobs on a
 * profile with an import-enabled offering, it builds a SyncLocation for the install location and
 * performs up to three checks in order: base product and offering validation, offering
 * synchronization, and, for rollback only, fix synchronization. A later check runs only while the
 * status is still OK, so at most one failure is reported. Failures become nested multi-statuses
 * built by the construct helpers from Messages strings, with WARNING severity for uninstall and
 * ERROR otherwise. The result is logged unless the agent is silent, and then returned.
 */
package com.ibm.ws.resync.internal;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.api.IAgentJobType;
import com.ibm.cic.agent.core.api.ILocationCheck;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.sync.core.SyncLocation;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * ResyncCheckInFlow checks a location in three steps:
 * <ol>
 * <li>Checks location on its installed offerings/packages/prereqs with those available in associated repositories.
 * <li>Checks whether the installed offerings are in sync with those available in associated repositories.
 * <li>For rollback, checks location on its previously installed fixes with those available in repositories.
 * </ol>
 * 
 * A "failing" status reported with relevant information would be only one of these three cases.
 *
 */
public class ResyncCheckInFlow implements ILocationCheck {

	private static final Logger log = Logger.getLogger(ResyncCheckInFlow.class);
	
    /**
     * Plug-in id stamped on every Status this class creates, including the cancel status.
     */
    public static final String pluginId = "com.ibm.ws.sync.core"; //$NON-NLS-1$

    /**
     * Separator passed to MultiStatusUtil.getFailureMessage and placed after the top message in
     * log text.
     */
    private static final String NEWLINE = "\n"; //$NON-NLS-1$

	public ResyncCheckInFlow() {
	}

	public IStatus run(IProfile profile, IAgentJobType jobType, IProgressMonitor monitor) {
		IStatus retStatus = Status.OK_STATUS;
		
        // skip the check when the agent skips installation
        if (Agent.getInstance().isSkipInstall()) {
            // Skipped installs return OK at once, without any logging.
            return retStatus;
        }
        
        // Run location check only when hitting install or modify or update or rollback or uninstall job type, with profile that has been imported and is to be enabled
		if ((jobType.isInstall() || jobType.isModify() || jobType.isUpdate() || jobType.isRollback() || jobType.isUninstall()) && ResyncUtil.hasImportedEnabledOfferings(profile)) {

			// Cancellation is checked only here, before any work; the later steps never look at
			// the monitor again.
			if (monitor.isCanceled()) {
				return new Status(IStatus.CANCEL, pluginId, Messages.OperationCancelled);
			}

			// For rollback job type, configure the repository group before checking
			if (jobType.isRollback()) {
				// The repository group is configured before the SyncLocation is built, so the
				// checks below run against it.
				Agent.getInstance().configureRepositoryGroup(monitor);
			}

			/*
			 * 1. AES checks whether all prereqs of product or optional component installed, exist in one of associated repos.
			 */
			log.debug("Run in-flow resync check on location " + profile.getInstallLocation());
			// This one instance carries the results of performCheck into requiresSynchronization,
			// getOfferingsToInstall and getOutOfSyncFixes. Steps 2 and 3 therefore run only after
			// performCheck, because a validation error leaves the status non-OK.
			SyncLocation syncLoc = new SyncLocation(profile.getInstallLocation());
			//validate the location and do the checks
			if (syncLoc.validateLocation().getSeverity() == IStatus.ERROR) {
				log.debug("Base product is not found in " + profile.getInstallLocation());
				//base product definition missing
				if (jobType.isUninstall()) {
					// Uninstall reports a WARNING with the uninstall detail texts; every other job
					// type reports an ERROR.
					retStatus = constructPackageGroupNotAvailableStatus(IStatus.WARNING, true, profile.getProfileId());
				} else {
					retStatus = constructPackageGroupNotAvailableStatus(IStatus.ERROR, false, profile.getProfileId());
				}
			} else {
				IStatus result = syncLoc.performCheck(monitor, true, false);
				// Only ERROR severity is a failure; a WARNING result leaves retStatus OK, so step
				// 2 still runs.
				if (result.getSeverity() == IStatus.ERROR) {
					log.debug("Error occurred when looking up " + profile.getInstallLocation());
					//list all offerings with invalid versions (if any).
					SyncLocation.InstalledOffering[] invalidOfferings = syncLoc.getOfferingsWithInvalidVersions();
					
					// When specific offerings have invalid versions, a packaged message wraps the
					// failure text; otherwise the raw failure text alone is reported.
					if (invalidOfferings != null && invalidOfferings.length > 0) {
						log.debug("Detected required products or components with different version.");
						
						if (jobType.isUninstall()) {
							retStatus = constructOfferingsWithInvalidVersionsMainStatus(IStatus.WARNING, true, invalidOfferings, result);
						} else {
							retStatus = constructOfferingsWithInvalidVersionsMainStatus(IStatus.ERROR, false, invalidOfferings, result);
						}					
					} else {
						//list all message
						if (jobType.isUninstall()) {
							// All failure messages in result are flattened into a single status,
							// joined by NEWLINE.
							retStatus = getStatus(IStatus.WARNING, MultiStatusUtil.getFailureMessage(result, NEWLINE));
						} else {
							retStatus = getStatus(IStatus.ERROR, MultiStatusUtil.getFailureMessage(result, NEWLINE));
						}
					}
				}	
			}
			
			/*
			 * 2. AES checks whether all Offerings installed are in sync with latest offerings defined in one of associated repos.
			 */
			if (retStatus.isOK()) {
				
				// Both conditions must hold; a location that needs synchronization but has no
				// offerings to install passes this step.
				if (syncLoc.requiresSynchronization() && syncLoc.getOfferingsToInstall().length > 0) {
                    log.debug("Location " + profile.getInstallLocation() + " requires synchronization.");
					String[] offeringNotInSync = syncLoc.getAllOfferingsOutOfSync();
						
					//jobType = UNINSTALL
					if (jobType.isUninstall()) {                                
						retStatus = constructOfferingsNotInSyncMainStatus(IStatus.WARNING, true, profile.getProfileId(), offeringNotInSync);	
						//jobType != UNINSTALL
					} else {
						retStatus = constructOfferingsNotInSyncMainStatus(IStatus.ERROR, false, profile.getProfileId(), offeringNotInSync);		 
					}
				}
			}
	    		
			/*
			 * 3. [iFix support] AES checks whether all fixes installed for installed offerings, are in sync with corresponding fixes for those offerings in associated repos.
			 */
	    	if (retStatus.isOK()) {
	    		// Runs for rollback only and always uses WARNING, so a fix mismatch warns but does
	    		// not block.
	    		if (jobType.isRollback() && syncLoc.getOutOfSyncFixes().length > 0) {
					retStatus = constructFixesNotInSyncStatus(IStatus.WARNING, profile.getProfileId(), syncLoc.getOutOfSyncFixes());
	        	}	
	    	}
		}
    	
    	// log the status only when the agent is not in silent mode
    	if (!Agent.getInstance().isSilentMode()) {
	    	// Only ERROR and WARNING are logged; an OK result produces no log entry.
	    	if (retStatus.getSeverity() == IStatus.ERROR) {
	    		log.error(getLogMessage(retStatus));
	    	} else if (retStatus.getSeverity() == IStatus.WARNING) {
	    		log.warning(getLogMessage(retStatus));
	    	}
	    		
    	}
    	
		return retStatus;
	}
	
	private String getLogMessage(IStatus status) {
		// Starts with the top message and a newline, then appends each direct child's flattened
		// failure text. For example, a main status with two children yields the main line followed
		// by the two children's texts.
		StringBuilder msg = new StringBuilder((status.getMessage())+NEWLINE);
		
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			for (int i=0; i<children.length; i++) {
				msg.append(MultiStatusUtil.getFailureMessage(children[i], NEWLINE));
			}
		}
		return msg.toString();
	}

	/**
	 * Builds a two-level status: a main message chosen by job type and offering count, with one
	 * child holding result's flattened failure text.
	 */
	private IStatus constructOfferingsWithInvalidVersionsMainStatus(int severity, boolean isJobUninstall, SyncLocation.InstalledOffering[] offeringNotInSyncList, IStatus result) {
		String mainMessage = null;
		CicMultiStatus sMain = null;	
    	
    	// Only exactly one offering selects the singular text; null, empty or several offerings
    	// select the plural.
    	boolean isOnePackageNotInSync = (offeringNotInSyncList != null && offeringNotInSyncList.length == 1);
		
		if (isJobUninstall) {
			if (isOnePackageNotInSync) {
				mainMessage = Messages.UninstallResyncCheck_package_notInSync;
		    } else {
				mainMessage = Messages.UninstallResyncCheck_packages_notInSync;
		    }
		} else {
			if (isOnePackageNotInSync) {
				mainMessage = Messages.InflowResyncCheck_package_notInSync;
		    } else {
				mainMessage = Messages.InflowResyncCheck_packages_notInSync;
		    }
		}
		
	   	sMain = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, mainMessage));
    	sMain.add(getStatus(severity, MultiStatusUtil.getFailureMessage(result, NEWLINE)));
    	
    	return sMain;
	}
	
    /**
     * Builds a main status with two children: the detail_1 text, and a nested list of the
     * out-of-sync offering ids. The singular or plural texts follow the same count rule as above.
     */
    private IStatus constructOfferingsNotInSyncMainStatus(int severity, boolean isJobUninstall, String profileId, String[] offeringNotInSyncList) {
        String mainMessage = null;
        String detailMessage = null;
        CicMultiStatus sMain = null;
        IStatus sDetail_offeringList = null;
        
    	// For example, ["a"] picks the package texts, while ["a","b"] picks the packages texts.
    	boolean isOnePackageNotInSync = (offeringNotInSyncList != null && offeringNotInSyncList.length == 1);
		
		if (isJobUninstall) {
			if (isOnePackageNotInSync) {
				mainMessage = Messages.UninstallResyncCheck_package_notInSync;
				detailMessage = Messages.InflowResyncCheck_package_notInSync_detail_1;
		    } else {
				mainMessage = Messages.UninstallResyncCheck_packages_notInSync;
				detailMessage = Messages.InflowResyncCheck_packages_notInSync_detail_1;
		    }
		} else {
			if (isOnePackageNotInSync) {
				mainMessage = Messages.InflowResyncCheck_package_notInSync;
				detailMessage = Messages.InflowResyncCheck_package_notInSync_detail_1;
		    } else {
				mainMessage = Messages.InflowResyncCheck_packages_notInSync;
				detailMessage = Messages.InflowResyncCheck_packages_notInSync_detail_1;
		    }
		}
		
    	sDetail_offeringList = constructOfferingsNotInSyncDetailStatus(severity, profileId, offeringNotInSyncList);

    	sMain = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, mainMessage));
    	sMain.add(getStatus(severity, detailMessage));
    	sMain.add(sDetail_offeringList);
    	
    	return sMain;
    }
    
    /**
     * A null or empty list returns an empty multi-status from createMultiStatus. Otherwise it
     * returns a status headed by detail_2, bound with the profile id, with one child per offering
     * id in list order.
     */
    private IStatus constructOfferingsNotInSyncDetailStatus(int severity, String profileId, String[] offeringNotInSyncList) {
    	String detailMessage = ""; //$NON-NLS-1$
    	CicMultiStatus detailStatus = Statuses.ST.createMultiStatus();

    	boolean isOnePackageNotInSync = (offeringNotInSyncList != null && offeringNotInSyncList.length == 1);
		
		if ((offeringNotInSyncList != null && offeringNotInSyncList.length > 0)) {
	    	if (isOnePackageNotInSync) {
	    		detailMessage = NLS.bind(Messages.InflowResyncCheck_package_notInSync_detail_2, profileId);
	    	} else {
	    		detailMessage = NLS.bind(Messages.InflowResyncCheck_packages_notInSync_detail_2, profileId);
	    	}
	    	
	    	detailStatus = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, detailMessage));
	    	
	    	for (int i=0; i<offeringNotInSyncList.length; i++) {
				detailStatus.add(getStatus(severity, offeringNotInSyncList[i]));
			}
	    	
	    	return detailStatus;
		}
		return detailStatus;
    }
    
    /**
     * Builds the tree main(profile id) → [detail_1(profile id), detail_2 → [detail_3, detail_4]].
     * Only detail_3 and detail_4 depend on whether the job is an uninstall.
     */
    private IStatus constructPackageGroupNotAvailableStatus(int severity, boolean isJobUninstall, String profileId) {
    	String mainMessage = NLS.bind(Messages.InflowResyncCheck_packageGroupNotAvailable, profileId); 
    	String detailMessage_1 = NLS.bind(Messages.InflowResyncCheck_packageGroupNotAvailable_detail_1, profileId);
    	String detailMessage_2 = Messages.InflowResyncCheck_packageGroupNotAvailable_detail_2;
    	String detailMessage_3 = ""; //$NON-NLS-1$
    	String detailMessage_4 = ""; //$NON-NLS-1$
    	
		if (isJobUninstall) {
			detailMessage_3 = Messages.UninstallResyncCheck_packageGroupNotAvailable_detail_3;
			detailMessage_4 = Messages.UninstallResyncCheck_packageGroupNotAvailable_detail_4;
		} else {
			detailMessage_3 = Messages.InflowResyncCheck_packageGroupNotAvailable_detail_3;
			detailMessage_4 = Messages.InflowResyncCheck_packageGroupNotAvailable_detail_4;
		}
    	
    	CicMultiStatus detailStatus_2 = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, detailMessage_2));
    	detailStatus_2.add(getStatus(severity, detailMessage_3));
    	detailStatus_2.add(getStatus(severity, detailMessage_4));
    	
    	CicMultiStatus mainStatus = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, mainMessage));
    	mainStatus.add(getStatus(severity, detailMessage_1));
    	mainStatus.add(detailStatus_2);
    	
		return mainStatus;
    }
    
    /**
     * The detail line, bound with the profile id, comes first, followed by one child per
     * out-of-sync fix id.
     */
    private IStatus constructFixesNotInSyncStatus(int severity, String profileId, String[] fixesNotInSync) {
    	CicMultiStatus mainStatus = Statuses.ST.createMultiStatusFromStatus(getStatus(severity, Messages.IFixCheck_notInSync));
    	mainStatus.add(getStatus(severity, NLS.bind(Messages.IFixCheck_notInSyncDetail, profileId)));
    	
    	for (int i=0; i<fixesNotInSync.length; i++) {
    		mainStatus.add(getStatus(severity, fixesNotInSync[i]));
    	}
    	
    	return mainStatus;
    }

    /**
     * Every status built here carries pluginId and no exception.
     */
    private IStatus getStatus(int severity, String message) {
    	return new Status(severity, pluginId, message);
    }
}
