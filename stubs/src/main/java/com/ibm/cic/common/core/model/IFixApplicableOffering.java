// Stand-in for the host agent API: an offering a fix applies to, with the versions it tolerates.
package com.ibm.cic.common.core.model;

import org.eclipse.osgi.service.resolver.VersionRange;

public interface IFixApplicableOffering {

    Identity getIdentity();

    VersionRange getTolerance();
}
