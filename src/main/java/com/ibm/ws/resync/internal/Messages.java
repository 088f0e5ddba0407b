/*
 * Holds the localized user-facing text for the resync checks as public static String fields, which
 * the static initializer fills from the properties bundle named by BUNDLE_NAME through Eclipse
 * NLS, matching each field to the key of the same name. The resync engine and the in-flow check
 * read these fields directly when building progress text and status trees. Some entries come in
 * singular and plural pairs, and some contain a placeholder that callers fill with a profile id.
 */
package com.ibm.ws.resync.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    /**
     * Base name of the properties bundle, resolved per locale by NLS; renaming a field here means
     * renaming its key in the bundle too.
     */
    private static final String BUNDLE_NAME = "com.ibm.ws.resync.internal.messages"; //$NON-NLS-1$

    public static String RepositoryValidationProgressText;
    public static String ResyncProgressText;

    public static String RepositoryValidationError_Packages;

    public static String ResyncError_Locations;
    public static String ResyncSuccess_Locations;
    public static String OperationCancelled;

    public static String ResyncCheck_notInSync_dialog_title;
    
    public static String ResyncCheck_packageGroupNotAvailable_dialog_title;
    
    /**
     * Plural and singular variants are chosen by ResyncCheckInFlow from the offering count; the
     * _detail_2 strings take the profile id as their argument.
     */
    public static String InflowResyncCheck_packages_notInSync;
    public static String InflowResyncCheck_packages_notInSync_detail_1;
    public static String InflowResyncCheck_packages_notInSync_detail_2;	
    
    public static String InflowResyncCheck_package_notInSync;
    public static String InflowResyncCheck_package_notInSync_detail_1;
    public static String InflowResyncCheck_package_notInSync_detail_2;	
    
    /**
     * The main text and detail_1 are bound with the profile id; detail_3 and detail_4 have
     * uninstall counterparts further down.
     */
    public static String InflowResyncCheck_packageGroupNotAvailable;
    public static String InflowResyncCheck_packageGroupNotAvailable_detail_1;
    public static String InflowResyncCheck_packageGroupNotAvailable_detail_2;
    public static String InflowResyncCheck_packageGroupNotAvailable_detail_3;
    public static String InflowResyncCheck_packageGroupNotAvailable_detail_4;	
    
    public static String InflowResyncCheck_repository_notConnected;
    public static String InflowResyncCheck_RepositoryConnectionFailure;
    public static String InflowResyncCheck_RepoConnFailReason1;
    public static String InflowResyncCheck_RepoConnFailReason2;
    public static String InflowResyncCheck_RepoConnFailReason3;
    public static String InflowResyncCheck_RepoConnFailReason4;
    public static String InflowResyncCheck_unexpected_error;	
    
    public static String UninstallResyncCheck_packages_notInSync;
    public static String UninstallResyncCheck_package_notInSync;
    public static String UninstallResyncCheck_packageGroupNotAvailable_detail_3;
    public static String UninstallResyncCheck_packageGroupNotAvailable_detail_4;

    /**
     * IFixCheck_notInSyncDetail is bound with the profile id when out-of-sync fixes are reported
     * for a rollback.
     */
    public static String IFixCheck_notInSync;
    public static String IFixCheck_notInSyncDetail;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor, so the class serves only as a holder of static strings.
     */
    private Messages() {
    }

}
