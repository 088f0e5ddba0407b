/*
 * Decides whether a profile's installed offerings are marked as imported, using two different
 * sources. hasImportedOfferings checks the profile's per-offering user data for the imported
 * preference value, and its String overload first looks up the profile by id.
 * hasImportedEnabledOfferings reads each offering's own "import.enabled" property, and
 * ResyncCheckInFlow uses it to decide whether to run its checks.
 */
package com.ibm.ws.resync.internal;

import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.ws.sync.core.SyncConstants;
import com.ibm.ws.sync.core.internal.SyncUtil;

public class ResyncUtil {
	/*
	 * Return true if profile has AES imported offerings.
	 */
	public static boolean hasImportedOfferings(IProfile profile) {
		// A null profile counts as having no imported offerings, so the String overload returns
		// false when the lookup yields null.
		if (profile == null) {
			return false;
		}
		
		IOffering[] offerings = profile.getInstalledOfferings();
		for(int oi = 0; oi < offerings.length; oi++) {
			String imported = profile.getOfferingUserData(SyncConstants.IMPORTED_PREF_KEY,
					offerings[oi].getIdentity().getId());
			// Missing user data (null) is treated as not imported; the first match ends the scan.
			if (imported != null && imported.equals(SyncConstants.IMPORTED_PREF_VALUE)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Return true if profile has AES imported offerings.
	 */
	public static boolean hasImportedOfferings(String profileId) {
		return hasImportedOfferings(SyncUtil.findExistingProfile(profileId));
	}
	    
    /**
     * Unlike hasImportedOfferings, there is no null check here, so profile must not be null.
     */
    public static boolean hasImportedEnabledOfferings(IProfile profile) {
    	IOffering [] offerings = profile.getInstalledOfferings();
    	boolean importEnabled = false;
    	
    	for(int i = 0; i < offerings.length; i++) {

    		LinkedProperties property = offerings[i].getProperties();
    		// Boolean.valueOf yields true only for "true" in any case, and false for a missing
    		// property. The loop stops at the first true, and an empty offering list gives false.
    		importEnabled = Boolean.valueOf(property.getProperty("import.enabled")); //$NON-NLS-1$
    		if(importEnabled) {
    			break;
    		}            		
    	}
    	
    	return importEnabled;
    }  

}
