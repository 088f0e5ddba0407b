// Stand-in for the host agent API: status tests.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;

public class StatusUtil {

    public static boolean isErrorOrCancel(IStatus status) {
        return status.matches(IStatus.ERROR | IStatus.CANCEL);
    }
}
