// Stand-in for the host agent API: message binding over the Eclipse NLS.
package com.ibm.cic.common.core.utils;

public class NLS {

    public static String bind(String message, Object... bindings) {
        return org.eclipse.osgi.util.NLS.bind(message, bindings);
    }
}
