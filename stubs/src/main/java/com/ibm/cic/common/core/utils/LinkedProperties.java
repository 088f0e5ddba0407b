// Stand-in for the host agent API: properties that remember the order in which their keys came.
package com.ibm.cic.common.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LinkedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final List<String> keys = new ArrayList<String>();

    @Override
    public synchronized Object put(Object key, Object value) {
        if (!containsKey(key)) {
            keys.add((String) key);
        }
        return super.put(key, value);
    }

    /** The keys in the order they were first set, as read from a file. */
    public List<String> orderedKeys() {
        return keys;
    }
}
