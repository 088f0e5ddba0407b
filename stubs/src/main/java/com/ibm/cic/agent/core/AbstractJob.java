// Stand-in for the host agent API: a job with features and a license answer, which lays down
// the files of the features it installs.
package com.ibm.cic.agent.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Offering;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.utils.Statuses;

public abstract class AbstractJob extends AgentJob {

    private final Set<IFeature> features = new LinkedHashSet<IFeature>();
    private boolean acceptLicense = false;

    protected AbstractJob(Profile profile, IOfferingOrFix offeringOrFix, AgentJobType type, Collection<IFeature> features) {
        super(profile, offeringOrFix, type);
        this.features.addAll(features);
    }

    public void addFeature(IFeature feature) {
        features.add(feature);
    }

    public Set<IFeature> getFeatures() {
        return features;
    }

    public void setAcceptLicense(boolean acceptLicense) {
        this.acceptLicense = acceptLicense;
    }

    /** ERROR when the job brings an offering whose license was not accepted. */
    protected IStatus checkLicense() {
        if (getOffering() != null && !acceptLicense) {
            return Statuses.ERROR.get("The license of {0} was not accepted.", OfferingUtil.getPackageIdVersion(getOffering()));
        }
        return Status.OK_STATUS;
    }

    /** Copies the files that the job's offering carries for each of these features into the profile's install location. */
    protected IStatus layDownFiles(Collection<IFeature> installedFeatures) {
        for (IFeature feature : installedFeatures) {
            Path from = ((Offering) getOffering()).getFeatureFiles(feature).toPath();
            if (Files.isDirectory(from)) {
                try (Stream<Path> paths = Files.walk(from)) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        Path to = Paths.get(getProfile().getInstallLocation()).resolve(from.relativize(path));
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (IOException e) {
                    return Statuses.ERROR.get("The files of feature {0} cannot be copied to {1}.", feature, getProfile().getInstallLocation());
                }
            }
        }
        return Status.OK_STATUS;
    }
}
