/*
 * Gathers the installed versions, packages, interim fixes, name and trial state of one product at
 * one install location, all read through an IPakUtils instance. The constructor only stores the
 * location and product ID. init must run before the getters or generateOfferingId, since it fills
 * every other field and only then appends the trial suffix to the product ID. Versions come from
 * the current version plus older versions of primary packages under both the plain and trial IDs.
 * compareTo orders WAS products ahead of the rest.
 */
package com.ibm.ws.sync.core.internal;

import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.pak.core.utils.IPakUtils;
import com.ibm.ws.pak.core.utils.PakUtils;
import com.ibm.ws.sync.core.SyncConstants;
import com.ibm.ws.sync.core.SyncLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstalledProduct implements Comparable{
    private String installLocation = null;
    private String productId = null;
    private boolean isTrial = false;
    private String [] installedVersions = null;
	private String [] installedPaks = null;
	private String [] installedIfixes = null;
	private String productName = null;
	/**
	 * Set only by init; generateOfferingId returns the empty string while this is false.
	 */
	private boolean initialized = Boolean.FALSE;
	
    private final static Logger log = Logger.getLogger(SyncLocation.class);

	/**
	 * No lookups happen here, so the array and name fields stay null until init runs.
	 */
	public InstalledProduct(String installLocation, String productId) {
		log.debug("InstalledProduct enter");
		
		this.productId = productId;
		this.installLocation = installLocation;

		log.debug("InstalledProduct exit");

	}
	
	/**
	 * Loads the details of the installed product. Call this before using the getters
	 * so that they return up to date values.
	 */
	public IStatus init(){
		log.debug("InstalledProduct.init enter");

		// One PakUtils is created per init call and passed to each helper, so every lookup in a
		// call uses the same instance.
		IPakUtils pakUtils = new PakUtils();
		// Every lookup in this block runs while productId still holds the plain ID, before the
		// trial suffix is appended below. The helpers add the trial suffix themselves wherever
		// they also need trial entries.
		isTrial = isTrialProduct(pakUtils);
		installedVersions = getAllVersionsInstalled(pakUtils);
		installedPaks = getAllInstalledPaks(pakUtils);
		productName = lookupProductName(pakUtils);	
		installedIfixes = getInstalledIfixPayloadIds(pakUtils);		
		
		if(isTrial){
			//trial products use the product id with TRIAL appended
			productId = productId + SyncConstants.OFFERING_TRIAL;
		}
		
		initialized = Boolean.TRUE;
	
		log.debug("InstalledProduct.init exit");

		// Always OK_STATUS; helper failures are not reported through the returned status.
		return Status.OK_STATUS;
	}

    /**
     * Returns an empty Properties when the file can't be read, so callers need not check for null.
     * The finally block closes the stream even when load throws.
     */
    protected Properties loadPropertiesFile() throws FileNotFoundException, IOException {

        final File propertiesFile = SyncUtil.getIMPropertiesFile(installLocation, productId);

        final Properties imProductProperties = new Properties();
        if (propertiesFile.canRead()) {
            final FileInputStream fis = new FileInputStream(propertiesFile);
            try {
                imProductProperties.load(fis);
            } finally {
                fis.close();
            }
        }
        return imProductProperties;

    }

    /**
     * Gives the empty-string constant when loading throws, but null when the file loads and lacks
     * the offering-ID key, because Properties.getProperty returns null for a missing key.
     */
    public String getOfferingIdFromIMPropertyFile() {
        String offeringId = SyncConstants.EMPTY_STRING;

        try {
            final Properties imProductProperties = loadPropertiesFile();
            offeringId = imProductProperties.getProperty(SyncConstants.PROPERTY_FILE_OFFERINGID);
        } catch (FileNotFoundException fnfe) {
            log.debug(fnfe.getMessage());
        } catch (IOException ioe) {
            log.debug(ioe.getMessage());
        }

        return offeringId;
    }

	/**
	 * Concatenates the prefix, the product ID (with the trial suffix after init on a trial), the
	 * version separator and the major and minor parts of the newest installed version.
	 */
	public String generateOfferingId(){
		log.debug("InstalledProduct.generateOfferingId enter");

        String offeringId = SyncConstants.EMPTY_STRING;
        if(initialized) {
            final String majorMinorVersion = SyncUtil.getMajorAndMinorVersion(getCurrentlyInstalledVersion());
            offeringId = new StringBuffer(SyncConstants.OFFERING_ID_PREFIX)
                .append(productId)
                .append(SyncConstants.OFFERING_VERSION_CHAR)
                .append(majorMinorVersion)
                .toString();
        }

		log.debug("InstalledProduct.generateOfferingId exit");

        return offeringId;
    }
	
    private String[] getAllInstalledPaks(IPakUtils pakUtils) {
        log.debug("InstalledProduct.getAllInstalledPaks enter");

        // Passing false and a null package type asks for every package, not just primary ones of
        // one type.
        final String[] allPaks = getInstalledPaks(pakUtils, Boolean.FALSE.booleanValue(), null);

        log.debug("InstalledProduct.getAllInstalledPaks exit");

        return allPaks;
    }

	/**
	 * Merges the packages recorded under the plain ID and the trial ID, turning a null result into
	 * an empty array. For example, 2 trial and 3 plain names give a 5-element array, with trial
	 * names at indexes 0 and 1 and plain names at 2 to 4.
	 */
	private String[] getInstalledPaks(IPakUtils pakUtils, boolean primaryOnly, String packageType){
		log.debug("InstalledProduct.getAllInstalledPaks enter");
		
		String [] installedPakNames = pakUtils.getInstalledPakNames(installLocation, "/properties/version/nif/backup/", productId, packageType, primaryOnly);
		if(installedPakNames == null){
			installedPakNames = new String[0];
		}
		
		//need to add in all paks for the TRIAL ID 
		String trialProductId = productId + SyncConstants.OFFERING_TRIAL;
		String [] installedTrialPaks = pakUtils.getInstalledPakNames(installLocation, "/properties/version/nif/backup/", trialProductId, packageType, primaryOnly);
		if(installedTrialPaks == null){
			installedTrialPaks = new String[0];
		}

        final String[] allPaks = new String[installedPakNames.length + installedTrialPaks.length];
        int allPaksPos = 0;

        // Put any TRIAL entries at the top of the list
        for (int i = 0; i < installedTrialPaks.length; i++, allPaksPos++) {
            allPaks[allPaksPos] = installedTrialPaks[i];
        }

        // Put any regular entries at the end of the list
        for (int j = 0; j < installedPakNames.length; j++, allPaksPos++) {
            allPaks[allPaksPos] = installedPakNames[j];
        }
		
		log.debug("InstalledProduct.getAllInstalledPaks exit");

		return allPaks;
	}
	
	/**
	 * A null result becomes an empty array, so getInstalledIfixes is non-null after init.
	 */
	private String[] getInstalledIfixPayloadIds(IPakUtils pakUtils){
		log.debug("InstalledProduct.getInstalledIfixPayloadIds enter");
		
		String [] ifixPayloadIds = pakUtils.getPayloadIds(installLocation, productId, SyncConstants.S_PACKAGETYPE_IFIX);
		
		if(ifixPayloadIds == null){
			ifixPayloadIds = new String[0];
		}
		
		log.debug("InstalledProduct.getInstalledIfixPayloadIds exit");

		return ifixPayloadIds;
	}

	/**
	 * The comparator set drops versions it finds equal. The current version is always added, then
	 * older versions found under both the plain and trial IDs.
	 */
	private String[] getAllVersionsInstalled(IPakUtils pakUtils) {
		log.debug("InstalledProduct.getAllVersionsInstalled enter");
		
		TreeSet <String>versions = new TreeSet<String>(new SyncUtil.VersionComparator());
		
		String currentVersion = pakUtils.getVersion(installLocation, productId);
		versions.add(currentVersion);
		versions.addAll(getAllPreviousVersionsInstalled(pakUtils, productId, currentVersion));
		
		String trialProductId = productId + SyncConstants.OFFERING_TRIAL;
		versions.addAll(getAllPreviousVersionsInstalled(pakUtils, trialProductId, currentVersion));

		log.debug("InstalledProduct.getAllVersionsInstalled exit");

		return versions.toArray(new String[versions.size()]);
	}
	
	/**
	 * Keeps only primary-package versions that compare lower than currentVersion. The local set
	 * uses natural string order, but the caller re-sorts everything with the version comparator.
	 */
	private Set getAllPreviousVersionsInstalled(IPakUtils pakUtils, String productID, String currentVersion) {
		log.debug("InstalledProduct.getAllPreviousVersionsInstalled enter");
		
		String[] primaryPaks  = pakUtils.getInstalledPakNames(installLocation, productID, Boolean.TRUE.booleanValue());
		
		// sorted set of the versions older than currentVersion
		Set <String> versions = new TreeSet<String>(); 		
		String pakVersion = null;
		for(int i = 0; i < primaryPaks.length; i++){
			pakVersion = pakUtils.getPakVersion(installLocation, primaryPaks[i]);
			if(pakVersion != null){
				// A package whose version equals currentVersion is skipped here, since the caller
				// already added that version.
				if (SyncUtil.compareVersion(pakVersion, currentVersion) < SyncConstants.COMP_EQUAL) {
					versions.add(pakUtils.getPakVersion(installLocation, primaryPaks[i]));
				}
			}
		}
		
		log.debug("InstalledProduct.getAllPreviousVersionsInstalled exit");
		return versions;
	}
	
    /**
     * Only IDs in WAS_IDS can be trials; such a product counts as a trial when the WAS license
     * package is not installed.
     */
    protected boolean isTrialProduct(IPakUtils pakUtils) {
        log.debug("InstalledProduct.isTrialProduct enter");
        
        boolean isTrialProduct = Boolean.FALSE; 
        
        //if the productID is one of the WAS ones check to see if the license pak is installed, if not its a trial
        List wasIds = Arrays.asList(SyncConstants.WAS_IDS);
        if (wasIds.contains(productId)) {
            boolean isInstalled = pakUtils.isThisPakInstalled(installLocation, SyncConstants.WAS_LICENSE_PAK);
            isTrialProduct = !isInstalled;
        }

        log.debug("InstalledProduct.isTrialProduct exit");

        return isTrialProduct;
    } 
	
    /**
     * Only primary packages of the default package type are scanned, and they come in the merged
     * trial-first order.
     */
    protected String lookupProductName(IPakUtils pakUtils) {
        log.debug("InstalledProduct.lookupProductName enter");

        String productDes = "";

        // Get a list of installed PAKs that have typ="NA" (product) vs. typ=IFIX or FEATURE
        // This will ensure that we only get a Product Description (versus one on a FIX or FEATURE)
        final String[] primaryPaks = getInstalledPaks(pakUtils, Boolean.TRUE.booleanValue(), SyncConstants.DEFAULT_PACKAGE_TYPE);
        // Scanning stops once productDes no longer refers to the starting literal, normally after
        // the first successful getPakInfo call. A thrown exception is logged as a warning and the
        // next package is tried.
        for(int i = 0; i < primaryPaks.length && productDes == ""; i++){
            try {
                productDes = pakUtils.getPakInfo(installLocation, primaryPaks[i]);
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }

		log.debug("InstalledProduct.lookupProductName exit");
		
		return productDes;
	}

	/**
	 * Returns the field itself, which is null before init.
	 */
	public String[] getInstalledVersions() {
		return installedVersions;
	}

	public boolean isTrial() {
		return isTrial;
	}

    public String getInstallLocation() {
        return installLocation;
    }

    public String getProductId() {
        return productId;
    }

	public String[] getInstalledPaks() {
		return installedPaks;
	}

	public String getProductName() {
		return productName;
	}

	public String[] getInstalledIfixes() {
		return installedIfixes;
	}
	
	/**
	 * Takes the last entry of the comparator-ordered version array as current. Falls back to
	 * DEFAULT_VERSION before init or when the array is empty.
	 */
	public String getCurrentlyInstalledVersion(){
		String currentVersion = SyncConstants.DEFAULT_VERSION;
		
		if(installedVersions != null && installedVersions.length > 0){
			currentVersion = installedVersions[installedVersions.length - 1];
		}
		return currentVersion;
	}
	
    /*
     * Compares two InstalledProduct objects using their product IDs.
     * Products with a WAS ID come before all others; two WAS IDs, or two
     * other IDs, are compared in reverse order of their product IDs.
     */
	public int compareTo(Object objectToCompare) {
        // A null argument also fails the instanceof test and throws ClassCastException.
        if (!(objectToCompare instanceof InstalledProduct)) {
            throw new ClassCastException("Type mismatch: Expecting an InstalledProduct object");
        }
        
        InstalledProduct productToCompare = (InstalledProduct) objectToCompare;
		int compareValue = SyncConstants.COMP_EQUAL;
		List wasIds = Arrays.asList(SyncConstants.WAS_IDS);
		
        // When both IDs are WAS IDs, or neither is, the other ID is compared against this one,
        // reversing natural order: with this "A" and other "B", "B".compareTo("A") is positive, so
        // "A" sorts after "B".
        if (wasIds.contains(productToCompare.getProductId()) == wasIds.contains(productId)) {
			compareValue = productToCompare.getProductId().compareTo(productId);
        } else if (wasIds.contains(productId)) {
				compareValue = SyncConstants.COMP_LESSER;
        } else {
				// A non-WAS product id here gives 1 against a WAS product.
				compareValue = SyncConstants.COMP_GREATER;
        }
		
		return compareValue;
	}
	

}
