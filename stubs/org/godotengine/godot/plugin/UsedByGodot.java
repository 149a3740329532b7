package org.godotengine.godot.plugin;

/** Stand-in for Godot's mark on the plugin methods that game scripts call. */
public @interface UsedByGodot {}
