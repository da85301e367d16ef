/* Stand-in for the Godot engine's Dictionary (stubs/): the map that crosses to GDScript. */
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object>
{
}
