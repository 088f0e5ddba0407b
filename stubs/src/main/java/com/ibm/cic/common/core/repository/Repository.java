// Stand-in for the host agent API: a repository, here a folder of NAME.offering, NAME.xml and
// NAME.fix files.
package com.ibm.cic.common.core.repository;

import java.io.File;

public class Repository {

    private final File location;

    public Repository(File location) {
        this.location = location;
    }

    public File getLocation() {
        return location;
    }

    public String getLocationStr() {
        return location.getPath();
    }
}
