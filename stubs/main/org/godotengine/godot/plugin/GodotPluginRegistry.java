/*
 * Stand-in for the Godot engine's plugin registry (stubs/): makes each plugin that the manifest
 * names in an org.godotengine.plugin.v2.<name> meta-data entry, with the engine instance.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.Godot;

import java.util.HashMap;
import java.util.Map;

public final class GodotPluginRegistry
{
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
    private static GodotPluginRegistry registry;

    private final Map<String, GodotPlugin> plugins = new HashMap<>();

    public static GodotPluginRegistry initializePluginRegistry(Godot godot)
    {
        GodotPluginRegistry newRegistry = new GodotPluginRegistry();
        Activity activity = godot.getActivity();
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (key.startsWith(PLUGIN_PREFIX)) {
                        GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                                .getConstructor(Godot.class).newInstance(godot);
                        newRegistry.plugins.put(key.substring(PLUGIN_PREFIX.length()), plugin);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // In this stub a plugin class that fails to load stops the start here, unlike the
            // engine's registry, which logs a warning and skips that plugin.
            throw new IllegalStateException("A Godot plugin could not be loaded", e);
        }
        registry = newRegistry;
        return registry;
    }

    public static GodotPluginRegistry getPluginRegistry()
    {
        return registry;
    }

    public GodotPlugin getPlugin(String pluginName)
    {
        return plugins.get(pluginName);
    }
}
