// Stand-in for the host agent API: a plain list of repositories.
package com.ibm.cic.common.core.repository;

import java.util.List;

public class RepositoryGroup implements IRepositoryGroup {

    private final List<Repository> repositories;

    public RepositoryGroup(List<Repository> repositories) {
        this.repositories = repositories;
    }

    @Override
    public List<Repository> getRepositories() {
        return repositories;
    }
}
