package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;

import org.godotengine.godot.Godot;

/** Stand-in for Godot's plugin base class, as the engine can't run here (see Godot). */
public abstract class GodotPlugin {
  private final Godot godot;

  public GodotPlugin(Godot godot) {
    this.godot = godot;
  }

  protected Activity getActivity() {
    return godot.getActivity();
  }

  public abstract String getPluginName();

  public abstract Set<SignalInfo> getPluginSignals();

  public void onMainResume() {}

  public void onMainPause() {}

  public void onMainDestroy() {}

  public void onMainActivityResult(int requestCode, int resultCode, Intent data) {}

  /** Refuses, as the engine does, undeclared signals and arguments that don't fit. */
  protected void emitSignal(SignalInfo signal, Object... args) {
    boolean fits = getPluginSignals().contains(signal) && signal.paramTypes.length == args.length;
    for (int i = 0; fits && i < args.length; i++) {
      fits = signal.paramTypes[i].isInstance(args[i]);
    }
    if (!fits) {
      throw new IllegalArgumentException(signal.name);
    }
    godot.receiveSignal(signal.name, args);
  }
}
