/*
 * Small stand-in for the server product's pak utilities, written for this project.
 * It reads the install-location layout: properties/version/ID.product files and
 * one properties file per installed pak in properties/version/nif/backup/.
 */
package com.ibm.ws.pak.core.utils;

/** Read-only queries about the products and paks installed at an install location. */
public interface IPakUtils {

    String[] getProductIds(String loc);

    String getName(String loc, String productId);

    String getVersion(String loc, String productId);

    boolean isNIFStackAvailable(String loc);

    boolean isThisPakInstalled(String loc, String pakName);

    String[] getInstalledPakNames(String loc, String folder, String productId, String packageType, boolean primaryOnly);

    String[] getInstalledPakNames(String loc, String productId, boolean primaryOnly);

    String getPakVersion(String loc, String pakName);

    String getPakVersionForThisPayloadId(String loc, String payloadId);

    String[] getMaintenanceName(String loc, String productId, String packageType, boolean primaryOnly);

    String getInstalledPakNameForThisMaintenanceName(String loc, String maintenanceName);

    String getIMFixId(String loc, String pakName);

    String getPakInfo(String loc, String pakName);

    String[] getPayloadIds(String loc, String productId, String packageType);
}
