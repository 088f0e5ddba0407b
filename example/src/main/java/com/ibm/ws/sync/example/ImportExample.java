/*
 * Runs the WAS import command from a shell the way the agent would. It registers the plug-in from
 * the bundled plugin.xml, switches the command line to silent mode and loads the repository group.
 * It then takes the import command of type WAS from the extension registry and imports the
 * location in the first argument, with the remaining key=value arguments as profile properties.
 * Finally it prints the severity, any failure messages and the agent's buffered output, and exits
 * 1 on ERROR or CANCEL and 0 otherwise.
 */
package com.ibm.ws.sync.example;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.IImportCommandExtension;
import com.ibm.cic.agent.core.PluginRegistry;
import com.ibm.cic.agent.core.cmd.CmdLine;
import com.ibm.cic.common.core.utils.MultiStatusUtil;

import java.util.Properties;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Does the host agent's part of its import command, and no more: registers this plug-in, runs
 * in silent command-line mode with the repositories of -Dcic.repositories, and calls the import
 * command of type WAS for the install location and key=value profile properties given.
 */
public class ImportExample {

    /**
     * Indexed by bit position, because the Eclipse severities are bit flags (OK 0, INFO 1, WARNING
     * 2, ERROR 4, CANCEL 8).
     */
    private static final String[] SEVERITIES = { "OK", "INFO", "WARNING", "ERROR", "CANCEL" };

    public static void main(String[] args) throws Exception {
        // Exit code 2 is kept apart from the 1 that a failed import returns.
        if (args.length < 1) {
            System.err.println("Usage: ImportExample <install location> [key=value ...]");
            System.exit(2);
        }
        PluginRegistry.addPlugin("com.ibm.ws.sync.core", ImportExample.class.getResourceAsStream("/plugin.xml"));
        CmdLine.CL.parse("-silent");
        Agent agent = Agent.getInstance();
        agent.configureRepositoryGroup(new NullProgressMonitor());

        // When several extensions declare type WAS, the loop keeps the last one it meets.
        IImportCommandExtension importCommand = null;
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.cic.agent.core.importCommand")) {
            if ("WAS".equals(element.getAttribute("type"))) {
                importCommand = (IImportCommandExtension) element.createExecutableExtension("class");
            }
        }
        Properties props = new Properties();
        // Index 0 is the install location, so properties start at index 1; each is split at its
        // first '=', so "a=b=c" gives key a and value b=c.
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            props.setProperty(args[i].substring(0, equals), args[i].substring(equals + 1));
        }

        IStatus status = importCommand.executeImport(agent, new NullProgressMonitor(), args[0], props);
        // The number of significant bits maps a flag to its slot: ERROR 4 gives 32 - 29 = 3, which
        // is "ERROR"; OK 0 gives 32 - 32 = 0, which is "OK".
        System.out.println("Severity: " + SEVERITIES[32 - Integer.numberOfLeadingZeros(status.getSeverity())]);
        String failures = MultiStatusUtil.getFailureMessage(status, System.lineSeparator());
        if (!failures.isEmpty()) {
            System.out.println(failures);
        }
        System.out.print(agent.getStdoutBuffer());
        // matches is true when the severity is either of the two OR-ed flags.
        System.exit(status.matches(IStatus.ERROR | IStatus.CANCEL) ? 1 : 0);
    }
}
