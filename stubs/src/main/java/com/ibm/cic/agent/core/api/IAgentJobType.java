// Stand-in for the host agent API: the kind of a job the agent runs.
package com.ibm.cic.agent.core.api;

public interface IAgentJobType {

    boolean isInstall();

    boolean isUninstall();

    boolean isUpdate();

    boolean isRollback();

    boolean isModify();
}
