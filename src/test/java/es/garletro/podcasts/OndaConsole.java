package es.garletro.podcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The console start: boots MainActivity under Robolectric as Android does, then reads lines
 * (mvn test -Dtest=OndaConsole -Dlines=FILE) and plays the page's and the hosts' parts:
 * "Plugin.method {json}" is posted through the bridge as the page's JavaScript posts it;
 * "car browse ID" and "car play ID" go through a media3 MediaBrowser as Android Auto does;
 * "cast device" starts a session with the stand-in Cast device. Every answer and every event that
 * reaches the page is printed as one JSON line. The tests start the app the same way.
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

  static final String[][] EVENTS = {{"OndaMedia", "action"}, {"OndaLibrary", "progress"}, {"OndaLibrary", "carPlaying"}, {"OndaCast", "loaded"}, {"OndaCast", "status"}};
  final Application app = RuntimeEnvironment.getApplication();
  final List<JSONObject> printed = new ArrayList<>();
  private final Map<String, String> callbacks = new HashMap<>();
  private MessageHandler page;
  private TestDriver scheduler;
  private MediaBrowser car;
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
    } else if (line.equals("cast device")) {
      CastSession session = CastContext.getSharedInstance(app).getSessionManager().selectDevice();
      settle();
      if (session.getRemoteMediaClient().loaded != null) print(new JSONObject().put("cast", session.getRemoteMediaClient().loaded.toJson()));
    } else {
      String[] call = words[0].split("\\.");
      call(call[0], call[1], words.length > 1 ? line.substring(words[0].length()).trim() : "{}");
    }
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
    shadowOf(Looper.getMainLooper()).idle();
    if (scheduling) for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
      if (work.getPeriodicityInfo() != null) continue;
      scheduler.setAllConstraintsMet(work.getId());
      scheduler.setInitialDelayMet(work.getId());
      shadowOf(Looper.getMainLooper()).idle();
    }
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
      OndaCarService service = Robolectric.buildService(OndaCarService.class).create().get();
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
    for (long end = System.currentTimeMillis() + 10000; !browser.isPlaying() && System.currentTimeMillis() < end; Thread.sleep(5)) settle();
    JSONObject out = new JSONObject().put("car", "play").put("id", id).put("playing", browser.isPlaying());
    if (browser.getCurrentMediaItem() != null) out.put("title", browser.getCurrentMediaItem().mediaMetadata.title);
    print(out);
    return out;
  }
}
