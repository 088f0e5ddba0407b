// Stand-in for the host agent API: offering helpers.
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IOfferingOrFix;

public class OfferingUtil {

    /** The package id and version as id_version. */
    public static String getPackageIdVersion(IOfferingOrFix offeringOrFix) {
        return offeringOrFix.getIdentity().getId() + "_" + offeringOrFix.getVersion();
    }
}
