// Stand-in for the host agent API: an installable offering.
package com.ibm.cic.common.core.model;

public interface IOffering extends IOfferingOrFix {

    IFeatureGroup getFeatureGroup();

    Information getInformation();
}
