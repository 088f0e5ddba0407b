package com.ibm.ws.resync.internal;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.sync.core.SyncEngine;
import com.ibm.ws.sync.core.SyncLocation;
import com.ibm.ws.sync.core.internal.SyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class for performing multi-location resynchronization on offerings not in sync with the configured repositories.
 * The locations passed to the constructor are first validated with <code>validateRepositories</code>; the
 * <code>performMultiSynchronization</code> method then synchronizes those locations whose repositories are available.
 * 
 * The progress monitor passed in should be initialized to hold progress for the overall resynchronization all locations. 
 * The resynchronization to each location is done in its entirety under a progress monitor that represents an equal fraction 
 * of the progress space of the passed in progress monitor.
 */
public class MultiSyncEngine {

	public static final String pluginId = "com.ibm.ws.resync.internal.MultiSyncEngine"; //$NON-NLS-1$
	private static final Logger log = Logger.getLogger(MultiSyncEngine.class);
	
	private List syncLocations; // the locations to be synchronized together
	/**
	 * Filled only by validateRepositories and never cleared. performMultiSynchronization iterates
	 * only this list, so calling it before validation synchronizes nothing.
	 */
	private List syncLocsWithRepos = new ArrayList(); // the locations whose required repositories are available
	
	private boolean repositoryError = Boolean.FALSE;
	
	/**
	 * Constructor method.
	 * @param syncLocations the list of <code>SyncLocation</code> objects to be validated and synchronized
	 */
	public MultiSyncEngine(List syncLocations) {
		
		if (syncLocations != null)
			this.syncLocations = syncLocations;
		
	}
	
	/**
	 * This method retrieves and validates repository definitions for all the previously identified synchronizable locations.  
	 * 
	 * Offerings without an available repository are collected over all locations and reported in a single status.
	 * @param monitor the progress monitor passed in should be initialized to hold progress for the overall repository validation of all locations. 
	 * The repository validation of each location is done in its entirety under a progress monitor that represents an equal fraction of the progress 
	 * space of the passed in progress monitor.
	 * @return the status. If all set, OK. Or the multi status listing the offerings without a repository, or a cancel status. 
	 * <code>SyncLocation.performCheck</code> should have been run before this method is invoked.
	 */
	public IStatus validateRepositories(IProgressMonitor monitor) {
		IStatus validateStatus = new Status(IStatus.OK, pluginId, ""); //$NON-NLS-1$
		List offeringsWithoutRepository = null;
		
		if (syncLocations.size() > 0) {
			// Each location gets an equal slice of the monitor. With 4 locations, each recheck
			// runs under a quarter of the total work.
			SplitProgressMonitor spm = new SplitProgressMonitor(monitor, Messages.RepositoryValidationProgressText, syncLocations.size());

			for (Iterator rlIter = syncLocations.iterator(); rlIter.hasNext();) {
				boolean canceled = Boolean.FALSE;
							
				// 1. for each location, recheck its repositories
				SyncLocation aLoc = (SyncLocation) rlIter.next();

				log.debug("Need to validate: " + aLoc.getLocation()); //$NON-NLS-1$
				IStatus status = aLoc.recheckRepositories(spm.next());
				
				// 2. If required repositories are not available, collect the offerings without a repository
				if (!status.isOK()) {
					log.debug("Required repositories not available: " + aLoc.getLocation()); //$NON-NLS-1$

					if (offeringsWithoutRepository == null)
						offeringsWithoutRepository = new ArrayList();
					
					// Merges without duplicates, so an offering missing a repository in several
					// locations is reported once, in first-seen order.
					addNewElementsToList(Arrays.asList(aLoc.getAllOfferingsWithoutARepository()), offeringsWithoutRepository); 
				} else {
					// 3. Otherwise, add the location to syncLocsWithRepos
					syncLocsWithRepos.add(aLoc);
				}
				
				// Cancellation is checked only after a location's recheck finishes. The cancel
				// status replaces anything collected so far.
				if (monitor.isCanceled()) {
					log.debug("User cancels repository validation."); //$NON-NLS-1$
					canceled = Boolean.TRUE;
				}
				
				if (canceled) {
					return new Status(IStatus.CANCEL, pluginId, Messages.OperationCancelled);
				}
			}
			
			// 4. construct multi-status whose children are the offerings not matching any of the repositories
			if (offeringsWithoutRepository != null && offeringsWithoutRepository.size() > 0) {
				// A location whose recheck fails but that lists no offerings is excluded from
				// syncing, yet the returned status stays OK.
				validateStatus = Statuses.ST.createMultiStatus(IStatus.ERROR, Messages.RepositoryValidationError_Packages);
				addChildrenToMultiStatus((CicMultiStatus)validateStatus, offeringsWithoutRepository);
			}
			
			spm.done();
		}
		
		return validateStatus;
	}
	
