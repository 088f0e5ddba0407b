// Stand-in for the host agent API: the agent's stdout buffer, printed by the command line at the end.
package com.ibm.cic.common.core.utils;

public class OutputFormatter {

    private final StringBuilder buffer = new StringBuilder();

    /** Appends a text that needs no translation, then a new line. */
    public void appendNTnl(String text) {
        buffer.append(text).append(System.lineSeparator());
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
