package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stand-in for the Godot engine, which can't run here: it queues signals from any thread. */
public final class Godot {
  private final LinkedBlockingQueue<List<Object>> signals = new LinkedBlockingQueue<>();
  private final Activity activity;

  public Godot(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void receiveSignal(String name, Object... args) {
    final List<Object> signal = new ArrayList<>(List.of(args));
    signal.add(0, name);
    signals.add(signal);
  }

  /** The game's side: the next signal, name first, or null after timeoutMs. */
  public List<Object> nextSignal(long timeoutMs) throws InterruptedException {
    return signals.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }
}
