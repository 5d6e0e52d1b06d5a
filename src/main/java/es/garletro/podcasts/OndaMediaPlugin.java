/*
 * Keeps an Android MediaSession and a playback notification in step with the page's player, and
 * passes system media controls back to the page as "action" events. load creates the session and
 * puts its token and a listener into OndaPlaybackService's static fields, so the service's
 * notification buttons lead to the same events. update pushes title, position and state. While
 * playing it starts the foreground service, which shows its own notification; when paused without
 * interruption it stops the service and posts this plugin's notification under the same ID. An
 * empty title tears everything down. The plugin also requests notification permission and posts
 * new-episode notices.
 */
package es.garletro.podcasts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "OndaMedia", permissions = {
    @Permission(alias = "alerts", strings = {Manifest.permission.POST_NOTIFICATIONS})
})
public class OndaMediaPlugin extends Plugin {
  // The foreground service uses this ID too, so one cancel clears either notification. Episode
  // notices use ID + 2, which is 4312, the number OndaNotifications also posts under.
  static final int ID = 4310;
  private MediaSession session;

  // Positions arrive in milliseconds and leave in seconds: 90,500 becomes 90.5. Every event
  // carries seekTime, and only onSeekTo passes a value other than 0.
  private void action(String value, long position) {
    JSObject data = new JSObject();
    data.put("action", value);
    data.put("seekTime", position / 1000.0);
    notifyListeners("action", data);
  }

  @Override
  public void load() {
    session = new MediaSession(getContext(), "Onda");
    session.setCallback(new MediaSession.Callback() {
      @Override
      public void onPlay() { action("play", 0); }
      @Override
      public void onPause() { action("pause", 0); }
      // A system stop reaches the page as "pause", the same event as onPause.
      @Override
      public void onStop() { action("pause", 0); }
      @Override
      public void onSkipToNext() { action("nexttrack", 0); }
      @Override
      public void onRewind() { action("seekbackward", 0); }
      @Override
      public void onFastForward() { action("seekforward", 0); }
      @Override
      public void onSeekTo(long position) { action("seekto", position); }
    });
    // The service reads these static fields when it builds its notification and forwards button
    // presses; handleOnDestroy sets both back to null.
    OndaPlaybackService.token = session.getSessionToken();
    OndaPlaybackService.listener = value -> action(value, 0);
    NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      // The low-importance audio channel must exist before any notification is posted on API 26
      // and later; the service also creates the same channel.
      manager.createNotificationChannel(new NotificationChannel("onda-audio", "Reproducción de Onda", NotificationManager.IMPORTANCE_LOW));
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    // All session and notification work runs on the UI thread, and the call resolves from there.
    getActivity().runOnUiThread(() -> {
      String title = call.getString("title", "");
      NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing or empty title means nothing is playing: the session goes inactive, the
      // notification is cancelled and the service is stopped.
      if (title.isEmpty()) {
        session.setActive(false);
        manager.cancel(ID);
        getContext().stopService(new Intent(getContext(), OndaPlaybackService.class));
        call.resolve();
        return;
      }
      boolean playing = call.getBoolean("playing", false);
      boolean live = call.getBoolean("live", false);
      // The page sends seconds and MediaSession wants milliseconds: 12.345 becomes 12345.
      long position = (long) (call.getDouble("position", 0.0) * 1000);
      long duration = (long) (call.getDouble("duration", 0.0) * 1000);
      session.setMetadata(new MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_TITLE, title)
          .putString(MediaMetadata.METADATA_KEY_ARTIST, call.getString("artist", "Onda"))
          .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
          .build());
      long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT;
      // Live streams only get play, pause and next, because seek, rewind and fast-forward are left
      // out.
      if (!live) actions |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD;
      session.setPlaybackState(new PlaybackState.Builder()
          .setActions(actions)
          .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, playing ? call.getDouble("rate", 1.0).floatValue() : 0f)
          .build());
      session.setActive(true);
      Intent open = new Intent(getContext(), MainActivity.class);
      PendingIntent content = PendingIntent.getActivity(getContext(), 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(getContext(), "onda-audio") : new Notification.Builder(getContext());
      builder.setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(title)
          .setContentText(call.getString("artist", "Onda"))
          .setContentIntent(content)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setOnlyAlertOnce(true)
          .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()))
          .setOngoing(playing);
      // While playing, the service posts its own notification under ID, and the builder made above
      // is not posted. If the service cannot start, the call is rejected and returns before
      // resolve.
      if (playing) {
        Intent service = new Intent(getContext(), OndaPlaybackService.class)
            .putExtra("title", title)
            .putExtra("artist", call.getString("artist", "Onda"));
        try {
          if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(service);
          else getContext().startService(service);
        } catch (Exception e) {
          call.reject("No se pudo mantener la reproducción en segundo plano", e);
          return;
        }
      } else if (!call.getBoolean("interrupted", false)) {
        getContext().stopService(new Intent(getContext(), OndaPlaybackService.class));
        manager.notify(ID, builder.build());
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    session.setActive(false);
    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
    getContext().stopService(new Intent(getContext(), OndaPlaybackService.class));
    call.resolve();
  }

  @PluginMethod
  public void requestAlerts(PluginCall call) {
    // Below API 33 notifications need no runtime permission, so the call reports granted at once.
    if (Build.VERSION.SDK_INT >= 33 && getPermissionState("alerts") != PermissionState.GRANTED) {
      requestPermissionForAlias("alerts", call, "alertsPermission");
    } else {
      JSObject result = new JSObject();
      result.put("granted", true);
      call.resolve(result);
    }
  }

  @PermissionCallback
  private void alertsPermission(PluginCall call) {
    JSObject result = new JSObject();
    result.put("granted", getPermissionState("alerts") == PermissionState.GRANTED);
    call.resolve(result);
  }

  @PluginMethod
  public void episodeNotification(PluginCall call) {
    // Without permission the call still resolves, silently and without posting.
    if (Build.VERSION.SDK_INT >= 33 && getPermissionState("alerts") != PermissionState.GRANTED) {
      call.resolve();
      return;
    }
    NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(new NotificationChannel("onda-episodes", "Nuevos episodios", NotificationManager.IMPORTANCE_DEFAULT));
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(getContext(), "onda-episodes") : new Notification.Builder(getContext());
    PendingIntent open = PendingIntent.getActivity(getContext(), 0, new Intent(getContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The short text defaults to "Nuevos episodios", but the expanded text defaults to an empty
    // string.
    manager.notify(ID + 2, b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Novedades en Onda").setContentText(call.getString("body", "Nuevos episodios")).setStyle(new Notification.BigTextStyle().bigText(call.getString("body", ""))).setContentIntent(open).setAutoCancel(true).build());
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing the static hooks first stops the service from calling into a destroyed plugin.
    OndaPlaybackService.listener = null;
    OndaPlaybackService.token = null;
    getContext().stopService(new Intent(getContext(), OndaPlaybackService.class));
    if (session != null) session.release();
    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
  }
}
