// Stand-in for the host agent API: an offering or fix read from a repository file of Java
// properties (keys id, version and the rest as properties).
package com.ibm.cic.common.core.model;

import java.io.File;

import org.osgi.framework.Version;

import com.ibm.cic.common.core.repository.Repository;
import com.ibm.cic.common.core.utils.LinkedProperties;

public abstract class OfferingOrFix implements IOfferingOrFix {

    private final Repository repository;
    private final File file;
    private final LinkedProperties properties;
    private final Identity identity;
    private final Version version;

    protected OfferingOrFix(Repository repository, File file, LinkedProperties properties) {
        this.repository = repository;
        this.file = file;
        this.properties = properties;
        this.identity = new Identity(properties.getProperty("id"));
        this.version = Version.parseVersion(properties.getProperty("version"));
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public LinkedProperties getProperties() {
        return properties;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    /** The repository file the item was read from. */
    public File getFile() {
        return file;
    }

    @Override
    public int compareVersion(IOfferingOrFix other) {
        return other == null ? 1 : version.compareTo(other.getVersion());
    }

    @Override
    public String toString() {
        return identity.getId() + "_" + version;
    }
}
