package com.ibm.ws.sync.core;

/**
 * Shared ids, property keys and regex builders for offering sync.
 */
public class SyncConstants {
	public static final String EMPTY_STRING = "";
	public static final String SPACE = " ";
	public static final String OFFERING_ID_PREFIX = "com.ibm.websphere.";
	public static final String OFFERING_VERSION_CHAR = ".v";
	/**
	 * Appended to a product id; "BASE" + "TRIAL" gives "BASETRIAL", which is itself listed in
	 * WAS_IDS.
	 */
	public static final String OFFERING_TRIAL = "TRIAL";
	public static final String WAS_LICENSE_PAK = "was.license.pak";
	public static final String WAS_ND_ID = "ND";
	public static final String WAS_BASE_ID = "BASE";
	public static final String WAS_BASETRIAL_ID = "BASETRIAL";
	public static final String WAS_EXPRESS_ID = "EXPRESS";
	public static final String WAS_EXPRESSTRIAL_ID = "EXPRESSTRIAL";
	public static final String WAS_EMBEDDEDEXPRESS_ID = "embeddedEXPRESS";
	public static final String WAS_NDDMZ_ID = "NDDMZ";
	public static final String WAS_MIN_VERSION = "7.0.0.0";
	/**
	 * Returned as the current version when an initialized product has no versions.
	 */
	public static final String DEFAULT_VERSION = "0.0.0.0";
	/**
	 * Ids treated as WAS products, both for trial detection and for sorting WAS products first.
	 */
	public static final String WAS_IDS[] = {
		SyncConstants.WAS_ND_ID,
		SyncConstants.WAS_BASE_ID,
		SyncConstants.WAS_BASETRIAL_ID,
		SyncConstants.WAS_EXPRESS_ID,
		SyncConstants.WAS_EXPRESSTRIAL_ID,
		SyncConstants.WAS_EMBEDDEDEXPRESS_ID,
		SyncConstants.WAS_NDDMZ_ID
	};
	public static final String OFFERING_BETA = "beta";
	public static final String S_PACKAGETYPE_IFIX = "IFIX";

	/*
	 * Attributes and Elements for extension points
	 */

	//Attributes
	public static final String ID_ATTRIBUTE = "id";
	public static final String CHECKPAYLOAD_ATTRIBUTE = "checkPayload";
	public static final String OPTIONAL_ATTRIBUTE = "optional";
	public static final String PAYLOADID_ATTRIBUTE = "payloadId";
	public static final String DESCRIPTION_ATTRIBUTE = "description";
	public static final String OFFERING_EXTENSION_POINT = "com.ibm.ws.sync.core.offeringDefinition";

	//Elements
	public static final String FEATURE_EXTENSION_NAME = "feature";
	public static final String SYNC_EXTENSION_NAME = "sync";

	//Comparison result
	public static final int COMP_EQUAL = 0;
	/**
	 * compareTo returns these values, with LESSER meaning this product sorts first.
	 */
	public static final int COMP_LESSER = -1;
	public static final int COMP_GREATER = 1; 

	public static final String DEFAULT_PROFILE_PATTERN = ".*";

	//Characters
	public static final String DECIMAL_CHAR = ".";
	public static final String ZERO_CHAR = "0";
	//Constant used in comparison
	public static final int MICRO_MULTIPLIER = 1000;
	//Property indicates whether the resync check should be disabled or not
	public static final String RESYNCCHECK_DISABLE_PROPERTY = "cic.disable.resync.check";
	//Property indicates the toleration mode
	public static final String TOLERATION_MODE_PROPERTY = "cic.importTolerationMode";
	//Property indicates whether the imported property preference should be set
	public static final String IMPORTED_PREF = "cic.imported";
	public static final String IMPORTED_PREF_KEY = "user.cic.imported";
	public static final String IMPORTED_PREF_VALUE = "WAS";
	//Default package type for IM
	public static final String DEFAULT_PACKAGE_TYPE = "NA";

	// a prefix identifier that indicates on an installation import that it
	// is meant fulfill features in the normal installed set vs a product set,
	// where we see changes for the same feature in each of the import sets.
	public static final String FEATURE_PREFIX_FOR_NORMAL_INSTALL = "import.";

	//IM properties file related constants
	public static final String PROPERTY_FILE_RELPATH = "properties/version/im";
	public static final String PROPERTY_FILE_SUFFIX = ".im.properties";
	public static final String PROPERTY_FILE_OFFERINGID = "offeringid";
	public static final String PROPERTY_FILE_BETA = "beta";

	public static String profilePattern(String defaultProfile) {
		// defaultProfile is inserted as regex, not quoted. "AppSrv" matches "AppSrv" and
		// "AppSrv_12", but not "AppSrv12": the underscore is required before the digits.
		return "("+defaultProfile+")(["+"_"+"]{1}?[0-9]+)?+";
	}

	public static String offeringIdPattern(String offeringId) {
		// Matches the id alone or followed by ".beta" and anything. Dots in the id itself are
		// unescaped and match any character.
		return offeringId+"(\\."+SyncConstants.OFFERING_BETA+".*)??";
	}
}
