/*
 * A JUnit rule built on TemporaryFolder that sets up the agent for each test as the host does,
 * then builds repositories and install locations on disk in the formats the import reads. before()
 * registers the plug-in, enters silent mode, drops profiles left by earlier tests, clears the two
 * switch properties, notes where the stdout buffer ends and resets the repository list. Every
 * repository() call adds a folder to cic.repositories and reloads the group, so offerings written
 * there become visible. The static helpers write .offering, .xml, .fix and pak files;
 * importLocation, install, features and profile drive the agent and read results back.
 */
package com.ibm.ws.sync.core;

import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.IImportCommandExtension;
import com.ibm.cic.agent.core.PluginRegistry;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.cmd.CmdLine;
import com.ibm.cic.common.core.model.IOffering;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.rules.TemporaryFolder;

/**
 * Builds install locations and repositories in a temporary folder, in the formats of the pak
 * utilities and of the agent's repositories, and sets the agent up as the host does.
 */
public class Fixture extends TemporaryFolder {

    public static final String OFFERING = "sample.appserver.nd.v70";
    public static final String V700 = "7.0.0.20081201_1000";
    public static final String V701 = "7.0.1.20090101_1200";
    /**
     * Prefix of every fix id; fix PK1 becomes sample.appserver.nd.ifix.PK1.
     */
    public static final String FIX = "sample.appserver.nd.ifix.";
    /**
     * Format string with one %s for the offering id: core.feature is required, samples and extras
     * are optional, each checked by the payload of the same name, and the sync element covers
     * payload sdk.
     */
    public static final String DEFINITION = "<plugin><extension point=\"com.ibm.ws.sync.core.offeringDefinition\">"
            + "<offeringDefinition id=\"%s\">"
            + "<feature id=\"core.feature\" checkPayload=\"core\" optional=\"false\"/>"
            + "<feature id=\"samples\" checkPayload=\"samples\" optional=\"true\"/>"
            + "<feature id=\"extras\" checkPayload=\"extras\" optional=\"true\"/>"
            + "<sync payloadId=\"sdk\" description=\"SDKDescription\"/>"
            + "</offeringDefinition></extension></plugin>";

    /**
     * Every folder handed out by repository(), in order; configure() joins them into
     * cic.repositories.
     */
    private final List<File> repositories = new ArrayList<File>();
    /**
     * Length of the agent's stdout buffer when the test began; output() returns only what came
     * after, so text from earlier tests is not matched.
     */
    private int outputStart;

    @Override
    protected void before() throws Throwable {
        // Creates the temporary root first, because configure() and the helpers rely on
        // newFolder().
        super.before();
        PluginRegistry.addPlugin("com.ibm.ws.sync.core", getClass().getResourceAsStream("/plugin.xml"));
        CmdLine.CL.parse("-silent");
        Agent agent = Agent.getInstance();
        // The agent instance outlives a single test, so profiles imported earlier are removed to
        // keep Fixture.profile lookups unambiguous.
        for (Profile profile : agent.getProfiles()) {
            agent.removeProfile(profile);
        }
        // Tests set these switches directly, so both are reset here rather than in an after()
        // hook.
        System.clearProperty("cic.disable.resync.check");
        System.clearProperty("cic.importTolerationMode");
        outputStart = agent.getStdoutBuffer().toString().length();
        // Starts each test with no repositories registered.
        configure();
    }

    /** What the agent printed since the test began. */
    public String output() {
        // Everything the agent printed since the test began.
        return Agent.getInstance().getStdoutBuffer().toString().substring(outputStart);
    }

    /** A repository folder, added to cic.repositories. */
    public File repository() throws IOException {
        // Each call yields a new folder; reconfiguring at once makes offerings written into it
        // later visible to lookups.
        File repository = newFolder();
        repositories.add(repository);
        configure();
        return repository;
    }

    /**
     * Builds the cic.repositories value from the repository folders and reloads the agent's
     * repository group.
     */
    private void configure() {
        StringBuilder folders = new StringBuilder();
        for (File repository : repositories) {
            // Every folder, the last included, is followed by the path separator, so on Unix the
            // folders a and b give "a:b:".
            folders.append(repository).append(File.pathSeparator);
        }
        System.setProperty("cic.repositories", folders.toString());
        // Reloading is required; setting the property alone does not change the group the agent
        // already holds.
        Agent.getInstance().configureRepositoryGroup(new NullProgressMonitor());
    }

    /** The base offering at that version, its definition beside it, and any extra properties. */
    public static void offering(File repository, String id, String version, String... properties) throws IOException {
        // Both files share the id_version stem, e.g.
        // sample.appserver.nd.v70_7.0.1.20090101_1200.offering and .xml.
        String name = id + "_" + version;
        // Extra properties are written after the defaults, so a repeated key such as im.tolerance
        // appears twice; the import test relies on the later line taking effect.
        write(new File(repository, name + ".offering"), "id=" + id, "version=" + version, "name=Sample Server",
                "selfContained=true", "import.enabled=true", "defaultProfile=Sample Server", "im.tolerance=[1.0.0,2.0.0)",
                "feature.core.feature=required", "feature.samples=optional", "feature.extras=optional",
                "feature.import.properties=import", String.join("\n", properties));
        write(new File(repository, name + ".xml"), String.format(DEFINITION, id));
    }

