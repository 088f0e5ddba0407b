// Stand-in for the host agent API: license helpers. A product enablement key (PEK) offering is
// one whose repository file sets pek=true.
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IOffering;

public class LicenseUtils {

    public static boolean isPEKOffering(IOffering offering) {
        return Boolean.parseBoolean(offering.getProperties().getProperty("pek"));
    }
}
