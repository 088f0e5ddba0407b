// Stand-in for the host agent API: a feature of an offering.
package com.ibm.cic.common.core.model;

public interface IFeature {

    Identity getIdentity();

    boolean isRequired();

    boolean isSelectedByDefault();

    boolean isVisible();
}
