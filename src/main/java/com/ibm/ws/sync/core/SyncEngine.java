package com.ibm.ws.sync.core;

import com.ibm.cic.agent.core.AbstractJob;
import com.ibm.cic.agent.core.AbstractVariableSubstitution;
import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.AgentUtil;
import com.ibm.cic.agent.core.CacheLocationManager;
import com.ibm.cic.agent.core.CommandRecorder;
import com.ibm.cic.agent.core.InstallJob;
import com.ibm.cic.agent.core.ModifyJob;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.RollbackJob;
import com.ibm.cic.agent.core.UninstallJob;
import com.ibm.cic.agent.core.UpdateOfferingJob;
import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.cmd.CmdLine;
import com.ibm.cic.common.core.definitions.LanguageCode;
import com.ibm.cic.common.core.model.ExtensionCategory;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.utils.LicenseUtils;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.core.utils.OutputFormatter;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.sync.core.internal.Messages;
import com.ibm.ws.sync.core.internal.SyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class SyncEngine {

	private final Agent agent;

	private static final Logger log = Logger.getLogger(SyncEngine.class);

	/**
	 * Construct a SyncEngine with the associated agent
	 * 
	 * @param agent
	 */
	public SyncEngine(Agent agent) {
		log.debug("SyncEngine enter");
		this.agent = agent;
		log.debug("SyncEngine exit");
	}

	/**
	 * Performs a multi-offering synchronization from the syncLocation directory
	 * 
	 * @param syncLocation
	 *            the location to synchronize a profile with
	 * @param monitor
	 *            IProgressMonitor
	 * @return the status of the synchronization
	 */
	public IStatus performSynchronization(SyncLocation syncLocation, IProgressMonitor monitor) {
		return performSynchronization(syncLocation, monitor, null);
	}

	/**
	 * Performs a multi-offering synchronization from the syncLocation directory
	 * 
	 * @param syncLocation
	 *            the location to synchronize a profile with
	 * @param monitor
	 *            IProgressMonitor
	 * @param props
	 *            the Properties to set to the profile
	 * @return the status of the synchronization
	 */
	public IStatus performSynchronization(SyncLocation syncLocation, IProgressMonitor monitor, Properties props) {
		log.debug("SyncEngine.performSynchronization enter");
		log.info(Messages.ImportLogStart);
		boolean skipInstall = agent.isSkipInstall();
		String diskSpaceCheck = System.getProperty("cic.override.disk.space"); //$NON-NLS-1$
		String resyncCheckFlag = System.getProperty(SyncConstants.RESYNCCHECK_DISABLE_PROPERTY, Boolean.FALSE.toString());
		CommandRecorder commandRecorder = agent.getCommandRecorder();

		CicMultiStatus status = Statuses.ST.createMultiStatus();
		status.addAll(validateSyncLocation(syncLocation));
		if (status.isErrorOrCancel()) {
			monitor.done();
			return status;
		}
		// Verify that state of what is on disk is really what IM thinks it is
		if (!syncLocation.requiresSynchronization()) {
			// Do nothing if the offerings in the directory match what IM thinks is installed in the profile
			if (isCmdLineMode()) { // log message to stdout if need be
				outputNoSyncRequired(syncLocation);
			}
			monitor.done();
			log.debug("SyncEngine.PerformSynchronization exit"); //$NON-NLS-1$
			return status;
		}
		// A one-element array serves as the out parameter that getProfile fills.
		Profile[] syncProfile = new Profile[1];
		// get the profile from the syncLocation -- will get it from syncLocation if it exists or
		// create a new one
		status.addAll(getProfile(syncLocation, syncProfile, props));
		if (status.isErrorOrCancel()) {
			monitor.done();
			return status;
		}
		// Job creation gets 2 of 6 parts of the monitor and job execution gets 4.
		SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] { 2, 4 });
		log.info(Messages.ImportLogJobCreation);
		SyncJobs syncJobs = new SyncJobs(syncProfile[0], syncLocation);
		// Job creation errors stop the run before any agent setting is overridden.
		status.addAll(syncJobs.createSyncJobs(spm.next()));
		if (status.isErrorOrCancel()) {
			monitor.done();
			return status;
		}
		AbstractJob[] uninstallJobs = syncJobs.getUninstallSyncJobs();
		AbstractJob[] installJobs = syncJobs.getInstallSyncJobs();
		AbstractJob[] modifyJobs = syncJobs.getModifyJobs();

		// executed jobs whose offerings and fixes are unprepared at the end
		ArrayList unprepareJobs = new ArrayList();

		// The command recorder, skipInstall and the two system properties are overridden for the
		// job run and restored further down. The originals were captured at the top of the method
		// so they can be put back.
		agent.setCommandRecorder(null);
		agent.setSkipInstall(true);
		// disable the disk space and resync checks while the jobs run
		System.setProperty("cic.override.disk.space", Boolean.TRUE.toString());
		System.setProperty(SyncConstants.RESYNCCHECK_DISABLE_PROPERTY, Boolean.TRUE.toString());

		double monitorWork = 100;
		// determine the total number of jobs
		double numJobs = uninstallJobs.length + installJobs.length + modifyJobs.length;
		SubMonitor jobsMonitor = SubMonitor.convert(spm.next(), (int) monitorWork);
		// perform uninstalls
		if (uninstallJobs.length > 0) {
			log.start(log.info(Messages.ImportLogExecuteUninstallJobs));
			// determine the amount of progress from the total number of jobs
			double uninstallWork = monitorWork * (uninstallJobs.length / numJobs);

			// numJobs is a double, so the share is a fraction of 100 ticks. Example: 2 uninstall
			// jobs out of 8 give 25 ticks. The int casts truncate, so the three shares can add up
			// to less than 100. numJobs is never zero here, because each phase runs only when its
			// own array is non-empty.
			status.addAll(agent.uninstall(uninstallJobs, jobsMonitor.newChild((int) uninstallWork)));

			// queue the jobs up so that we can call unprepare on offerings and fixes
			unprepareJobs.addAll(Arrays.asList(uninstallJobs));

			log.stop();
		}
		// A new profile is registered with the agent only when something will be installed into
		// it. This happens after the uninstalls and before the installs.
		if (agent.getProfile(syncProfile[0].getProfileId()) == null && installJobs.length > 0) {
			agent.addProfile(syncProfile[0]);
		}

		// perform installs
		if (installJobs.length > 0 && !status.isErrorOrCancel()) {

			List<AgentJob> productJobs = new ArrayList<AgentJob>(installJobs.length);
			List<IOffering> productOfferings = new ArrayList<IOffering>(installJobs.length);
			// filter the jobs for product offering installs ( for cache location validation)
			for (AgentJob job : installJobs) {
				IOffering offering = job.getOffering();
				// skip jobs without an offering, agent offerings and PEK offerings
				if (offering != null && !agent.isAgentOffering(offering) && !LicenseUtils.isPEKOffering(offering)) {
					productJobs.add(job);
					productOfferings.add(offering);
				}

			}
			// validate the cache location is usable
			CacheLocationManager clm = CacheLocationManager.getInstance();

			// A default cache location is derived from the product jobs only when it is neither
			// set by preference nor fixed.
			if (!clm.isSettingCacheLocationByPreference() && clm.isCacheLocationChangeable() && !productJobs.isEmpty()) {
				try {
					clm.setCacheLocation(clm.calculateDefaultCacheLocation(productJobs));
				} catch (AbstractVariableSubstitution.VariableSubstitutionException e) {
					status.add(e.getStatus());
				}
			}

			// validate the cache location when it can be changed
			if (productJobs.size() > 0 && clm.isCacheLocationChangeable() && !status.isErrorOrCancel()) {
				// check the permissions of the cache directory
				status.add(AgentUtil.validateCommonDirectoryPermissions(clm.getCacheLocation()));

				// validate the product jobs are installable to the cache directory
				if (status.isOK()) {
					// isOK is stricter than the error check above, so a permission warning also
					// skips this validation.
					status.add(AgentUtil.validateCacheLocation(installJobs, clm.getCacheLocation(),
							productOfferings.toArray(new IOffering[productOfferings.size()])));
				}
			}

			if (!status.isErrorOrCancel()) {
				log.start(log.info(Messages.ImportLogExecuteInstallJobs));
				// determine the amount of progress from the total number of jobs
				double installWork = monitorWork * (installJobs.length / numJobs);

				status.addAll(agent.install(installJobs, null, null, jobsMonitor.newChild((int) installWork)));

				// mark the installed offerings as imported in the profile data
				setOfferingSyncData(syncProfile[0], installJobs);

				// queue the jobs up so that we can call unprepare on offerings and fixes
				unprepareJobs.addAll(Arrays.asList(installJobs));
				log.stop();
			}
		}
		// skipInstall and the disk space override are restored before the modify jobs. The resync
		// check stays disabled until after them.
		agent.setSkipInstall(skipInstall); // set it back
		// An empty saved value counts as unset, so the property is removed rather than set to "".
		if (diskSpaceCheck != null && diskSpaceCheck.length() > 0) {
			System.setProperty("cic.override.disk.space", diskSpaceCheck);
		} else {
			System.getProperties().remove("cic.override.disk.space"); //$NON-NLS-1$
		}

		// perform modifications
		if (modifyJobs.length > 0 && !status.isErrorOrCancel()) {
			log.start(log.info(Messages.ImportLogExecuteModifyJobs));
			// determine the amount of progress from the total number of jobs
			double modifyWork = monitorWork * (modifyJobs.length / numJobs);

			status.addAll(agent.install(modifyJobs, null, null, jobsMonitor.newChild((int) modifyWork)));

			// queue the jobs up so that we can call unprepare on offerings and fixes
			unprepareJobs.addAll(Arrays.asList(modifyJobs));

			log.stop();
		}
		// resyncCheckFlag defaults to "false", so this always sets the property and never removes
		// it.
		System.setProperty(SyncConstants.RESYNCCHECK_DISABLE_PROPERTY, resyncCheckFlag);
		agent.setCommandRecorder(commandRecorder);
		// If there have been any offerings installed or uninstalled
		if (uninstallJobs.length > 0 || installJobs.length > 0) {
			// Runs that only modify features are not recorded as an import.
			agent.recordImport(SyncConstants.IMPORTED_PREF_VALUE, syncProfile[0], null);
		}

		// Be nice and unprepare everything we prepared
		unprepareJobs.trimToSize();
		// Every job that was executed is unprepared, whether or not the run failed.
		if (!unprepareJobs.isEmpty()) {
			agent.unprepare((AgentJob[]) unprepareJobs.toArray(new AbstractJob[unprepareJobs.size()]), new NullProgressMonitor());
		}

		// remove the profile from the registry if the agent allows it
		if (agent.canRemoveProfile(syncProfile[0]) && !status.isErrorOrCancel()) {
			// The profile is only removed after an error-free run.
			log.info(NLS.bind(Messages.ImportLogRemoveProfile, syncProfile[0].getProfileId()));
			agent.removeProfile(syncProfile[0]);
		}

		if (isCmdLineMode() && !status.isErrorOrCancel()) {
			outputCompletedJobs(syncLocation, installJobs, modifyJobs);
		}

		monitor.done();
		log.info(Messages.ImportLogFinished);
		log.debug("SyncEngine.performSynchronization exit");
		return status;
	}

	/**
	 * A null location yields a single InitializationError. Otherwise a missing repository for any
	 * offering is an error.
	 */
	protected CicMultiStatus validateSyncLocation(SyncLocation syncLocation) {
		CicMultiStatus status = Statuses.ST.createMultiStatus();
		if (syncLocation != null) {

			status.add(syncLocation.verifyImportProfile());
			for (String offeringsWithoutARepository : syncLocation.getAllOfferingsWithoutARepository()) {
				status.add(Statuses.ERROR.get(Messages.NoRepositoryFound, new Object[] { offeringsWithoutARepository }));
			}
		} else {
			status.add(Statuses.ERROR.get(Messages.InitializationError, new Object[0]));
		}
		return status;
	}

	/**
	 * Mark the offerings of the jobs as imported in the profile user data
	 * 
	 * @param profile
	 * @param selectedJobs
	 */
	private void setOfferingSyncData(Profile profile, AbstractJob[] selectedJobs) {
		log.debug("SyncEngine.setOfferingSyncData enter");
		for (AbstractJob selectedJob : selectedJobs) {
			IOffering offering = selectedJob.getOffering();
			if (offering != null) {
				String offeringId = offering.getIdentity().getId();
				// Set the 'cic.imported' user data of the offering to WAS
				profile.setOfferingUserData(SyncConstants.IMPORTED_PREF_KEY, SyncConstants.IMPORTED_PREF_VALUE, offeringId);
			}
		}
		// User data is saved once after all offerings are tagged. It is saved even when no job had
		// an offering.
		profile.saveUserData(new NullProgressMonitor());
		log.debug("SyncEngine.setOfferingSyncData exit");
	}

	/**
	 * Create a new profile for the synchronization
	 * 
	 * @param offering
	 * @param installLocation
	 * @param newProfile
	 * @return the status of setting the install location
	 */
	private IStatus createNewProfile(IOffering offering, String installLocation, Profile[] newProfile) {
		log.debug("SyncEngine.createNewProfile enter");
		newProfile[0] = Profile.makeNewImportProfileForOffering(offering);
		IStatus locationStatus = newProfile[0].setInstallLocation(installLocation);
		// On failure the out slot is cleared and the NL setting is skipped.
		if (!locationStatus.isOK()) {
			newProfile[0] = null;
			log.error(locationStatus.getMessage());
			return locationStatus;
		}
		newProfile[0].setData("cic.selector.nl", LanguageCode.ENGLISH.getId());
		log.debug("SyncEngine.createNewProfile exit");
		return locationStatus;
	}

	/**
	 * Method to find the profile from syncLocation, otherwise create a new one
	 * 
	 * @param syncLocation
	 * @param profile
	 * @return CicMultiStatus Object containing errors if any
	 */
	private CicMultiStatus getProfile(SyncLocation syncLocation, Profile[] profile, Properties props) {
		log.debug("SyncEngine.getProfile enter");
		CicMultiStatus status = Statuses.ST.createMultiStatus();
		IProfile syncProfile = syncLocation.getProfile();
		if (syncProfile != null) {
			profile[0] = (Profile) syncProfile;
			if (props != null) {
				addPropertiesToProfile(profile, props, status);
			}
			return status;
		}
		IOffering baseOffering = syncLocation.getBaseOffering();
		// Without an existing profile, a base offering is needed to create one. Each offering
		// lacking a repository is reported as its own error.
		if (baseOffering == null) {
			for (String offeringsWithoutARepository : syncLocation.getAllOfferingsWithoutARepository()) {
				status.add(Statuses.ERROR.get(Messages.NoRepositoryFound, new Object[] { offeringsWithoutARepository }));
			}
			return status;
		}
		status.add(createNewProfile(baseOffering, syncLocation.getLocation(), profile));
		if (props != null) {
			addPropertiesToProfile(profile, props, status);
		}
		log.debug("SyncEngine.getProfile exit");
		return status;
	}

	private void addPropertiesToProfile(Profile[] profile, Properties props, CicMultiStatus status) {
		if (profile[0] != null) {
			for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Each key and value must be a String or the cast throws. Properties set before
				// the first failure stay on the profile.
				IStatus dataStatus = profile[0].setData((String) entry.getKey(), (String) entry.getValue());
				// stop at the first property that could not be set
				if (!dataStatus.isOK()) {
					status.add(dataStatus);
					break;
				}
			}
		}
	}

	/**
	 * Whether running in silent, non-console command line mode
	 */
	private boolean isCmdLineMode() {

		// Output goes to stdout only in silent mode without a console.
		if (CmdLine.CL.isSilentMode() && !CmdLine.CL.isConsoleMode()) {
			return true;
		}
		return false;
	}

	private void outputNoSyncRequired(SyncLocation syncLocation) {
		OutputFormatter output = agent.getStdoutBuffer();
		output.appendNTnl(NLS.bind(Messages.CmdImportSyncNotRequired, syncLocation.getLocation()));
	}

	private void outputCompletedJobs(SyncLocation syncLocation, AbstractJob[] installJobs, AbstractJob[] modifyJobs) {
		OutputFormatter output = agent.getStdoutBuffer();
		// The set means an offering or fix that appears in both an install and a modify job is
		// printed once, when the entries are equal.
		Set<IOfferingOrFix> importedSet = new HashSet<IOfferingOrFix>();
		// printing out the list of offerings that were installed or modified
		// in the profile
		for (AbstractJob job : installJobs) {
			importedSet.add(job.getOfferingOrFix());
		}

		for (AbstractJob job : modifyJobs) {
			importedSet.add(job.getOfferingOrFix());
		}
		for (IOfferingOrFix offeringOrFix : importedSet) {
			String packageIdAndVersion = OfferingUtil.getPackageIdVersion(offeringOrFix);
			output.appendNTnl(NLS.bind(Messages.CmdImportedOfferingOrFix, packageIdAndVersion, syncLocation.getLocation()));
		}

	}

	protected AbstractJob createInstallJob(Profile profile, IOfferingOrFix offering, IFeature[] features) {
		log.debug("SyncEngine.createInstallJob enter");
		AbstractJob installJob = new InstallJob(profile, offering, features);
		installJob.setAcceptLicense(true);
		log.debug("SyncEngine.createInstallJob exit");
		return installJob;
	}

	protected AbstractJob createUninstallJob(Profile profile, IOfferingOrFix offering) {
		log.debug("SyncEngine.createUninstallJob enter");
		UninstallJob uninstallJob = new UninstallJob(profile, offering);
		// Add the installed features of the offering to the job
		if (offering instanceof IOffering) {
			// Fixes carry no features, so only offerings get their installed features added.
			Set features = agent.getInstalledFeatures(profile, (IOffering) offering);
			for (Iterator it = features.iterator(); it.hasNext();) {
				uninstallJob.addFeature((IFeature) it.next());
			}
		}
		log.debug("SyncEngine.createUninstallJob exit");
		return uninstallJob;
	}

	protected AbstractJob createRollbackJob(Profile profile, IOfferingOrFix rollbackTo, IOffering rollbackFrom) {
		log.debug("SyncEngine.createRollbackJob enter");
		AbstractJob rollbackJob = new RollbackJob(profile, rollbackTo, rollbackFrom);
		log.debug("SyncEngine.createRollbackJob exit");
		return rollbackJob;
	}

	protected AbstractJob createModifyJob(Profile profile, IOfferingOrFix offering, IFeature[] features) {
		log.debug("SyncEngine.createModifyJob enter");
		ModifyJob modifyJob = null;
		// A null or empty feature array builds the job without an explicit feature list.
		if (features == null || features.length < 1) {
			modifyJob = new ModifyJob(profile, offering);
		} else {
			modifyJob = new ModifyJob(profile, offering, Arrays.asList(features), AgentJob.AgentJobType.MODIFY_JOB);
		}
		log.debug("SyncEngine.createModifyJob exit");
		return modifyJob;
	}

	protected AbstractJob createUpdateJob(Profile profile, IOfferingOrFix offeringOrFix, IFeature[] features) {
		log.debug("SyncEngine.createUpdateJob enter");
		AbstractJob updateJob = null;
		if (offeringOrFix instanceof IOffering) {
			// features must be non-null for offerings, since it is iterated without a check.
			updateJob = new UpdateOfferingJob(profile, (IOffering) offeringOrFix);
			// add each feature
			for (IFeature feature : features) {
				updateJob.addFeature(feature);
			}
			// set offering license to be accepted
			updateJob.setAcceptLicense(true);
		} else { // fixes are installed with an InstallJob
			updateJob = new InstallJob(profile, offeringOrFix);
		}
		log.debug("SyncEngine.createUpdateJob exit");
		return updateJob;
	}

	protected void determineFeaturesToAddRemove(Profile profile, IOffering offering, IFeature[] installedFeatures, List featuresToAdd, List featuresToRemove) {
		log.debug("SyncEngine.determineFeaturesToAddRemove enter");
		if (installedFeatures != null) {
			ModifyJob modifyJob = (ModifyJob) createModifyJob(profile, offering, installedFeatures);
			modifyJob.determineFeaturesToAddRemove(agent, featuresToAdd, featuresToRemove);
		}
		log.debug("SyncEngine.determineFeaturesToAddRemove exit");
	}

	private class SyncJobs {

		private final Profile profile;

		private final SyncLocation syncLocation;

		private final ArrayList uninstallSyncJobs;

		private final ArrayList installSyncJobs;

		private final ArrayList modifyJobs;

		/**
		 * Constructor which sets the variables and creates new lists for the different type of job
		 * 
		 * @param profile
		 * @param syncLocation
		 */
		public SyncJobs(Profile profile, SyncLocation syncLocation) {
			log.debug("SyncEngine.SyncJobs enter");
			this.profile = profile;
			this.syncLocation = syncLocation;
			installSyncJobs = new ArrayList();
			uninstallSyncJobs = new ArrayList();
			modifyJobs = new ArrayList();
			log.debug("SyncEngine.SyncJobs exit");
		}

		/**
		 * Creates the synchronization jobs
		 * 
		 * @param monitor
		 * @return the status of the job creation
		 */
		public CicMultiStatus createSyncJobs(IProgressMonitor monitor) {
			log.debug("SyncEngine.SyncJobs.createSynJobs enter");
			CicMultiStatus createJobStatus = Statuses.ST.createMultiStatus();

			// split the progress monitor up between the different areas
			int numOfferingAndFixesToUninstall = syncLocation.getOfferingsAndFixesToUninstall().length + 1;
			int numOfferingToInstall = syncLocation.getOfferingsToInstall().length + 1;
			int numIFixToInstall = syncLocation.getIFixesToInstall().length + 1;

			// Each weight is the item count plus one, so an empty group still gets a share.
			// Example: 3 uninstalls give weight 4.
			SplitProgressMonitor spm = new SplitProgressMonitor(monitor, new int[] { numOfferingAndFixesToUninstall, numOfferingToInstall, numIFixToInstall });
			// create uninstall jobs
			createJobStatus.add(createSyncUninstallJobs(spm.next()));

			// create the installation jobs
			createJobStatus.addAll(createSyncInstallJobs(spm.next()));

			// trim the list
			uninstallSyncJobs.trimToSize();
			installSyncJobs.trimToSize();
			modifyJobs.trimToSize();

			log.debug("SyncEngine.SyncJobs.createSynJobs exit");
			return createJobStatus;
		}

		/**
		 * Creates the uninstall jobs
		 * 
		 * @param monitor
		 * @return the status of the job creation
		 */
		private IStatus createSyncUninstallJobs(IProgressMonitor monitor) {
			log.debug("SyncEngine.SyncJobs.createSyncUninstallJobs enter");
			IOfferingOrFix[] offeringsAndFixesToUninstall = syncLocation.getOfferingsAndFixesToUninstall();
			// just 1 step if no uninstalls are needed
			if (offeringsAndFixesToUninstall != null && offeringsAndFixesToUninstall.length > 0) {
				// With nothing to uninstall, the task is still begun with one unit so the monitor
				// shows progress.
				monitor.beginTask(Messages.ImportingProgressBarText, offeringsAndFixesToUninstall.length);
				for (IOfferingOrFix element : offeringsAndFixesToUninstall) {
					uninstallSyncJobs.add(createUninstallJob(profile, element));
					monitor.worked(1);
				}
			} else {
				monitor.beginTask(Messages.ImportingProgressBarText, 1);
			}
			monitor.done();
			log.debug("SyncEngine.SyncJobs.createSyncUninstallJobs exit");
			return Status.OK_STATUS;
		}

		/**
		 * @param monitor
		 * @return the status of the job creation
		 */
		private CicMultiStatus createSyncInstallJobs(IProgressMonitor monitor) {
			log.debug("SyncEngine.SyncJobs.createSyncInstallJobs enter");
			SyncLocation.InstalledOffering[] offeringsToInstall = syncLocation.getOfferingsToInstall();
			SyncLocation.InstalledFix[] ifixesToInstall = syncLocation.getIFixesToInstall();
			CicMultiStatus status = Statuses.ST.createMultiStatus();
			boolean baseOfferingFound = syncLocation.isBaseOfferingInSync();
			// Each offering or fix spends two ticks: a prepare child plus one worked, or two
			// worked calls when no repository was found. The +1 per group leaves room when a group
			// is empty. Example: 3 offerings and 1 fix give (4 + 2) * 2 = 12 ticks, 8 of them used
			// by elements.
			SubMonitor installMonitor = SubMonitor.convert(monitor, (offeringsToInstall.length + 1 + ifixesToInstall.length + 1) * 2);
			for (SyncLocation.InstalledOffering element : offeringsToInstall) {
				IOffering repOffering = element.getRepositoryOffering();
				if (repOffering != null) {
					// Only offerings that have a repository copy can supply the base offering. The
					// flag starts from whether the base is already in sync.
					baseOfferingFound = baseOfferingFound || element.isBase(); // check for the base offering

					// Prepare the offering
					status.addAll(agent.prepare(repOffering, ExtensionCategory.ALL, installMonitor.newChild(1)));

					// Check to see if the products in the repository are the same version as the
					// products on disk
					status.addAll(syncLocation.productsVersionMatchCheck(element));

					// Don't add jobs for this offering if there's been errors
					if (StatusUtil.isErrorOrCancel(status)) {
						// The check runs on the accumulated status, not this offering's own
						// result. After the first error, no later offering or fix gets a job,
						// although each is still prepared. This path also skips the worked(1) at
						// the end of the loop, so it uses only one of its two ticks.
						continue;
					}

					IFeature[] installedFeatures = element.getInstalledFeatures();

					IFeature[] importFeatures = element.getImportFeatures();
					IFeature[] installedImportFeatures = element.getInstalledImportFeatures();
					// get the offering from the inventory
					IOffering invOffering = element.getInventoryOffering();
					if (invOffering != null) {
						// if it is a rollback rollback to correct otherwise it will compare the same
						if (repOffering.compareVersion(invOffering) < 0) {
							// The repository copy is older than the inventory, so a rollback job
							// is queued. invOffering is then replaced by the offering found in the
							// install history, so the version comparison below uses that offering
							// instead of the newer inventory one.
							IOffering rollbackOffering = determineRollbackOffering(element, invOffering);
							if (rollbackOffering != null) {
								installSyncJobs.add(createRollbackJob(profile, rollbackOffering, invOffering));
							}
							invOffering = rollbackOffering;
						}
						if (repOffering.compareVersion(invOffering) == 0) {
							// check if there are fixpack features to add
							if (importFeatures.length > 0 && SyncConstants.IMPORTED_PREF_VALUE.equals(profile.getOfferingUserData(SyncConstants.IMPORTED_PREF_KEY, invOffering.getIdentity().getId()))) {
								// Import features are only reconciled for offerings already tagged
								// "WAS" in user data, which setOfferingSyncData writes after
								// installs. Equal counts are taken to mean every import feature is
								// present. Otherwise only the missing ones go into a later modify
								// job.
								if (installedImportFeatures.length != importFeatures.length) {
									ArrayList<IFeature> importFeaturesToAdd = new ArrayList<IFeature>(Arrays.asList(importFeatures));
									importFeaturesToAdd.removeAll(Arrays.asList(installedImportFeatures));
									// Merging the import features into the installed list stops
									// the feature comparison below from scheduling them for
									// removal.
									modifyJobs.add(createModifyJob(profile, repOffering, importFeaturesToAdd.toArray(new IFeature[importFeaturesToAdd.size()])));

								} else { // add the import features to the installed features so that it
									// will work itself out in the ModifyJob
									installedFeatures = SyncUtil.mergeFeatureLists(installedFeatures, installedImportFeatures);
								}
							}
							// same version, so determine the features to add and remove
							ArrayList<IFeature> featuresToAdd = new ArrayList<IFeature>();
							ArrayList<IFeature> featuresToRemove = new ArrayList<IFeature>();
							determineFeaturesToAddRemove(profile, invOffering, installedFeatures, featuresToAdd, featuresToRemove);
							if (!featuresToRemove.isEmpty()) {
								// A modify job that removes features goes into the uninstall list,
								// so it runs in the uninstall phase, before any installs.
								uninstallSyncJobs.add(createModifyJob(profile, repOffering, featuresToRemove.toArray(new IFeature[featuresToRemove.size()])));
							}

							if (!featuresToAdd.isEmpty()) {
								installSyncJobs.add(createModifyJob(profile, repOffering, featuresToAdd.toArray(new IFeature[featuresToAdd.size()])));
							}

						} else {
							// The versions differ, so an update job carries the features found on
							// disk. Fixpack import features follow in a separate modify job that
							// runs after all installs.
							installSyncJobs.add(createUpdateJob(profile, repOffering, installedFeatures));
							// Add a step that will import the fixpack features
							if (importFeatures.length > 0) {
								modifyJobs.add(createModifyJob(profile, repOffering, importFeatures));
							}
						}
					} else {
						// The offering is not in the inventory, so it is freshly installed with
						// the features found on disk.
						installSyncJobs.add(createInstallJob(profile, repOffering, installedFeatures));
						// Add a step that will import the fixpack features
						if (importFeatures.length > 0) {
							modifyJobs.add(createModifyJob(profile, repOffering, importFeatures));
						}
					}
				} else {
					String name = element.getOfferingNameAndVersion();
					if (name == null || "".equals(name)) {
						name = element.getProductName();
					}
					status.add(Statuses.ERROR.get(Messages.NoRepositoryFound, new Object[] { name }));
					// for progress monitoring
					installMonitor.worked(1);
				}
				// keep local state of the progress monitor going!
				installMonitor.worked(1);
			}
			for (SyncLocation.InstalledFix element : ifixesToInstall) {
				IFix repIFix = element.getRepositoryFix();
				if (repIFix != null) {
					// Prepare the fix
					status.addAll(agent.prepare(repIFix, ExtensionCategory.ALL, installMonitor.newChild(1)));
					// Don't add jobs for this fix if there's been errors
					if (!StatusUtil.isErrorOrCancel(status)) {
						// Fixes have no features of their own, so an empty array is passed.
						installSyncJobs.add(createInstallJob(profile, repIFix, new IFeature[0]));
					}
				} else {
					status.add(Statuses.ERROR.get(Messages.NoRepositoryFound, new Object[] { element.getName() }));
					installMonitor.worked(1);
				}
				// keep local state of the progress monitor going!
				installMonitor.worked(1);
			}
			// done with the monitor
			installMonitor.done();
			// no base offering was found and no error has been reported yet
			if (!baseOfferingFound && status.getSeverity() != IStatus.ERROR) {
				// This is added only when nothing else has raised the severity to ERROR, so a
				// missing base offering is not reported twice.
				status.add(Statuses.ERROR.get(Messages.InitializationError, new Object[0]));
			}
			log.debug("SyncEngine.SyncJobs.createSyncInstallJobs exit");
			return status;
		}

		/**
		 * Determines the rollback offering
		 * 
		 * @param instOffering
		 * @param offering
		 * @return the offering to roll back to, or null
		 */
		private IOffering determineRollbackOffering(SyncLocation.InstalledOffering instOffering, IOffering offering) {
			log.debug("SyncEngine.SyncJobs.determineRollbackOffering enter");
			// The history is sorted, and the last entry of the leading run whose four-part
			// version appears on disk is returned. The walk stops at the first version not on
			// disk. The result is null when the first entry is already missing or the history is
			// empty.
			List installedVersions = Arrays.asList(instOffering.getInstalledVersions());
			// passed in offering is just used for identity
			IOffering[] previouslyInstalledOfferings = agent.getInstalledOfferings(profile, offering.getIdentity());
			Arrays.sort(previouslyInstalledOfferings, new SyncLocation.OfferingOrFixComparator());
			IOffering rollbackOffering = null;
			Boolean finished = Boolean.FALSE;
			for (int i = 0; i < previouslyInstalledOfferings.length && !finished; i++) {
				String previousVersion = previouslyInstalledOfferings[i].getVersion().toString();
				previousVersion = SyncUtil.convertInternalVersionToExternalVersion(previousVersion);
				if (installedVersions.contains(previousVersion)) {
					rollbackOffering = previouslyInstalledOfferings[i];
				} else {
					finished = Boolean.TRUE;
				}
			}
			log.debug("SyncEngine.SyncJobs.determineRollbackOffering exit");
			return rollbackOffering;
		}

		/**
		 * @return uninstallSyncJobs
		 */
		public AbstractJob[] getUninstallSyncJobs() {
			return (AbstractJob[]) uninstallSyncJobs.toArray(new AbstractJob[uninstallSyncJobs.size()]);
		}

		/**
		 * @return installSyncJobs
		 */
		public AbstractJob[] getInstallSyncJobs() {
			return (AbstractJob[]) installSyncJobs.toArray(new AbstractJob[installSyncJobs.size()]);
		}

		/**
		 * @return modifyJobs
		 */
		public AbstractJob[] getModifyJobs() {
			return (AbstractJob[]) modifyJobs.toArray(new AbstractJob[modifyJobs.size()]);
		}

	}

	public IAgent getAgent() {
		return agent;
	}

}
