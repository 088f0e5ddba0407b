/*
 * Exercises the WAS import command through Fixture.importLocation. A first import creates a
 * profile with the offering, its features, fixes and user data. Later imports of the same location
 * follow changes on disk: they add and remove features and fixes, move the offering version up or
 * back, or uninstall the offering and remove the profile. An unchanged location reports that it is
 * in sync, and an import stops with an error when no offering is found or the agent falls outside
 * its tolerance. ResyncUtil's queries about imported offerings are checked on the same profiles.
 */
package com.ibm.ws.sync.core;

import static com.ibm.ws.sync.core.Fixture.FIX;
import static com.ibm.ws.sync.core.Fixture.OFFERING;
import static com.ibm.ws.sync.core.Fixture.V700;
import static com.ibm.ws.sync.core.Fixture.V701;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.ModifyJob;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.ws.resync.internal.ResyncUtil;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.junit.Rule;
import org.junit.Test;

/** The agent's import command, into a new profile and again after the location changed. */
public class ImportTest {

    @Rule
    public Fixture fixture = new Fixture();

    @Test
    public void importsTheLocationIntoANewProfile() throws Exception {
        File repository = fixture.repository();
        Fixture.offering(repository, OFFERING, V701);
        Fixture.fix(repository, "PK1", OFFERING, "[7.0.1,7.0.2)");
        File location = fixture.location("7.0.0.1");
        Fixture.ifix(location, "PK1");
        Properties props = new Properties();
        // A user property given to the import becomes profile data.
        props.setProperty("user.color", "blue");

        IStatus status = Fixture.importLocation(location, props);

        assertTrue(status.toString(), status.isOK());
        Profile profile = Fixture.profile(location);
        // The profile id comes from the offering's defaultProfile value.
        assertEquals("Sample Server", profile.getProfileId());
        assertEquals("blue", profile.getData("user.color"));
        assertEquals("WAS", profile.getData("cic.imported"));
        IOffering offering = profile.getInstalledOfferings()[0];
        assertEquals(V701, offering.getVersion().toString());
        // extras is absent because the location has no extras pak; import.properties counts as
        // installed because ND.im.properties exists.
        assertEquals("[core.feature, import.properties, samples]", Fixture.features(profile, offering));
        assertEquals(FIX + "PK1", profile.getInstalledFixes()[0].getIdentity().getId());
        assertEquals("WAS", profile.getOfferingUserData("user.cic.imported", OFFERING));
        assertTrue(fixture.output(), fixture.output().contains("Imported " + OFFERING + "_" + V701 + " from the location " + location));
        assertTrue(fixture.output(), fixture.output().contains("Imported " + FIX + "PK1_" + V701));
    }

