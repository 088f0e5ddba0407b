// Stand-in for the host agent: one agent in memory, with its profiles, its repository group
// (folders listed in system property cic.repositories), and install and uninstall that run the
// registered location checks before applying the jobs to their profiles.
package com.ibm.cic.agent.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJobType;
import com.ibm.cic.agent.core.api.ILocationCheck;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.cmd.CmdLine;
import com.ibm.cic.common.core.extensions.IExtensionFilter;
import com.ibm.cic.common.core.extensions.IExtensionFilterFactory;
import com.ibm.cic.common.core.model.ExtensionCategory;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Identity;
import com.ibm.cic.common.core.model.Offering;
import com.ibm.cic.common.core.model.OfferingOrFix;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.Repository;
import com.ibm.cic.common.core.repository.RepositoryGroup;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.OutputFormatter;
import com.ibm.cic.common.core.utils.Statuses;

public class Agent implements IAgent {

    /** The stand-in agent's own version. */
    public static final Version VERSION = Version.parseVersion("1.8.5.20261201_1200");
    public static final String AGENT_OFFERING_ID = "com.ibm.cic.agent";

    private static final String HOST_POINT = PluginRegistry.HOST_PLUGIN_ID + ".";
    private static final Agent INSTANCE = new Agent();

    private final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();
    private final OutputFormatter stdout = new OutputFormatter();
    private IRepositoryGroup repositoryGroup = new RepositoryGroup(new ArrayList<Repository>());
    private CommandRecorder commandRecorder;
    private boolean skipInstall;

    public static Agent getInstance() {
        return INSTANCE;
    }

    public static boolean isSelfContainedOffering(IOffering offering) {
        return Boolean.parseBoolean(offering.getProperties().getProperty("selfContained"));
    }

    public boolean isAgentOffering(IOffering offering) {
        return AGENT_OFFERING_ID.equals(offering.getIdentity().getId());
    }

    /** ERROR when this agent's version is outside im.tolerance, else agent.tolerance, else agent.version. */
    public IStatus checkAgentRequirement(IOfferingOrFix offeringOrFix, boolean displayInternalAgentVersion) {
        LinkedProperties properties = offeringOrFix.getProperties();
        String range = properties.getProperty("im.tolerance", properties.getProperty("agent.tolerance", properties.getProperty("agent.version")));
        if (range == null || new VersionRange(range).isIncluded(VERSION)) {
            return Status.OK_STATUS;
        }
        String version = displayInternalAgentVersion ? VERSION.toString()
                : VERSION.getMajor() + "." + VERSION.getMinor() + "." + VERSION.getMicro();
        return Statuses.ERROR.get("{0} needs an installation agent in the range {1}, and this agent is at version {2}.",
                OfferingUtil.getPackageIdVersion(offeringOrFix), range, version);
    }

    public void configureRepositoryGroup(IProgressMonitor monitor) {
        List<Repository> repositories = new ArrayList<Repository>();
        for (String folder : System.getProperty("cic.repositories", "").split(File.pathSeparator)) {
            if (!folder.trim().isEmpty()) {
                repositories.add(new Repository(new File(folder.trim())));
            }
        }
        repositoryGroup = new RepositoryGroup(repositories);
    }

    public IRepositoryGroup getRepositoryGroup() {
        return repositoryGroup;
    }

    /**
     * OK while the item's repository file exists, else ERROR. An offering's definition (NAME.xml
     * beside it) is added to the extension registry, which keeps the first one of each id_version.
     */
    public IStatus prepare(IOfferingOrFix offeringOrFix, ExtensionCategory category, IProgressMonitor monitor) {
        File file = ((OfferingOrFix) offeringOrFix).getFile();
        String pluginId = OfferingUtil.getPackageIdVersion(offeringOrFix);
        if (!file.isFile()) {
            return Statuses.ERROR.get("The repository file {0} of {1} is not available.", file, pluginId);
        }
        if (offeringOrFix instanceof Offering) {
            File definition = ((Offering) offeringOrFix).getDefinitionFile();
            try {
                if (definition.isFile()) {
                    PluginRegistry.addPlugin(pluginId, new FileInputStream(definition));
                }
            } catch (IOException e) {
                return Statuses.ERROR.get("The offering definition {0} cannot be read.", definition);
            }
        }
        return Status.OK_STATUS;
    }

    /** Definitions stay in the registry for later checks, so there is nothing to release. */
    public void unprepare(AgentJob[] jobs, IProgressMonitor monitor) {
    }

