/*
 * Polls the game's server on a schedule and shows each pending item as a system notification.
 * configure stores the server address and a refresh token in private preferences and enqueues one
 * unique periodic job that runs only with a network; clear cancels the job and removes both
 * values. Each run trades the stored refresh token at /auth/refresh for an access token and a new
 * refresh token, and saves the new refresh token. It then fetches /notifications with the access
 * token and posts one notification per array entry. The preference file and its two keys are the
 * only state that the static methods and doWork share.
 */
package com.galviza.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Periodic work that posts the player's new notifications from the game's server. */
public final class NotificationSyncWorker extends Worker {
  public NotificationSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  public static void configure(Context context, String apiBaseUrl, String refreshToken) {
    preferences(context).edit()
        .putString("api_base_url", apiBaseUrl)
        .putString("refresh_token", refreshToken)
        .apply();
    // CANCEL_AND_REENQUEUE replaces any job already under this name, so calling configure again
    // restarts the schedule with the new values instead of adding a second job; 15 minutes is
    // WorkManager's shortest periodic interval.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork("galviza_notification_sync",
        ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
        new PeriodicWorkRequest.Builder(NotificationSyncWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build());
  }

  /**
   * With both keys gone, any run that still starts takes the early success path in doWork without
   * sending a request.
   */
  public static void clear(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork("galviza_notification_sync");
    preferences(context).edit().remove("api_base_url").remove("refresh_token").apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("galviza_notification_sync", Context.MODE_PRIVATE);
  }

  @NonNull
  @Override
  public Result doWork() {
    final Context context = getApplicationContext();
    final String apiBaseUrl = preferences(context).getString("api_base_url", "");
    final String refreshToken = preferences(context).getString("refresh_token", "");
    // Returning success rather than retry means an unconfigured or cleared worker just waits for
    // its next period, with no backoff.
    if (apiBaseUrl.isEmpty() || refreshToken.isEmpty()) {
      return Result.success();
    }
    try {
      final HttpURLConnection refresh = open(apiBaseUrl + "/auth/refresh");
      refresh.setRequestMethod("POST");
      refresh.setDoOutput(true);
      // The request body is a one-field JSON object holding the stored refresh token, encoded as
      // UTF-8.
      refresh.getOutputStream().write(new JSONObject().put("refresh_token", refreshToken)
          .toString().getBytes(StandardCharsets.UTF_8));
      // The server doesn't hold this token, so no later run can succeed either.
      if (refresh.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        return Result.failure();
      }
      // Any other error status makes getInputStream throw IOException, which ends in retry below;
      // a reply missing refresh_token or access_token throws JSONException, which also ends in
      // retry.
      final JSONObject tokens = new JSONObject(read(refresh));
      // The new refresh token is saved before notifications are fetched, so if the fetch fails,
      // the next run still starts from the newest token.
      preferences(context).edit()
          .putString("refresh_token", tokens.getString("refresh_token")).apply();

      final HttpURLConnection fetch = open(apiBaseUrl + "/notifications");
      fetch.setRequestProperty("Authorization", "Bearer " + tokens.getString("access_token"));
      // Each entry must hold id, url, title and body; a missing key throws JSONException mid-loop,
      // and the notifications posted before it stay shown.
      final JSONArray notifications = new JSONArray(read(fetch));
      final NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Creating a channel whose id already exists leaves it in place, so repeating this on every
      // run is harmless.
      manager.createNotificationChannel(new NotificationChannel("galviza_notifications",
          "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
      for (int i = 0; i < notifications.length(); i++) {
        final JSONObject item = notifications.getJSONObject(i);
        // consumeLaunchUrl reads the link from the opened activity's intent.
        final Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getString("url")))
            .setPackage(context.getPackageName());
        // The server id is the tag and 0 the number, so an id seen again replaces its earlier
        // notification; two runs that both return id "42" show one notification. setPackage keeps
        // the view intent inside this app.
        manager.notify(item.getString("id"), 0,
            new Notification.Builder(context, "galviza_notifications")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(item.getString("title"))
                .setContentText(item.getString("body"))
                .setContentIntent(
                    PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
      }
      return Result.success();
    } catch (IOException | JSONException exception) {
      // Unreachable or out of protocol: try again later.
      return Result.retry();
    }
  }

  private static HttpURLConnection open(String url) throws IOException {
    return (HttpURLConnection) new URL(url).openConnection();
  }

  /**
   * Reads the whole body as UTF-8; HttpURLConnection throws IOException here for error statuses.
   */
  private static String read(HttpURLConnection connection) throws IOException {
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
