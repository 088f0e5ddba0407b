/*
 * Helpers for the synchronization APIs that read the installation agent's singleton for
 * repositories, profiles and installed offerings, gather features from nested groups, check that
 * the agent meets the version needs of a sync operation, and work on version strings split by
 * SyncConstants.DECIMAL_CHAR. The version methods all share getNextTokenOrZeroIfNoNextToken, so a
 * string with fewer segments acts as if its missing segments held SyncConstants.ZERO_CHAR. The
 * class holds no state of its own, and each agent-backed method calls Agent.getInstance() afresh.
 */
package com.ibm.ws.sync.core.internal;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.repository.IRepositoryGroup;
import com.ibm.cic.common.core.repository.UpdateOfferingUtils;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.ws.sync.core.SyncConstants;
import com.ibm.ws.sync.core.SyncLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.VersionRange;

// Utility methods for the Synchronization APIs
public class SyncUtil{
    /**
     * Orders features by their identity id string alone, so two features with the same id compare
     * as 0 and count as duplicates in a sorted set.
     */
    public static class FeatureComparator implements Comparator<IFeature> {
        public int compare(IFeature f1, IFeature f2) {
          return f1.getIdentity().getId().compareTo(f2.getIdentity().getId());
        }
    }
    
    // Gets all offerings, updates and fixes from the registered repositories
    public static List getAllOfferingsFromRegisteredRepositories(IProgressMonitor monitor){
    	 Agent agent = Agent.getInstance();
    	 IRepositoryGroup repositories = agent.getRepositoryGroup();
    	 // The result is whatever list UpdateOfferingUtils builds from the agent's current
    	 // repository group, as a raw List.
    	 return UpdateOfferingUtils.getAllOfferingsUpdatesAndFixes(repositories, monitor);
     
    }
    
    
    // Gets features and all subfeatures
    public static List getAllFeaturesRecursively(IFeatureGroup featureGroup){
    	 List features = new ArrayList();
         List fGroups = featureGroup.getGroups();
         // Depth-first order: this group's own features come first, then each subgroup's features
         // in the order the groups are listed, at any depth.
         features.addAll(featureGroup.getFeatures());
         
         if(fGroups != null){
         	for(int i=0; i<fGroups.size(); i++){
         		List featuresForThisGroup = getAllFeaturesRecursively((IFeatureGroup)fGroups.get(i));
         		if(featuresForThisGroup != null){
         			features.addAll(featuresForThisGroup);
         		}
         	}
         }
         
         return features;
    }
                   
    public static String getMajorVersion(String version){
       	 // Splits on a literal dot, not on SyncConstants.DECIMAL_CHAR, and returns the text before
       	 // the first one, so "12.0.1" gives "12" and a string with no dot comes back whole.
       	 String[] sections = version.split("\\.");
       	 return sections[0];
    }

    public static IProfile[] getAllProfilesContainingId(String profileId){
        Profile[] existingProfiles = Agent.getInstance().getNormalProfiles();
        ArrayList profiles = new ArrayList(existingProfiles.length);
        // The regex comes from SyncConstants.profilePattern, and matches() below needs the whole
        // profile id to fit it, not just a part.
        Pattern profileIdPattern = Pattern.compile(SyncConstants.profilePattern(profileId));

        for (Profile existingProfile : existingProfiles) {
            String existingProfileId = existingProfile.getProfileId();
            Matcher profileIdMatcher = profileIdPattern.matcher(existingProfileId);
            if (profileIdMatcher.matches()) {
                profiles.add(existingProfile);
            }
        }
        profiles.trimToSize();
        // Only normal profiles are searched; when none match the result is an empty array, not
        // null.
        return (IProfile[]) profiles.toArray(new IProfile[profiles.size()]);
    } 
    
    //Does exact matching on install locations
    public static Profile findExistingProfile(String installLocation){
    
         // check if the location matches an existing profile.
        Profile profile = null;
        Profile[] existingProfiles = Agent.getInstance().getNormalProfiles();
        File newInstallDir = new File(installLocation);

        for (int i = 0; i < existingProfiles.length && profile == null; i++) {
            File installDir = new File(existingProfiles[i].getInstallLocation());
            // File.compareTo compares the pathnames as strings, so relative paths and different
            // spellings of one directory are not resolved and do not match; the loop stops at the
            // first match and the method returns null if there is none.
            if (newInstallDir.compareTo(installDir) == 0) {
                profile = existingProfiles[i];
            }
        }
        
        return profile;
    }
    
