// Stand-in for the host agent API: which extensions of an item the agent prepares.
package com.ibm.cic.common.core.model;

public enum ExtensionCategory {
    ALL
}
