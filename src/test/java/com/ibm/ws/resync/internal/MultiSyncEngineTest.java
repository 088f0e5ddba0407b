package com.ibm.ws.resync.internal;

import static com.ibm.ws.sync.core.Fixture.OFFERING;
import static com.ibm.ws.sync.core.Fixture.V701;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.Profile;
import com.ibm.ws.sync.core.Fixture;
import com.ibm.ws.sync.core.SyncLocation;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

/** Resync of several imported locations that changed. */
public class MultiSyncEngineTest {

    @Rule
    public Fixture fixture = new Fixture();

    /**
     * Rewrites ND.im.properties before importing, so the location resolves to the given offering
     * id rather than the Fixture default; the deletion afterwards is what makes the location drift
     * from its profile.
     */
    private File importedWithoutSamples(String offeringId) throws Exception {
        File location = fixture.location("7.0.0.1");
        Fixture.write(new File(location, "properties/version/im/ND.im.properties"), "offeringid=" + offeringId);
        assertTrue(Fixture.importLocation(location, null).isOK());
        Fixture.delete(location, "nd.samples.pak");
        return location;
    }

    /**
     * The engine is given SyncLocations that have already been checked, in the same order as the
     * files passed in.
     */
    private MultiSyncEngine engine(File... locations) {
        SyncLocation[] syncLocations = new SyncLocation[locations.length];
        for (int i = 0; i < locations.length; i++) {
            syncLocations[i] = new SyncLocation(locations[i].getPath());
            syncLocations[i].performCheck(new NullProgressMonitor(), true, false);
        }
        return new MultiSyncEngine(Arrays.asList(syncLocations));
    }

    private String features(File location) {
        Profile profile = Fixture.profile(location);
        // Only the first installed offering is read; each location in these tests carries one.
        return Fixture.features(profile, profile.getInstalledOfferings()[0]);
    }

    @Test
    public void resyncsEveryLocation() throws Exception {
        Fixture.offering(fixture.repository(), OFFERING, V701);
        File first = importedWithoutSamples(OFFERING);
        File second = importedWithoutSamples(OFFERING);
        MultiSyncEngine engine = engine(first, second);

        assertTrue(engine.validateRepositories(new NullProgressMonitor()).isOK());
        IStatus status = engine.performMultiSynchronization(new NullProgressMonitor());

        assertTrue(status.toString(), status.isOK());
        assertFalse(engine.hasRepositoryError());
        // samples is gone because the resync followed the deleted pak; core.feature and
        // import.properties remain.
        assertEquals("[core.feature, import.properties]", features(first));
        assertEquals("[core.feature, import.properties]", features(second));
    }

    @Test
    public void aLocationWhoseRepositoryIsGoneIsReportedAndLeftAlone() throws Exception {
        Fixture.offering(fixture.repository(), OFFERING, V701);
        // A second repository registered through the Fixture, so the orphan's offering is visible
        // during its import.
        File other = fixture.repository();
        Fixture.offering(other, "sample.other.v70", V701);
        File kept = importedWithoutSamples(OFFERING);
        File orphan = importedWithoutSamples("sample.other.v70");
        // Removing the offering file after the import leaves the orphan's profile pointing at an
        // offering that no repository holds.
        new File(other, "sample.other.v70_" + V701 + ".offering").delete();
        MultiSyncEngine engine = engine(kept, orphan);

        IStatus validation = engine.validateRepositories(new NullProgressMonitor());
        IStatus status = engine.performMultiSynchronization(new NullProgressMonitor());

        assertEquals(IStatus.ERROR, validation.getSeverity());
        assertEquals("Sample Server 7.0.0.1", validation.getChildren()[0].getMessage());
        assertTrue(status.toString(), status.isOK());
        assertEquals("[core.feature, import.properties]", features(kept));
        // The orphan keeps samples, which shows that its profile was left untouched while the kept
        // location was resynced.
        assertEquals("[core.feature, import.properties, samples]", features(orphan));
    }
}
