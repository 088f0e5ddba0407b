// Stand-in for the host agent's plug-in loading: the real Eclipse extension registry, created on
// first use, made the default (so Platform.getExtensionRegistry() returns it) and holding the
// host's extension points (plugin.xml beside this class). Plug-ins are added from their plugin.xml.
package com.ibm.cic.agent.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public final class PluginRegistry {

    public static final String HOST_PLUGIN_ID = "com.ibm.cic.agent.core";

    private static final Object KEY = new Object();
    private static final Set<String> plugins = new HashSet<String>();
    private static IExtensionRegistry registry;

    private PluginRegistry() {
    }

    public static synchronized IExtensionRegistry getRegistry() {
        if (registry == null) {
            registry = RegistryFactory.createRegistry(null, KEY, null);
            try {
                RegistryFactory.setDefaultRegistryProvider(() -> registry);
            } catch (CoreException e) {
                throw new IllegalStateException(e);
            }
            addPlugin(HOST_PLUGIN_ID, PluginRegistry.class.getResourceAsStream("plugin.xml"));
        }
        return registry;
    }

    /** Adds the contributions of a plug-in once; a plug-in id already added is left as it is. */
    public static synchronized void addPlugin(String pluginId, InputStream pluginXml) {
        IExtensionRegistry extensionRegistry = getRegistry();
        try (InputStream in = pluginXml) {
            if (plugins.add(pluginId)) {
                extensionRegistry.addContribution(in, ContributorFactorySimple.createContributor(pluginId), false, pluginId, null, KEY);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the plugin.xml of " + pluginId, e);
        }
    }
}
