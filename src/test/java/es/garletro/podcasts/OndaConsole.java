package es.garletro.podcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

/**
 * The console start: boots MainActivity under Robolectric as Android does, then reads lines
 * (mvn test -Dtest=OndaConsole -Dlines=FILE): "Plugin.method {json}" is posted through the bridge
 * as the page's JavaScript posts it, and the other lines, listed in README.md, play the hosts'
 * parts (the system, the user, Android Auto, a Cast device, a web server). Every answer and every
 * event that reaches the page is printed as one JSON line. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class OndaConsole {
  /** The page's side of the WebView: takes every script the bridge sends it. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /**
   * The system's side of OndaMediaPlugin's media session (tag "Onda"): keeps what the app sets and
   * holds its callback.
   */
  @Implements(MediaSession.class)
  public static class Session extends ShadowMediaSession {
    static MediaMetadata metadata;
    static PlaybackState state;
    static boolean active;
    static MediaSession.Callback callback;
    private boolean onda;

    @Implementation
    @Override
    protected void __constructor__(Context context, String tag) {
      onda = tag.equals("Onda");
      super.__constructor__(context, tag);
    }

    @Implementation
    protected void setMetadata(MediaMetadata value) { if (onda) metadata = value; }

    @Implementation
    protected void setPlaybackState(PlaybackState value) { if (onda) state = value; }

    @Implementation
    protected void setActive(boolean value) { if (onda) active = value; }

    @Implementation
    protected void setCallback(MediaSession.Callback value, Handler handler) { if (onda) callback = value; }
  }

  static final String[][] EVENTS = {{"OndaMedia", "action"}, {"OndaLibrary", "progress"}, {"OndaLibrary", "carPlaying"}, {"OndaCast", "loaded"}, {"OndaCast", "status"}};
  final Application app = RuntimeEnvironment.getApplication();
  final List<JSONObject> printed = new ArrayList<>();
  private final Map<String, String> callbacks = new HashMap<>();
  private MessageHandler page;
  private TestDriver scheduler;
  private MediaBrowser car;
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  MainActivity activity;
  boolean quiet;
  boolean scheduling = true;
  boolean allowing = true;
  private ShadowActivity.PermissionsRequest answered;

  @Test
  public void run() throws Exception {
    start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("lines", "examples/console.txt")))) line(line.trim());
  }

  /** Starts the app on an unmetered network with a WebView installed and the page listening. */
  OndaConsole start() throws Exception {
    Page.scripts.clear();
    Session.metadata = null;
    Session.state = null;
    Session.active = false;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    scheduler = WorkManagerTestInitHelper.getTestDriver(app);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    for (String[] event : EVENTS) post(event[0], "addListener", new JSONObject().put("eventName", event[1]), "event " + event[0] + "." + event[1]);
    settle();
    return this;
  }

  /** The tests' start: the same, printing nothing. */
  static OndaConsole startQuiet() throws Exception {
    OndaConsole app = new OndaConsole();
    app.quiet = true;
    return app.start();
  }

  void line(String line) throws Exception {
    if (line.isEmpty() || line.startsWith("#")) return;
    String[] words = line.split(" ", 3);
    if (line.startsWith("car ")) {
      if (words[1].equals("browse")) browse(words[2]);
      else play(words[2]);
    } else if (words[0].equals("serve")) {
      // "serve PORT DIR": the files of DIR on https://localhost:PORT, for the lines that follow.
      Server server = new Server(Integer.parseInt(words[1]));
      for (File file : new File(words[2]).listFiles()) {
        String name = file.getName();
        server.answer("/" + name, name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav" : "text/plain", Files.readAllBytes(file.toPath()));
      }
    } else if (words[0].equals("user")) {
      // "user allows" or "user denies": the user's answer to the permission requests that follow.
      allowing = words[1].equals("allows");
    } else if (words[0].equals("session")) {
      // The system's media controls: play, pause, stop, next, rewind, forward, seek MS.
      MediaSession.Callback controls = Session.callback;
      switch (words[1]) {
        case "play": controls.onPlay(); break;
        case "pause": controls.onPause(); break;
        case "stop": controls.onStop(); break;
        case "next": controls.onSkipToNext(); break;
        case "rewind": controls.onRewind(); break;
        case "forward": controls.onFastForward(); break;
        default: controls.onSeekTo(Long.parseLong(words[2]));
      }
      settle();
    } else if (words[0].equals("playback")) {
      // What reaches OndaPlaybackService: "playback button N" on its notification, "playback focus
      // gain|loss|transient", "playback noisy", "playback removed" (the app's task swiped away).
      Service service = services.get(OndaPlaybackService.class.getName()).get();
      AudioManager audio = app.getSystemService(AudioManager.class);
      if (words[1].equals("button")) shadowOf(service).getLastForegroundNotification().actions[Integer.parseInt(words[2])].actionIntent.send();
      else if (words[1].equals("noisy")) app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      else if (words[1].equals("removed")) service.onTaskRemoved(new Intent(app, MainActivity.class));
      else shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(words[2].equals("gain") ? AudioManager.AUDIOFOCUS_GAIN
        : words[2].equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      settle();
    } else if (line.equals("system")) {
      print(system());
    } else if (words[0].equals("cast")) {
      // "cast device" picks the stand-in device, "cast unreachable" one that can't be reached.
      CastSession session = CastContext.getSharedInstance(app).getSessionManager().selectDevice(words[1].equals("device"));
      settle();
      if (session.isConnected() && session.getRemoteMediaClient().loaded != null) print(new JSONObject().put("cast", session.getRemoteMediaClient().loaded.toJson()));
    } else {
      String[] call = words[0].split("\\.");
      call(call[0], call[1], words.length > 1 ? line.substring(words[0].length()).trim() : "{}");
    }
  }

  /** What the system shows: the media session, the posted notifications and the running services. */
  JSONObject system() throws Exception {
    JSONObject session = new JSONObject().put("active", Session.active);
    if (Session.metadata != null) session.put("title", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
      .put("artist", Session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)).put("duration", Session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    if (Session.state != null) session.put("state", Session.state.getState()).put("position", Session.state.getPosition()).put("speed", Session.state.getPlaybackSpeed())
      .put("seek", (Session.state.getActions() & PlaybackState.ACTION_SEEK_TO) != 0);
    JSONObject notifications = new JSONObject();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      notifications.put(String.valueOf(posted.getId()), posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
    }
    JSONObject running = new JSONObject();
    for (Map.Entry<String, ServiceController<? extends Service>> service : services.entrySet()) {
      ShadowService shown = shadowOf(service.getValue().get());
      running.put(service.getKey().replaceAll(".*\\.", ""), shown.getLastForegroundNotification() == null || shown.isForegroundStopped() ? "background" : "foreground " + shown.getLastForegroundNotificationId());
    }
    return new JSONObject().put("session", session).put("notifications", notifications).put("services", running);
  }

  /** Posts a call as the page does and waits for its answer. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    String id = post(plugin, method, new JSONObject(options), plugin + "." + method);
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      settle();
      for (JSONObject out : printed) if (id.equals(out.optString("callbackId"))) return out;
    }
    throw new AssertionError("No answer to " + plugin + "." + method);
  }

  private String post(String plugin, String method, JSONObject options, String name) throws Exception {
    String id = String.valueOf(callbacks.size() + 1);
    callbacks.put(id, name);
    page.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    return id;
  }

  /**
   * Runs what is due: the main looper, the work the app enqueued (as the device's scheduler would
   * once its constraints are met), and prints what reached the page.
   */
  void settle() throws Exception {
    // The device's clock moves on a little each time, so delayed work is done as time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    if (scheduling) for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
      if (work.getPeriodicityInfo() != null) continue;
      scheduler.setAllConstraintsMet(work.getId());
      scheduler.setInitialDelayMet(work.getId());
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Android's part for started services: it creates, starts and destroys them.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
      services.get(name).withIntent(intent).startCommand(0, 1);
    }
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
      if (services.containsKey(intent.getComponent().getClassName())) services.remove(intent.getComponent().getClassName()).destroy();
    }
    for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null && request != answered) {
      answered = request;
      int[] results = new int[request.requestedPermissions.length];
      if (allowing) shadowOf(app).grantPermissions(request.requestedPermissions);
      else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (!Page.scripts.isEmpty()) {
      String script = Page.scripts.remove(0);
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      String name = callbacks.get(answer.optString("callbackId"));
      answer.put(name != null && name.startsWith("event ") ? "event" : "call", name == null ? "" : name.replace("event ", ""));
      print(answer);
    }
  }

  void print(JSONObject value) {
    printed.add(value);
    if (!quiet) System.out.println(value);
  }

  List<JSONObject> events(String name) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject value : printed) if (name.equals(value.optString("event"))) out.add(value.optJSONObject("data"));
    return out;
  }

  <T> T await(Future<T> future) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; !future.isDone() && System.currentTimeMillis() < end; Thread.sleep(5)) settle();
    return future.get();
  }

  /** Android Auto's side: binds OndaCarService with a media3 MediaBrowser. */
  MediaBrowser car() throws Exception {
    if (car == null) {
      ComponentName component = new ComponentName(app, OndaCarService.class);
      ServiceController<OndaCarService> controller = Robolectric.buildService(OndaCarService.class).create();
      services.put(OndaCarService.class.getName(), controller);
      OndaCarService service = controller.get();
      Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
      car = await(new MediaBrowser.Builder(app, new SessionToken(app, component)).buildAsync());
    }
    return car;
  }

  JSONObject browse(String id) throws Exception {
    LibraryResult<ImmutableList<MediaItem>> result = await(car().getChildren(id, 0, 100, null));
    JSONObject out = new JSONObject().put("car", id);
    if (result.value == null) out.put("error", result.resultCode);
    else {
      JSONArray children = new JSONArray();
      for (MediaItem item : result.value) children.put(new JSONObject().put("id", item.mediaId).put("title", item.mediaMetadata.title).put("playable", item.mediaMetadata.isPlayable));
      out.put("children", children);
    }
    print(out);
    return out;
  }

  JSONObject play(String id) throws Exception {
    MediaBrowser browser = car();
    browser.setMediaItem(new MediaItem.Builder().setMediaId(id).build());
    browser.prepare();
    browser.play();
    // Playback under Robolectric can run to its end faster than a poll, so ended counts too.
    for (long end = System.currentTimeMillis() + 10000; !browser.isPlaying() && browser.getPlaybackState() != Player.STATE_ENDED
      && browser.getPlayerError() == null && System.currentTimeMillis() < end; Thread.sleep(5)) settle();
    settle();
    JSONObject out = new JSONObject().put("car", "play").put("id", id).put("playing", browser.isPlaying())
      .put("state", new String[] {"", "idle", "buffering", "ready", "ended"}[browser.getPlaybackState()]);
    if (browser.getCurrentMediaItem() != null) out.put("title", browser.getCurrentMediaItem().mediaMetadata.title);
    print(out);
    return out;
  }
}
