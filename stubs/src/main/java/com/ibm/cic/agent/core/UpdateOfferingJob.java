// Stand-in for the host agent API: replaces the installed offering of the same id by this one.
package com.ibm.cic.agent.core;

import java.util.Collections;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;

public class UpdateOfferingJob extends AbstractJob {

    public UpdateOfferingJob(Profile profile, IOffering offering) {
        super(profile, offering, AgentJobType.UPDATE_JOB, Collections.<IFeature>emptyList());
    }

    @Override
    IStatus apply(boolean uninstalling) {
        IStatus license = checkLicense();
        if (license.isOK()) {
            getProfile().putOffering(getOffering(), getFeatures());
            return layDownFiles(getFeatures());
        }
        return license;
    }
}