    //Find any related profiles at this location
    public static Profile findProfileCollision(String installLocation) {
        Profile collisionProfile = null;
        // Searches every profile the agent knows, not only the normal ones used by the other
        // lookups, and returns the first collision found or null.
        Profile[] profiles = Agent.getInstance().getProfiles();
        
        for (int i = 0; i < profiles.length && collisionProfile == null; i++) {
            Profile existingProfile = profiles[i];
            
            // ignore the Agent Installation Location and the License Profile and any
            // profiles that aren't allowed to have related install locations.
            if (!((existingProfile.isAgentProfile()) || (existingProfile.isLicenseProfile()) )) {
                String existingInstallLocation = existingProfile.getInstallLocation();
                
                // A collision is a profile at a different location that FileUtil treats as related
                // to the new one, and whose profile does not allow related install locations.
                if (!FileUtil.filesAreSame(installLocation, existingInstallLocation) &&
                    FileUtil.directoriesAreRelated(installLocation, existingInstallLocation) &&
                    !existingProfile.allowRelatedInstallLocations())
                {
                    collisionProfile = existingProfile;
                }
            }
        }

        return collisionProfile;
    }
    

    /***************************************************************************
     * Return true if the given profile is an empty profile. An
     * empty profile has no offerings installed.
     */
    public static boolean isEmptyProfile(IProfile profile)
    {
        // A null profile counts as empty, so callers need no separate null check.
        if (profile == null || profile.getInstalledOfferings().length == 0)
        {
            return true;
        }
        
        return false;
    }
    
    /***************************************************************************
     * Return the first self-contained, installed offering, or null if none are
     * installed.
     */
    public static IOffering getBaseOffering(Profile profile)
    {
        IOffering baseOffering = null;
        
    	if (profile == null) {
    		return baseOffering;
    	}
        IOffering[] offerings = Agent.getInstance().getInstalledOfferings(profile);
        // The order is that of the agent's installed-offering array, and the loop stops at the
        // first self-contained offering.
        for (int i = 0; i < offerings.length && baseOffering == null; ++i)
        {
            if (Agent.isSelfContainedOffering(offerings[i]))
            {
                baseOffering = offerings[i];
            }
        }
        return baseOffering;
    }
    
    
   
