// Stand-in for the host agent API: the shared cache directory of the agent. System property
// cic.cacheLocation sets it by preference; otherwise it can change while no profile holds an
// offering, and defaults to IMShared beside the first job's install location.
package com.ibm.cic.agent.core;

import java.io.File;
import java.util.List;

import com.ibm.cic.agent.core.api.IProfile;

public class CacheLocationManager {

    private static final String PREFERENCE = "cic.cacheLocation";
    private static final CacheLocationManager INSTANCE = new CacheLocationManager();

    private String cacheLocation;

    public static CacheLocationManager getInstance() {
        return INSTANCE;
    }

    public boolean isSettingCacheLocationByPreference() {
        return System.getProperty(PREFERENCE) != null;
    }

    public boolean isCacheLocationChangeable() {
        for (IProfile profile : Agent.getInstance().getProfiles()) {
            if (profile.getInstalledOfferings().length > 0) {
                return false;
            }
        }
        return true;
    }

    public String calculateDefaultCacheLocation(List<AgentJob> jobs) throws AbstractVariableSubstitution.VariableSubstitutionException {
        String installLocation = AbstractVariableSubstitution.substitute(jobs.get(0).getProfile().getInstallLocation());
        return new File(new File(installLocation).getAbsoluteFile().getParentFile(), "IMShared").getPath();
    }

    public void setCacheLocation(String cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    public String getCacheLocation() {
        return isSettingCacheLocationByPreference() ? System.getProperty(PREFERENCE) : cacheLocation;
    }
}
