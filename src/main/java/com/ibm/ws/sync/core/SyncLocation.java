/*
 * Works out what the products at an install location need so that the location's installation
 * profile matches them: offerings and fixes to import, imported entries to remove, and products
 * that cannot be matched. The check methods build two maps and pass both to executeSyncLookup: an
 * inventory map from id to one profile offering or fix, and a repository map from id to a sorted
 * set of versions. executeSyncLookup clears old results, runs performSyncCheck and, when a profile
 * exists, performResyncCheck, then stores sorted arrays in fields. Matched entries are removed
 * from the inventory map, and what is left becomes the uninstall list. The other public methods
 * read those fields, so they reflect the latest lookup.
 */
package com.ibm.ws.sync.core;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.ExtensionCategory;
import com.ibm.cic.common.core.model.FixUtil;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.utils.OfferingProperty;
import com.ibm.cic.common.core.preferences.CicCommonSettings;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.NLS;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.pak.core.utils.IPakUtils;
import com.ibm.ws.pak.core.utils.PakUtils;
import com.ibm.ws.sync.core.api.IInstalledProduct;
import com.ibm.ws.sync.core.internal.Messages;
import com.ibm.ws.sync.core.internal.PakToFeatureMap;
import com.ibm.ws.sync.core.internal.SyncProductVersionMap;
import com.ibm.ws.sync.core.internal.SyncUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * <p>
 * A SyncLocation object will contains InstalledOffering objects of differing products or versions in the specified location. If the location contains installed WebSphere offerings for which there
 * is not currently a WebSphere product version who's identifier matches the current profile, the SyncLocation object will contain the InstalledOffering pseudo-IOffering objects. If the location
 * contains updates for the WebSphere offerings found in the location, the SyncLocation object contains the InstalledFixes that are yet to be installed.
 * </p>
 * <p>
 * The SyncLocation object determines if additional features should be installed to the offerings in the provided imported location. Additionally, the SyncLocation object determines if features
 * installed to the offerings in the provided imported location need to be deleted.
 * </p>
 */
public class SyncLocation {
    /**
     * Install directory given to the constructor; it is used to find the profile, read product and
     * pak data, and build the per-product version maps in InstalledOffering.
     */
    private String location = null;
    /**
     * Offerings to import or re-import, filled by executeSyncLookup and replaced by
     * recheckRepositories; reset keeps it an empty array rather than null.
     */
    private InstalledOffering[] offeringsToInstall = null;
    private InstalledFix[] ifixesToInstall = null;
    /**
     * Profile entries that no installed product or fix claimed and that are user imported; filled
     * only when a profile exists, otherwise it stays empty.
     */
    private IOfferingOrFix[] offeringsAndFixesToUninstall = null;
    /**
     * Products with neither an inventory offering nor a matching repository offering.
     */
    private InstalledOffering[] unknownInstalledOfferings = null;
    /**
     * Grown by addOfferingsWithInvalidVersions from both checks of one lookup; reset empties it
     * between lookups, and recheckRepositories leaves it alone.
     */
    private InstalledOffering[] offeringsWithInvalidVersions = null;
    /**
     * Looked up once in the constructor and may be null, meaning no profile uses this location
     * yet; the resync check, the uninstall list and isUserImported are only reached when it is
     * set.
     */
    private IProfile profile = null;
    /**
     * The self-contained offering for the location, set as a side effect by
     * getOfferingsAndIFixesInProfile, both checks and recheckRepositories; reset does not clear
     * it, so a later lookup can only overwrite it.
     */
    private IOffering baseOffering = null;
    /**
     * Names of installed fixes that no profile fix matched; null until the first lookup because
     * reset does not set it.
     */
    private String[] outofsyncFixes = null;
    private static final Logger log = Logger.getLogger(SyncLocation.class);
    /**
     * Separator between the several IM fix ids that getIMFixId can return in one string.
     */
    private static final String SEMI_COLON = ";";

    /**
     * Constructor that takes in the location of a currently installed WAS product
     * 
     * @param location of installed WAS product
     */
    public SyncLocation(String location) {
        // The profile is found only here, so every later lookup compares against this same profile
        // object; reset then makes the result arrays empty so the getters can be called before any
        // lookup.
        log.debug("SyncLocation enter");
        this.location = location;
        profile = SyncUtil.findExistingProfile(location);
        reset();
        log.debug("SyncLocation exit");
    }

    private void reset() {
        log.debug("SyncLocation.reset enter");

        // Called at the start of each lookup so that results from an earlier run cannot leak into
        // the next; baseOffering and outofsyncFixes are not touched here.
        offeringsToInstall = new InstalledOffering[0];
        ifixesToInstall = new InstalledFix[0];
        offeringsAndFixesToUninstall = new IOfferingOrFix[0];
        unknownInstalledOfferings = new InstalledOffering[0];
        offeringsWithInvalidVersions = new InstalledOffering[0];

        log.debug("SyncLocation.reset exit");
    }

    /**
     * Performs a quick check of the installed products against the user imported offerings and fixes in the inventory, without searching
     * repositories, to determine if Synchronization/ resynchronization is required.
     * This does not get a list of all the offerings/fixes to be installed.
     * 
     * @param monitor
     *            to track the progress and check for cancellation.
     * 
     * @return
     *         A CicMultiStatus object containing warnings if Synchronization/ ReSynchronization is required, error or
     *         ok otherwise.
     */
    public CicMultiStatus performQuickCheck(IProgressMonitor monitor) {
        // Passes an empty repository map and only user-imported inventory entries. With no
        // repository entries getOfferingFromRepository always returns null, so products absent
        // from the inventory become unknown offerings and no fix can be matched in a repository;
        // the result shows whether the imported entries still match the location, not what a full
        // lookup would install.
        return performCheck(monitor, false, true);
    }

    /**
     * Checks the installed products at the location against the inventory and, optionally, the registered repositories.
     * 
     * @param monitor
     *            to track the progress and check for cancellation.
     * @param useRepositories
     *            whether to search repositories for additional products and installable units to import
     * @param importedOfferingsOnly
     *            whether to import only imported installable units within a product's profile
     * 
     * @return A CicMultiStatus object.
     */
    public CicMultiStatus performCheck(IProgressMonitor monitor, boolean useRepositories, boolean importedOfferingsOnly) {
        // Both maps are built fresh on each call because executeSyncLookup removes entries from
        // the inventory map. When importedOfferingsOnly is true the inventory is first filtered by
        // getAllUserImportedOfferingsOrIFixes, so profile entries that were not user imported are
        // treated as absent and cannot reach the uninstall list.
        Hashtable offeringsAndIFixesInRepositories = (!useRepositories) ? new Hashtable() : getAllOfferingsAndFixesInRepositories(monitor);
        Hashtable offeringsAndIFixesInInventory = (!importedOfferingsOnly) ? getOfferingsAndIFixesInProfile() : getAllUserImportedOfferingsOrIFixes(getOfferingsAndIFixesInProfile());
        return executeSyncLookup(monitor, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories);
    }

    /**
     * Drives the lookup of what needs to be Installed/reInstalled during the synchronization process.
     * 
     * @param monitor
     *            to track the progress and check for cancellation.
     * 
     * @return
     *         A CicMultiStatus object containing errors, warnings, or ok otherwise.
     */
    public CicMultiStatus performLookup(IProgressMonitor monitor) {
        // Unlike performCheck, this always searches the registered repositories and keeps every
        // profile entry, imported or not.
        Hashtable offeringsAndIFixesInRepositories = getAllOfferingsAndFixesInRepositories(monitor);
        Hashtable offeringsAndIFixesInInventory = getOfferingsAndIFixesInProfile();

        CicMultiStatus lookupStatus = executeSyncLookup(monitor, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories);

        String[] offeringsDescriptions = getAllOfferingsWithoutARepository();
        // Any offering to install without a repository offering, or any unknown product when no
        // base offering is known, replaces the lookup status entirely: the caller gets a new
        // status holding one NoRepositoryFound error per description, and whatever the lookup
        // itself reported is dropped.
        if (offeringsDescriptions.length > 0) {
            // if offerings are not found in any of the available repositories, return error

            lookupStatus = Statuses.ST.createMultiStatus();
            for (String offeringsDescription : offeringsDescriptions) {
                lookupStatus.add(Statuses.ERROR.get(Messages.NoRepositoryFound, offeringsDescription));
            }
            return lookupStatus;
        }

        return lookupStatus;
    }

