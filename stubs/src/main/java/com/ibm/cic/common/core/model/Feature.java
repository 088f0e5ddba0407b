// Stand-in for the host agent API: a feature. Features are equal when their ids are.
package com.ibm.cic.common.core.model;

public class Feature implements IFeature {

    private final Identity identity;
    private final boolean required;
    private final boolean selectedByDefault;
    private final boolean visible;

    public Feature(String id, boolean required, boolean selectedByDefault, boolean visible) {
        this.identity = new Identity(id);
        this.required = required;
        this.selectedByDefault = selectedByDefault;
        this.visible = visible;
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IFeature && identity.equals(((IFeature) other).getIdentity());
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }

    @Override
    public String toString() {
        return identity.getId();
    }
}
