// Stand-in for the host agent API: a fix of an offering.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IFix extends IOfferingOrFix {

    String getName();

    List<IFixApplicableOffering> getApplicableOfferings();
}
