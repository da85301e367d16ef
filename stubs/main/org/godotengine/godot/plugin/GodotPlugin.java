/*
 * Stand-in for the Godot engine's plugin base class (stubs/): a plugin reaches the host activity
 * through it and emits its declared signals to the engine side.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.Set;

public abstract class GodotPlugin
{
    private final Godot godot;

    public GodotPlugin(Godot godot)
    {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals()
    {
        return Collections.emptySet();
    }

    public Activity getActivity()
    {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action)
    {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /** Refuses a signal that getPluginSignals does not declare, or one with another argument count. */
    protected void emitSignal(String signalName, Object... args)
    {
        // This stub checks only the name and the argument count, unlike the engine's GodotPlugin,
        // which also rejects arguments that are not instances of the declared parameter types.
        for (SignalInfo signal : getPluginSignals()) {
            if (signal.getName().equals(signalName) && signal.getParamTypes().length == args.length) {
                godot.receiveSignal(getPluginName(), signalName, args);
                return;
            }
        }
        throw new IllegalArgumentException("Signal " + signalName + " is not declared by " + getPluginName());
    }
}