    protected CicMultiStatus executeSyncLookup(IProgressMonitor monitor, Hashtable offeringsAndIFixesInInventory, Hashtable offeringsAndIFixesInRepositories) {
        // Runs the steps in a fixed order: performSyncCheck for products with no inventory entry,
        // then performResyncCheck for those with one, and only then the uninstall list. The order
        // matters because both checks remove claimed entries from offeringsAndIFixesInInventory,
        // and determineOfferingsAndFixesToUninstall treats every remaining entry as no longer
        // installed.
        log.debug("SyncLocation.performLookup enter");

        // Clears all result arrays so that an early return on an initialization error leaves empty
        // results, not those of an earlier lookup.
        reset();

        CicMultiStatus lookupStatus = Statuses.ST.createMultiStatus();

        IInstalledProduct[] installedProducts = new IInstalledProduct[0];
        // Any exception while listing or initializing products, including one from
        // InstalledProduct.init, becomes a single InitializationError; the exception itself is
        // only logged.
        try {
            installedProducts = getInstalledProductsAtInstallLocation();
        } catch (Exception e) {
            lookupStatus.add(Statuses.ERROR.get(Messages.InitializationError));
            log.error(e);
            return lookupStatus;
        }

        // Sorted sets shared by both checks. offeringsToSync uses InstalledOffering.compareTo,
        // which puts base offerings ahead of the rest. ifixesToSync orders fixes by associated
        // offering id and then fix id, so two fixes with the same pair collapse into one.
        // ifixesNotInSync holds fix names in string order without duplicates.
        TreeSet offeringsToSync = new TreeSet();
        TreeSet ifixesToSync = new TreeSet();
        TreeSet ifixesNotInSync = new TreeSet();
        lookupStatus.addAll(performSyncCheck(installedProducts, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories, offeringsToSync, ifixesToSync, ifixesNotInSync));

        // Without a profile there is nothing to re-synchronize or uninstall, so
        // offeringsAndFixesToUninstall keeps the empty array from reset.
        if (profile != null) {
            lookupStatus.addAll(performResyncCheck(monitor, installedProducts, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories, offeringsToSync, ifixesToSync, ifixesNotInSync));
            offeringsAndFixesToUninstall = determineOfferingsAndFixesToUninstall(offeringsAndIFixesInInventory);
        }

        // toArray on the sets yields the arrays in the sets' sort order; an empty set just gives a
        // new empty array.
        offeringsToInstall = !offeringsToSync.isEmpty() ? (InstalledOffering[]) offeringsToSync.toArray(new InstalledOffering[offeringsToSync.size()]) : new InstalledOffering[0];
        ifixesToInstall = !ifixesToSync.isEmpty() ? (InstalledFix[]) ifixesToSync.toArray(new InstalledFix[ifixesToSync.size()]) : new InstalledFix[0];
        outofsyncFixes = !ifixesNotInSync.isEmpty() ? (String[]) ifixesNotInSync.toArray(new String[ifixesNotInSync.size()]) : new String[0];
        // The warning is added only when the lookup had no error or cancel and something would
        // actually be installed or uninstalled; names in outofsyncFixes alone do not trigger it.
        // Example: one offering to install and no errors gives RequiresSynchronization, but the
        // same with a product version error gives no warning.
        if (!lookupStatus.isErrorOrCancel() && ((offeringsAndFixesToUninstall.length + offeringsToInstall.length + ifixesToInstall.length) > 0)) {
            // if no errors or cancels and an actual synchronization can take place, update lookupStatus with warning
            lookupStatus.add(Statuses.WARNING.get(Messages.RequiresSynchronization, location));
        }

        log.debug("SyncLocation.performLookup exit");

        return lookupStatus;
    }

    protected CicMultiStatus performSyncCheck(IInstalledProduct[] installedProducts, Hashtable offeringsAndIFixesInInventory, Hashtable offeringsAndIFixesInRepositories, Set offeringsToSync,
            Set ifixesToSync, Set ifixesNotInSync) {
        // Handles products whose offering id is not a key of the inventory map, that is, products
        // new to the profile; those already in it are left for performResyncCheck. A new product
        // with a matching repository offering is always added to offeringsToSync, even when
        // productsVersionMatchCheck reports mismatched product versions, in which case it is also
        // recorded as invalid. Without a repository offering it becomes unknown.
        log.debug("SyncLocation.performSyncCheck enter");

        // Read once per check, so every product in this pass uses the same setting.
        boolean tolerationMode = isTolerationModeEnabled();
        CicMultiStatus lookupStatus = Statuses.ST.createMultiStatus();
        ArrayList unknownOfferings = new ArrayList();
        ArrayList invalidOfferings = new ArrayList();
        for (IInstalledProduct installedProduct : installedProducts) {
            String offeringId = getOfferingId(installedProduct, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories);
            // The product reports an external version string; it is converted to the internal form
            // before being compared with repository offering versions.
            String currentlyInstalledVersion = SyncUtil.convertExternalVersionToInternalVersion(installedProduct.getCurrentlyInstalledVersion());
            IOffering repOffering = getOfferingFromRepository(offeringId, currentlyInstalledVersion, offeringsAndIFixesInRepositories, tolerationMode);

            InstalledOffering instOffering = createInstalledOffering(installedProduct, offeringId);
            instOffering.setRepositoryOffering(repOffering);

            if (!offeringsAndIFixesInInventory.containsKey(offeringId)) {
                if (repOffering != null) {
                    // The base flag comes from the repository offering here because there is no
                    // inventory offering for this product.
                    instOffering.setBase(Agent.isSelfContainedOffering(repOffering));
                    if (instOffering.isBase()) {
                        // set baseOffering if offering is the base
                        baseOffering = repOffering;
                    }

                    // attempt to populate directories for later use
                    lookupStatus.addAll(Agent.getInstance().prepare(repOffering, ExtensionCategory.ALL, new NullProgressMonitor()));

                    // verify products at installLocation have the same versions as the offering's embedded versions
                    CicMultiStatus versionCheckStatus = productsVersionMatchCheck(instOffering);
                    // productsVersionMatchCheck only ever adds errors, so ERROR severity means at
                    // least one product at the location reports a version different from the
                    // installed one.
                    if (versionCheckStatus.getSeverity() == IStatus.ERROR) {
                        // offering has unmatched product versions
                        invalidOfferings.add(instOffering);
                    }
                    lookupStatus.addAll(versionCheckStatus);

                    offeringsToSync.add(instOffering);

                    // Fixes go into a temporary set first so that toleration mode can drop them as
                    // a group.
                    TreeSet installedIfixes = new TreeSet();
                    // This also claims any inventory fixes that the product's installed fixes
                    // match, keeping them out of the uninstall list; names of unmatched fixes go
                    // straight into ifixesNotInSync, whatever the toleration decision below.
                    findIFixesToSync(installedProduct, repOffering, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories, installedIfixes, ifixesNotInSync);
                    // in toleration mode, only add the installed iFixes if the discovered version and the repository version are the same

                    if (tolerationMode) {
                        // In toleration mode the repository offering found may have a version
                        // different from the installed one; the fixes are kept only when that
                        // repository version, in external form, equals the installed version
                        // exactly.
                        String repVersion = SyncUtil.convertInternalVersionToExternalVersion(repOffering.getVersion().toString());
                        if (SyncUtil.compareVersion(instOffering.getCurrentVersion(), repVersion) == 0)
                            ifixesToSync.addAll(installedIfixes);
                    } else {
                        ifixesToSync.addAll(installedIfixes);
                    }
                } else {
                    // No inventory entry and no repository offering: the product cannot be
                    // imported, and getAllOfferingsWithoutARepository reports it when no base
                    // offering is known.
                    unknownOfferings.add(instOffering);
                }
            }
        }

        unknownInstalledOfferings = !unknownOfferings.isEmpty() ? (InstalledOffering[]) unknownOfferings.toArray(new InstalledOffering[unknownOfferings.size()]) : new InstalledOffering[0];
        // Appends rather than replaces, so the invalid offerings found here are kept when
        // performResyncCheck adds its own.
        addOfferingsWithInvalidVersions(invalidOfferings);

        log.debug("SyncLocation.performSyncCheck exit");
        return lookupStatus;
    }

    protected CicMultiStatus performResyncCheck(IProgressMonitor monitor, IInstalledProduct[] installedProducts, Hashtable offeringsAndIFixesInInventory, Hashtable offeringsAndIFixesInRepositories,
                                                Set offeringsToSync, Set ifixesToSync, Set ifixesNotInSync) {
        // Handles products whose offering id is already in the inventory map and decides whether
        // the profile entry still matches. Each matched offering is removed from the map first, so
        // whatever the branches below decide, it will not be listed for uninstall. If the
        // installed version equals the profile version, the offering is re-synced only when its
        // features differ; otherwise it is re-synced against the repository offering, or queued
        // anyway when the repository has none.
        log.debug("SyncLocation.performResyncCheck enter");

        CicMultiStatus lookupStatus = Statuses.ST.createMultiStatus();
        // Guard for direct callers; executeSyncLookup only calls this when a profile exists.
        if (profile == null) {
            log.debug("SyncLocation.performResyncCheck exit");
            return lookupStatus;
        }

        boolean tolerationMode = isTolerationModeEnabled();
        ArrayList invalidOfferings = new ArrayList();
        for (IInstalledProduct installedProduct : installedProducts) {
            // Matched offerings are removed as the loop goes, so a product whose id has to be
            // resolved by pattern only sees entries that earlier products have not claimed.
            String offeringId = getOfferingId(installedProduct, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories);
            // remove returns the profile entry and claims it in one step; null means no entry
            // remains for this id, as for the products handled by performSyncCheck.
            IOffering invOffering = (IOffering) offeringsAndIFixesInInventory.remove(offeringId);
            if (invOffering != null) {
                String installedVersion = SyncUtil.convertExternalVersionToInternalVersion(installedProduct.getCurrentlyInstalledVersion());
                // The profile version is stripped of its qualifier by
                // SyncUtil.getVersionWithoutQualifier before it is compared with the converted
                // installed version.
                String invOfferingVersion = SyncUtil.getVersionWithoutQualifier(invOffering.getVersion().toString());
                IOffering repOffering = getOfferingFromRepository(offeringId, installedVersion, offeringsAndIFixesInRepositories, tolerationMode);

                InstalledOffering instOffering = createInstalledOffering(installedProduct, offeringId);
                instOffering.setInventoryOffering(invOffering);
                instOffering.setRepositoryOffering(repOffering);
                // Here the base flag comes from the profile offering; the repository offering
                // replaces baseOffering further down only in the version-mismatch branch.
                instOffering.setBase(Agent.isSelfContainedOffering(invOffering));
                if (instOffering.isBase()) {
                    // set baseOffering if offering is the base
                    baseOffering = invOffering;
                }

                // Toleration mode skips any offering whose installed version differs from the
                // repository version, and a missing repository offering is compared as
                // SyncConstants.DEFAULT_VERSION. A skipped offering has already been removed from
                // the inventory map, so it is neither re-synced nor uninstalled, and its fixes are
                // not examined.
                if (tolerationMode) {
                    String repOfferingVersion = ((repOffering != null) ? SyncUtil.getVersionWithoutQualifier(repOffering.getVersion().toString()) : SyncConstants.DEFAULT_VERSION);
                    if (SyncUtil.compareVersion(installedVersion, repOfferingVersion) != 0) {
                        // installed version does not match the repository version, skip this offering

                        continue;
                    }
                }

                // Installed and profile versions agree, so the offering itself is current, and
                // only feature differences or fixes that are new can require work.
                if (SyncUtil.compareVersion(installedVersion, invOfferingVersion) == 0) {
                    // attempt to populate directories for later use
                    lookupStatus.addAll(Agent.getInstance().prepare(invOffering, ExtensionCategory.ALL, monitor));

                    // verify products at installLocation have the same versions as the offering's embedded versions
                    CicMultiStatus versionCheckStatus = productsVersionMatchCheck(instOffering);
                    lookupStatus.addAll(versionCheckStatus);
                    if (versionCheckStatus.getSeverity() == IStatus.ERROR) {
                        // offering has unmatched product versions
                        invalidOfferings.add(instOffering);
                    } else {
                        // update offeringsToSync only if features or import features are not in sync
                        if (!areFeaturesInSync(instOffering) || !areImportFeaturesInSync(instOffering)) {
                            // Queued only when the pak-derived features or the import features
                            // differ from what the profile records; fixes are checked below either
                            // way.
                            offeringsToSync.add(instOffering);
                        }

                        // Matches installed fixes against the profile offering, claiming inventory
                        // fixes and looking up repository fixes that apply to this offering and
                        // version.
                        findIFixesToSync(installedProduct, invOffering, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories, ifixesToSync, ifixesNotInSync);
                    }
                } else {
                    // The product version has moved away from the profile version, so the
                    // repository offering for the installed version, if there is one, becomes the
                    // one to re-import, and fixes are matched against it instead of the profile
                    // offering.
                    if (repOffering != null) {
                        // attempt to populate directories for later use
                        lookupStatus.addAll(Agent.getInstance().prepare(repOffering, ExtensionCategory.ALL, monitor));

                        // verify products at installLocation have the same versions as the offering's embedded versions
                        CicMultiStatus versionCheckStatus = productsVersionMatchCheck(instOffering);
                        lookupStatus.addAll(versionCheckStatus);
                        if (versionCheckStatus.getSeverity() == IStatus.ERROR) {
                            // offering has unmatched product versions
                            invalidOfferings.add(instOffering);
                        } else {
                            // force synchronization and re-synchronization due to mismatch of installed offering and installed products
                            offeringsToSync.add(instOffering);
                            findIFixesToSync(installedProduct, repOffering, offeringsAndIFixesInInventory, offeringsAndIFixesInRepositories, ifixesToSync, ifixesNotInSync);
                        }

                        if (instOffering.isBase()) {
                            baseOffering = repOffering;
                        }
                    } else {
                        // No repository offering exists for the installed version: the offering is
                        // still queued, and getAllOfferingsWithoutARepository later reports it
                        // because its repository offering is null. No version check or fix search
                        // runs in this case.
                        offeringsToSync.add(instOffering);
                    }
                }
            }
        }

        addOfferingsWithInvalidVersions(invalidOfferings);

        log.debug("SyncLocation.performResyncCheck exit");
        return lookupStatus;
    }

