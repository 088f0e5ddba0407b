// Stand-in for the host agent API: a job the agent runs on a profile for an offering or fix.
package com.ibm.cic.agent.core;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.agent.core.api.IAgentJobType;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;

public abstract class AgentJob {

    public enum AgentJobType implements IAgentJobType {
        INSTALL_JOB, UNINSTALL_JOB, UPDATE_JOB, ROLLBACK_JOB, MODIFY_JOB;

        @Override
        public boolean isInstall() {
            return this == INSTALL_JOB;
        }

        @Override
        public boolean isUninstall() {
            return this == UNINSTALL_JOB;
        }

        @Override
        public boolean isUpdate() {
            return this == UPDATE_JOB;
        }

        @Override
        public boolean isRollback() {
            return this == ROLLBACK_JOB;
        }

        @Override
        public boolean isModify() {
            return this == MODIFY_JOB;
        }
    }

    private final Profile profile;
    private final IOfferingOrFix offeringOrFix;
    private final AgentJobType type;

    protected AgentJob(Profile profile, IOfferingOrFix offeringOrFix, AgentJobType type) {
        this.profile = profile;
        this.offeringOrFix = offeringOrFix;
        this.type = type;
    }

    public Profile getProfile() {
        return profile;
    }

    public IOfferingOrFix getOfferingOrFix() {
        return offeringOrFix;
    }

    /** The job's offering, or null for a fix. */
    public IOffering getOffering() {
        return offeringOrFix instanceof IOffering ? (IOffering) offeringOrFix : null;
    }

    public AgentJobType getType() {
        return type;
    }

    /** Applies the job to its profile; uninstalling is true when the agent runs it in an uninstall. */
    abstract IStatus apply(boolean uninstalling);
}