	/**
	 * Perform synchronization for all previously repository-validated locations, using the SyncEngine, for each location.
	 * 
	 * Errors reported by the engine are collected per location and reported together.
	 * @param monitor the progress monitor passed in should be initialized to hold progress for the overall resynchronization of all locations. 
	 * The resynchronization to each location is done in its entirety under a progress monitor that represents an equal fraction of the progress 
	 * space of the passed in progress monitor.
	 * @return the status. If all set, OK. Or the multi status of all errors/success all locations
	 * @see #validateRepositories(IProgressMonitor)
	 */
	public IStatus performMultiSynchronization(IProgressMonitor monitor) {
		IStatus syncStatus = new Status(IStatus.OK, pluginId, ""); //$NON-NLS-1$
		List errors, successes;
		
		// Reset on each call so hasRepositoryError reflects only this run.
		repositoryError = Boolean.FALSE;
		
		// 1. Perform sync on syncLocsWithRepos
		if (syncLocsWithRepos.size() > 0) {
			errors = new ArrayList();
			successes = new ArrayList();
			
			SplitProgressMonitor spm = new SplitProgressMonitor(monitor, Messages.ResyncProgressText, syncLocsWithRepos.size());
			SyncEngine engine = new SyncEngine(Agent.getInstance());
			
			boolean canceled = Boolean.FALSE;
			
			for (Iterator rlIter = syncLocsWithRepos.iterator(); rlIter.hasNext();) {				
				SyncLocation aLoc = (SyncLocation) rlIter.next();
				
				// Locations that need no resync take no progress slice. The monitor may then reach
				// full progress only at spm.done().
				if (aLoc.requiresReSynchronization()) {
					log.debug("Need to resync: " + aLoc.getLocation()); //$NON-NLS-1$
					
					// run the same backstop check before performing the resynchronization to make sure that the 
					// agent requirement is met
					IStatus status = SyncUtil.checkAgentRequirement(aLoc, true);
					
					if (status.isOK()) {
						status = engine.performSynchronization(aLoc, spm.next());
						// Becomes true once any location's engine run returns an error and stays true
						// for the rest of the run.
						repositoryError = (repositoryError || !status.isOK());
					}
					
					if (!status.isOK()) {
						log.debug("Errors in resynchronization: " + aLoc.getLocation()); //$NON-NLS-1$
						log.status(status);

						// 2. Otherwise, report the errors for this location
						errors.add(Statuses.ST.createMultiStatusWithChild(status, aLoc.getLocation()));
					} else {
						log.debug("Success in resynchronization: " + aLoc.getLocation()); //$NON-NLS-1$
						
						// report successes as location that has been successfully resynced
						successes.add(aLoc.getLocation());
					}
				}
				
				// Cancellation is checked between locations. Results gathered so far are returned
				// with CANCEL severity instead of their own.
				if (monitor.isCanceled()) {
					log.debug("User cancels resynchronization."); //$NON-NLS-1$
					canceled = Boolean.TRUE;
				}
				
				if (canceled) {					
					CicMultiStatus cancelStatus = Statuses.ST.createMultiStatus(IStatus.CANCEL, Messages.OperationCancelled);
					// list the locations with errors and successes so far under the cancel status
					if (!errors.isEmpty()) {
						cancelStatus.add(addChildrenToMultiStatus(Statuses.ST.createMultiStatus(IStatus.CANCEL, Messages.ResyncError_Locations), errors, IStatus.CANCEL));
						// Empty INFO status used as a blank separator between the error and
						// success groups.
						cancelStatus.add(new Status(IStatus.INFO, pluginId, "")); //$NON-NLS-1$
					}
					
					if (!successes.isEmpty()) {
						cancelStatus.add(addChildrenToMultiStatus(Statuses.ST.createMultiStatus(IStatus.CANCEL, Messages.ResyncSuccess_Locations), successes, IStatus.CANCEL));
					}
					
					return cancelStatus;
				}
			}
			
			if (!errors.isEmpty()) {
				// If every location succeeds, syncStatus stays OK. Successes are listed only when
				// at least one error exists.
				syncStatus = Statuses.ST.createMultiStatus(IStatus.ERROR, ""); //$NON-NLS-1$
				
				((CicMultiStatus) syncStatus).add(addChildrenToMultiStatus(Statuses.ST.createMultiStatus(IStatus.ERROR, Messages.ResyncError_Locations), errors));
				if (!successes.isEmpty()) {
					((CicMultiStatus) syncStatus).add(new Status(IStatus.INFO, pluginId, "")); //$NON-NLS-1$
					((CicMultiStatus) syncStatus).add(addChildrenToMultiStatus(Statuses.ST.createMultiStatus(IStatus.INFO, Messages.ResyncSuccess_Locations), successes, IStatus.INFO));
				}
			}
			
			spm.done();
		}

		return syncStatus;		
	}
	
	/**
	 * True only after validateRepositories found at least one location whose repositories are
	 * available.
	 */
	public boolean hasSynchronizableLocations() {
		return (syncLocsWithRepos.size() > 0);
	}
	
	/**
	 * Add new elements from fromList to toList. 
	 * toList is updated with new elements added and is returned.
	 */
	protected List addNewElementsToList(List fromList, List toList) {
		for (int i=0; i<fromList.size(); i++) {
			if (!toList.contains(fromList.get(i))) 
				toList.add(fromList.get(i));
		}
		
		return toList;
	}
	
	/**
	 * Defaults String children to ERROR severity.
	 */
	protected CicMultiStatus addChildrenToMultiStatus(CicMultiStatus parent, List children) {
		return addChildrenToMultiStatus(parent, children, IStatus.ERROR);
	}
	
	/**
	 * String children become statuses of the given severity. IStatus children keep their own
	 * severity. Anything else is silently dropped.
	 */
	protected CicMultiStatus addChildrenToMultiStatus(CicMultiStatus parent, List children, int childrenSeverity) {		
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Object child = iter.next();
			if (child instanceof String) {
				parent.add(new Status(childrenSeverity, pluginId, (String) child));
			} else if (child instanceof IStatus) {
				parent.add((IStatus)child);
			}
		}
		return parent;
	}

	public boolean hasRepositoryError() {
		return repositoryError;
	}
}
