// Stand-in for the host agent API: the agent as the plug-in sees it.
package com.ibm.cic.agent.core.api;

public interface IAgent {
}
