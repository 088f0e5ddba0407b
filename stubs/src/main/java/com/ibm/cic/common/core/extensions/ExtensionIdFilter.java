// Stand-in for the host agent API: a filter of a fixed list of extension ids, on while enabled.
package com.ibm.cic.common.core.extensions;

import java.util.Arrays;
import java.util.List;

public class ExtensionIdFilter implements IExtensionFilter {

    private final List<String> ids;
    private boolean enabled = true;

    public ExtensionIdFilter(String[] ids) {
        this.ids = Arrays.asList(ids);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isFiltered(String extensionId) {
        return enabled && ids.contains(extensionId);
    }
}
