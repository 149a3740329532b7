/*
 * Acts as a game: it starts tracking without permission, reports a cancelled photo pick (result
 * code 0), and then prints every queued signal. nextSignal(0) returns null as soon as the queue is
 * empty, which ends the loop.
 */
package com.galviza.location;

import java.util.List;

import org.godotengine.godot.GodotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game's calls to the plugin, then every signal the game received. */
@RunWith(RobolectricTestRunner.class)
public final class PluginExample {
  @Test
  public void run() throws Exception {
    final GodotActivity game = Robolectric.setupActivity(GodotActivity.class);
    final GalviZaLocationPlugin plugin = (GalviZaLocationPlugin) game.getPlugin("GalviZaLocation");
    plugin.startLocationUpdates(1000, 5);
    plugin.onMainActivityResult(7401, 0, null);
    for (List<Object> signal; (signal = game.getGodot().nextSignal(0)) != null; ) {
      System.out.println(signal);
    }
  }
}
