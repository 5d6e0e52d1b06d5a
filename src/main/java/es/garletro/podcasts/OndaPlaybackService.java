/*
 * A foreground service that holds the playback notification and audio focus while the page plays,
 * and passes events to the page through the static listener that OndaMediaPlugin sets. A start
 * without an action builds the notification, enters the foreground and requests audio focus once
 * per service instance. A start with an action comes from a notification button; the service
 * forwards the action, and "pause" or "stop" also ends the service. Headphones becoming unplugged,
 * permanent focus loss, refused focus and the task being removed all send "pause".
 */
package es.garletro.podcasts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

public class OndaPlaybackService extends Service {
  public interface Listener { void action(String value); }
  /**
   * Null while no plugin is loaded; send then drops the event.
   */
  public static Listener listener;
  public static MediaSession.Token token;
  private AudioManager manager;
  private AudioFocusRequest focus;
  private boolean interrupted = false;
  /**
   * Guards the unregisterReceiver call in onDestroy.
   */
  private boolean registered = false;
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      send("pause");
    }
  };

  private void send(String action) {
    if (listener != null) listener.action(action);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    manager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("onda-audio", "Reproducción de Onda", NotificationManager.IMPORTANCE_LOW));
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, filter);
    registered = true;
  }

  /**
   * Each button gets its own request code, and tapping it starts this service again with the
   * action set, which onStartCommand forwards.
   */
  private PendingIntent command(String value, int code) {
    return PendingIntent.getService(this, code, new Intent(this, OndaPlaybackService.class).setAction(value), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent ends the service right away and asks not to be restarted.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    if (action != null) {
      send(action);
      // Only "pause" and "stop" end the service. "seekbackward" and "nexttrack" are forwarded and
      // the service keeps running.
      if (action.equals("pause") || action.equals("stop")) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "onda-audio") : new Notification.Builder(this);
    // Indexes 0, 1 and 2 are the three actions added below, in order: rewind, pause and next.
    Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
    if (token != null) style.setMediaSession(token);
    b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(intent.getStringExtra("title"))
        .setContentText(intent.getStringExtra("artist"))
        .setContentIntent(open)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_rew, "Retroceder", command("seekbackward", 1)).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Pausar", command("pause", 2)).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Siguiente", command("nexttrack", 3)).build())
        .setStyle(style);
    // The same id as OndaMediaPlugin's notification, so that plugin's cancel removes this one too.
    if (Build.VERSION.SDK_INT >= 29) startForeground(OndaMediaPlugin.ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(OndaMediaPlugin.ID, b.build());
    // Focus is requested only once per service instance, so later starts that refresh the
    // notification reuse the same request.
    if (focus == null && Build.VERSION.SDK_INT >= 26) {
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
          .setOnAudioFocusChangeListener(change -> {
            String playback;
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
              // Focus returning after a transient loss sends "focusResume"; focus gained without
              // an earlier interruption is ignored.
              if (!interrupted) return;
              interrupted = false;
              playback = "focusResume";
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
              interrupted = true;
              playback = "focusPause";
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
              interrupted = false;
              send("pause");
              stopSelf();
              return;
            } else return;
            send(playback);
          })
          .build();
      // If focus is refused, the page is paused and the service ends.
      if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        send("pause");
        stopSelf();
      }
    }
    return START_NOT_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    send("pause");
    stopSelf();
  }

  @Override public void onDestroy() {
    if (registered) unregisterReceiver(noisy);
    // The focus request is given up only when one was made.
    if (focus != null && Build.VERSION.SDK_INT >= 26) manager.abandonAudioFocusRequest(focus);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
}
