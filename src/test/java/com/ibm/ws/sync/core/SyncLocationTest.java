/*
 * Tests SyncLocation checks that run no jobs. They cover validateLocation messages for bad
 * folders, performQuickCheck on imported locations, and performLookup when versions are wrong, in
 * toleration mode and with generated offering ids. A final test checks that PakToFeatureMap
 * collapses feature elements repeated in a definition. Locations and repositories come from the
 * Fixture.
 */
package com.ibm.ws.sync.core;

import static com.ibm.ws.sync.core.Fixture.OFFERING;
import static com.ibm.ws.sync.core.Fixture.V700;
import static com.ibm.ws.sync.core.Fixture.V701;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.InstallJob;
import com.ibm.cic.common.core.model.ExtensionCategory;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.ws.sync.core.internal.PakToFeatureMap;
import com.ibm.ws.sync.core.internal.SyncUtil;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

/** The checks of a location without jobs. */
public class SyncLocationTest {

    @Rule
    public Fixture fixture = new Fixture();

    private static String validate(File location) {
        // Every call expects ERROR and returns the message so that callers can match parts of it.
        IStatus status = new SyncLocation(location.getPath()).validateLocation();
        assertEquals(IStatus.ERROR, status.getSeverity());
        return status.getMessage();
    }

    @Test
    public void validateLocationNamesWhatIsWrong() throws Exception {
        File root = fixture.getRoot();
        File file = fixture.newFile();
        File empty = fixture.newFolder();
        // Holds only a readme, with no product file.
        File noProduct = fixture.newFolder();
        Fixture.write(new File(noProduct, "readme.txt"), "text");
        // Has a product file but no paks under nif/backup.
        File noNif = fixture.newFolder();
        Fixture.product(noNif, "7.0.0.1");

        // From a missing path down to a full location, each case fails one step further along.
        assertTrue(validate(new File(root, "missing")).endsWith("missing does not exist."));
        assertTrue(validate(file).contains("is not a directory"));
        assertTrue(validate(empty).contains("is empty"));
        assertTrue(validate(noProduct).startsWith("No server product was found"));
        assertTrue(validate(noNif).contains("cannot be imported"));
        assertTrue(new SyncLocation(fixture.location("7.0.0.1").getPath()).validateLocation().isOK());
    }

    @Test
    public void quickCheckTellsWhetherAnImportedLocationNeedsAResync() throws Exception {
        Fixture.offering(fixture.repository(), OFFERING, V701);
        File location = fixture.location("7.0.0.1");
        assertTrue(Fixture.importLocation(location, null).isOK());
        SyncLocation unchanged = new SyncLocation(location.getPath());
        // Straight after the import, the quick check finds nothing to synchronize.
        assertTrue(unchanged.performQuickCheck(new NullProgressMonitor()).isOK());
        assertFalse(unchanged.requiresSynchronization());

        Fixture.delete(location, "nd.samples.pak");
        SyncLocation changed = new SyncLocation(location.getPath());
        // A fresh SyncLocation is built after the change, so no earlier check result is reused.
        IStatus status = changed.performQuickCheck(new NullProgressMonitor());

        // The missing samples pak yields WARNING, and the location's product name is listed as out
        // of sync.
        assertEquals(IStatus.WARNING, status.getSeverity());
        assertTrue(changed.requiresSynchronization());
        assertTrue(changed.requiresReSynchronization());
        assertEquals("Sample Server 7.0.0.1", changed.getAllOfferingsOutOfSync()[0]);
    }

