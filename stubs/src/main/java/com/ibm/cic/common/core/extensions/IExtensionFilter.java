// Stand-in for the host agent API: hides extensions from the agent by their unique id.
package com.ibm.cic.common.core.extensions;

public interface IExtensionFilter {

    boolean isFiltered(String extensionId);
}
