/*
 * Robolectric tests for library configuration, the background refresh and the new-episode summary.
 * Each test runs against a fresh local HTTPS Server and a quiet OndaConsole with notification
 * permission granted. Settings go in through the OndaLibrary configure call and are read back from
 * OndaStore, WorkManager and the snapshot call. The summary is always read as the notification
 * with id 4312.
 */
package es.garletro.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.LocalTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: library settings, the background refresh and the new-episode summary. */
@RunWith(RobolectricTestRunner.class)
public class OndaRefreshTest {
  private Server server;
  private OndaConsole app;

  @Before
  public void start() throws Exception {
    server = new Server();
    app = OndaConsole.startQuiet();
    // Granted up front so that summary notifications are allowed to post.
    shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After
  public void stop() {
    // Closed after each test so the next test starts a server on a new port.
    server.close();
  }

  private static String feed(String... guids) {
    StringBuilder items = new StringBuilder();
    for (String guid : guids) items.append("<item><title>Episodio ").append(guid).append("</title><guid>").append(guid).append("</guid><enclosure url=\"https://localhost/").append(guid).append(".mp3\" type=\"audio/mpeg\"/></item>");
    return "<?xml version=\"1.0\"?><rss><channel><title>Canal</title>" + items + "</channel></rss>";
  }

  private JSONObject program(String id, String feed, String download) throws Exception {
    // A followed program whose feed points at this test's server, starting with no known episodes.
    // The download preference is passed through as given: "si" or "no" in these tests.
    return new JSONObject().put("id", id).put("title", "Programa " + id).put("feed", server.url(feed)).put("episodes", new JSONArray()).put("preferences", new JSONObject().put("download", download));
  }

  private JSONObject configure(JSONObject config) throws Exception {
    // The config is wrapped as {"config": ...}, and the answer carries a success flag.
    return app.call("OndaLibrary", "configure", new JSONObject().put("config", config).toString());
  }

  private Notification summary() {
    return shadowOf(app.app.getSystemService(NotificationManager.class)).getNotification(4312);
  }

  private List<WorkInfo> work(String name) throws Exception {
    // Blocks on the future for the unique work with this name.
    return WorkManager.getInstance(app.app).getWorkInfosForUniqueWork(name).get();
  }

  private static JSONObject entry(String id, String program) throws Exception {
    // A minimal new-episode entry for notify, tied to its program by programId.
    return new JSONObject().put("id", id).put("programId", program).put("programTitle", "P").put("title", "E" + id);
  }

  @Test
  public void configureKeepsTheRefreshScheduledWhileProgramsAreFollowed() throws Exception {
    assertTrue(configure(new JSONObject().put("programs", new JSONArray().put(program("p1", "/p1.xml", "si")))).getBoolean("success"));
    assertEquals("p1", OndaStore.read(app.app, "config").getJSONArray("programs").getJSONObject(0).getString("id"));
    // Following at least one program keeps the unique work onda-refresh enqueued, and an empty
    // program list cancels it. The config is also stored under the key config.
    assertEquals(WorkInfo.State.ENQUEUED, work("onda-refresh").get(0).getState());
    configure(new JSONObject().put("programs", new JSONArray()));
    assertEquals(WorkInfo.State.CANCELLED, work("onda-refresh").get(0).getState());
    // A call without a config is refused, and so is a config whose note alone holds 4000001
    // characters.
    assertFalse(app.call("OndaLibrary", "configure", "{}").getBoolean("success"));
    StringBuilder big = new StringBuilder();
    for (int i = 0; i < 4000001; i++) big.append('x');
    assertFalse(configure(new JSONObject().put("note", big)).getBoolean("success"));
  }

  @Test
  public void checkRefreshesTheFeedsAlertsAndDownloadsWhatTheSettingsAllow() throws Exception {
    // Only p1's feed has its enclosure prefix replaced by the server URL, so a and b can be
    // fetched. Item c in p2 keeps the portless localhost address.
    server.answer("/p1.xml", "application/rss+xml", feed("a", "b").replace("https://localhost/", server.url("/")).getBytes("UTF-8"));
    server.answer("/p2.xml", "application/rss+xml", feed("c").getBytes("UTF-8"));
    server.answer("/a.mp3", "audio/mpeg", new byte[1000]);
    server.answer("/b.mp3", "audio/mpeg", new byte[1000]);
    // p1 already knows an episode whose audio URL is b's, so b does not count as new.
    JSONObject known = new JSONObject().put("id", "old").put("audioUrl", server.url("/b.mp3"));
    // p1 downloads and p2 does not. p3's feed has no answer, so its refresh fails. Alerts cover p1
    // and p2.
    configure(new JSONObject()
      .put("programs", new JSONArray().put(program("p1", "/p1.xml", "si").put("episodes", new JSONArray().put(known))).put(program("p2", "/p2.xml", "no")).put(program("p3", "/none.xml", "si")))
      .put("alerts", new JSONObject().put("enabled", true).put("programs", new JSONArray().put("p1").put("p2")))
      .put("settings", new JSONObject().put("enabled", true).put("wifiOnly", true)));
    app.call("OndaLibrary", "check", "{}");
    JSONObject snapshot = app.call("OndaLibrary", "snapshot", "{}").getJSONObject("data");
    JSONArray p1 = snapshot.getJSONObject("updates").getJSONArray("p1");
    // updates holds both p1 items, with programTitle filled in from the config and item a first.
    assertEquals(2, p1.length());
    assertEquals("Programa p1", p1.getJSONObject(0).getString("programTitle"));
    assertEquals(server.url("/a.mp3"), p1.getJSONObject(0).getString("audioUrl"));
    // A failed feed is recorded per program under status.failed, while the other programs still
    // refresh.
    assertTrue(snapshot.getJSONObject("status").getJSONObject("failed").has("p3"));
    assertFalse(snapshot.getJSONObject("status").getJSONObject("failed").has("p1"));
    // a is new in p1, c in p2; b is one that p1 holds already.
    assertEquals("2 novedades en Onda", summary().extras.getString(Notification.EXTRA_TITLE));
    JSONArray downloads = snapshot.getJSONArray("downloads");
    // Only a is downloaded: it is new in a program set to "si", b is already known, and c's
    // program is set to "no".
    assertEquals(1, downloads.length());
    assertEquals(p1.getJSONObject(0).getString("id"), downloads.getJSONObject(0).getString("id"));
    // The same items keep their ids, so a second refresh finds nothing new.
    app.app.getSystemService(NotificationManager.class).cancelAll();
    app.call("OndaLibrary", "check", "{}");
    // The stored updates must be unchanged, nothing may be left pending, and no summary may be
    // posted.
    assertEquals(p1.toString(), OndaStore.read(app.app, "updates").getJSONArray("p1").toString());
    assertEquals(0, OndaStore.read(app.app, "pending").length());
    assertNull(summary());
  }

  @Test
  public void notifySummarisesFollowedAndEnabledProgramsOnceEach() throws Exception {
    // Alerts name p1 and p9, but only p1 and p2 are followed, so only p1 qualifies.
    configure(new JSONObject().put("programs", new JSONArray().put(program("p1", "/p1.xml", "si")).put(program("p2", "/p2.xml", "si")))
      .put("alerts", new JSONObject().put("enabled", true).put("programs", new JSONArray().put("p1").put("p9"))));
    JSONArray items = new JSONArray();
    for (int i = 0; i < 5; i++) items.put(entry("e" + i, "p1"));
    items.put(entry("x", "p2")).put(entry("y", "p9"));
    // Seven entries go in: five for p1, one for p2 (followed but not alerted) and one for p9
    // (alerted but not followed). Only the five p1 entries should count.
    app.call("OndaLibrary", "notify", new JSONObject().put("items", items).toString());
    assertEquals("5 novedades en Onda", summary().extras.getString(Notification.EXTRA_TITLE));
    // The summary text, split on newlines, must come to three lines for the five items.
    assertEquals(3, summary().extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("\n").length);
    app.app.getSystemService(NotificationManager.class).cancelAll();
    // e1 was already summarised, so sending it again must post nothing.
    app.call("OndaLibrary", "notify", new JSONObject().put("items", new JSONArray().put(entry("e1", "p1"))).toString());
    assertNull(summary());
    JSONArray many = new JSONArray();
    for (int i = 0; i < 60; i++) many.put(entry("m" + i, "p1"));
    // Sixty new items must show as 50 in the title.
    app.call("OndaLibrary", "notify", new JSONObject().put("items", many).toString());
    assertEquals("50 novedades en Onda", summary().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void quietHoursHoldTheSummaryAndAlertsOffDropIt() throws Exception {
    LocalTime now = LocalTime.now();
    JSONObject alerts = new JSONObject().put("enabled", true).put("programs", new JSONArray().put("p1"))
      .put("quietStart", now.plusHours(2).withSecond(0).withNano(0).toString()).put("quietEnd", now.plusHours(1).withSecond(0).withNano(0).toString());
    assertTrue(OndaRefreshWorker.quiet(alerts));
    // Swapping the ends gives a window from one to two hours ahead, which does not cover now.
    assertFalse(OndaRefreshWorker.quiet(new JSONObject(alerts.toString()).put("quietStart", alerts.get("quietEnd")).put("quietEnd", alerts.get("quietStart"))));
    // Alerts without quiet times are never quiet.
    assertFalse(OndaRefreshWorker.quiet(new JSONObject()));
    JSONObject config = new JSONObject().put("programs", new JSONArray().put(program("p1", "/p1.xml", "si"))).put("alerts", alerts);
    configure(config);
    app.call("OndaLibrary", "notify", new JSONObject().put("items", new JSONArray().put(entry("e1", "p1"))).toString());
    // Inside quiet hours the summary is held back rather than posted.
    assertNull(summary());
    // alerts is the same object that config holds, so changing it and configuring again sends the
    // new settings. Without a start, the quiet hours end.
    alerts.remove("quietStart");
    configure(config);
    // flush then posts the held item.
    OndaNotifications.flush(app.app);
    assertEquals("1 novedades en Onda", summary().extras.getString(Notification.EXTRA_TITLE));
    alerts.put("enabled", false);
    configure(config);
    app.call("OndaLibrary", "notify", new JSONObject().put("items", new JSONArray().put(entry("e2", "p1"))).toString());
    // With alerts off, a new item is dropped rather than kept pending.
    assertEquals(0, OndaStore.read(app.app, "pending").length());
  }
}
