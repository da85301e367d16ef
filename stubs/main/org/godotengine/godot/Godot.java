/*
 * Stand-in for the Godot engine (stubs/): its native core cannot start on a JVM. It plays the
 * engine side that the app's plugin talks to: it keeps and logs every signal that a plugin emits,
 * for the game (and a test) to read.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Godot
{
    /** A signal as the game receives it. */
    public record EmittedSignal(String plugin, String name, Object[] args) {}

    private final Activity activity;
    private final List<EmittedSignal> emittedSignals = new CopyOnWriteArrayList<>();

    public Godot(Activity activity)
    {
        this.activity = activity;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public List<EmittedSignal> getEmittedSignals()
    {
        return emittedSignals;
    }

    public void receiveSignal(String plugin, String name, Object[] args)
    {
        Log.i("godot", "signal " + plugin + "." + name + " received");
        emittedSignals.add(new EmittedSignal(plugin, name, args));
    }
}
