/*
 * Checks what an IInstalledProduct reports about a Fixture location. inspect() creates the product
 * through SyncFactory for a product id and requires init() to succeed. The tests then read trial
 * status, product id, installed versions, iFixes, display name, generated and file-given offering
 * ids, and ordering.
 */
package com.ibm.ws.sync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.sync.core.api.IInstalledProduct;
import com.ibm.ws.sync.core.api.SyncFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/** What an installed product reports of itself. */
public class InstalledProductTest {

    @Rule
    public Fixture fixture = new Fixture();

    private static IInstalledProduct inspect(File location, String productId) {
        // init() must succeed before any of the getters are read.
        IInstalledProduct product = SyncFactory.getInstance().createInstalledProduct(location.getPath(), productId);
        assertTrue(product.init().isOK());
        return product;
    }

    @Test
    public void inspectsATrialProductWithItsVersionsAndIFixes() throws Exception {
        File location = fixture.location("7.0.0.1");
        // Without the license pak the ND server product is a trial, and the NDTRIAL properties
        // file supplies its offering id.
        Fixture.delete(location, SyncConstants.WAS_LICENSE_PAK);
        Fixture.ifix(location, "PK1");
        Fixture.write(new File(location, "properties/version/im/NDTRIAL.im.properties"), "offeringid=sample.trial");

        IInstalledProduct product = inspect(location, "ND");

        assertTrue(product.isTrial());
        assertEquals("NDTRIAL", product.getProductId());
        assertArrayEquals(new String[] { "7.0.0.0", "7.0.0.1" }, product.getInstalledVersions());
        assertEquals("7.0.0.1", product.getCurrentlyInstalledVersion());
        assertArrayEquals(new String[] { "7.0.0.1-ND-IFPK1" }, product.getInstalledIfixes());
        // The name joins the ND.product name with the current version.
        assertEquals("Sample Server 7.0.0.1", product.getProductName());
        assertTrue(product.generateOfferingId(), product.generateOfferingId().endsWith(".NDTRIAL.v70"));
        assertEquals("sample.trial", product.getOfferingIdFromIMPropertyFile());
    }

    @Test
    public void onlyAServerProductWithoutTheLicensePakIsATrial() throws Exception {
        File location = fixture.location("7.0.0.1");
        // A second product file lets the same location be inspected as SDK.
        Fixture.write(new File(location, "properties/version/SDK.product"), "name=Kit", "version=7.0.0.1");
        assertFalse(inspect(location, "ND").isTrial());

        Fixture.delete(location, SyncConstants.WAS_LICENSE_PAK);

        // Only a server product becomes a trial; SDK without the license pak keeps its own id.
        assertFalse(inspect(location, "SDK").isTrial());
        assertEquals("SDK", inspect(location, "SDK").getProductId());
    }

    @Test
    public void productsOfOtherIdsOrderTheSameBothWays() throws Exception {
        File location = fixture.location("7.0.0.1");
        IInstalledProduct kit = inspect(location, "SDK");
        // IHS has no product file in this location, yet init still succeeds.
        IInstalledProduct server = inspect(location, "IHS");

        assertEquals(0, kit.compareTo(kit));
        // Comparison is antisymmetric between unrelated products, and ND orders before SDK.
        assertEquals(-kit.compareTo(server), server.compareTo(kit));
        assertEquals(-1, inspect(location, "ND").compareTo(kit));
    }

    @Test
    public void theCurrentVersionIsTheNumericallyHighest() throws Exception {
        File location = fixture.location("7.0.0.11");
        Fixture.pak(location, "nd.fixpack9.pak", "version=7.0.0.9", "type=FIXPACK", "primary=true");
        // Built directly from the internal class, and the init status is not asserted here.
        com.ibm.ws.sync.core.internal.InstalledProduct product = new com.ibm.ws.sync.core.internal.InstalledProduct(location.getPath(), "ND");
        product.init();

        assertEquals("7.0.0.11", product.getCurrentlyInstalledVersion());
    }
}
