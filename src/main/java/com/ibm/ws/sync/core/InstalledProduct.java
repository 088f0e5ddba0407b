/*
 * Describes one product installed at a location, identified by a product id. The constructor only
 * stores the location and id. init asks a PakUtils instance for the trial flag, the sorted
 * installed versions, the pak names, the display name and the ifix names, then appends TRIAL to
 * the id for a trial product. The getters read these cached fields, so they return null (or "" for
 * the current version) until init has run. generateOfferingId and compareTo both rely on the
 * possibly suffixed id.
 */
package com.ibm.ws.sync.core;

import com.ibm.cic.common.logging.Logger;
import com.ibm.ws.pak.core.utils.IPakUtils;
import com.ibm.ws.pak.core.utils.PakUtils;
import com.ibm.ws.resync.internal.Messages;
import com.ibm.ws.sync.core.api.IInstalledProduct;
import com.ibm.ws.sync.core.internal.SyncUtil;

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

public class InstalledProduct implements Comparable, IInstalledProduct{
	private String installLocation = null;
	private String productId = null;
	private boolean isTrial = false;
	private String[] installedVersions = null;
	private String[] installedPaks = null;
	private String[] installedIfixes = null;
	private String productName = null;
	private boolean initialized = false;
	private static final Logger log = Logger.getLogger(SyncLocation.class);

	public InstalledProduct(String installLocation, String productId){
		log.debug("InstalledProduct enter");
		this.productId = productId;
		this.installLocation = installLocation;
		log.debug("InstalledProduct exit");
	}