    /**
     * Collects the repository offerings and fixes to install (those with none are skipped) plus
     * everything to uninstall, then asks the agent to check only the item with the highest minimum
     * agent version. The returned status comes from the last check made, which is that item's;
     * with no items, or with every minimum at 0.0, no check runs and OK_STATUS is returned.
     */
    public static IStatus checkAgentRequirement(SyncLocation syncLocation, boolean displayInternalAgentVersion) {
        IStatus status = Status.OK_STATUS;
        Vector offeringsOrFixesToCheck = new Vector();
        SyncLocation.InstalledOffering[] instOfferings = syncLocation.getOfferingsToInstall();
        SyncLocation.InstalledFix[] instFixes = syncLocation.getIFixesToInstall();
       
        for(SyncLocation.InstalledOffering instOffering : instOfferings) {
            IOfferingOrFix offering = instOffering.getRepositoryOffering();
            if(offering!=null) {
                offeringsOrFixesToCheck.add(offering);
            }
        }
        
        for(SyncLocation.InstalledFix instFix : instFixes) {
            IOfferingOrFix fix = instFix.getRepositoryFix();
            if(fix!=null) {
                offeringsOrFixesToCheck.add(fix);
            }
        }
        offeringsOrFixesToCheck.addAll(Arrays.asList(syncLocation.getOfferingsAndFixesToUninstall()));
        
        //The highest min agent tolerance is going to contain the highest agent level required
        //for this sync operation. In other words, pick the repository offering/fix
        //with the highest minimum agent version and ensure that our agent meets this requirement
        VersionRange highestMinAgentTolerance = new VersionRange("[0.0,0.0)"); 
        Iterator it = offeringsOrFixesToCheck.iterator();
        while(it.hasNext()) {
            IOfferingOrFix offeringOrFix = (IOfferingOrFix)it.next();
            
            VersionRange agentTolerance = new VersionRange(getAgentTolerance(offeringOrFix));
            // Only a strictly higher minimum runs a check. For minimums 1.0, 1.5 and 1.2 the first
            // two are checked and the 1.5 result is kept, and a tie keeps the earlier item's
            // result.
            if( highestMinAgentTolerance.getMinimum().compareTo(agentTolerance.getMinimum())<0) {
                status = Agent.getInstance().checkAgentRequirement(offeringOrFix, displayInternalAgentVersion);
                highestMinAgentTolerance = agentTolerance;
            }
        }
        return status;
    }
    //The search order is as follows:
    //  1. Check for the min agent tolerance "im.tolerance" property
    //  2. Check for the min agent tolerance "agent.tolerance" property (old version)
    //  3. Check for the max agent ver supported "agent.version" property (old version)
    //  4. If none exist, default to placing no requirements on the agent.
    private static String getAgentTolerance(IOfferingOrFix offeringOrFix) {
        LinkedProperties properties = offeringOrFix.getProperties();
        String tolerance = properties.getProperty("im.tolerance");
        if ( tolerance == null){
            tolerance = properties.getProperty("agent.tolerance");
            if ( tolerance == null){
                tolerance = properties.getProperty("agent.version");
                if (tolerance == null){
                    // This default's minimum is 0.0, which never exceeds the starting range's
                    // minimum, so an item with no tolerance property never triggers an agent
                    // check.
                    tolerance = "[0.0,999.0)";
                }
            }
        }
        return tolerance;
    }
    
    /**
     * Keeps the first three segments and drops any more, padding missing ones: segments 8 and 5
     * become 8, 5 and ZERO_CHAR joined by DECIMAL_CHAR. StringTokenizer skips empty segments, so
     * doubled separators do not add a zero.
     */
    public static String getVersionWithoutQualifier(String version){
         StringTokenizer tokenizedVersion = new StringTokenizer(version, SyncConstants.DECIMAL_CHAR);
        
         String majorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
         String minorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
         String microVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
                                   
         return new StringBuilder(majorVersion).append(SyncConstants.DECIMAL_CHAR).append(minorVersion).append(SyncConstants.DECIMAL_CHAR).append(microVersion).toString();
    }
    
    public static String getMajorAndMinorVersion(String version) {
        StringTokenizer tokenizedVersion = new StringTokenizer(version, SyncConstants.DECIMAL_CHAR);
        String majorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String minorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        // The two segments are joined with no separator, so segments 8 and 5 give "85".
        return new StringBuilder(majorVersion).append(minorVersion).toString();
    }
    
    /**
     * Folds a four-segment version into three by setting micro to micro * MICRO_MULTIPLIER +
     * service; with multiplier M, segments 2 and 3 become micro 2M+3. Segments past the fourth are
     * dropped, and a non-numeric micro or service throws NumberFormatException.
     */
    public static String convertExternalVersionToInternalVersion(String externalVersion) {
        StringTokenizer tokenizedVersion = new StringTokenizer(externalVersion, SyncConstants.DECIMAL_CHAR);

        String majorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String minorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String microVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String serviceVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        
        int micro = Integer.parseInt(microVersion);
        int service = Integer.parseInt(serviceVersion);
        micro = (micro * SyncConstants.MICRO_MULTIPLIER) + service;
        microVersion = Integer.toString(micro);

        return new StringBuilder(majorVersion).append(SyncConstants.DECIMAL_CHAR).append(minorVersion).append(SyncConstants.DECIMAL_CHAR).append(microVersion).toString();
    }
    
    public static String convertInternalVersionToExternalVersion(String internalVersion) {
        StringTokenizer tokenizedVersion = new StringTokenizer(internalVersion, SyncConstants.DECIMAL_CHAR);

        String majorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String minorVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);
        String microVersion = getNextTokenOrZeroIfNoNextToken(tokenizedVersion);

