/*
 * Tracks a ride by GPS as a foreground service and hands each fix to a registered sink. It keeps,
 * in private preferences, the newest fix and a JSON array of the fixes the sink did not accept.
 * start and stop pass through the system's service calls, with the interval and minimum distance
 * carried as extras. onStartCommand checks permission, shows the ongoing notification and requests
 * GPS updates on the main looper; onDestroy removes them. The sink and the running flag are
 * static, so the plugin reaches them without binding.
 */
package com.galviza.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Tracks a ride with GPS in the foreground; fixes the sink doesn't take are buffered. */
public final class RideLocationService extends Service implements LocationListener {
  /**
   * onLocation returns true when it took the fix; false, or no sink at all, sends the fix to the
   * buffer with the same id stored as delivery_id.
   */
  public interface LocationSink {
    boolean onLocation(@NonNull Location location, @NonNull String deliveryId);

    void onLocationError(@NonNull String message);
  }

  /**
   * volatile so that main-looper callbacks see a sink or flag written from another thread; the
   * setters also lock the class.
   */
  private static volatile LocationSink sink;
  private static volatile boolean running;

  public static synchronized void setLocationSink(LocationSink locationSink) {
    sink = locationSink;
  }

  public static synchronized void clearLocationSink(LocationSink locationSink) {
    // A newer plugin may have replaced this sink already.
    if (sink == locationSink) {
      sink = null;
    }
  }

  /**
   * The extras are read in onStartCommand; starting again while running delivers the new values to
   * the same instance.
   */
  public static void start(Context context, long intervalMs, float minimumDistanceMeters) {
    context.startForegroundService(new Intent(context, RideLocationService.class)
        .putExtra("interval_ms", intervalMs)
        .putExtra("minimum_distance_meters", minimumDistanceMeters));
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, RideLocationService.class));
  }

  /**
   * True from onCreate to onDestroy, which includes the brief life of a start that stops itself
   * for lack of permission.
   */
  public static boolean isRunning() {
    return running;
  }

  /**
   * Holds the class lock, as the buffer write in onLocationChanged does, so a fix cannot be
   * appended between this read and the remove and then lost. After two unaccepted fixes this
   * returns a two-element array, and the next call returns "[]".
   */
  public static synchronized String drainBufferedLocations(Context context) {
    final String buffered = preferences(context).getString("buffer", "[]");
    preferences(context).edit().remove("buffer").apply();
    return buffered;
  }

  /**
   * Gives the newest fix as JSON object text, or "" when none was recorded; stopping does not
   * clear it.
   */
  public static String getLastLocation(Context context) {
    return preferences(context).getString("last", "");
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("galviza_ride", Context.MODE_PRIVATE);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Checked on every start; requesting GPS updates without this permission would throw
    // SecurityException.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      reportError("Location permission is missing.");
      stopSelf();
      return START_NOT_STICKY;
    }
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        "galviza_ride", "Ride tracking", NotificationManager.IMPORTANCE_LOW));
    // Notification id 1 with the location type lets the service keep receiving GPS fixes while in
    // the foreground.
    startForeground(1, new Notification.Builder(this, "galviza_ride")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Tracking your ride")
        .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    // Requesting again replaces this listener's request, so a new start applies its values.
    getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER,
        intent.getLongExtra("interval_ms", 1000L),
        intent.getFloatExtra("minimum_distance_meters", 0f), this, Looper.getMainLooper());
    // Not sticky: if the process is killed, the system does not restart tracking on its own.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    // Removing the listener ensures no further fixes reach this destroyed instance.
    getSystemService(LocationManager.class).removeUpdates(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    // Each fix gets its own random id, whether it is delivered or buffered.
    final String deliveryId = UUID.randomUUID().toString();
    try {
      // JSON has no NaN, so values the fix lacks are left out.
      final JSONObject fix = new JSONObject().put("delivery_id", deliveryId)
          .put("latitude", location.getLatitude())
          .put("longitude", location.getLongitude())
          .putOpt("altitude", location.hasAltitude() ? location.getAltitude() : null)
          .putOpt("speed", location.hasSpeed() ? location.getSpeed() : null)
          .putOpt("accuracy", location.hasAccuracy() ? location.getAccuracy() : null)
          .put("time", location.getTime());
      // Read once into a local, so a sink cleared between the null check and the call cannot cause
      // a NullPointerException.
      final LocationSink currentSink = sink;
      // The sink runs outside the lock, so a slow sink never holds up drainBufferedLocations.
      final boolean delivered = currentSink != null && currentSink.onLocation(location, deliveryId);
      synchronized (RideLocationService.class) {
        final SharedPreferences preferences = preferences(this);
        final SharedPreferences.Editor editor =
            preferences.edit().putString("last", fix.toString());
        if (!delivered) {
          // The whole array is parsed and rewritten for each unaccepted fix, so the cost grows
          // until the buffer is drained; with [A] stored, fix B makes it [A,B].
          editor.putString("buffer",
              new JSONArray(preferences.getString("buffer", "[]")).put(fix).toString());
        }
        editor.apply();
      }
    } catch (JSONException exception) {
      // Only a non-finite coordinate throws: no position to keep.
    }
  }

  @Override
  public void onProviderDisabled(@NonNull String provider) {
    reportError("GPS is turned off.");
  }

  /**
   * Errors are not buffered: when no sink is set, the message is dropped.
   */
  private static void reportError(String message) {
    final LocationSink currentSink = sink;
    if (currentSink != null) {
      currentSink.onLocationError(message);
    }
  }
}