    /** A fix of the offering, for the offering versions in tolerance. */
    public static void fix(File repository, String name, String offeringId, String tolerance) throws IOException {
        // Every fix is at V701 and applies to the offering versions inside the tolerance range,
        // e.g. [7.0.1,7.0.2).
        write(new File(repository, name + ".fix"), "id=" + FIX + name, "version=" + V701, "name=Fix " + name,
                "offering=" + offeringId, "tolerance=" + tolerance);
    }

    /**
     * An install location of product ND at that four-part version, with the base and fix pack
     * paks, the core, samples and license paks, and the file that names the offering.
     */
    public File location(String version) throws IOException {
        // Each call makes a fresh folder, so one test can build several independent locations.
        File location = newFolder();
        product(location, version);
        pak(location, "nd.base.pak", "version=7.0.0.0", "primary=true", "payload=core");
        if (!version.equals("7.0.0.0")) {
            pak(location, "nd.fixpack.pak", "version=" + version, "type=FIXPACK", "primary=true");
        }
        pak(location, "nd.samples.pak", "version=" + version, "type=FEATURE", "payload=samples");
        // Keeping the license pak makes the product a full, non-trial install; deleting it makes a
        // server product a trial.
        pak(location, "was.license.pak", "version=7.0.0.0", "payload=license");
        write(new File(location, "properties/version/im/ND.im.properties"), "offeringid=" + OFFERING);
        return location;
    }

    /**
     * A repository with the base offering and its fixes PK1 and PK2, and a location at 7.0.0.1
     * with iFix PK1, imported into a new profile.
     */
    public File imported() throws Exception {
        // PK2 is published but never laid down, so tests can add it to the location to create an
        // iFix the inventory lacks.
        File repository = repository();
        offering(repository, OFFERING, V701);
        fix(repository, "PK1", OFFERING, "[7.0.1,7.0.2)");
        fix(repository, "PK2", OFFERING, "[7.0.1,7.0.2)");
        File location = location("7.0.0.1");
        ifix(location, "PK1");
        // Passes an empty Properties object, whereas other callers pass null.
        assertTrue(importLocation(location, new Properties()).isOK());
        return location;
    }

    /**
     * Writes ND.product, which marks the folder as holding the server product ND at that version.
     */
    public static void product(File location, String version) throws IOException {
        write(new File(location, "properties/version/ND.product"), "name=Sample Server", "version=" + version);
    }

    /** An installed pak of product ND. */
    public static void pak(File location, String name, String... properties) throws IOException {
        // Every pak lives under properties/version/nif/backup with product=ND on its first line,
        // followed by its own properties.
        write(new File(location, "properties/version/nif/backup/" + name), "product=ND", String.join("\n", properties));
    }

    /** An installed iFix pak whose IM fix id is the repository fix of that name. */
    public static void ifix(File location, String name) throws IOException {
        pak(location, "nd.ifix." + name + ".pak", "version=7.0.0.1", "type=IFIX", "primary=true",
                "maintenance=7.0.0.1-ND-IF" + name, "imFixIds=" + FIX + name);
    }

    public static void delete(File location, String pakName) {
        // The result of delete is ignored, so removing a pak that is not there has no effect.
        new File(location, "properties/version/nif/backup/" + pakName).delete();
    }

    public static void write(File file, String... lines) throws IOException {
        // Parent folders are created first, so deep paths such as properties/version/im need no
        // setup.
        file.getParentFile().mkdirs();
        // Lines are joined with \n and end with a trailing \n, encoded as UTF-8.
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes("UTF-8"));
    }

    /** Calls the import command of type WAS that the registry holds, as the agent does. */
    public static IStatus importLocation(File location, Properties props) throws Exception {
        // Uses the first registered command of type WAS and fails the test when none is
        // registered.
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.cic.agent.core.importCommand")) {
            if ("WAS".equals(element.getAttribute("type"))) {
                IImportCommandExtension command = (IImportCommandExtension) element.createExecutableExtension("class");
                return command.executeImport(Agent.getInstance(), new NullProgressMonitor(), location.getPath(), props);
            }
        }
        throw new AssertionError("no import command of type WAS");
    }

    /** Runs the job as the agent's install step does, location checks included. */
    public static IStatus install(AgentJob job) {
        // Goes through the agent's install entry point, so the resync check runs as it does for a
        // real install.
        return Agent.getInstance().install(new AgentJob[] { job }, null, null, new NullProgressMonitor());
    }

    /** The sorted ids of the features the profile holds for the offering. */
    public static String features(Profile profile, IOffering offering) {
        // The TreeSet sorts and de-duplicates the ids, so the result reads in a fixed order such
        // as "[core.feature, import.properties, samples]".
        return new TreeSet<String>(Arrays.stream(Agent.getInstance().getInstalledFeatures((IProfile) profile, offering))
                .map(feature -> feature.getIdentity().getId()).collect(Collectors.toList())).toString();
    }

    /** The profile imported from that location. */
    public static Profile profile(File location) {
        for (Profile profile : Agent.getInstance().getProfiles()) {
            // Matches on File equality of the paths; returns null when no profile has that
            // location, which is how tests see a removed profile.
            if (new File(profile.getInstallLocation()).equals(location)) {
                return profile;
            }
        }
        return null;
    }
}
