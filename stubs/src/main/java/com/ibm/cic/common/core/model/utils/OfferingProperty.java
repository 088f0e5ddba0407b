// Stand-in for the host agent API: readers of offering properties.
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public class OfferingProperty {

    /** Property defaultProfile, else the offering's name. */
    public static String getDefaultProfile(IOffering offering) {
        return offering.getProperties().getProperty("defaultProfile", offering.getInformation().getName());
    }

    /** True when the item says it cannot be installed in group mode (groupModeSupported=false). */
    public static boolean hasUnacceptableRequirementForGroupMode(IOfferingOrFix offeringOrFix) {
        return "false".equalsIgnoreCase(offeringOrFix.getProperties().getProperty("groupModeSupported"));
    }
}