    @Test
    public void aProductAtAnotherVersionThanItsOfferingMakesTheOfferingInvalid() throws Exception {
        Fixture.offering(fixture.repository(), OFFERING, V701);
        File location = fixture.location("7.0.0.1");
        Fixture.pak(location, "nd.sdk.pak", "version=7.0.0.0", "payload=sdk");
        SyncLocation syncLocation = new SyncLocation(location.getPath());

        IStatus status = syncLocation.performLookup(new NullProgressMonitor());

        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.toString(), status.toString().contains("The installed version of Software Development Kit does not match"));
        assertEquals(1, syncLocation.getOfferingsWithInvalidVersions().length);
    }

    @Test
    public void tolerationModeQueuesIFixesOnlyForAnOfferingOfTheInstalledVersion() throws Exception {
        // The Fixture clears this mode before the next test.
        System.setProperty("cic.importTolerationMode", "true");
        File repository = fixture.repository();
        Fixture.offering(repository, OFFERING, V700);
        // The fix tolerance [7.0.0,7.0.2) includes both offering versions, so the fix itself
        // applies to either.
        Fixture.fix(repository, "PK1", OFFERING, "[7.0.0,7.0.2)");
        File location = fixture.location("7.0.0.1");
        Fixture.ifix(location, "PK1");
        SyncLocation older = new SyncLocation(location.getPath());

        older.performLookup(new NullProgressMonitor());
        assertEquals(V700, older.getOfferingsToInstall()[0].getRepositoryOffering().getVersion().toString());
        assertEquals(0, older.getIFixesToInstall().length);

        Fixture.offering(repository, OFFERING, V701);
        SyncLocation same = new SyncLocation(location.getPath());
        same.performLookup(new NullProgressMonitor());

        // Once V701 matches the installed version, PK1 is queued.
        assertEquals(1, same.getIFixesToInstall().length);
    }

    @Test
    public void aGeneratedOfferingIdMatchesTheHighestBetaOffering() throws Exception {
        File repository = fixture.repository();
        String id = SyncConstants.OFFERING_ID_PREFIX + "ND.v70";
        // beta is at V701, beta2 at the lower V700, and the id ending in 0 at V701; only beta
        // should match the generated id.
        Fixture.offering(repository, id + ".beta", V701);
        Fixture.offering(repository, id + ".beta2", V700);
        Fixture.offering(repository, id + "0", V701);
        File location = fixture.location("7.0.0.1");
        new File(location, "properties/version/im/ND.im.properties").delete();
        SyncLocation syncLocation = new SyncLocation(location.getPath());

        syncLocation.performLookup(new NullProgressMonitor());

        // beta wins: it is higher than beta2, and the id ending in 0 is not taken as a match.
        assertEquals(id + ".beta", syncLocation.getOfferingsToInstall()[0].getOfferingId());
        assertEquals(V701, syncLocation.getBaseOffering().getVersion().toString());

        assertTrue(Fixture.importLocation(location, null).isOK());
        for (Object offering : SyncUtil.getAllOfferingsFromRegisteredRepositories(new NullProgressMonitor())) {
            if (((IOffering) offering).getIdentity().getId().equals(id + ".beta2")) {
                InstallJob job = new InstallJob(Fixture.profile(location), (IOffering) offering);
                job.setAcceptLicense(true);
                // The check would refuse the install on this location, so it is turned off for the
                // job.
                System.setProperty("cic.disable.resync.check", "true");
                assertTrue(Fixture.install(job).isOK());
            }
        }
        SyncLocation inInventory = new SyncLocation(location.getPath());
        inInventory.performLookup(new NullProgressMonitor());

        // With beta2 also in the profile, lookup still names beta as the base offering.
        assertEquals(id + ".beta", inInventory.getBaseOffering().getIdentity().getId());
    }

    @Test
    public void aFeatureElementRepeatedInTheDefinitionMapsOnce() throws Exception {
        File repository = fixture.repository();
        String id = "sample.repeated.v70";
        Fixture.offering(repository, id, V701, "feature.second=required", "feature.third=required");
        String element = "<feature id=\"%1$s\" checkPayload=\"%1$s\" optional=\"false\"/>";
        // The greedy regex replaces everything from the first feature element up to the closing
        // tag, sync element included, with four feature elements, core.feature appearing twice.
        Fixture.write(new File(repository, id + "_" + V701 + ".xml"), String.format(Fixture.DEFINITION, id).replaceFirst("<feature .*</offeringDefinition>",
                String.format(element, "core.feature") + String.format(element, "second") + String.format(element, "third") + String.format(element, "core.feature") + "</offeringDefinition>"));
        // This repository holds one offering, so index 0 is it.
        IOffering offering = (IOffering) SyncUtil.getAllOfferingsFromRegisteredRepositories(new NullProgressMonitor()).get(0);
        // The offering is prepared before the map reads it.
        Agent.getInstance().prepare(offering, ExtensionCategory.ALL, new NullProgressMonitor());
        PakToFeatureMap map = new PakToFeatureMap(offering);

        assertTrue(map.loadPakToFeatureMapping());
        // Four elements give three entries, because the repeated core.feature maps once.
        assertEquals(3, map.getPakToFeatureMapEntries().length);
    }
}
