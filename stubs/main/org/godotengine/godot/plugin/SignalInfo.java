/* Stand-in for the Godot engine (stubs/): a signal that a plugin declares, with its argument types. */
package org.godotengine.godot.plugin;

public final class SignalInfo
{
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes)
    {
        // This stub accepts any name, unlike the engine's SignalInfo, which rejects an empty one.
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName()
    {
        return name;
    }

    public Class<?>[] getParamTypes()
    {
        return paramTypes;
    }
}