    /** The two host arguments that the plug-in passes as null are not used by the stand-in. */
    public IStatus install(AgentJob[] jobs, Object installArguments, Object commitArguments, IProgressMonitor monitor) {
        return run(jobs, false, monitor);
    }

    public IStatus uninstall(AgentJob[] jobs, IProgressMonitor monitor) {
        return run(jobs, true, monitor);
    }

    private IStatus run(AgentJob[] jobs, boolean uninstalling, IProgressMonitor monitor) {
        CicMultiStatus status = Statuses.ST.createMultiStatus();
        Set<String> checked = new HashSet<String>();
        for (AgentJob job : jobs) {
            if (checked.add(job.getProfile().getProfileId() + "/" + job.getType())) {
                status.add(runLocationChecks(job.getProfile(), job.getType(), monitor));
            }
        }
        if (status.isErrorOrCancel()) {
            return status;
        }
        for (AgentJob job : jobs) {
            status.add(job.apply(uninstalling));
            if (commandRecorder != null) {
                commandRecorder.record(job.getType() + " " + OfferingUtil.getPackageIdVersion(job.getOfferingOrFix()) + " " + job.getProfile().getProfileId());
            }
        }
        return status;
    }

    /** Runs every locationCheck extension whose unique id no extensionFilterFactory filter hides. */
    public IStatus runLocationChecks(IProfile profile, IAgentJobType jobType, IProgressMonitor monitor) {
        IExtensionRegistry registry = PluginRegistry.getRegistry();
        CicMultiStatus status = Statuses.ST.createMultiStatus();
        try {
            List<IExtensionFilter> filters = new ArrayList<IExtensionFilter>();
            for (IConfigurationElement element : registry.getConfigurationElementsFor(HOST_POINT + "extensionFilterFactory")) {
                filters.add(((IExtensionFilterFactory) element.createExecutableExtension("class")).getExtensionFilter());
            }
            for (IExtension extension : registry.getExtensionPoint(HOST_POINT + "locationCheck").getExtensions()) {
                if (filters.stream().noneMatch(filter -> filter.isFiltered(extension.getUniqueIdentifier()))) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        status.add(((ILocationCheck) element.createExecutableExtension("class")).run(profile, jobType, monitor));
                    }
                }
            }
        } catch (CoreException e) {
            status.add(e.getStatus());
        }
        return status;
    }

    public IOffering[] getInstalledOfferings(Profile profile) {
        return profile.getInstalledOfferings();
    }

    /** The history: the offerings of that id installed in the profile before the installed one. */
    public IOffering[] getInstalledOfferings(Profile profile, Identity identity) {
        return profile.getHistory(identity.getId());
    }

    public Set<IFeature> getInstalledFeatures(Profile profile, IOffering offering) {
        return new HashSet<IFeature>(profile.getFeatures(offering.getIdentity().getId()));
    }

    public IFeature[] getInstalledFeatures(IProfile profile, IOffering offering) {
        return getInstalledFeatures((Profile) profile, offering).toArray(new IFeature[0]);
    }

    public Profile getProfile(String profileId) {
        return profiles.get(profileId);
    }

    public void addProfile(Profile profile) {
        profiles.put(profile.getProfileId(), profile);
    }

    public void removeProfile(Profile profile) {
        profiles.remove(profile.getProfileId());
    }

    /** True when the profile holds nothing. */
    public boolean canRemoveProfile(Profile profile) {
        return profile.getInstalledOfferings().length == 0 && profile.getInstalledFixes().length == 0;
    }

    public Profile[] getProfiles() {
        return profiles.values().toArray(new Profile[0]);
    }

    /** The profiles that are neither the agent's nor the license profile. */
    public Profile[] getNormalProfiles() {
        return Arrays.stream(getProfiles()).filter(p -> !p.isAgentProfile() && !p.isLicenseProfile()).toArray(Profile[]::new);
    }

    /** Records that the profile was imported by the importer of that type (profile data cic.imported). */
    public void recordImport(String type, Profile profile, Properties props) {
        profile.setData("cic.imported", type);
    }

    public OutputFormatter getStdoutBuffer() {
        return stdout;
    }

    public boolean isSilentMode() {
        return CmdLine.CL.isSilentMode();
    }

    public boolean isSkipInstall() {
        return skipInstall;
    }

    public void setSkipInstall(boolean skipInstall) {
        this.skipInstall = skipInstall;
    }

    public CommandRecorder getCommandRecorder() {
        return commandRecorder;
    }

    public void setCommandRecorder(CommandRecorder commandRecorder) {
        this.commandRecorder = commandRecorder;
    }
}
