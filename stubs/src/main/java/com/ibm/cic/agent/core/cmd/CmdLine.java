// Stand-in for the host agent API: the agent's command line; -silent and -console set its modes.
package com.ibm.cic.agent.core.cmd;

import java.util.Arrays;
import java.util.List;

public class CmdLine {

    public static final CmdLine CL = new CmdLine();

    private boolean silentMode;
    private boolean consoleMode;

    public void parse(String... args) {
        List<String> options = Arrays.asList(args);
        silentMode = options.contains("-silent");
        consoleMode = options.contains("-console");
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public boolean isConsoleMode() {
        return consoleMode;
    }
}
