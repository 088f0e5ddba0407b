// Stand-in for the host agent API: fix helpers.
package com.ibm.cic.common.core.model;

import java.util.List;

public class FixUtil {

    /** The first offering that the fix applies to at its version, or null. */
    public static IOffering findApplicableOffering(IFix fix, List<IOffering> offerings) {
        for (IOffering offering : offerings) {
            for (IFixApplicableOffering applicable : fix.getApplicableOfferings()) {
                if (applicable.getIdentity().equals(offering.getIdentity())
                        && applicable.getTolerance().isIncluded(offering.getVersion())) {
                    return offering;
                }
            }
        }
        return null;
    }
}
