// Stand-in for the host agent API: adds the job's features to an installed offering when the
// agent installs it, laying down their files, and removes them when the agent uninstalls it.
package com.ibm.cic.agent.core;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.utils.Statuses;

public class ModifyJob extends AbstractJob {

    public ModifyJob(Profile profile, IOfferingOrFix offering) {
        this(profile, offering, Collections.<IFeature>emptyList(), AgentJobType.MODIFY_JOB);
    }

    public ModifyJob(Profile profile, IOfferingOrFix offering, List<IFeature> features, AgentJobType type) {
        super(profile, offering, type, features);
    }

    /** Taking the job's features as the wanted set: those not installed, and those installed but not wanted. */
    public void determineFeaturesToAddRemove(Agent agent, List<IFeature> featuresToAdd, List<IFeature> featuresToRemove) {
        Set<IFeature> installed = agent.getInstalledFeatures(getProfile(), getOffering());
        for (IFeature feature : getFeatures()) {
            if (!installed.contains(feature)) {
                featuresToAdd.add(feature);
            }
        }
        for (IFeature feature : installed) {
            if (!getFeatures().contains(feature)) {
                featuresToRemove.add(feature);
            }
        }
    }

    @Override
    IStatus apply(boolean uninstalling) {
        String id = getOfferingOrFix().getIdentity().getId();
        if (getProfile().getInstalledOffering(id) == null) {
            return Statuses.ERROR.get("{0} is not installed in profile {1}.", id, getProfile().getProfileId());
        }
        Set<IFeature> installed = getProfile().getFeatures(id);
        if (uninstalling) {
            installed.removeAll(getFeatures());
        } else {
            installed.addAll(getFeatures());
            return layDownFiles(getFeatures());
        }
        return Status.OK_STATUS;
    }
}
