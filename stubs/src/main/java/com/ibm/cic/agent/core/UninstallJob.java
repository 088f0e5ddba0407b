// Stand-in for the host agent API: removes an offering, with its features, or a fix.
package com.ibm.cic.agent.core;

import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public class UninstallJob extends AbstractJob {

    public UninstallJob(Profile profile, IOfferingOrFix offeringOrFix) {
        super(profile, offeringOrFix, AgentJobType.UNINSTALL_JOB, Collections.<IFeature>emptyList());
    }

    @Override
    IStatus apply(boolean uninstalling) {
        String id = getOfferingOrFix().getIdentity().getId();
        if (getOffering() != null) {
            getProfile().removeOffering(id);
        } else {
            getProfile().removeFix(id);
        }
        return Status.OK_STATUS;
    }
}
