// Stand-in for the host agent API: a feature group; the stand-in's offerings have one, unnested.
package com.ibm.cic.common.core.model;

import java.util.Collections;
import java.util.List;

public class FeatureGroup implements IFeatureGroup {

    private final List<IFeature> features;

    public FeatureGroup(List<IFeature> features) {
        this.features = features;
    }

    @Override
    public List<IFeature> getFeatures() {
        return features;
    }

    @Override
    public List<IFeatureGroup> getGroups() {
        return Collections.emptyList();
    }
}
