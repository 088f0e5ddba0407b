package com.ibm.ws.sync.core;

import static com.ibm.ws.sync.core.Fixture.OFFERING;
import static com.ibm.ws.sync.core.Fixture.V700;
import static com.ibm.ws.sync.core.Fixture.V701;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        IStatus status = new SyncLocation(location.getPath()).validateLocation();
        assertEquals(IStatus.ERROR, status.getSeverity());
        return status.getMessage();
    }

    @Test
    public void validateLocationNamesWhatIsWrong() throws Exception {
        File root = fixture.getRoot();
        File file = fixture.newFile();
        File empty = fixture.newFolder();
        File noProduct = fixture.newFolder();
        Fixture.write(new File(noProduct, "readme.txt"), "text");
        File noNif = fixture.newFolder();
        Fixture.product(noNif, "7.0.0.1");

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
        assertTrue(unchanged.performQuickCheck(new NullProgressMonitor()).isOK());
        assertFalse(unchanged.requiresSynchronization());

        Fixture.delete(location, "nd.samples.pak");
        SyncLocation changed = new SyncLocation(location.getPath());
        IStatus status = changed.performQuickCheck(new NullProgressMonitor());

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
        System.setProperty("cic.importTolerationMode", "true");
        File repository = fixture.repository();
        Fixture.offering(repository, OFFERING, V700);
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

        assertEquals(1, same.getIFixesToInstall().length);
    }

    @Test
    public void aGeneratedOfferingIdMatchesTheHighestBetaOffering() throws Exception {
        File repository = fixture.repository();
        String id = SyncConstants.OFFERING_ID_PREFIX + "ND.v70";
        Fixture.offering(repository, id + ".beta", V701);
        Fixture.offering(repository, id + ".beta2", V700);
        Fixture.offering(repository, id + "0", V701);
        File location = fixture.location("7.0.0.1");
        new File(location, "properties/version/im/ND.im.properties").delete();
        SyncLocation syncLocation = new SyncLocation(location.getPath());

        syncLocation.performLookup(new NullProgressMonitor());

        assertEquals(id + ".beta", syncLocation.getOfferingsToInstall()[0].getOfferingId());
        assertEquals(V701, syncLocation.getBaseOffering().getVersion().toString());
    }
}
