// Stand-in for the host agent API: a group of features, with nested groups.
package com.ibm.cic.common.core.model;

import java.util.List;

public interface IFeatureGroup {

    List<IFeature> getFeatures();

    List<IFeatureGroup> getGroups();
}