    /*
     * Sets ifixesToSync and ifixesNotInSync accordingly
     */
    private void findIFixesToSync(IInstalledProduct installedProduct, IOffering offering, Hashtable importedOfferingAndIFixes, Hashtable offeringsAndIFixesInRepositories, Set ifixesToSync,
            Set ifixesNotInSync) {

        // For each installed fix name of the product, tries in turn to find and remove a matching
        // profile fix: by the name itself, then by each IM fix id read from the fix's pak, then by
        // the first profile id starting with the name. A claimed profile fix needs no further
        // action. Otherwise, when an offering is given, the repositories are searched for a fix
        // that applies to that offering's id and version. A hit becomes an InstalledFix in
        // ifixesToSync, and the name is added to ifixesNotInSync whether or not there was a hit.
        log.debug("SyncLocation.findIFixesToSync enter");
        IPakUtils pakUtils = new PakUtils();
        // evaluate all installed fixes of the product
        for (int j = 0; j < installedProduct.getInstalledIfixes().length; j++) {
            // Removing the entry both finds it and claims it, so it cannot appear in the uninstall
            // list later.
            IFix invIFix = (IFix) importedOfferingAndIFixes.remove(installedProduct.getInstalledIfixes()[j]);
            if (invIFix == null) {
                // look up the IM fix ids of the installed iFix to check if it was imported
                String imFixID = pakUtils.getIMFixId(installedProduct.getInstallLocation(), pakUtils.getInstalledPakNameForThisMaintenanceName(installedProduct.getInstallLocation(), installedProduct
                        .getInstalledIfixes()[j]));
                // The IM fix id string may be null or empty; when present it can hold several ids
                // separated by semicolons, and each is tried until one claims a profile fix.
                // Example: the value "a;b" tries "a", and tries "b" only if "a" is not a key.
                if (imFixID != null && !imFixID.equals("")) {
                    StringTokenizer imFixIDTokenizer = new StringTokenizer(imFixID, SEMI_COLON);
                    while (imFixIDTokenizer.hasMoreTokens() && invIFix == null) {
                        invIFix = (IFix) importedOfferingAndIFixes.remove(imFixIDTokenizer.nextToken());
                    }
                }
                // Prefix fallback: any remaining profile id that begins with the installed fix
                // name is taken. Hashtable key order is unspecified, so when several ids share the
                // prefix, which one is claimed is not defined. The loop breaks right after the
                // remove, so the key iterator is never advanced after the map changes.
                if (invIFix == null) {
                    // if still cant find match, iterate through the list
                    for (Object ref : importedOfferingAndIFixes.keySet()) {
                        String fixID = ref.toString();
                        if (fixID.startsWith(installedProduct.getInstalledIfixes()[j])) {
                            invIFix = (IFix) importedOfferingAndIFixes.remove(fixID);
                            break;
                        }
                    }
                }
                if (invIFix == null) {
                    // Without an offering there is nothing to check fix applicability against, so
                    // the fix is neither queued nor reported as out of sync.
                    if (offering != null) {
                        // Check if fix is in repository, add to list of fixes to sync
                        IFix repIFix = null;
                        String id = null;
                        // Linear scan over every repository id; the match rule depends on whether
                        // the pak supplied IM fix ids.
                        Iterator it = offeringsAndIFixesInRepositories.keySet().iterator();
                        while (it.hasNext()) {
                            id = (String) it.next();
                            // With IM fix ids, a repository id must equal one of them exactly;
                            // getIFixFromRepository then decides whether any version stored under
                            // that id applies to the offering.
                            if (imFixID != null && !imFixID.equals("")) {
                                // ids are the same, and fix applies to base offering
                                StringTokenizer imFixIDTokenizer = new StringTokenizer(imFixID, SEMI_COLON);
                                while (imFixIDTokenizer.hasMoreTokens() && repIFix == null) {
                                    if (id.equals(imFixIDTokenizer.nextToken())) {
                                        repIFix = getIFixFromRepository(id, offering, offeringsAndIFixesInRepositories);
                                        if (repIFix != null) {
                                            // The InstalledFix keeps the installed fix name as its
                                            // fixId, takes its display name from the repository
                                            // fix, and gets the offering id so that its sort order
                                            // in ifixesToSync is defined.
                                            InstalledFix instIFix = createInstalledIFix(installedProduct, installedProduct.getInstalledIfixes()[j]);
                                            instIFix.setInventoryFix(null);
                                            instIFix.setRepositoryFix(repIFix);
                                            instIFix.setName(repIFix.getName());
                                            instIFix.setAssociatedOfferingId(offering.getIdentity().getId());
                                            ifixesToSync.add(instIFix);
                                        }
                                    }
                                }
                            } else {
                                // Without IM fix ids, any repository id that starts with the
                                // installed fix name matches; equality is just a special case of
                                // that.
                                if (id.equals(installedProduct.getInstalledIfixes()[j]) || id.startsWith(installedProduct.getInstalledIfixes()[j])) {
                                    // ids are the same, and fix applies to base offering
                                    repIFix = getIFixFromRepository(id, offering, offeringsAndIFixesInRepositories);
                                    if (repIFix != null) {
                                        InstalledFix instIFix = createInstalledIFix(installedProduct, installedProduct.getInstalledIfixes()[j]);
                                        instIFix.setInventoryFix(null);
                                        instIFix.setRepositoryFix(repIFix);
                                        instIFix.setName(repIFix.getName());
                                        instIFix.setAssociatedOfferingId(offering.getIdentity().getId());
                                        ifixesToSync.add(instIFix);
                                    }
                                }
                            }
                            // Stops at the first repository id that yields an applicable fix, so
                            // at most one repository fix is queued per installed fix.
                            if (repIFix != null) {
                                // if found, break out look
                                break;
                            }
                        }
                        // Recorded for every installed fix that no profile fix claimed, including
                        // the ones just queued from a repository.
                        ifixesNotInSync.add(installedProduct.getInstalledIfixes()[j]);
                    }
                }
            }
        }
        log.debug("SyncLocation.findIFixesToSync exit");
    }

    private IOfferingOrFix[] determineOfferingsAndFixesToUninstall(Hashtable importedOfferings) {
        // Runs after both checks, so the map holds only profile offerings and fixes that no
        // installed product or fix claimed, and of these only user-imported ones are returned.
        // Example: the profile holds an imported offering and one of its fixes, and the product
        // still matches the offering, but the fix is gone from the location; only the fix remains
        // in the map and is returned.
        log.debug("SyncLocation.determineOfferingsToUninstall enter");

        ArrayList offeringsAndFixes = new ArrayList();
        Iterator it = importedOfferings.values().iterator();
        while (it.hasNext()) {
            IOfferingOrFix offeringOrFix = (IOfferingOrFix) it.next();
            if (isUserImported(offeringOrFix)) {
                // only add offerings that are user imported
                offeringsAndFixes.add(offeringOrFix);
            }
        }
        offeringsAndFixes.trimToSize();

        log.debug("SyncLocation.determineOfferingsToUninstall exit");
        return (IOfferingOrFix[]) offeringsAndFixes.toArray(new IOfferingOrFix[offeringsAndFixes.size()]);
    }

    private Hashtable getAllUserImportedOfferingsOrIFixes(Hashtable offeringsAndIFixesInInventory) {
        log.debug("SyncLocation.getAllUserImportedOfferingsOrIFixes enter");

        // Keeps only user-imported entries under their existing ids, so performCheck with
        // importedOfferingsOnly treats all other profile entries as absent.
        Hashtable importedOfferingsOrIFixes = new Hashtable();

        Iterator i = offeringsAndIFixesInInventory.values().iterator();
        while (i.hasNext()) {
            IOfferingOrFix offeringOrFix = (IOfferingOrFix) i.next();
            if (isUserImported(offeringOrFix)) {
                // only add offerings that are user imported
                importedOfferingsOrIFixes.put(offeringOrFix.getIdentity().getId(), offeringOrFix);
            }
        }

        log.debug("SyncLocation.getAllUserImportedOfferingsOrIFixes exit");
        return importedOfferingsOrIFixes;
    }

