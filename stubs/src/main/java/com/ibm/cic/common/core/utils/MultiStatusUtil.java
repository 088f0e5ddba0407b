// Stand-in for the host agent API: reads the failures out of a status tree.
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class MultiStatusUtil {

    /** Joins, depth first, the non-empty messages of every status in the tree that is not OK. */
    public static String getFailureMessage(IStatus status, String separator) {
        List<String> messages = new ArrayList<String>();
        collect(status, messages);
        return String.join(separator, messages);
    }

    private static void collect(IStatus status, List<String> messages) {
        if (!status.isOK() && status.getMessage() != null && status.getMessage().length() > 0) {
            messages.add(status.getMessage());
        }
        for (IStatus child : status.getChildren()) {
            collect(child, messages);
        }
    }
}
