/*
 * Hands out one shared factory that builds installed-product objects from an install location and
 * product id.
 */
package com.ibm.ws.sync.core.api;

import com.ibm.ws.sync.core.InstalledProduct;

/**
 * 
 * Simple factory to create IIntefaces
 * 
 */
public class SyncFactory {

    /**
     * Created once when the class loads, so every getInstance call returns this same factory.
     */
    private static SyncFactory syncfactory = new SyncFactory();

    public static SyncFactory getInstance() {
        return syncfactory;
    }

    public IInstalledProduct createInstalledProduct(String installLocation, String productId) {
        return new InstalledProduct(installLocation, productId);
    }

}
