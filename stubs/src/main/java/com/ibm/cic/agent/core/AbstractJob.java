// Stand-in for the host agent API: a job with features and a license answer.
package com.ibm.cic.agent.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.utils.Statuses;

public abstract class AbstractJob extends AgentJob {

    private final Set<IFeature> features = new LinkedHashSet<IFeature>();
    private boolean acceptLicense = false;

    protected AbstractJob(Profile profile, IOfferingOrFix offeringOrFix, AgentJobType type, Collection<IFeature> features) {
        super(profile, offeringOrFix, type);
        this.features.addAll(features);
    }

    public void addFeature(IFeature feature) {
        features.add(feature);
    }

    public Set<IFeature> getFeatures() {
        return features;
    }

    public void setAcceptLicense(boolean acceptLicense) {
        this.acceptLicense = acceptLicense;
    }

    /** ERROR when the job brings an offering whose license was not accepted. */
    protected IStatus checkLicense() {
        if (getOffering() != null && !acceptLicense) {
            return Statuses.ERROR.get("The license of {0} was not accepted.", OfferingUtil.getPackageIdVersion(getOffering()));
        }
        return Status.OK_STATUS;
    }
}
