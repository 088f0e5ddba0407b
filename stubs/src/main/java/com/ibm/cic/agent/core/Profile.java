// Stand-in for the host agent API: a profile held in memory, with its offerings and their
// features, its fixes, the history of the offerings installed in it, its data and user data.
package com.ibm.cic.agent.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.utils.OfferingProperty;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;

public class Profile implements IProfile {

    public static final String AGENT_PROFILE_ID = "Installation Agent";
    public static final String LICENSE_PROFILE_ID = "License";

    private final String profileId;
    private String installLocation;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Map<String, IOffering> offerings = new LinkedHashMap<String, IOffering>();
    private final Map<String, Set<IFeature>> features = new HashMap<String, Set<IFeature>>();
    private final Map<String, IFix> fixes = new LinkedHashMap<String, IFix>();
    private final List<IOffering> everInstalled = new ArrayList<IOffering>();
    private final Map<String, Map<String, String>> userData = new HashMap<String, Map<String, String>>();

    public Profile(String profileId) {
        this.profileId = profileId;
    }

    /** A profile named after the offering's default profile, with _1, _2, ... when that is taken. */
    public static Profile makeNewImportProfileForOffering(IOffering offering) {
        String name = OfferingProperty.getDefaultProfile(offering);
        String profileId = name;
        for (int i = 1; Agent.getInstance().getProfile(profileId) != null; i++) {
            profileId = name + "_" + i;
        }
        return new Profile(profileId);
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public String getInstallLocation() {
        return installLocation;
    }

    /** ERROR when another profile of the agent has that location. */
    public IStatus setInstallLocation(String location) {
        for (Profile other : Agent.getInstance().getProfiles()) {
            if (other != this && FileUtil.filesAreSame(other.getInstallLocation(), location)) {
                return Statuses.ERROR.get("The location {0} is already used by profile {1}.", location, other.getProfileId());
            }
        }
        installLocation = location;
        return Status.OK_STATUS;
    }

    /** ERROR on an empty key. */
    public IStatus setData(String key, String value) {
        if (key == null || key.trim().isEmpty()) {
            return Statuses.ERROR.get("Profile {0} cannot take data without a key.", profileId);
        }
        data.put(key, value);
        return Status.OK_STATUS;
    }

    public String getData(String key) {
        return data.get(key);
    }

    @Override
    public IOffering[] getInstalledOfferings() {
        return offerings.values().toArray(new IOffering[0]);
    }

    @Override
    public IFix[] getInstalledFixes() {
        return fixes.values().toArray(new IFix[0]);
    }

    @Override
    public String getOfferingUserData(String key, String offeringId) {
        Map<String, String> values = userData.get(offeringId);
        return values == null ? null : values.get(key);
    }

    public void setOfferingUserData(String key, String value, String offeringId) {
        userData.computeIfAbsent(offeringId, id -> new HashMap<String, String>()).put(key, value);
    }

    /** The stand-in keeps user data in memory only, so there is nothing to write. */
    public IStatus saveUserData(IProgressMonitor monitor) {
        return Status.OK_STATUS;
    }

    public boolean isAgentProfile() {
        return AGENT_PROFILE_ID.equals(profileId);
    }

    public boolean isLicenseProfile() {
        return LICENSE_PROFILE_ID.equals(profileId);
    }

    /** Profile data cic.allowRelatedInstallLocations=true lets other profiles sit inside or around it. */
    public boolean allowRelatedInstallLocations() {
        return Boolean.parseBoolean(getData("cic.allowRelatedInstallLocations"));
    }

    IOffering getInstalledOffering(String offeringId) {
        return offerings.get(offeringId);
    }

    /** The installed features of an offering: the profile's own set, or an empty one. */
    Set<IFeature> getFeatures(String offeringId) {
        Set<IFeature> installed = features.get(offeringId);
        return installed == null ? new LinkedHashSet<IFeature>() : installed;
    }

    /** The offerings of that id installed here before, other than the installed version. */
    IOffering[] getHistory(String offeringId) {
        IOffering current = offerings.get(offeringId);
        List<IOffering> history = new ArrayList<IOffering>();
        for (IOffering offering : everInstalled) {
            if (offering.getIdentity().getId().equals(offeringId) && offering.compareVersion(current) != 0) {
                history.add(offering);
            }
        }
        return history.toArray(new IOffering[0]);
    }

    /** Installs the offering, in place of an installed one of the same id. */
    void putOffering(IOffering offering, Collection<IFeature> offeringFeatures) {
        String id = offering.getIdentity().getId();
        offerings.put(id, offering);
        features.put(id, new LinkedHashSet<IFeature>(offeringFeatures));
        if (everInstalled.stream().noneMatch(o -> o.getIdentity().equals(offering.getIdentity()) && o.compareVersion(offering) == 0)) {
            everInstalled.add(offering);
        }
    }

    void removeOffering(String offeringId) {
        offerings.remove(offeringId);
        features.remove(offeringId);
    }

    void putFix(IFix fix) {
        fixes.put(fix.getIdentity().getId(), fix);
    }

    void removeFix(String fixId) {
        fixes.remove(fixId);
    }
}