    private IInstalledProduct[] getInstalledProductsAtInstallLocation() throws Exception {
        log.debug("SyncLocation.getInstalledProductsAtInstallLocation enter");

        // Creates and initializes one InstalledProduct per product id reported for the location;
        // init may throw, and the caller turns that into an initialization error. The TreeSet
        // orders products by InstalledProduct's natural ordering, which is the order both checks
        // visit them in, and keeps only one of any products that compare equal.
        IPakUtils pakUtils = new PakUtils();
        String[] productIds = pakUtils.getProductIds(location);
        TreeSet installedProducts = new TreeSet();
        for (String productId : productIds) {
            IInstalledProduct installedProduct = new InstalledProduct(location, productId);
            installedProduct.init();
            installedProducts.add(installedProduct);
        }

        log.debug("SyncLocation.getInstalledProductsAtInstallLocation exit");
        return (IInstalledProduct[]) installedProducts.toArray(new IInstalledProduct[installedProducts.size()]);
    }

    private Hashtable getOfferingsAndIFixesInProfile() {
        log.debug("SyncLocation.getOfferingsAndIFixesInProfile enter");

        // Flattens the profile's installed offerings and fixes into one map keyed by id. With no
        // profile the map is empty, which makes every product look new. Fixes are put after
        // offerings, so an id shared by an offering and a fix ends up mapped to the fix. The
        // self-contained offering is also recorded as baseOffering; if several qualify, the last
        // one wins.
        Hashtable offeringsAndIFixes = new Hashtable();

        if (profile == null) {
            return offeringsAndIFixes;
        }
        IOffering[] offeringsInProfile = profile.getInstalledOfferings();
        IFix[] ifixesInProfile = profile.getInstalledFixes();
        // Offerings fill the first slots and fixes the rest; two offerings and three fixes give a
        // five-slot array with the fixes at indexes 2 to 4.
        IOfferingOrFix[] offeringsAndIFixesInProfile = new IOfferingOrFix[offeringsInProfile.length + ifixesInProfile.length];

        // add offerings and ifixes to a single list
        for (int i = 0; i < offeringsInProfile.length; i++) {
            offeringsAndIFixesInProfile[i] = offeringsInProfile[i];
        }
        for (int i = offeringsInProfile.length, j = 0; i < offeringsAndIFixesInProfile.length; i++, j++) {
            offeringsAndIFixesInProfile[i] = ifixesInProfile[j];
        }

        for (IOfferingOrFix offeringOrFix : offeringsAndIFixesInProfile) {
            String offeringOrFixId = offeringOrFix.getIdentity().getId();
            offeringsAndIFixes.put(offeringOrFixId, offeringOrFix);
            if (offeringOrFix instanceof IOffering && Agent.isSelfContainedOffering((IOffering) offeringOrFix)) {
                // set baseOffering if offering is the base
                baseOffering = (IOffering) offeringOrFix;
            }
        }

        log.debug("SyncLocation.getOfferingsAndIFixesInProfile exit");
        return offeringsAndIFixes;
    }

    private String getOfferingId(IInstalledProduct installedProduct, Hashtable inventoryOfferings, Hashtable repositoryOfferings) {
        log.debug("SyncLocation.getOfferingId enter");

        // A non-blank id from the product's IM property file wins. Otherwise the id generated from
        // the product is matched first against the inventory ids and then against the repository
        // ids, and when neither matches, the generated id itself is used.
        String offeringId = installedProduct.getOfferingIdFromIMPropertyFile();
        if (offeringId == null || "".equals(offeringId.trim())) {
            String generatedOfferingId = installedProduct.generateOfferingId();
            String instOfferingId = determineOfferingId(generatedOfferingId, inventoryOfferings);
            if (instOfferingId.equals(""))
                instOfferingId = determineOfferingId(generatedOfferingId, repositoryOfferings);

            offeringId = ("".equals(instOfferingId)) ? generatedOfferingId : instOfferingId;
        }

        log.debug("SyncLocation.getOfferingId exit");
        return offeringId;
    }

    private String determineOfferingId(String offeringId, Hashtable offerings) {
        log.debug("SyncLocation.determineOfferingId enter");

        // Scans the known ids in sorted order. An exact match ends the scan at once. Ids matching
        // the pattern from SyncConstants.offeringIdPattern are candidates, and among them the one
        // with the higher version is kept. Once a candidate exists, the first id that neither
        // equals nor matches ends the scan. Returns an empty string when nothing matched. Example:
        // sorted ids A, B, C where only B and C match: A is passed over, B becomes the candidate,
        // and C replaces B only if its version is higher.
        TreeSet knownOfferingIds = new TreeSet(offerings.keySet());
        String foundOfferingId = "";
        boolean found = Boolean.FALSE;

        Pattern offeringIdPattern = Pattern.compile(SyncConstants.offeringIdPattern(offeringId));

        Iterator it = knownOfferingIds.iterator();
        while (it.hasNext() && !found) {
            String knownOfferingId = (String) it.next();
            found = offeringId.equals(knownOfferingId);
            if (found) {
                // found exact Product Group match
                foundOfferingId = knownOfferingId;
            } else if (offeringIdPattern.matcher(knownOfferingId).matches()) {
                // found SYNC supported match
                if (foundOfferingId.equals("")) {
                    foundOfferingId = knownOfferingId;
                    // The first candidate skips the version comparison, since there is nothing yet
                    // to compare it with.
                    continue;
                }

                // more than 1 SYNC supported match found, check for higher version
                // Repository maps hold a TreeSet for each id, inventory maps a single offering.
                Object foundEntry = offerings.get(foundOfferingId), knownEntry = offerings.get(knownOfferingId);
                // The two maps hold different value types, so the entry is unwrapped: first() of a
                // repository TreeSet is its newest entry under OfferingOrFixComparator, while an
                // inventory entry is used as it is.
                Version foundVersion = ((IOfferingOrFix) (foundEntry instanceof TreeSet ? ((TreeSet) foundEntry).first() : foundEntry)).getVersion();
                Version knownVersion = ((IOfferingOrFix) (knownEntry instanceof TreeSet ? ((TreeSet) knownEntry).first() : knownEntry)).getVersion();
                if (foundVersion.compareTo(knownVersion) < 0) {
                    // found a higher version, use that one
                    foundOfferingId = knownOfferingId;
                }
            } else {
                // look at alternate matches
                found = !foundOfferingId.equals("");
            }
        }

        log.debug("SyncLocation.determineOfferingId exit");
        return foundOfferingId;
    }

    private IFix getIFixFromRepository(String id, IOffering offering, Hashtable repOfferingsAndFixes) {
        log.debug("SyncLocation.getIFixFromRepository enter");

        // Looks only at entries stored under exactly this id, newest first as
        // OfferingOrFixComparator orders them, and skips offerings. Returns the first fix that
        // lists an applicable offering with the same id whose tolerance range includes the
        // offering's version, or null when the id is absent or no fix applies.
        IFix ifix = null;
        if (!repOfferingsAndFixes.containsKey(id)) {
            return ifix;
        }
        TreeSet allOfferingsAndFixes = (TreeSet) repOfferingsAndFixes.get(id);
        Iterator it = allOfferingsAndFixes.iterator();
        while (it.hasNext() && ifix == null) {
            IOfferingOrFix repOfferingOrFix = (IOfferingOrFix) it.next();
            if (repOfferingOrFix instanceof IFix) {
                IFix repIfix = (IFix) repOfferingOrFix;
                for (Iterator iterator = repIfix.getApplicableOfferings().iterator(); iterator.hasNext() && ifix == null;) {
                    IFixApplicableOffering applicableOffering = (IFixApplicableOffering) iterator.next();
                    if (applicableOffering.getIdentity().getId().equals(offering.getIdentity().getId()) && applicableOffering.getTolerance().isIncluded(offering.getVersion())) {
                        ifix = repIfix;
                    }
                }
            }
        }

        log.debug("SyncLocation.getIFixFromRepository exit");
        return ifix;
    }

    private IOffering getOfferingFromRepository(String id, String version, Hashtable repOfferingsAndFixes, boolean tolerateMode) {
        log.debug("SyncLocation.getOfferingFromRepository enter");

        IOffering offering = null;
        if (!repOfferingsAndFixes.containsKey(id)) {
            return offering;
        }
        TreeSet allOfferingsAndFixes = (TreeSet) repOfferingsAndFixes.get(id);
        Iterator it = allOfferingsAndFixes.iterator();
        while (it.hasNext() && offering == null) {
            IOfferingOrFix repOfferingOrFix = (IOfferingOrFix) it.next();
            // Offerings and fixes share one set per id, so fixes are skipped here.
            if (!(repOfferingOrFix instanceof IOffering)) {
                continue;
            }

            IOffering repOffering = (IOffering) repOfferingOrFix;
            String repOfferingVersion = repOffering.getVersion().toString();
            repOfferingVersion = SyncUtil.getVersionWithoutQualifier(repOfferingVersion);
            int versionCompare = SyncUtil.compareVersion(repOfferingVersion, version);
            if (versionCompare == 0) {
                offering = repOffering;
            } else if (tolerateMode && (versionCompare == -1)) {
                offering = repOffering;
            }
        }

        log.debug("SyncLocation.getOfferingFromRepository exit");
        return offering;
    }