	@Override
	public IStatus init(){
		log.debug("InstalledProduct.init enter");
		// A second call returns here without querying again, so TRIAL is never appended to the id
		// twice.
		if(initialized){
			log.debug("InstalledProduct.init exit");
			return Status.OK_STATUS;
		}
		IPakUtils pakUtils = new PakUtils();

		// Each lookup runs with the plain id, and the suffix is appended only after them;
		// appending it earlier would make getInstalledPaks search for the id with TRIAL appended
		// twice.
		isTrial = isTrialProduct(pakUtils);
		installedVersions = getAllVersionsInstalled(pakUtils);
		installedPaks = getAllInstalledPaks(pakUtils);
		productName = lookupProductName(pakUtils);
		installedIfixes = getInstalledIfixMaintenanceName(pakUtils);
		// For example "BASE" becomes "BASETRIAL", which changes getProductId, getPropertiesFile
		// and generateOfferingId from here on.
		if(isTrial)
			productId += SyncConstants.OFFERING_TRIAL;
		initialized = true;
		log.debug("InstalledProduct.init exit");
		return Status.OK_STATUS;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getPropertiesFile()
	 */
	@Override
	public File getPropertiesFile() {
		// The path depends on productId, so it differs before and after init for a trial product.
		return SyncUtil.getIMPropertiesFile(installLocation, productId);
	}

	/*
	 * Load the IM properties file for this product and returns it as Properties obj 
	 */
	protected Properties loadPropertiesFile() throws FileNotFoundException, IOException {
		File propertiesFile = getPropertiesFile();
		Properties imProductProperties = new Properties();
		// A missing or unreadable file yields an empty Properties object rather than an exception.
		if(propertiesFile.canRead()){
			FileInputStream fis = new FileInputStream(propertiesFile);
			try {
				imProductProperties.load(fis);
			} finally {
				fis.close();
			}
		}
		return imProductProperties;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getOfferingIdFromIMPropertyFile()
	 */
	@Override
	public String getOfferingIdFromIMPropertyFile() {
		// Stays "" only when loading throws; a file without the key makes getProperty return null
		// instead.
		String offeringId = "";
		try {
			Properties imProductProperties = loadPropertiesFile();
			offeringId = imProductProperties.getProperty(SyncConstants.PROPERTY_FILE_OFFERINGID);
		} catch (FileNotFoundException fnfe) {
			log.debug(fnfe.getMessage());
		} catch (IOException ioe) {
			log.debug(ioe.getMessage());
		}
		return offeringId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#generateOfferingId()
	 */
	@Override
	public String generateOfferingId(){
		log.debug("InstalledProduct.generateOfferingId enter");

		//generate offeringid
		//com.ibm.websphere.<productId>.v<major.minor>
		String offeringId = "";
		// Before init the result is "", because no version is known yet.
		if(initialized){
			String majorMinorVersion = SyncUtil.getMajorAndMinorVersion(getCurrentlyInstalledVersion());
			// For an id "ND" whose major.minor part comes out as 8.5, this gives
			// "com.ibm.websphere.ND.v8.5".
			offeringId = SyncConstants.OFFERING_ID_PREFIX + productId + SyncConstants.OFFERING_VERSION_CHAR + majorMinorVersion;
		}
		log.debug("InstalledProduct.generateOfferingId exit");
		return offeringId;
	}


	private String[] getAllInstalledPaks(IPakUtils pakUtils){
		log.debug("InstalledProduct.getAllInstalledPaks enter");

		// Asks for every pak, not only primary ones, and passes no package type.
		String[] allPaks = getInstalledPaks(pakUtils, Boolean.FALSE, null);

		log.debug("InstalledProduct.getAllInstalledPaks exit");
		return allPaks;
	}

	private String[] getInstalledPaks(IPakUtils pakUtils, boolean primaryOnly, String packageType){
		log.debug("InstalledProduct.getAllInstalledPaks enter");
		// Always try and get the paks for both the regular and trial products
		String[] installedPakNames = pakUtils.getInstalledPakNames(installLocation, "/properties/version/nif/backup/", productId, packageType, primaryOnly);
		// A null answer counts as no paks, so the concatenation below never fails on a null array.
		if(installedPakNames == null){
			installedPakNames = new String[0];
		}
		// always append 'TRIAL' to the name
		String trialProductId = productId + SyncConstants.OFFERING_TRIAL;
		String[] installedTrialPaks = pakUtils.getInstalledPakNames(installLocation, "/properties/version/nif/backup/", trialProductId, packageType, primaryOnly);
		if(installedTrialPaks == null){
			installedTrialPaks = new String[0];
		}
		// append the trial paks followed by the regular paks
		String[] allPaks = new String[installedPakNames.length + installedTrialPaks.length];
		// Trial paks come first, then regular ones; with 2 trial and 3 regular paks, indexes 0 and
		// 1 hold trial names and 2 to 4 hold regular names.
		int allPaksPos = 0;
		for (int i = 0; i < installedTrialPaks.length; i++) {
			allPaks[allPaksPos++] = installedTrialPaks[i];
		}
		for (int i = 0; i < installedPakNames.length; i++) {
			allPaks[allPaksPos++] = installedPakNames[i];
		}
		log.debug("InstalledProduct.getAllInstalledPaks exit");
		return allPaks;
	}


	private String[] getInstalledIfixMaintenanceName(IPakUtils pakUtils){
		log.debug("InstalledProduct.getInstalledIfixMaintenanceName enter");
		// Null becomes an empty array, so getInstalledIfixes returns a non-null array after init.
		String[] ifixMaintenanceName = pakUtils.getMaintenanceName(installLocation, productId, SyncConstants.S_PACKAGETYPE_IFIX, true);
		if(ifixMaintenanceName == null){
			ifixMaintenanceName = new String[0];
		}
		log.debug("InstalledProduct.getInstalledIfixMaintenanceName exit");
		return ifixMaintenanceName;
	}

	private String[] getAllVersionsInstalled(IPakUtils pakUtils) {
		log.debug("InstalledProduct.getAllVersionsInstalled enter");

		// Always try and get the versions for both the regular and trial products
		TreeSet versions = new TreeSet(new SyncUtil.VersionComparator());
		// The TreeSet uses the version comparator, so versions equal under it collapse into one
		// entry and the array comes out in comparator order.
		String currentVersion = pakUtils.getVersion(installLocation, productId);
		versions.add(currentVersion);
		versions.addAll(getAllPreviousVersionsInstalled(pakUtils, productId, currentVersion));

		String trialProductId = productId + SyncConstants.OFFERING_TRIAL;
		// Trial paks are filtered against the regular product's current version, not a trial one.
		versions.addAll(getAllPreviousVersionsInstalled(pakUtils, trialProductId, currentVersion));

		log.debug("InstalledProduct.getAllVersionsInstalled exit");
		return (String[]) versions.toArray(new String[versions.size()]);
	}

	private Set getAllPreviousVersionsInstalled(IPakUtils pakUtils, String productID, String currentVersion) {
		log.debug("InstalledProduct.getAllPreviousVersionsInstalled enter");

		String[] primaryPaks = pakUtils.getInstalledPakNames(installLocation, productID, Boolean.TRUE);
		// This set uses plain String order, but the caller merges it into the comparator-ordered
		// set, so only that final order matters.
		TreeSet versions = new TreeSet();
		for (int i = 0; i < primaryPaks.length; i++) {
			// keep only versions older than the current one
			String pakVersion = pakUtils.getPakVersion(installLocation, primaryPaks[i]); 
			// Only versions strictly older than the current one are kept; equal or newer versions
			// and paks with no version are skipped.
			if(pakVersion != null && SyncUtil.compareVersion(pakVersion, currentVersion) < 0)
				versions.add(pakUtils.getPakVersion(installLocation, primaryPaks[i]));
		}
		log.debug("InstalledProduct.getAllPreviousVersionsInstalled exit");
		return versions;
	}

	protected boolean isTrialProduct(IPakUtils pakUtils) {
		log.debug("InstalledProduct.isTrialProduct enter");
		// assume not a trial version install
		boolean isTrialProduct = Boolean.FALSE;

		// only need to check for TRIAL version for WAS products
		List wasIds = Arrays.asList(SyncConstants.WAS_IDS);
		// Ids outside WAS_IDS are never treated as trial. For a WAS id, a trial is inferred when
		// the license pak is not installed.
		if(wasIds.contains(productId)){
			// checking for the absence of the license pak as indication of a trial product
			isTrialProduct = !pakUtils.isThisPakInstalled(installLocation, SyncConstants.WAS_LICENSE_PAK);
		}
		log.debug("InstalledProduct.isTrialProduct exit");
		return isTrialProduct;
	}

	protected String lookupProductName(IPakUtils pakUtils) {
		log.debug("InstalledProduct.lookupProductName enter");

		String name = pakUtils.getName(installLocation, productId);
		String version = pakUtils.getVersion(installLocation, productId); 
		// combine name and version, or empty if there is no name
		String productDes;
		// For a name "Server" and version "8.5" this produces "Server 8.5"; an empty name gives an
		// empty description even when a version exists.
		if(!"".equals(name))
			productDes = Messages.bind("{0} {1}", name, version);
		else
			productDes = SyncConstants.EMPTY_STRING;

		log.debug("InstalledProduct.lookupProductName exit");
		return productDes;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getInstalledVersions()
	 */
	@Override
	public String[] getInstalledVersions() {
		return installedVersions;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#isTrial()
	 */
	@Override
	public boolean isTrial() {
		return isTrial;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getInstallLocation()
	 */
	@Override
	public String getInstallLocation() {
		return installLocation;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getProductId()
	 */
	@Override
	public String getProductId() {
		return productId;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getInstalledPaks()
	 */
	@Override
	public String[] getInstalledPaks() {
		return installedPaks;
	}
	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getProductName()
	 */
	@Override
	public String getProductName() {
		return productName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#getInstalledIfixes()
	 */
	@Override
	public String[] getInstalledIfixes() {
		return installedIfixes;
	}

	@Override
	public String getCurrentlyInstalledVersion() {
		// Before init this returns "". After init it returns the last, highest-ordered version, or
		// DEFAULT_VERSION if the array is empty.
		return initialized ? installedVersions.length > 0 ? installedVersions[installedVersions.length-1] : SyncConstants.DEFAULT_VERSION : "";
	}
	/* (non-Javadoc)
	 * @see com.ibm.ws.sync.core.api.IInstalledProduct#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Only InstalledProduct is accepted, even though the cast below is to the interface.
		if(!(o instanceof InstalledProduct))
			throw new ClassCastException("Type mismatch: Expecting an InstalledProduct object");

		IInstalledProduct instProdToBeCompared = (IInstalledProduct) o;
		List wasIds = Arrays.asList(SyncConstants.WAS_IDS);
		int compareValue = SyncConstants.COMP_EQUAL;
		// With two WAS ids, or two non-WAS ids, products sort in reverse id order: "ND" sorts
		// before "BASE". A WAS product sorts before a non-WAS one.
		if(wasIds.contains(instProdToBeCompared.getProductId())==wasIds.contains(productId)){
			// Equal ids yield 0.
			compareValue = instProdToBeCompared.getProductId().compareTo(this.productId);
		}else if(wasIds.contains(productId)){
			// This product is WAS and the other is not, so this one sorts first.
			compareValue = SyncConstants.COMP_LESSER;
		}else{
			// The other product is WAS and this one is not, so this one sorts after it.
			compareValue = SyncConstants.COMP_GREATER;
		}
		return compareValue;
	}
}
