// Stand-in for the host agent API: the repositories the agent is configured with.
package com.ibm.cic.common.core.repository;

import java.util.List;

public interface IRepositoryGroup {

    List<Repository> getRepositories();
}