    private boolean areImportFeaturesInSync(InstalledOffering instOffering) {
        boolean importFeaturesInSync = Boolean.TRUE;
        // Returns true unless the inventory offering is user imported and defines import features.
        // In that case, the installed features the agent reports, narrowed to the import features,
        // must equal what getInstalledImportFeatures expects: all import features when the
        // product's properties file exists, none otherwise. Example: import features I1 and I2
        // with the properties file present expect {I1, I2}, while installed features {F, I1}
        // narrow to {I1}, so the result is false.
        List<IFeature> importFeatures = Arrays.asList(instOffering.getImportFeatures());
        if (isUserImported(instOffering.getInventoryOffering()) && !importFeatures.isEmpty()) {
            // Both sets use SyncUtil.FeatureComparator, so the final equals compares by that
            // comparator, whereas retainAll asks the list, which uses IFeature.equals.
            TreeSet<IFeature> installedImportFeatures = new TreeSet<IFeature>(new SyncUtil.FeatureComparator());
            TreeSet<IFeature> installedFeatures = new TreeSet<IFeature>(new SyncUtil.FeatureComparator());
            installedImportFeatures.addAll(Arrays.asList(instOffering.getInstalledImportFeatures()));
            installedFeatures.addAll(Arrays.asList(Agent.getInstance().getInstalledFeatures(profile, instOffering.getInventoryOffering())));
            installedFeatures.retainAll(importFeatures); // Retain the features/ product extensions that have import.* and are in the feature groups
            importFeaturesInSync = installedFeatures.equals(installedImportFeatures);
        }

        return importFeaturesInSync;
    }

    private boolean areFeaturesInSync(InstalledOffering instOffering) {
        log.debug("SyncLocation.areFeaturesInSync enter");

        // Compares the features implied by the installed paks with the profile's features for the
        // offering, narrowed to those the pak map knows. Each implied feature must be found in the
        // profile set and removed, and the first miss ends the loop; any profile feature left over
        // also means out of sync. Example: implied {A, B} against profile {A, B, C} leaves C, so
        // false; implied {A, B, D} against {A, B} misses D, so false. The HashSet makes IFeature
        // equals and hashCode decide matches.
        IFeature[] selectedFeatures = instOffering.getInstalledFeatures();

        IFeature[] installedFeatures = getInstalledFeaturesFromInventory(instOffering);
        Set installedFeatureSet = new HashSet(Arrays.asList(installedFeatures));

        boolean featuresInSync = Boolean.TRUE;
        for (int i = 0; i < selectedFeatures.length && featuresInSync; i++) {
            featuresInSync = installedFeatureSet.remove(selectedFeatures[i]);
        }

        log.debug("SyncLocation.areFeaturesInSync exit");

        if (featuresInSync && installedFeatureSet.isEmpty()) {
            // every selected feature was installed and no other installed feature remains
            return true;
        } else {
            return false;
        }
    }

    private IFeature[] getInstalledFeaturesFromInventory(InstalledOffering instOffering) {
        log.debug("SyncLocation.getInstalledFeaturesFromInventory enter");

        // Features the profile lists for the offering, filtered to those in the offering's
        // pak-to-feature map, so a feature that no pak maps to cannot make areFeaturesInSync fail.
        // With no map, or a map listing no features, the agent's list is returned unfiltered.
        // getPakToFeatureMap builds and loads a new map on every call.
        IFeature[] installedFeatures = Agent.getInstance().getInstalledFeatures(profile, instOffering.getInventoryOffering());

        PakToFeatureMap pakToFeatureMap = instOffering.getPakToFeatureMap();
        if (pakToFeatureMap == null) {
            log.debug("SyncLocation.getInstalledFeaturesFromInventory exit");
            return installedFeatures;
        }

        ArrayList features = new ArrayList();
        List pakToFeatureMapFeatures = Arrays.asList(pakToFeatureMap.getAllFeatures());
        if (pakToFeatureMapFeatures.isEmpty()) {
            log.debug("SyncLocation.getInstalledFeaturesFromInventory exit");
            return installedFeatures;
        }
        for (IFeature installedFeature : installedFeatures) {
            if (pakToFeatureMapFeatures.contains(installedFeature)) {
                features.add(installedFeature);
            }
        }
        features.trimToSize();

        log.debug("SyncLocation.getInstalledFeaturesFromInventory exit");
        return (IFeature[]) features.toArray(new IFeature[features.size()]);
    }

    private boolean isUserImported(IOfferingOrFix offeringOrFix) {
        log.debug("SyncLocation.isUserImported enter");

        // An offering is checked directly; a fix is first mapped to the installed offering it
        // applies to through FixUtil.findApplicableOffering. The result is whether the profile's
        // user data for that offering id under IMPORTED_PREF_KEY equals IMPORTED_PREF_VALUE. Null,
        // or a fix with no applicable installed offering, gives false. The profile is read, so
        // callers only reach this when a profile exists or the map being filtered is empty.
        IOffering offering = null;
        if (offeringOrFix instanceof IOffering) {
            offering = (IOffering) offeringOrFix;
        } else if (offeringOrFix instanceof IFix) {
            IOffering[] installedOfferings = profile.getInstalledOfferings();
            if (installedOfferings != null) {
                offering = FixUtil.findApplicableOffering((IFix) offeringOrFix, Arrays.asList(installedOfferings));
            }
        }

        if (offering != null) {
            String value = profile.getOfferingUserData(SyncConstants.IMPORTED_PREF_KEY, offering.getIdentity().getId());
            log.debug("SyncLocation.isUserImported exit");
            return SyncConstants.IMPORTED_PREF_VALUE.equals(value);
        }

        log.debug("SyncLocation.isUserImported exit");
        return false;
    }

    protected InstalledOffering createInstalledOffering(IInstalledProduct installedProduct, String offeringId) {
        log.debug("SyncLocation.createInstalledOffering enter");

        // Protected, so a subclass can change which InstalledOffering each check builds; a null id
        // becomes an empty string in the constructor.
        InstalledOffering instOffering = new InstalledOffering(offeringId, installedProduct);

        log.debug("SyncLocation.createInstalledOffering exit");
        return instOffering;
    }

    protected InstalledFix createInstalledIFix(IInstalledProduct installedProduct, String fixId) {
        log.debug("SyncLocation.createInstalledIFix enter");

        InstalledFix instIFix = new InstalledFix(fixId);

        log.debug("SyncLocation.createInstalledIFix exit");
        return instIFix;
    }

    private boolean isTolerationModeEnabled() {
        log.debug("SyncLocation.isTolerationModeEnabled enter");

        // Use a property that is off by default
        log.debug("SyncLocation.isTolerationModeEnabled exit");
        // Read from the system property on every call, so it can differ between lookups;
        // Boolean.valueOf accepts only "true" in any letter case, and an unset property falls back
        // to "false".
        return Boolean.valueOf(System.getProperty(SyncConstants.TOLERATION_MODE_PROPERTY, Boolean.FALSE.toString()));
    }

    private Hashtable getAllOfferingsAndFixesInRepositories(IProgressMonitor monitor) {
        log.debug("SyncLocation.getAllOfferingsAndFixesInRepositories enter");

        // Fetches all offerings and fixes from the registered repositories and groups them into a
        // map from id to a TreeSet ordered by OfferingOrFixComparator, newest first. The monitor
        // is split in two: the first part covers fetching, the second ticks once per fetched
        // entry. Entries that compare equal, such as the same id and version from two
        // repositories, collapse to the first one added.
        SplitProgressMonitor spm = new SplitProgressMonitor(monitor, 2);
        List offeringsInRepositories = SyncUtil.getAllOfferingsFromRegisteredRepositories(spm.next());
        Hashtable repOfferingsAndFixes = new Hashtable();

        IProgressMonitor repositoryMonitor = spm.next();
        repositoryMonitor.beginTask(NLS.bind(Messages.RepositoryInfoProgressBarText), offeringsInRepositories.size());
        boolean isGroupMode = CicCommonSettings.getAccessRightsMode().isGroupMode();
        for (Iterator it = offeringsInRepositories.iterator(); it.hasNext();) {
            IOfferingOrFix repositoryOfferingOrFix = (IOfferingOrFix) it.next();
            String id = repositoryOfferingOrFix.getIdentity().getId();

            TreeSet offeringsAndFixes = null;
            if (repOfferingsAndFixes.containsKey(id)) {
                offeringsAndFixes = (TreeSet) repOfferingsAndFixes.get(id);
            } else {
                offeringsAndFixes = new TreeSet(new OfferingOrFixComparator());
            }

            // In group access mode, entries with requirements unacceptable for group mode are left
            // out. put only follows an add, so an id whose every entry is rejected gets no key and
            // looks absent to getOfferingFromRepository.
            if (!isGroupMode || !OfferingProperty.hasUnacceptableRequirementForGroupMode(repositoryOfferingOrFix)) {
                offeringsAndFixes.add(repositoryOfferingOrFix);
                repOfferingsAndFixes.put(id, offeringsAndFixes);
            }
            repositoryMonitor.worked(1);
        }
        repositoryMonitor.done();
        monitor.done();

        log.debug("SyncLocation.getAllOfferingsAndFixesInRepositories exit");
        return repOfferingsAndFixes;
    }

    /**
     * @return IStatus error if the specified location does not exist, is not a directory, or doesn't contain an IMnIF installable unit that is intent to be imported.
     */
    public IStatus validateLocation() {
        log.debug("SyncLocation.validateLocation enter");

        // Checks run in order and the first failure is returned: the path must exist, be a
        // directory and be non-empty, then report at least one product id, then pass
        // isNIFStackAvailable. File.list runs before the existence check, but it returns null for
        // a missing path and the exists test comes first, so that case still reports
        // LocationNotExist.
        File locationFile = new File(location);
        String[] list = locationFile.list();
        if (!locationFile.exists()) {
            return Statuses.ERROR.get(Messages.LocationNotExist, location);
        } else if (!locationFile.isDirectory()) {
            return Statuses.ERROR.get(Messages.NotDirectory, location);
        } else if ((list == null) || (list.length == 0)) {
            return Statuses.ERROR.get(Messages.DirectoryEmpty, location);
        }
        IPakUtils pakUtils = new PakUtils();
        String[] productIds = pakUtils.getProductIds(location);
        if (productIds == null || productIds.length == 0) {
            return Statuses.ERROR.get(Messages.NoWebSphereProductFound, location);
        } else if (!pakUtils.isNIFStackAvailable(location)) {
            return Statuses.ERROR.get(Messages.UnimportableLocationError, location);
        }

        log.debug("SyncLocation.validateLocation exit");
        return Status.OK_STATUS;
    }

