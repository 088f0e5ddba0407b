// Stand-in for the host agent API: a multi-status whose severity follows its children.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class CicMultiStatus extends MultiStatus {

    public CicMultiStatus(String pluginId, int severity, String message) {
        super(pluginId, 0, message == null ? "" : message, null);
        setSeverity(severity);
    }

    /** Adds the children of a multi-status, or the status itself when it has none. */
    @Override
    public void addAll(IStatus status) {
        IStatus[] children = status.getChildren();
        if (children.length == 0) {
            add(status);
        }
        for (IStatus child : children) {
            add(child);
        }
    }

    public boolean isErrorOrCancel() {
        return StatusUtil.isErrorOrCancel(this);
    }
}
