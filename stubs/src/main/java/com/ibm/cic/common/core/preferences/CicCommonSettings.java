// Stand-in for the host agent API: the agent's settings. The access rights mode comes from
// system property cic.accessRightsMode (admin, nonAdmin or group; admin when unset).
package com.ibm.cic.common.core.preferences;

public class CicCommonSettings {

    public enum AccessRightsMode {
        ADMIN, NONADMIN, GROUP;

        public boolean isGroupMode() {
            return this == GROUP;
        }
    }

    public static AccessRightsMode getAccessRightsMode() {
        return AccessRightsMode.valueOf(System.getProperty("cic.accessRightsMode", "admin").toUpperCase());
    }
}
