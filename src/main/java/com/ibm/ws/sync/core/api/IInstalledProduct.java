package com.ibm.ws.sync.core.api;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

/**
 * Allows a WebSphere product to be synced.
 */
public interface IInstalledProduct {

  // Must be called, returns an error if our product isn't valid,
  // i.e. returns an error if there isn't an installed product
  // at the specified directory
  public IStatus init();

  // Offering id as read from the IM property file
  public String getOfferingIdFromIMPropertyFile();

  // What the offering id should be per the algorithm
  public String generateOfferingId();

  public String[] getInstalledVersions();
  
  public boolean isTrial();

  public File getPropertiesFile();

  public String getInstallLocation();

  public String getProductId();

  public String[] getInstalledPaks();

  public String getProductName();

  public String[] getInstalledIfixes();

  public String getCurrentlyInstalledVersion();

  /**
   * Reports whether the product has been initialized; init must be called first.
   */
  public boolean isInitialized();

  /**
   * The interface does not extend Comparable, so this is declared here to let products be ordered
   * through the interface without a cast.
   */
  public int compareTo(Object o);
}
