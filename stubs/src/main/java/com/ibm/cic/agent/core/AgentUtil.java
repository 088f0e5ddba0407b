// Stand-in for the host agent API: checks of the agent's directories.
package com.ibm.cic.agent.core;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.Statuses;

public class AgentUtil {

    /** ERROR unless the directory, or the folder it would be created in, can be written. */
    public static IStatus validateCommonDirectoryPermissions(String directory) {
        File dir = new File(directory).getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
            return Statuses.ERROR.get("The directory {0} cannot be written.", directory);
        }
        return Status.OK_STATUS;
    }

    /** ERROR when the cache directory lies inside the install location of a job of the offerings. */
    public static IStatus validateCacheLocation(AgentJob[] jobs, String cacheLocation, IOffering[] offerings) {
        for (AgentJob job : jobs) {
            String installLocation = job.getProfile().getInstallLocation();
            if (Arrays.asList(offerings).contains(job.getOffering())
                    && FileUtil.directoriesAreRelated(cacheLocation, installLocation)) {
                return Statuses.ERROR.get("The shared directory {0} cannot hold or lie in the install location {1} of {2}.",
                        cacheLocation, installLocation, OfferingUtil.getPackageIdVersion(job.getOffering()));
            }
        }
        return Status.OK_STATUS;
    }
}
