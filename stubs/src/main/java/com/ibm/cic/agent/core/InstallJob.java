// Stand-in for the host agent API: installs an offering with its features, or a fix.
package com.ibm.cic.agent.core;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public class InstallJob extends AbstractJob {

    public InstallJob(Profile profile, IOfferingOrFix offeringOrFix) {
        this(profile, offeringOrFix, new IFeature[0]);
    }

    public InstallJob(Profile profile, IOfferingOrFix offeringOrFix, IFeature[] features) {
        super(profile, offeringOrFix, AgentJobType.INSTALL_JOB, Arrays.asList(features));
    }

    @Override
    IStatus apply(boolean uninstalling) {
        IStatus license = checkLicense();
        if (license.isOK()) {
            if (getOffering() != null) {
                getProfile().putOffering(getOffering(), getFeatures());
                return layDownFiles(getFeatures());
            } else {
                getProfile().putFix((IFix) getOfferingOrFix());
            }
        }
        return license;
    }
}