    /**
     * @return IStatus error if the profile for this location is empty and another profile already uses the location.
     */
    public IStatus verifyImportProfile() {
        log.debug("SyncLocation.verifyImportProfile enter");

        // Returns OK at once when SyncUtil.isEmptyProfile says this location's profile is not
        // empty. Otherwise another profile that already owns the location makes the import an
        // error. The package name in the message is the base offering's default profile, else the
        // first unknown product's name, else empty; both come from the last lookup, so the message
        // names something only after one has run.
        IStatus status = Status.OK_STATUS;
        if (!SyncUtil.isEmptyProfile(profile)) {
            log.debug("SyncLocation.verifyImportProfile exit");
            return status;
        }

        Profile collisionProfile = SyncUtil.findProfileCollision(location);
        if (collisionProfile != null) {
            // new profile wants to share installLocation in existing profile where nothing else was installed
            String packageName = "";

            if (baseOffering != null)
                packageName = OfferingProperty.getDefaultProfile(baseOffering);
            else if (unknownInstalledOfferings.length > 0)
                packageName = unknownInstalledOfferings[0].getProductName();

            status = Statuses.ERROR.get(Messages.ImportNotAllowed, packageName, collisionProfile.getProfileId());
        }

        log.debug("SyncLocation.verifyImportProfile exit");
        return status;
    }

    /**
     * @return true if offerings or fixes need to be installed or uninstalled to synchronize this location
     */
    public boolean requiresSynchronization() {
        log.debug("SyncLocation.requiresSynchronization enter");

        // With a profile, any offering to install, fix to install or entry to uninstall means work
        // is needed. Without one, a first import needs both a known base offering and at least one
        // offering to install, so fixes alone never count. Only the fields from the last lookup
        // are read.
        if (profile != null) {
            if ((offeringsToInstall.length > 0) || (offeringsAndFixesToUninstall.length > 0) || (ifixesToInstall.length > 0))
                return true;
            else
                return false;
        }

        log.debug("SyncLocation.requiresSynchronization exit");
        if ((baseOffering != null) && (offeringsToInstall.length > 0))
            return true;
        else return false;
    }

    /**
     * @return true if a synchronization is required due to an installed WebSphere offering selected
     */
    public boolean requiresReSynchronization() {
        log.debug("SyncLocation.requiresReSynchronization enter");

        // Without a profile the answer is false. Any entry to uninstall that is not the base
        // offering sets the flag, but meeting the base offering in that list returns false at
        // once, even if an earlier entry set it. When nothing is being uninstalled, an offering to
        // install that already has a profile offering sets it. Example: uninstall list [fix, base]
        // gives false, [fix] gives true.
        boolean requireReSync = Boolean.FALSE;

        if (profile != null) {
            for (IOfferingOrFix element : offeringsAndFixesToUninstall) {
                if (element instanceof IOffering && Agent.isSelfContainedOffering((IOffering) element)) {
                    // baseOffering is being uninstalled, no need to resync
                    return Boolean.FALSE;
                } else {
                    // an addon offering is being removed require a resync
                    requireReSync = Boolean.TRUE;
                }
            }

            for (int i = 0; i < offeringsToInstall.length && !requireReSync; i++) {
                requireReSync = offeringsToInstall[i].getInventoryOffering() != null;
            }
        }

        log.debug("SyncLocation.requiresReSynchronization exit");
        return requireReSync;
    }

    /**
     * @return true if the baseOffering for this location is in synch with the WebSphere product that is installed at this location.
     */
    public boolean isBaseOfferingInSync() {
        log.debug("SyncLocation.isBaseOfferingInSync enter");

        // False when no base offering is known; otherwise false when any offering queued for
        // install has the base offering's id, and true when none does.
        boolean isBaseInSync = (baseOffering != null);

        if (baseOffering != null) {
            // compare baseOffering to the list of product extensions to sync
            for (int i = 0; i < offeringsToInstall.length && isBaseInSync; i++) {
                String offeringId = offeringsToInstall[i].getOfferingId();
                isBaseInSync = !offeringId.equals(baseOffering.getIdentity().getId());
            }
        }

        log.debug("SyncLocation.isBaseOfferingInSync exit");
        return isBaseInSync;
    }

    /**
     * @return true if the baseOffering for this location is in the product that is installed at this location.
     */
    public boolean isBaseOfferingInstalled() {
        log.debug("SyncLocation.isBaseOfferingInstalled enter");

        // Starts true, so with no base offering known the answer is true; with one, it is false
        // only when an entry in the uninstall list has the base offering's id.
        boolean baseInstalled = Boolean.TRUE;

        if (baseOffering != null) {
            // compare baseOffering to the list of offerings and fixes to uninstall
            for (int i = 0; i < offeringsAndFixesToUninstall.length && baseInstalled; i++) {
                String offeringId = offeringsAndFixesToUninstall[i].getIdentity().getId();
                baseInstalled = !offeringId.equals(baseOffering.getIdentity().getId());
            }
        }

        log.debug("SyncLocation.isBaseOfferingInstalled enter");
        return baseInstalled;
    }

    /**
     * @return
     *         status containing all product versions that do not match the embedded version of the offering.
     */
    public CicMultiStatus productsVersionMatchCheck(InstalledOffering offering) {
        // Adds one ProductsOutOfSync error per product description from
        // getProductsWithOutOfSyncVersion, so the severity is ERROR exactly when at least one
        // product's version differs from the installed version; both checks use that severity to
        // mark offerings invalid.
        CicMultiStatus status = Statuses.ST.createMultiStatus();

        String offeringName = offering.getOfferingName();
        Map products = offering.getProductsWithOutOfSyncVersion();
        for (Iterator it = products.entrySet().iterator(); it.hasNext();) {
            String description = (String) ((Map.Entry) it.next()).getKey();
            status.add(Statuses.ERROR.get(Messages.ProductsOutOfSync, offeringName, description));
        }

        return status;
    }

    /**
     * @return an array of Imported/Built/SDO offering names plus the version that need to be synchronized.
     */
    public String[] getAllOfferingsOutOfSync() {
        log.debug("SyncLocation.getAllOfferingsOutOfSync enter");

        // One description per offering to install, in its sorted order. A named offering shows its
        // profile version in external form when it has a profile offering, otherwise the installed
        // version; an offering with no name falls back to the product name alone.
        ArrayList offeringDescriptions = new ArrayList();
        for (InstalledOffering element : offeringsToInstall) {
            String name = element.getOfferingName();
            if ((name != null) && !name.equals(""))
                if (element.getInventoryOffering() != null)
                    name += " " + element.getInventoryExternalVersion();
                else
                    name += " " + element.getCurrentVersion();
            else
                name = element.getProductName();
            offeringDescriptions.add(name);
        }
        offeringDescriptions.trimToSize();

        log.debug("SyncLocation.getAllOfferingsOutOfSync exit");
        return (String[]) offeringDescriptions.toArray(new String[offeringDescriptions.size()]);
    }

    /**
     * @return an array of strings containing all the offerings that do not have a repository where the WebSphere product installed at this location can be found.
     */
    public String[] getAllOfferingsWithoutARepository() {
        log.debug("SyncLocation.getAllOfferingsWithoutARepository enter");

        // Lists offerings queued for install that have no repository offering, as name plus
        // installed version, and, only when no base offering is known, the product names of the
        // unknown offerings. performLookup and recheckRepositories turn each entry into a
        // NoRepositoryFound error.
        ArrayList offeringNames = new ArrayList();

        for (InstalledOffering element : offeringsToInstall) {
            if ((element.getRepositoryOffering()) == null) {
                String name = element.getOfferingNameAndVersion();
                offeringNames.add(name);
            }
        }

        if (baseOffering == null) {
            for (InstalledOffering unknownInstalledOffering : unknownInstalledOfferings) {
                String name = unknownInstalledOffering.getProductName();
                offeringNames.add(name);
            }
        }

        offeringNames.trimToSize();

        log.debug("SyncLocation.getAllOfferingsWithoutARepository exit");
        return (String[]) offeringNames.toArray(new String[offeringNames.size()]);
    }

    /**
     * @return an array of repository locations that contain offering descriptions for installations that need to be (re)synch'ed
     */
    public String[] getRepositoryLocations() {
        log.debug("SyncLocation.getRepositoryLocations enter");

        // Collects the repository location strings of queued offerings that have a repository
        // offering; the TreeSet removes duplicates and sorts them as strings.
        TreeSet repositoryLocations = new TreeSet();

        for (InstalledOffering element : offeringsToInstall) {
            IOfferingOrFix repOfferingOrFix = (element.getRepositoryOffering());
            if (repOfferingOrFix != null) {
                repositoryLocations.add(repOfferingOrFix.getRepository().getLocationStr());
            }
        }

        log.debug("SyncLocation.getRepositoryLocations exit");
        return (String[]) repositoryLocations.toArray(new String[repositoryLocations.size()]);
    }

