// Stand-in for the host agent API: a profile, the inventory of one install location.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;

public interface IProfile {

    String getProfileId();

    String getInstallLocation();

    IOffering[] getInstalledOfferings();

    IFix[] getInstalledFixes();

    String getOfferingUserData(String key, String offeringId);
}
