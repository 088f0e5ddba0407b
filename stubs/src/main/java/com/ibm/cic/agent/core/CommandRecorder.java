// Stand-in for the host agent API: records the jobs the agent runs while it is set on the agent.
package com.ibm.cic.agent.core;

import java.util.ArrayList;
import java.util.List;

public class CommandRecorder {

    private final List<String> commands = new ArrayList<String>();

    public void record(String command) {
        commands.add(command);
    }

    @Override
    public String toString() {
        return String.join(System.lineSeparator(), commands);
    }
}