    /**
     * Runs the sync check with all the offerings and fixes in the repositories. Updates the SyncLocations's offeringsToInstall and unknownInstalledOfferings
     * 
     * @param monitor
     *            to track the progress and check for cancellation.
     * @return a CicMultiStatus containing an error for each offering without a repository.
     */
    public CicMultiStatus recheckRepositories(IProgressMonitor monitor) {
        log.debug("SyncLocation.checkRepositories enter");

        // Re-resolves the offerings from the last lookup against a fresh repository read.
        // baseOffering is first reset from the profile through SyncUtil.getBaseOffering, or to
        // null without a profile, and then updated from any base repository offering found. No
        // profile offering and no repository offering makes an offering unknown; a toleration-mode
        // version mismatch drops it; anything else is queued. Fixes, uninstall entries and invalid
        // offerings keep their values from the last lookup.
        CicMultiStatus status = Statuses.ST.createMultiStatus();
        baseOffering = (profile != null) ? SyncUtil.getBaseOffering((Profile) profile) : null;
        boolean tolerationMode = isTolerationModeEnabled();
        Hashtable offeringsInRepositories = getAllOfferingsAndFixesInRepositories(monitor);

        // Offerings to install and unknown offerings are merged into one set ordered by
        // InstalledOffering.compareTo, so base offerings are visited first.
        TreeSet offerings = new TreeSet(Arrays.asList(offeringsToInstall));
        offerings.addAll(Arrays.asList(unknownInstalledOfferings));

        ArrayList offeringsToSync = new ArrayList();
        ArrayList unknownOfferings = new ArrayList();
        for (Iterator it = offerings.iterator(); it.hasNext();) {
            InstalledOffering offering = (InstalledOffering) it.next();
            String offeringId = offering.getOfferingId();
            // InstalledOffering keeps the external version, so it is converted back to internal
            // form for the repository comparison.
            String installedVersion = SyncUtil.convertExternalVersionToInternalVersion(offering.getCurrentVersion());
            IOffering repOffering = getOfferingFromRepository(offeringId, installedVersion, offeringsInRepositories, tolerationMode);

            offering.setRepositoryOffering(repOffering);
            if (offering.getInventoryOffering() == null) {
                if (repOffering == null) {
                    unknownOfferings.add(offering);
                    continue;
                }
            } else if (tolerationMode) {
                // Same toleration rule as performResyncCheck, applied only to offerings that have
                // a profile offering; a dropped offering ends up in neither result array.
                String repOfferingVersion = ((repOffering != null) ? SyncUtil.getVersionWithoutQualifier(repOffering.getVersion().toString()) : SyncConstants.DEFAULT_VERSION);
                if (SyncUtil.compareVersion(installedVersion, repOfferingVersion) != 0) {
                    continue;
                }
            }

            if (repOffering != null) {
                offering.setBase(Agent.isSelfContainedOffering(repOffering));
                if (offering.isBase()) {
                    // set baseOffering if offering is the base
                    baseOffering = repOffering;
                }
            }

            offeringsToSync.add(offering);
        }

        // Both arrays are replaced outright, so arrays a caller obtained earlier from the getters
        // keep the previous results.
        offeringsToInstall = !offeringsToSync.isEmpty() ? (InstalledOffering[]) offeringsToSync.toArray(new InstalledOffering[offeringsToSync.size()]) : new InstalledOffering[0];
        unknownInstalledOfferings = !unknownOfferings.isEmpty() ? (InstalledOffering[]) unknownOfferings.toArray(new InstalledOffering[unknownOfferings.size()]) : new InstalledOffering[0];
        String[] offeringsDescriptions = getAllOfferingsWithoutARepository();
        for (String offeringsDescription : offeringsDescriptions) {
            status.add(Statuses.ERROR.get(Messages.NoRepositoryFound, offeringsDescription));
        }

        log.debug("SyncLocation.checkRepositories exit");
        return status;
    }

    /**
     * @return an array of InstallableOfferings representing offerings that need to be (re)synchronized
     */
    public InstalledOffering[] getOfferingsToInstall() {
        return offeringsToInstall;
    }

    /**
     * @return an array of InstallableFixes representing fixes that need to be (re)synchronized
     */
    public InstalledFix[] getIFixesToInstall() {
        return ifixesToInstall;
    }

    /**
     * @return an array of IOfferingOrFixes representing offerings that were already imported by the consumer, but no longer represent installable entities in the WebSphere product has been
     *         installed at the given location. The installed WebSphere product location may have been installed by the consumer or installed/updated through IM.
     */
    public IOfferingOrFix[] getOfferingsAndFixesToUninstall() {
        return offeringsAndFixesToUninstall;
    }

    /**
     * @return an array of IInstalledOfferings representing locations containing products with no exisiting Product Group in the inventory
     */
    public InstalledOffering[] getUnknownInstalledOfferings() {
        return unknownInstalledOfferings;
    }

    /**
     * @return an array of IInstalledOfferings representing offerings with products whose version does not match the version of the offering
     */
    public InstalledOffering[] getOfferingsWithInvalidVersions() {
        return offeringsWithInvalidVersions;
    }

    /**
     * @return the location that was passed in to this constructor
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the existing profile that was imported into, or null if no profile currently exists for the user to import to.
     */
    public IProfile getProfile() {
        return profile;
    }

    /**
     * @return the baseOffering that is identified with the WebSphere product at the location, or null if the baseOffering cannot be found in the provided list of repositories.
     */
    public IOffering getBaseOffering() {
        return baseOffering;
    }

    /**
     * @return the list of iFixes that will generate out of synch profile
     */
    public String[] getOutOfSyncFixes() {
        return outofsyncFixes;
    }

    private void addOfferingsWithInvalidVersions(List offerings) {
        log.debug("SyncLocation.addOfferingsWithInvalidVersions enter");

        // Appends the given offerings by building a new array from the old entries plus the new
        // ones; null or empty input leaves the field untouched.
        if ((offerings == null) || offerings.isEmpty()) {
            // nothing to add
            log.debug("SyncLocation.addOfferingsWithInvalidVersions exit");
            return;
        }

        ArrayList invalidOfferings = new ArrayList();
        if (offeringsWithInvalidVersions.length > 0) {
            invalidOfferings.addAll(Arrays.asList(offeringsWithInvalidVersions));
        }
        invalidOfferings.addAll(offerings);
        offeringsWithInvalidVersions = (InstalledOffering[]) invalidOfferings.toArray(new InstalledOffering[invalidOfferings.size()]);

        log.debug("SyncLocation.addOfferingsWithInvalidVersions exit");
    }

    /**
     * Orders repository entries: nulls and objects that are not IOfferingOrFix go last, different
     * ids sort by id string, and entries with one id sort by reversed compareVersion, so the
     * newest comes first. Example: entries for one id at 1.0 and 2.0 sort as 2.0 then 1.0. A
     * result of 0 makes a TreeSet keep only one of the two entries.
     */
    public static class OfferingOrFixComparator implements Comparator {

        public int compare(Object arg1, Object arg2) {
            if (arg1 == null && arg2 == null) {
                return 0;
            }

            if (arg1 == null || !(arg1 instanceof IOfferingOrFix)) {
                return 1;
            } else if (arg2 == null || !(arg2 instanceof IOfferingOrFix)) {
                return -1;
            }

            IOfferingOrFix offeringOrFix1 = (IOfferingOrFix) arg1;
            IOfferingOrFix offeringOrFix2 = (IOfferingOrFix) arg2;
            if (offeringOrFix1.getIdentity().getId().equals(offeringOrFix2.getIdentity().getId())) {
                return offeringOrFix2.compareVersion(offeringOrFix1);
            } else {
                return offeringOrFix1.getIdentity().getId().compareTo(offeringOrFix2.getIdentity().getId());
            }
        }
    }

    /**
     * Pairs one installed product with the offering id chosen for it and with the repository and
     * profile offerings the checks attach. It is an inner class because it reads the enclosing
     * location and logger. Feature and version lookups prefer the repository offering and fall
     * back to the profile offering, while the displayed name prefers the profile offering.
     */
    public class InstalledOffering implements Comparable {
        private String offeringId;
        private IInstalledProduct installedProduct = null;
        private IOffering repositoryOffering = null;
        private IOffering inventoryOffering = null;
        /**
         * Set through setBase by the checks before the object goes into a sorted set, since
         * compareTo orders on it.
         */
        private boolean isBaseOffering = Boolean.FALSE;

        public InstalledOffering(String offeringId, IInstalledProduct installedProduct) {
            log.debug("SyncLocation.InstalledOffering enter");

            // A null id becomes an empty string, so getOfferingId returns null only if
            // setOfferingId is later given null.
            this.offeringId = (offeringId != null) ? offeringId : "";
            this.installedProduct = installedProduct;

            log.debug("SyncLocation.InstalledOffering exit");
        }

        /*
         * Loads the pak to feature map of the repository offering, or of the inventory offering if there is none
         */
        public PakToFeatureMap getPakToFeatureMap() {
            log.debug("SyncLocation.InstalledOffering.getPakToFeatureMap enter");
            // Builds and loads a new map on each call from the repository offering, or from the
            // profile offering when there is none; returns null when neither is set.
            IOffering offering = null;
            if (repositoryOffering != null) {
                offering = repositoryOffering;
            } else if (inventoryOffering != null) {
                offering = inventoryOffering;
            } else {
                return null;
            }

            PakToFeatureMap pakToFeatureMap = new PakToFeatureMap(offering);
            pakToFeatureMap.loadPakToFeatureMapping();
            log.debug("SyncLocation.InstalledOffering.getPakToFeatureMap exit");
            return pakToFeatureMap;
        }

        /*
         * Returns the previously selected & installed features of a PG in current location
         * Searches repository for installation information, if no repository exists then inventory is searched
         * Only features from the installed paks at the current location will be searched
         */
        public IFeature[] getInstalledFeatures() {
            return getInstalledFeatures(getPakToFeatureMap());
        }

        public IFeature[] getInstalledFeatures(PakToFeatureMap pakToFeatureMap) {
            log.debug("SyncLocation.InstalledOffering.getInstalledFeatures enter");

            // Starts with every required feature of the offering, then adds each mapped feature
            // whose pak counts as installed. A pak counts when PakUtils reports a version for its
            // payload that SyncConstants.DEFAULT_VERSION compares below, or when any installed pak
            // name ends with the payload. Each feature is added once, and after the required ones
            // the order follows the map entries.
            PakToFeatureMap.PakToFeatureMapEntry[] pakToFeatureMapEntries = pakToFeatureMap.getPakToFeatureMapEntries();
            String[] installedPaks = getInstalledPaks();

            ArrayList features = new ArrayList();
            addRequiredFeatures(features);

            IPakUtils pakUtils = new PakUtils();
            if (pakToFeatureMapEntries != null) {
                for (PakToFeatureMap.PakToFeatureMapEntry entry : pakToFeatureMapEntries) {
                    String payload = entry.getPayload();

                    boolean pakInstalled = SyncUtil.compareVersion(SyncConstants.DEFAULT_VERSION, pakUtils.getPakVersionForThisPayloadId(location, payload)) == -1;
                    for (int j = 0; j < installedPaks.length && !pakInstalled; j++) {
                        pakInstalled = installedPaks[j].endsWith(payload);
                    }
                    if (pakInstalled) {
                        IFeature feature = entry.getFeature();
                        if (feature != null && !features.contains(feature)) {
                            features.add(feature);
                        }
                    }
                }
            }
            features.trimToSize();

            log.debug("SyncLocation.InstalledOffering.getInstalledFeatures exit");
            return (IFeature[]) features.toArray(new IFeature[features.size()]);
        }

