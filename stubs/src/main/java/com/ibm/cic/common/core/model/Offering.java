// Stand-in for the host agent API: an offering read from NAME.offering. Each key feature.FID=KIND
// adds feature FID, in file order, to its one feature group: KIND required (required, selected,
// visible), optional (visible only) or import (selected by default, invisible).
// The files of feature FID are in the folder NAME.files/FID/ beside it.
package com.ibm.cic.common.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ibm.cic.common.core.repository.Repository;
import com.ibm.cic.common.core.utils.LinkedProperties;

public class Offering extends OfferingOrFix implements IOffering {

    private static final String FEATURE_PREFIX = "feature.";

    private final Information information;
    private final FeatureGroup featureGroup;

    public Offering(Repository repository, File file, LinkedProperties properties) {
        super(repository, file, properties);
        information = new Information(properties.getProperty("name", getIdentity().getId()));
        List<IFeature> features = new ArrayList<IFeature>();
        for (String key : properties.orderedKeys()) {
            if (key.startsWith(FEATURE_PREFIX)) {
                String kind = properties.getProperty(key).trim();
                features.add(new Feature(key.substring(FEATURE_PREFIX.length()), "required".equals(kind),
                        !"optional".equals(kind), !"import".equals(kind)));
            }
        }
        featureGroup = new FeatureGroup(features);
    }

    @Override
    public IFeatureGroup getFeatureGroup() {
        return featureGroup;
    }

    @Override
    public Information getInformation() {
        return information;
    }

    /** The offering definition beside the offering file: NAME.xml. */
    public File getDefinitionFile() {
        return beside(".xml");
    }

    /** The files of a feature, with paths relative to the install location: NAME.files/FID/ beside the offering file. */
    public File getFeatureFiles(IFeature feature) {
        return beside(".files/" + feature.getIdentity().getId());
    }

    private File beside(String suffix) {
        String name = getFile().getName();
        return new File(getFile().getParentFile(), name.substring(0, name.lastIndexOf('.')) + suffix);
    }
}
