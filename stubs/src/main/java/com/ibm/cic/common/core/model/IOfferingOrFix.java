// Stand-in for the host agent API: what offerings and fixes share.
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

import com.ibm.cic.common.core.repository.Repository;
import com.ibm.cic.common.core.utils.LinkedProperties;

public interface IOfferingOrFix {

    Identity getIdentity();

    Version getVersion();

    /** Every key of the item's repository file. */
    LinkedProperties getProperties();

    Repository getRepository();

    /** Below zero when this version is older than the other's; an absent other counts as oldest. */
    int compareVersion(IOfferingOrFix other);
}