        private void addRequiredFeatures(ArrayList features) {
            log.debug("SyncLocation.InstalledOffering.addRequiredFeatures enter");
            // Uses the repository offering's feature group, or the profile offering's when there
            // is none, so one of the two must be set; required features not already in the list
            // are appended.
            List allFeatures = (repositoryOffering != null) ? getAllFeatures(repositoryOffering.getFeatureGroup()) : getAllFeatures(inventoryOffering.getFeatureGroup());

            for (Iterator it = allFeatures.iterator(); it.hasNext();) {
                IFeature feature = (IFeature) it.next();
                if (!features.contains(feature) && feature.isRequired()) {
                    features.add(feature);
                }
            }
            log.debug("SyncLocation.InstalledOffering.addRequiredFeatures exit");
        }

        /*
         * Returns all the import features.
         */
        public IFeature[] getImportFeatures() {
            log.debug("SyncLocation.InstalledOffering.getInvisibleImportFeatures enter");

            // Import features are those selected by default, not visible, and whose id,
            // lowercased, starts with SyncConstants.FEATURE_PREFIX_FOR_NORMAL_INSTALL;
            // getAllFeatures flattens the feature tree and repeats are skipped.
            List allFeatures = (repositoryOffering != null) ? getAllFeatures(repositoryOffering.getFeatureGroup()) : getAllFeatures(inventoryOffering.getFeatureGroup());
            ArrayList<IFeature> features = new ArrayList<IFeature>();
            for (Iterator it = allFeatures.iterator(); it.hasNext();) {
                IFeature feature = (IFeature) it.next();
                if (!features.contains(feature) && feature.isSelectedByDefault() && !feature.isVisible()) {
                    // product extension
                    String name = feature.getIdentity().getId();
                    if (name.toLowerCase().startsWith(SyncConstants.FEATURE_PREFIX_FOR_NORMAL_INSTALL)) {
                        features.add(feature);
                    }
                }
            }

            log.debug("SyncLocation.InstalledOffering.getInvisibleImportFeatures exit");
            return features.toArray(new IFeature[features.size()]);
        }

        /*
         * Returns all the import features that have been installed.
         */
        public IFeature[] getInstalledImportFeatures() {
            log.debug("SyncLocation.InstalledOffering.addInstalledInvisibleImportFeatures enter");

            // All or nothing: every import feature counts as installed when the product's
            // properties file exists, and none does otherwise.
            if (installedProduct.getPropertiesFile().exists()) {
                return getImportFeatures();
            }

            log.debug("SyncLocation.InstalledOffering.addInstalledInvisibleImportFeatures exit");
            return new IFeature[0];
        }

        private List getAllFeatures(IFeatureGroup featureGroup) {
            log.debug("SyncLocation.InstalledOffering.getAllFeatures enter");

            // Depth-first flattening: the group's own features come first, then those of each
            // nested group, and a null group gives an empty list. A feature reachable through two
            // groups appears twice, so callers skip repeats themselves.
            List features = new ArrayList();
            if (featureGroup != null) {
                features.addAll(featureGroup.getFeatures());
                Iterator it = featureGroup.getGroups().iterator();
                while (it.hasNext()) {
                    IFeatureGroup innerGroup = (IFeatureGroup) it.next();
                    features.addAll(getAllFeatures(innerGroup));
                }
            }

            log.debug("SyncLocation.InstalledOffering.getAllFeatures exit");
            return features;
        }

        /*
         * Returns the name & version of the installed offering or name & version of the installed products
         */
        public String getOfferingNameAndVersion() {
            log.debug("SyncLocation.InstalledOffering.getOfferingNameAndVersion enter");

            // Name, a space and the installed version; when no offering name is known the result
            // is an empty string, not the version alone.
            String description = getOfferingName();
            if (!"".equals((description))) {
                description += " " + getCurrentVersion();
            }

            log.debug("SyncLocation.InstalledOffering.getOfferingNameAndVersion exit");
            return description;
        }

        /*
         * Returns the name of the installed offering or name of the installed products
         */
        public String getOfferingName() {
            log.debug("SyncLocation.InstalledOffering.getOfferingName enter");

            // Prefers the profile offering's name, the reverse of the repository-first order used
            // for features and versions, and returns an empty string when neither offering is set.
            String description = "";
            if (inventoryOffering != null) {
                description = inventoryOffering.getInformation().getName();
            } else if (repositoryOffering != null) {
                description = repositoryOffering.getInformation().getName();
            }

            log.debug("SyncLocation.InstalledOffering.getOfferingName exit");
            return description;
        }

        public String getInventoryExternalVersion() {
            return (inventoryOffering != null ? SyncUtil.convertInternalVersionToExternalVersion(inventoryOffering.getVersion().toString()) : "");
        }

        public Map getProductsWithOutOfSyncVersion() {
            log.debug("SyncLocation.InstalledOffering.getProductsWithOutOfSyncVersions enter");

            // Loads the product version mapping for this location and the repository offering, or
            // the profile offering when there is none. If loading fails the map is empty and the
            // offering counts as matching. Each entry whose version is not
            // SyncConstants.DEFAULT_VERSION and differs from the installed version is recorded as
            // description to version. Example: installed 1.0.1 with entries at 1.0.1 and 1.0.0
            // records only the second.
            IOffering offering = ((repositoryOffering != null) ? repositoryOffering : inventoryOffering);
            SyncProductVersionMap productVersionMap = new SyncProductVersionMap(location, offering);
            HashMap descriptionVersionMap = new HashMap();

            if (!productVersionMap.loadProductVersionMapping()) {
                return descriptionVersionMap;
            }

            SyncProductVersionMap.ProductVersionMapEntry[] productVersionMapEntries = productVersionMap.getProductVersionMapEntries();
            String currentVersion = getCurrentVersion();

            for (SyncProductVersionMap.ProductVersionMapEntry entry : productVersionMapEntries) {
                String version = entry.getVersion();
                if (!SyncConstants.DEFAULT_VERSION.equals(version) && SyncUtil.compareVersion(currentVersion, version) != 0) {
                    descriptionVersionMap.put(entry.getDescription(), version);
                }
            }

            log.debug("SyncLocation.InstalledOffering.getProductsWithOutOfSyncVersions exit");
            return descriptionVersionMap;
        }

        /**
         * External version string as the product reports it; callers convert it before comparing
         * it with internal offering versions.
         */
        public String getCurrentVersion() {
            return installedProduct.getCurrentlyInstalledVersion();
        }

        public String getOfferingId() {
            return offeringId;
        }

        public void setOfferingId(String offeringId) {
            this.offeringId = offeringId;
        }

        /**
         * These three accessors return an empty array or string instead of asking a product that
         * has not been initialized.
         */
        public String[] getInstalledVersions() {
            return installedProduct.isInitialized() ? installedProduct.getInstalledVersions() : new String[0];
        }

        public String[] getInstalledPaks() {
            return installedProduct.isInitialized() ? installedProduct.getInstalledPaks() : new String[0];
        }

        public String getProductName() {
            return installedProduct.isInitialized() ? installedProduct.getProductName() : "";
        }

        public boolean isBase() {
            return isBaseOffering;
        }

        public IOffering getRepositoryOffering() {
            return repositoryOffering;
        }

        public void setRepositoryOffering(IOffering repositoryOffering) {
            this.repositoryOffering = repositoryOffering;
        }

        public IOffering getInventoryOffering() {
            return inventoryOffering;
        }

        public void setInventoryOffering(IOffering inventoryOffering) {
            this.inventoryOffering = inventoryOffering;
        }

        public void setBase(boolean isBase) {
            isBaseOffering = isBase;
        }

        public int compareTo(Object arg0) {
            // Base offerings sort before all others. Two base offerings compare by offering id in
            // reverse string order, then by installed version. Whenever the receiver is not a base
            // offering the result is 1, whatever it is compared with.
            if (!(arg0 instanceof InstalledOffering)) {
                throw new ClassCastException("Type mismatch: Expecting an InstalledOffering object");
            }

            InstalledOffering installedOffering = (InstalledOffering) arg0;
            int compareValue = 0;

            if (isBaseOffering && installedOffering.isBase()) {
                compareValue = installedOffering.getOfferingId().compareTo(offeringId);
                if (compareValue == 0) {
                    String instVersion = installedOffering.getCurrentVersion();
                    compareValue = SyncUtil.compareVersion(getCurrentVersion(), instVersion);
                }
            } else if (isBaseOffering) {
                compareValue = -1;
            } else {
                compareValue = 1;
            }

            return compareValue;
        }
    }

    /**
     * One fix to import. findIFixesToSync sets the repository fix, name and associated offering id
     * before adding it to a sorted set, because compareTo reads the associated offering id.
     */
    public static class InstalledFix implements Comparable {
        private final String fixId;
        private String name;
        private String offeringId;
        private IFix repositoryFix = null;
        private IFix inventoryFix = null;

        public InstalledFix(String fixId) {
            this.fixId = fixId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFixId() {
            return fixId;
        }

        public IFix getRepositoryFix() {
            return repositoryFix;
        }

        public void setRepositoryFix(IFix repositoryFix) {
            this.repositoryFix = repositoryFix;
        }

        public IFix getInventoryFix() {
            return inventoryFix;
        }

        public void setInventoryFix(IFix inventoryFix) {
            this.inventoryFix = inventoryFix;
        }

        /**
         * Null becomes an empty string, so compareTo can compare associated ids.
         */
        public void setAssociatedOfferingId(String offeringId) {
            this.offeringId = (offeringId == null) ? "" : offeringId;
        }

        public String getAssociatedOfferingId() {
            return offeringId;
        }

        public int compareTo(Object arg0) {
            if (!(arg0 instanceof InstalledFix)) {
                throw new ClassCastException("Type mismatch: Expecting an InstalledFix object");
            }

            InstalledFix fix2 = (InstalledFix) arg0;
            // Orders by associated offering id and then by fix id, so the fixes of one offering
            // sit together; two fixes with the same pair count as one element of a TreeSet.
            int compareValue = offeringId.compareTo(fix2.getAssociatedOfferingId());
            if (compareValue != 0)
                return compareValue;
            else
                return fixId.compareTo(fix2.getFixId());
        }
    }
}
