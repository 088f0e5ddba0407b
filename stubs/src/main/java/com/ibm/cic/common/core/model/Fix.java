// Stand-in for the host agent API: a fix read from NAME.fix (keys id, version, name, offering: the
// applicable offering id, tolerance: the OSGi version range of that offering).
package com.ibm.cic.common.core.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.service.resolver.VersionRange;

import com.ibm.cic.common.core.repository.Repository;
import com.ibm.cic.common.core.utils.LinkedProperties;

public class Fix extends OfferingOrFix implements IFix {

    private final List<IFixApplicableOffering> applicableOfferings;

    public Fix(Repository repository, File file, LinkedProperties properties) {
        super(repository, file, properties);
        final Identity offering = new Identity(properties.getProperty("offering"));
        final VersionRange tolerance = new VersionRange(properties.getProperty("tolerance", "0.0.0"));
        applicableOfferings = Collections.<IFixApplicableOffering>singletonList(new IFixApplicableOffering() {
            @Override
            public Identity getIdentity() {
                return offering;
            }

            @Override
            public VersionRange getTolerance() {
                return tolerance;
            }
        });
    }

    @Override
    public String getName() {
        return getProperties().getProperty("name", getIdentity().getId());
    }

    @Override
    public List<IFixApplicableOffering> getApplicableOfferings() {
        return applicableOfferings;
    }
}
