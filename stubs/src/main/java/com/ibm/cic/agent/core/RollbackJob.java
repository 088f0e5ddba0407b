// Stand-in for the host agent API: replaces the installed offering by a previous one from the
// profile's history, keeping the installed features.
package com.ibm.cic.agent.core;

import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.utils.Statuses;

public class RollbackJob extends AbstractJob {

    private final IOffering installed;

    public RollbackJob(Profile profile, IOfferingOrFix previous, IOffering installed) {
        super(profile, previous, AgentJobType.ROLLBACK_JOB, Collections.<IFeature>emptyList());
        this.installed = installed;
    }

    @Override
    IStatus apply(boolean uninstalling) {
        String id = installed.getIdentity().getId();
        IOffering current = getProfile().getInstalledOffering(id);
        if (current == null || current.compareVersion(installed) != 0) {
            return Statuses.ERROR.get("{0} is not installed in profile {1}.", OfferingUtil.getPackageIdVersion(installed), getProfile().getProfileId());
        }
        getProfile().putOffering(getOffering(), getProfile().getFeatures(id));
        return Status.OK_STATUS;
    }
}
