// Stand-in for the host agent API: the id of an offering, fix or feature.
package com.ibm.cic.common.core.model;

public final class Identity {

    private final String id;

    public Identity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identity && id.equals(((Identity) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
