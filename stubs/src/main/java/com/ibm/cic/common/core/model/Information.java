// Stand-in for the host agent API: the display information of an offering.
package com.ibm.cic.common.core.model;

public final class Information {

    private final String name;

    public Information(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