        int micro = Integer.parseInt(microVersion);
        // Undoes convertExternalVersionToInternalVersion: a micro of 2M+3 splits back into micro 2
        // and service 3. The round trip holds only when the original service was below
        // MICRO_MULTIPLIER.
        int service = micro % SyncConstants.MICRO_MULTIPLIER;
        micro = (micro - service)/SyncConstants.MICRO_MULTIPLIER;
        microVersion = Integer.toString(micro);
        String serviceVersion = Integer.toString(service);

        return new StringBuilder(majorVersion).append(SyncConstants.DECIMAL_CHAR).append(minorVersion).append(SyncConstants.DECIMAL_CHAR).append(microVersion).append(SyncConstants.DECIMAL_CHAR).append(serviceVersion).toString();
    }
    
    /**
     * Compares segment by segment as integers, so 10 ranks above 9 unlike a string compare, and a
     * shorter version is padded so 1,2 equals 1,2,0. Returns only -1, 0 or 1, and throws
     * NumberFormatException on a non-numeric segment.
     */
    public static int compareVersion(String version1, String version2)
    {
        StringTokenizer tokenizedVersion1 = new StringTokenizer(version1, SyncConstants.DECIMAL_CHAR);
        StringTokenizer tokenizedVersion2 = new StringTokenizer(version2, SyncConstants.DECIMAL_CHAR);
        while (tokenizedVersion1.hasMoreTokens() || tokenizedVersion2.hasMoreTokens()) {
            final int token1 = Integer.parseInt(getNextTokenOrZeroIfNoNextToken(tokenizedVersion1));
            final int token2 = Integer.parseInt(getNextTokenOrZeroIfNoNextToken(tokenizedVersion2));

            if (token1 > token2) {
                return 1;
            }
            if (token1 < token2) {
                return -1;
            }
        }

        return 0;
    }
    
    /**
     * Returns SyncConstants.ZERO_CHAR in place of a missing segment, and every caller parses that
     * value as an int.
     */
    private static String getNextTokenOrZeroIfNoNextToken(StringTokenizer st) {
        try{
            if (!st.hasMoreTokens()) {
                return SyncConstants.ZERO_CHAR;
            }
            return st.nextToken();
       }catch(NoSuchElementException e){
            return SyncConstants.ZERO_CHAR;
       }
    }
    
    public static class VersionComparator implements Comparator {
       public int compare(Object version1, Object version2) {
          // Strings are ordered by compareVersion, and anything that is not a String sorts before
          // any String; two non-Strings compare as equal.
          if ((version1 instanceof String) || (version2 instanceof String)) {
             if (!(version1 instanceof String)) {
                return -1;
             }
             else if (!(version2 instanceof String)) {
                return 1;
             }
             return SyncUtil.compareVersion(version1.toString(), version2.toString());
          }
          return 0;
       }
    }
    
    /*
     * Merge the contents of two lists of features
     */
    public static IFeature[] mergeFeatureLists(IFeature[] featureList1, IFeature[] featureList2) {
    	
    	// The TreeSet drops features whose ids repeat, and an add never replaces an element
    	// already present, so on a duplicate id the feature from featureList1 is kept. The result
    	// is sorted by id.
    	TreeSet f1 = new TreeSet(new FeatureComparator());
    	f1.addAll(Arrays.asList(featureList1));
    	f1.addAll(Arrays.asList(featureList2));
    	return (IFeature[]) f1.toArray(new IFeature[f1.size()]);
    	
    }
    
    /***************************************************************************
     * Return the properties file for the given product id.
     * The file may be missing.
     */
    public static File getIMPropertiesFile(String installLocation, String productId) 
    {
        // The path is joined from installLocation, PROPERTY_FILE_RELPATH and productId plus
        // PROPERTY_FILE_SUFFIX with the platform separator, and the file's existence is not
        // checked here.
        return new File(installLocation+File.separatorChar+ SyncConstants.PROPERTY_FILE_RELPATH +File.separatorChar+ productId + SyncConstants.PROPERTY_FILE_SUFFIX);
    }
    
}
