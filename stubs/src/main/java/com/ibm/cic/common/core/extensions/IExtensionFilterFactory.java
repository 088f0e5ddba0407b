// Stand-in for the host agent API: what an extensionFilterFactory extension creates.
package com.ibm.cic.common.core.extensions;

public interface IExtensionFilterFactory {

    IExtensionFilter getExtensionFilter();
}
