// Stand-in for the host agent API: status factories. ERROR and WARNING bind {n} in their message.
package com.ibm.cic.common.core.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public enum Statuses {
    ST(IStatus.OK), WARNING(IStatus.WARNING), ERROR(IStatus.ERROR);

    public static final String PLUGIN_ID = "com.ibm.cic.common.core";

    private final int severity;

    Statuses(int severity) {
        this.severity = severity;
    }

    public IStatus get(String message, Object... args) {
        return new Status(severity, PLUGIN_ID, NLS.bind(message, args));
    }

    public CicMultiStatus createMultiStatus() {
        return new CicMultiStatus(PLUGIN_ID, IStatus.OK, "");
    }

    public CicMultiStatus createMultiStatus(int severity, String message) {
        return new CicMultiStatus(PLUGIN_ID, severity, message);
    }

    /** A multi-status with the severity and message of the given status, and its children. */
    public CicMultiStatus createMultiStatusFromStatus(IStatus status) {
        CicMultiStatus multiStatus = new CicMultiStatus(status.getPlugin(), status.getSeverity(), status.getMessage());
        for (IStatus child : status.getChildren()) {
            multiStatus.add(child);
        }
        return multiStatus;
    }

    public CicMultiStatus createMultiStatusWithChild(IStatus child, String message) {
        CicMultiStatus multiStatus = createMultiStatus(IStatus.OK, message);
        multiStatus.add(child);
        return multiStatus;
    }

    /** Fills the public static String fields of the class from the bundle of that name. */
    public void initializeMessages(String bundleName, Class<?> clazz) {
        org.eclipse.osgi.util.NLS.initializeMessages(bundleName, clazz);
    }
}
