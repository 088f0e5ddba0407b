package com.ibm.ws.sync.core.internal;

import com.ibm.cic.common.core.utils.Statuses;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The Class Messages. This class holds the locale specific messages to be shown for a particular locale.
 */
public class Messages extends NLS {
    
    /** The Constant BUNDLE_NAME. */
    private static final String BUNDLE_NAME = "com.ibm.ws.sync.core.internal.messages"; //$NON-NLS-1$

    /** The Constant bundle. */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    // Errors messages for validating the import location.
    /** The Location not exist. */
    public static String LocationNotExist;
    
    /** The Not directory. */
    public static String NotDirectory;
    
    /** The Directory empty. */
    public static String DirectoryEmpty;
    
    /** The No web sphere product found. */
    public static String NoWebSphereProductFound;
    
    /** The Unimportable location error. */
    public static String UnimportableLocationError;
    
    /** The Invalid web sphere. */
    public static String InvalidWebSphere;
    
    /** The No repository found. */
    public static String NoRepositoryFound;
    
    /** The Initialization error. */
    public static String InitializationError;
    
    /** The Requires synchronization. */
    public static String RequiresSynchronization;
    
    // Progress monitor messages.
    /** The Importing progress bar text. */
    public static String ImportingProgressBarText;
    
    /** The Repository info progress bar text. */
    public static String RepositoryInfoProgressBarText;
    
    // Question to ask the user during the prompt.
    /** The Products out of sync. */
    public static String ProductsOutOfSync;
    
    /** The Invalid argument. */
    public static String InvalidArgument;

    /** The Headless usage. */
    public static String HeadlessUsage;
    
    /** The Sync completion. */
    public static String SyncCompletion;
    
    // Error messages when performing synchronization.
    /** The Repositories_ not_ connected. */
    public static String Repositories_Not_Connected;
    
    /** The Cmd imported offering or fix. */
    public static String CmdImportedOfferingOrFix;
    
    /** The Cmd import sync not required. */
    public static String CmdImportSyncNotRequired;
    
    /** The Import log start. */
    public static String ImportLogStart;
    
    /** The Import log finished. */
    public static String ImportLogFinished;
    
    /** The Import log job creation. */
    public static String ImportLogJobCreation;
    
    /** The Import log execute install jobs. */
    public static String ImportLogExecuteInstallJobs;
    
    /** The Import log execute uninstall jobs. */
    public static String ImportLogExecuteUninstallJobs;
    
    /** The Import log execute modify jobs. */
    public static String ImportLogExecuteModifyJobs;
    
    /** The Import log remove profile. */
    public static String ImportLogRemoveProfile;

    /** The SDK description. */
    public static String SDKDescription;

    /** The Import not allowed. */
    public static String ImportNotAllowed;
    
    // Our initializer for the messages.
    static {
        // Runs once, when Messages is first used. The public fields above are left non-final so
        // they can be assigned at that point, before any caller reads them.
        Statuses.ST.initializeMessages(BUNDLE_NAME, Messages.class);
    }
    
    /**
     * To string.
     * 
     * @param key
     *            The key for the resource bundle. Keys can be constants from the Messages class.
     * 
     * @return The actual message based on the key string provided or if not found the key.
     */
    public static String toString(String key){
        // This static method takes a key and does not override Object.toString(). Any lookup
        // failure is swallowed. A key missing from the bundle comes back as the key text itself,
        // so callers always get something displayable. A null key comes back as null.
        String val = null;
        
        try{
            // getString throws MissingResourceException for an unknown key and
            // NullPointerException for a null key; both fall into the catch.
            val = bundle.getString(key);
        }
        catch(Exception e){
            val = key;
        }
        
        return val;
    }
}
