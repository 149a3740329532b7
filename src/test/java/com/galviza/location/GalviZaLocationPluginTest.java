package com.galviza.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class GalviZaLocationPluginTest {
  private final ActivityController<GodotActivity> host = Robolectric
      .buildActivity(GodotActivity.class, new Intent(null, Uri.parse("galviza://r/7"))).setup();
  private final GodotActivity activity = host.get();
  private final GalviZaLocationPlugin plugin =
      (GalviZaLocationPlugin) activity.getPlugin("GalviZaLocation");

  @Test
  public void biometricUnlockReportsOutcomes() throws Exception {
    // One failed attempt yields a false outcome first; the later success yields the named result
    // with true.
    assertTrue(plugin.biometricAvailable());
    plugin.authenticate(null, null);
    ShadowLooper.idleMainLooper();
    ShadowBiometricPrompt.failCurrentSessionOnce();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    ShadowLooper.idleMainLooper();
    assertEquals(false, next().get(1));
    assertEquals(List.of("biometric_result", true, "Identity confirmed."), next());
    // With a host built on a plain Activity, a false result is already queued, as nextSignal(0)
    // does not wait.
    final Godot plainHost = new Godot(Robolectric.setupActivity(Activity.class));
    new GalviZaLocationPlugin(plainHost).authenticate("Unlock", "");
    assertEquals(false, plainHost.nextSignal(0).get(1));
  }

  @Test
  public void shareTextWrapsSendIntentInChooser() {
    plugin.shareText("Ride", "Join me");
    // The chooser intent carries the actual send intent as EXTRA_INTENT.
    final Intent send = shadowOf(activity).getNextStartedActivity()
        .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(List.of("text/plain", "Ride", "Join me"), List.of(send.getType(),
        send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)));
  }

  @Test
  public void pickedPhotoReachesGameAsScaledJpeg() throws Exception {
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 2000 by 1000 PNG; the returned JPEG must come back 1024 wide.
    Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, png);
    // The picker is launched before the stream is registered, since the content is only read once
    // the result arrives.
    plugin.pickProfilePhoto();
    final Uri uri = Uri.parse("content://photo");
    shadowOf(activity.getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(uri));
    // Argument 1 of the signal is the JPEG in Base64 without line breaks.
    final byte[] jpeg = Base64.decode((String) next().get(1), Base64.NO_WRAP);
    assertEquals(1024, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
  }

  @Test
  public void launchLinksAreConsumedOnce() {
    activity.getSharedPreferences("galviza_launch", 0).edit().putString("pending_url", "p").apply();
    // A stored pending_url comes first, then the launch intent's data, then "" once both are used.
    assertEquals(List.of("p", "galviza://r/7", ""),
        List.of(plugin.consumeLaunchUrl(), plugin.consumeLaunchUrl(), plugin.consumeLaunchUrl()));
  }

  @Test
  public void rideTrackingDeliversFixesUntilStopped() throws Exception {
    final RideLocationService service = startTrackingWithFixes();
    assertTrue(plugin.isTracking());
    final List<Object> fix = next();
    // Altitude, speed and accuracy are absent from the fix, so they arrive as NaN; List.equals
    // passes because Double.equals treats NaN as equal to itself. Index 1, the delivery id, is
    // compared with itself.
    assertEquals(List.of("location_updated", fix.get(1), 1.0, 2.0, Double.NaN, Double.NaN,
        Double.NaN, 1000L), fix);
    assertEquals(3.0, next().get(2));
    plugin.stopLocationUpdates();
    // stopLocationUpdates only asks the system to stop, so the test runs onDestroy itself to clear
    // the running flag.
    service.onDestroy();
    assertFalse(plugin.isTracking());
  }

  @Test
  public void fixesWhilePausedAreBufferedUntilDrained() throws Exception {
    host.pause();
    startTrackingWithFixes();
    // With the host paused, both fixes end up in the buffer, and index 1 holds the second one, at
    // latitude 3.
    assertEquals(3.0, new JSONArray(plugin.drainBufferedLocations()).getJSONObject(1)
        .getDouble("latitude"), 0);
    assertEquals("[]", plugin.drainBufferedLocations());
  }

  @Test
  public void lastLocationIsNewestFix() throws Exception {
    assertEquals("", plugin.getLastLocation());
    startTrackingWithFixes();
    assertEquals(3.0, new JSONObject(plugin.getLastLocation()).getDouble("latitude"), 0);
  }

  @Test
  public void refusalsReachGameAsErrors() throws Exception {
    // Without granted permission, start returns false and reports location_error; a cancelled
    // result for request 7401 reports photo_error.
    assertFalse(plugin.startLocationUpdates(1000, 0));
    assertEquals("location_error", next().get(0));
    plugin.onMainActivityResult(7401, Activity.RESULT_CANCELED, null);
    assertEquals("photo_error", next().get(0));
  }

  private List<Object> next() throws Exception {
    return activity.getGodot().nextSignal(10_000);
  }

  // Starts the service as the system would; then fixes at latitude 1 and 3 reach it.
  private RideLocationService startTrackingWithFixes() {
    // Each test starts without location permission.
    assertFalse(plugin.hasLocationPermission());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(plugin.startLocationUpdates(200, -5));
    // The service is built from the very intent the plugin started, then created and started with
    // flags 0 and startId 1.
    final RideLocationService service = Robolectric.buildService(RideLocationService.class,
        shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1)
        .get();
    // Runs for i = 1 and i = 3, so the fixes land at latitudes 1 and 3 with times 1000 and 3000.
    for (int i = 1; i < 4; i += 2) {
      final Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(i);
      fix.setLongitude(2);
      fix.setTime(i * 1000L);
      // 2 s apart, so the 1000 ms interval holds none back.
      fix.setElapsedRealtimeNanos(i * 1_000_000_000L);
      shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
      // Idling runs the main-looper listener before the next fix is simulated.
      ShadowLooper.idleMainLooper();
    }
    return service;
  }
}