    @Test
    public void reimportFollowsFeatureAndFixChanges() throws Exception {
        File location = fixture.imported();
        // Drops samples, adds extras, and swaps iFix PK1 for PK2 in one change, so a single
        // reimport must apply all three.
        Fixture.delete(location, "nd.samples.pak");
        Fixture.pak(location, "nd.extras.pak", "version=7.0.0.1", "type=FEATURE", "payload=extras");
        Fixture.delete(location, "nd.ifix.PK1.pak");
        Fixture.ifix(location, "PK2");

        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.toString(), status.isOK());
        Profile profile = Fixture.profile(location);
        assertEquals("[core.feature, extras, import.properties]", Fixture.features(profile, profile.getInstalledOfferings()[0]));
        // PK1 is gone from the inventory, leaving only PK2.
        assertEquals(1, profile.getInstalledFixes().length);
        assertEquals(FIX + "PK2", profile.getInstalledFixes()[0].getIdentity().getId());
    }

    @Test
    public void reimportOfAnUnchangedLocationSaysNoSynchronizationIsRequired() throws Exception {
        File location = fixture.imported();

        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.isOK());
        assertTrue(fixture.output(), fixture.output().contains("The installation in the location " + location + " is already in sync"));
    }

    @Test
    public void fixPackUpdatesAndAnOlderLevelRollsBackToTheInstalledOffering() throws Exception {
        File repository = fixture.repository();
        Fixture.offering(repository, OFFERING, V700);
        Fixture.offering(repository, OFFERING, V701);
        File location = fixture.location("7.0.0.0");
        assertTrue(Fixture.importLocation(location, null).isOK());
        Profile profile = Fixture.profile(location);
        IOffering first = profile.getInstalledOfferings()[0];

        // Raising the product version and adding a fix-pack pak together turn the location into
        // 7.0.0.1.
        Fixture.product(location, "7.0.0.1");
        Fixture.pak(location, "nd.fixpack.pak", "version=7.0.0.1", "type=FIXPACK", "primary=true");
        assertTrue(Fixture.importLocation(location, null).isOK());
        assertEquals(V701, profile.getInstalledOfferings()[0].getVersion().toString());

        // Undoing both changes returns the location to 7.0.0.0.
        Fixture.product(location, "7.0.0.0");
        Fixture.delete(location, "nd.fixpack.pak");
        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.toString(), status.isOK());
        // The rollback restores the same offering object that was installed first, not a fresh
        // one.
        assertSame(first, profile.getInstalledOfferings()[0]);
        assertEquals("[core.feature, import.properties, samples]", Fixture.features(profile, first));
    }

    @Test
    public void offeringGoneFromTheLocationIsUninstalledAndTheEmptyProfileRemoved() throws Exception {
        File location = fixture.imported();
        // With ND.product replaced by another product's file, the location no longer holds the
        // imported offering.
        new File(location, "properties/version/ND.product").delete();
        Fixture.write(new File(location, "properties/version/EXPRESS.product"), "name=Other Server", "version=7.0.0.1");

        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.toString(), status.isOK());
        // After the offering is uninstalled the empty profile is removed, so no profile matches
        // the location.
        assertNull(Fixture.profile(location));
    }

    @Test
    public void importFeaturesCountAsInstalledOnlyWithTheProductPropertiesFile() throws Exception {
        File repository = fixture.repository();
        Fixture.offering(repository, SyncConstants.OFFERING_ID_PREFIX + "ND.v70", V701);
        File location = fixture.location("7.0.0.1");
        new File(location, "properties/version/im/ND.im.properties").delete();
        assertTrue(Fixture.importLocation(location, null).isOK());
        Profile profile = Fixture.profile(location);
        assertEquals("[core.feature, import.properties, samples]", Fixture.features(profile, profile.getInstalledOfferings()[0]));

        // The reimport does not count the location as in sync, because the properties file behind
        // import.properties is still missing, yet the feature list stays the same.
        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.isOK());
        assertFalse(fixture.output(), fixture.output().contains("already in sync"));
        assertEquals("[core.feature, import.properties, samples]", Fixture.features(profile, profile.getInstalledOfferings()[0]));
    }

    @Test
    public void theImportFeatureLaysDownTheProductPropertiesFileSoTheLocationStaysInSync() throws Exception {
        File repository = fixture.repository();
        String offeringId = SyncConstants.OFFERING_ID_PREFIX + "ND.v70";
        Fixture.offering(repository, offeringId, V701);
        // The offering's payload for import.properties holds ND.im.properties at its location
        // path; installing the feature writes that file.
        Fixture.write(new File(repository, offeringId + "_" + V701 + ".files/import.properties/properties/version/im/ND.im.properties"),
                "offeringid=" + offeringId);
        File location = fixture.location("7.0.0.1");
        new File(location, "properties/version/im/ND.im.properties").delete();
        assertTrue(Fixture.importLocation(location, null).isOK());

        IStatus status = Fixture.importLocation(location, null);

        assertTrue(status.isOK());
        // Because the file now exists, the second import finds nothing to change.
        assertTrue(fixture.output(), fixture.output().contains("is already in sync"));
        Profile profile = Fixture.profile(location);
        // A modify job passes the location check, which confirms the location stays in sync.
        status = Fixture.install(new ModifyJob(profile, profile.getInstalledOfferings()[0]));
        assertTrue(status.toString(), status.isOK());
    }

    @Test
    public void importStopsWhenNoRepositoryHoldsTheProductOrTheAgentIsTooOld() throws Exception {
        File repository = fixture.repository();
        File location = fixture.location("7.0.0.1");

        // The registered repository is empty, so the import cannot find the offering.
        IStatus status = Fixture.importLocation(location, null);

        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.toString(), status.toString().contains("was not found in any of the available repositories"));

        // The later im.tolerance line overrides the default range, and the running agent falls
        // outside [9.0.0,10.0.0).
        Fixture.offering(repository, OFFERING, V701, "im.tolerance=[9.0.0,10.0.0)");
        status = Fixture.importLocation(location, null);

        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.getMessage(), status.getMessage().contains("[9.0.0,10.0.0)"));
        // Neither failure leaves a profile behind.
        assertNull(Fixture.profile(location));
    }

    @Test
    public void resyncUtilFindsImportedAndImportEnabledOfferings() throws Exception {
        File location = fixture.imported();
        Profile profile = Fixture.profile(location);

        assertTrue(ResyncUtil.hasImportedOfferings(profile));
        // hasImportedOfferings accepts either a profile or a location path; a fresh folder and a
        // new empty Profile both give false.
        assertTrue(ResyncUtil.hasImportedOfferings(location.getPath()));
        assertTrue(ResyncUtil.hasImportedEnabledOfferings(profile));
        assertFalse(ResyncUtil.hasImportedOfferings(fixture.newFolder().getPath()));
        assertFalse(ResyncUtil.hasImportedEnabledOfferings(new Profile("empty")));
    }
}
