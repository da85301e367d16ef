/*
 * Stand-in for the Godot engine's host activity (stubs/): it starts the engine stand-in, registers
 * the plugins that the manifest names and shows a plain view where the game would render.
 */
package org.godotengine.godot;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.godotengine.godot.plugin.GodotPluginRegistry;

public class GodotActivity extends FragmentActivity
{
    private Godot godot;

    public Godot getGodot()
    {
        return godot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        GodotPluginRegistry.initializePluginRegistry(godot);
        TextView gameView = new TextView(this);
        gameView.setText("Godot game");
        setContentView(gameView);
    }
}
