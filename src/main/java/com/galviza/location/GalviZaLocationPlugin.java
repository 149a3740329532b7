/*
 * Connects a Godot game to Android features: ride location tracking through RideLocationService,
 * biometric unlock, text sharing, profile photo picking, notification sync setup and launch URL
 * handoff. Godot calls the @UsedByGodot methods directly, and results that arrive later come back
 * as the declared signals, not as return values. The plugin registers itself as the location sink
 * when constructed and again on each start, and unregisters on destroy. A volatile resumed flag,
 * kept by the activity lifecycle callbacks, decides whether fixes and errors are emitted. When
 * onLocation returns false, the caller knows the fix was not emitted, and Godot can pull it later
 * through drainBufferedLocations.
 */
package com.galviza.location;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class GalviZaLocationPlugin extends GodotPlugin implements RideLocationService.LocationSink {
  /**
   * Request code shared by startActivityForResult and onMainActivityResult; results carrying any
   * other code are ignored here.
   */
  private static final int PICK_PROFILE_PHOTO = 7401;
  /**
   * Argument order is deliveryId, latitude, longitude, altitude, speed, accuracy, time, and it
   * must match the emitSignal call in onLocation.
   */
  private static final SignalInfo LOCATION_UPDATED =
      new SignalInfo("location_updated",
          String.class, Double.class, Double.class, Double.class,
          Double.class, Double.class, Long.class);
  private static final SignalInfo LOCATION_ERROR = new SignalInfo("location_error", String.class);
  private static final SignalInfo BIOMETRIC_RESULT =
      new SignalInfo("biometric_result", Boolean.class, String.class);
  private static final SignalInfo PHOTO_SELECTED =
      new SignalInfo("photo_selected", String.class, String.class, String.class);
  private static final SignalInfo PHOTO_ERROR = new SignalInfo("photo_error", String.class);
  private static final Set<SignalInfo> SIGNALS = Set.of(
      LOCATION_UPDATED,
      LOCATION_ERROR,
      BIOMETRIC_RESULT,
      PHOTO_SELECTED,
      PHOTO_ERROR);
  /**
   * Starts true, so fixes arriving before the first resume callback are still emitted. It is
   * volatile so that a write from a lifecycle callback is visible to whichever thread calls
   * onLocation.
   */
  private volatile boolean activityResumed = true;

  public GalviZaLocationPlugin(Godot godot) {
    super(godot);
    // Registering at construction lets an already running service reach this instance before
    // startLocationUpdates is called.
    RideLocationService.setLocationSink(this);
  }

  @NonNull
  @Override
  public String getPluginName() {
    return "GalviZaLocation";
  }

  @NonNull
  @Override
  public Set<SignalInfo> getPluginSignals() {
    return Collections.unmodifiableSet(SIGNALS);
  }

  @Override
  public void onMainResume() {
    activityResumed = true;
  }

  @Override
  public void onMainPause() {
    activityResumed = false;
  }

  @Override
  public void onMainDestroy() {
    activityResumed = false;
    RideLocationService.clearLocationSink(this);
  }

  @UsedByGodot
  public boolean hasLocationPermission() {
    return getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  @UsedByGodot
  public boolean startLocationUpdates(long intervalMs, double minimumDistanceMeters) {
    if (!hasLocationPermission()) {
      emitSignal(LOCATION_ERROR, "Precise location permission is required.");
      return false;
    }

    // Registers again because onMainDestroy may have cleared this sink since construction.
    RideLocationService.setLocationSink(this);
    // Clamps the arguments: an interval of 250 ms becomes 1000 ms, and a negative distance becomes
    // 0 metres.
    RideLocationService.start(
        getActivity().getApplicationContext(),
        Math.max(1000L, intervalMs),
        (float) Math.max(0.0, minimumDistanceMeters));
    return true;
  }

  @UsedByGodot
  public void stopLocationUpdates() {
    RideLocationService.stop(getActivity().getApplicationContext());
  }

  @UsedByGodot
  public boolean isTracking() {
    return RideLocationService.isRunning();
  }

  @UsedByGodot
  public String drainBufferedLocations() {
    return RideLocationService.drainBufferedLocations(getActivity().getApplicationContext());
  }

  @UsedByGodot
  public String getLastLocation() {
    return RideLocationService.getLastLocation(getActivity().getApplicationContext());
  }

  @UsedByGodot
  public boolean biometricAvailable() {
    // Accepts strong biometrics or the device PIN, pattern or password. This is the same set that
    // authenticate passes to the prompt.
    final int authenticators = BIOMETRIC_STRONG | DEVICE_CREDENTIAL;
    return BiometricManager.from(getActivity()).canAuthenticate(authenticators)
        == BiometricManager.BIOMETRIC_SUCCESS;
  }

  @UsedByGodot
  public void authenticate(@Nullable String title, @Nullable String subtitle) {
    // BiometricPrompt needs a FragmentActivity, so any other activity type gets an immediate
    // failure result.
    if (!(getActivity() instanceof FragmentActivity)) {
      emitSignal(BIOMETRIC_RESULT, false, "Biometric sign-in is unavailable on this device.");
      return;
    }

    // The prompt is built and shown on the UI thread, because Godot may call this method from
    // another thread.
    getActivity().runOnUiThread(() -> {
      final FragmentActivity activity = (FragmentActivity) getActivity();
      final BiometricPrompt prompt = new BiometricPrompt(activity,
          ContextCompat.getMainExecutor(activity),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                @NonNull BiometricPrompt.AuthenticationResult result) {
              super.onAuthenticationSucceeded(result);
              emitSignal(BIOMETRIC_RESULT, true, "Identity confirmed.");
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
              super.onAuthenticationError(errorCode, errString);
              emitSignal(BIOMETRIC_RESULT, false, errString.toString());
            }

            // Fires for each rejected attempt while the prompt stays open, so Godot can receive
            // several false results before a final success or error.
            @Override
            public void onAuthenticationFailed() {
              super.onAuthenticationFailed();
              emitSignal(BIOMETRIC_RESULT, false,
                  "Fingerprint or biometric did not match.");
            }
          });

      // A null or blank title falls back to a default. No negative button is set, because the
      // builder rejects one when DEVICE_CREDENTIAL is allowed.
      final BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(title == null || title.isBlank() ? "Unlock GalviZa" : title)
          .setSubtitle(subtitle == null ? "" : subtitle)
          .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL)
          .build();
      prompt.authenticate(info);
    });
  }

  @UsedByGodot
  public void shareText(@Nullable String subject, @NonNull String text) {
    getActivity().runOnUiThread(() -> {
      final Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);
      getActivity().startActivity(Intent.createChooser(sendIntent, "Share GalviZa invite"));
    });
  }

  @UsedByGodot
  public void pickProfilePhoto() {
    getActivity().runOnUiThread(() -> {
      final Intent photoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
      photoIntent.setType("image/*");
      getActivity().startActivityForResult(photoIntent, PICK_PROFILE_PHOTO);
    });
  }

  @Override
  public void onMainActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    if (requestCode != PICK_PROFILE_PHOTO) {
      return;
    }
    // A cancelled picker or an empty result is reported as PHOTO_ERROR, so every pick request ends
    // in one of the two photo signals.
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      emitSignal(PHOTO_ERROR, "No profile photo was selected.");
      return;
    }

    final Uri imageUri = data.getData();
    // Decoding and compressing run on a separate thread to keep the main thread free, and the
    // signals are emitted from that thread.
    new Thread(() -> encodeProfilePhoto(imageUri), "GalviZaPhoto").start();
  }

  private void encodeProfilePhoto(@NonNull Uri imageUri) {
    try (InputStream inputStream =
        getActivity().getContentResolver().openInputStream(imageUri)) {
      final Bitmap source = BitmapFactory.decodeStream(inputStream);
      if (source == null) {
        emitSignal(PHOTO_ERROR, "The selected image could not be read.");
        return;
      }

      final int maxDimension = 1024;
      final int width = source.getWidth();
      final int height = source.getHeight();
      // Only shrinks the image, never enlarges it. For example, 4000x3000 gives a scale of 0.256
      // and a 1024x768 result, while 800x600 gives 1.0 and keeps the source.
      final float scale = Math.min(1.0f, maxDimension / (float) Math.max(width, height));
      final Bitmap resized = scale < 1.0f
          ? Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)),
              Math.max(1, Math.round(height * scale)), true)
          : source;
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      resized.compress(Bitmap.CompressFormat.JPEG, 85, output);
      // Recycling happens only after compress, which still needs the pixels. The scaled copy is
      // recycled separately only when it is a new bitmap.
      if (resized != source) {
        resized.recycle();
      }
      source.recycle();
      final byte[] bytes = output.toByteArray();
      // The limit applies to the compressed JPEG bytes, 5,242,880 in total, not to the picked
      // file.
      if (bytes.length > 5 * 1024 * 1024) {
        emitSignal(PHOTO_ERROR, "Profile photos must be 5 MB or smaller.");
        return;
      }
      // NO_WRAP yields one unbroken Base64 line with no newlines for Godot to strip.
      emitSignal(PHOTO_SELECTED, Base64.encodeToString(bytes, Base64.NO_WRAP),
          "image/jpeg", "profile.jpg");
    } catch (Exception exception) {
      // Any failure, including a URI that cannot be opened or a stream error, ends as this single
      // error message.
      emitSignal(PHOTO_ERROR, "The selected image could not be opened.");
    }
  }

  @UsedByGodot
  public void configureNotificationSync(@NonNull String apiBaseUrl,
      @NonNull String refreshToken) {
    NotificationSyncWorker.configure(getActivity().getApplicationContext(),
        apiBaseUrl, refreshToken);
  }

  @UsedByGodot
  public String getNotificationRefreshToken() {
    // Returns an empty string when no token is stored under this key.
    return getActivity().getApplicationContext()
        .getSharedPreferences("galviza_notification_sync", Context.MODE_PRIVATE)
        .getString("refresh_token", "");
  }

  @UsedByGodot
  public void clearNotificationSync() {
    NotificationSyncWorker.clear(getActivity().getApplicationContext());
  }

  @UsedByGodot
  public String consumeLaunchUrl() {
    // A URL stored in preferences takes priority over the activity intent, and it is removed so
    // that it is returned only once.
    final String pendingUrl = getActivity()
        .getSharedPreferences("galviza_launch", Context.MODE_PRIVATE)
        .getString("pending_url", "");
    if (!pendingUrl.isBlank()) {
      getActivity().getSharedPreferences("galviza_launch", Context.MODE_PRIVATE)
          .edit()
          .remove("pending_url")
          .apply();
      return pendingUrl;
    }

    final Intent activityIntent = getActivity().getIntent();
    if (activityIntent == null) {
      return "";
    }
    final Uri data = activityIntent.getData();
    if (data == null) {
      return "";
    }
    // Clearing the intent data keeps a later call from returning the same deep link again.
    activityIntent.setData(null);
    return data.toString();
  }

  @Override
  public boolean onLocation(@NonNull Location location, @NonNull String deliveryId) {
    // While the activity is paused nothing is emitted, and the false result tells the caller the
    // fix was not delivered.
    if (!activityResumed) {
      return false;
    }
    // Missing altitude, speed or accuracy is sent as NaN, so Godot can tell absent from zero. The
    // float speed and accuracy are widened to double.
    emitSignal(LOCATION_UPDATED,
        deliveryId,
        location.getLatitude(),
        location.getLongitude(),
        location.hasAltitude() ? location.getAltitude() : Double.NaN,
        location.hasSpeed() ? location.getSpeed() : Double.NaN,
        location.hasAccuracy() ? location.getAccuracy() : Double.NaN,
        location.getTime());
    return true;
  }

  @Override
  public void onLocationError(@NonNull String message) {
    // Errors raised while paused are dropped, not buffered.
    if (activityResumed) {
      emitSignal(LOCATION_ERROR, message);
    }
  }
}
