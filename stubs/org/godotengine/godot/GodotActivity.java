package org.godotengine.godot;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

/** Stand-in for Godot's activity: it loads the manifest's v2 plugins and forwards callbacks. */
public final class GodotActivity extends FragmentActivity {
  private final Map<String, GodotPlugin> plugins = new HashMap<>();
  private Godot godot;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    godot = new Godot(this);
    try {
      final Bundle metaData = getPackageManager()
          .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
      for (String key : metaData.keySet()) {
        if (key.startsWith("org.godotengine.plugin.v2.")) {
          final GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
              .getConstructor(Godot.class).newInstance(godot);
          plugins.put(plugin.getPluginName(), plugin);
        }
      }
    } catch (Exception exception) {
      // Any plugin that fails to load aborts onCreate here, whereas Godot's plugin registry logs
      // the failure and continues without that plugin.
      throw new IllegalStateException(exception);
    }
  }

  public Godot getGodot() {
    return godot;
  }

  public GodotPlugin getPlugin(String name) {
    return plugins.get(name);
  }

  @Override
  protected void onResume() {
    super.onResume();
    plugins.values().forEach(GodotPlugin::onMainResume);
  }

  @Override
  protected void onPause() {
    super.onPause();
    plugins.values().forEach(GodotPlugin::onMainPause);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    plugins.values().forEach(GodotPlugin::onMainDestroy);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    plugins.values().forEach(plugin -> plugin.onMainActivityResult(requestCode, resultCode, data));
  }
}
