/*
 * Robolectric tests that drive the media bridge through a quietly started OndaConsole, feeding it
 * text lines with app.line and reading results back from app.system(), app.events and Robolectric
 * shadows. The tests cover three directions: page updates turning into a session, a notification
 * and a foreground service; session and service controls coming back as OndaMedia.action events;
 * and the alert permission flow. The playing() helper counts the playback as running only while
 * the console holds the playback service.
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
import android.media.AudioManager;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 4: now playing, the controls back to the page, and alerts. */
@RunWith(RobolectricTestRunner.class)
public class OndaMediaTest {
  /**
   * A full update reused by several tests: playing at rate 1.5, position 12.5 s and duration 600
   * s, not live, so seeking should be offered.
   */
  private static final String PLAYING = "OndaMedia.update {\"title\":\"Uno\",\"artist\":\"Programa\",\"playing\":true,\"live\":false,\"position\":12.5,\"duration\":600,\"rate\":1.5}";
  private OndaConsole app;

  @Before
  public void start() throws Exception {
    app = OndaConsole.startQuiet();
  }

  private List<String> actions() throws Exception {
    List<String> out = new ArrayList<>();
    // Each OndaMedia.action event becomes its action name, followed by the seek time only when
    // that is above zero. An event with seekTime 12.5 gives "seekto 12.5", and one with seekTime 0
    // gives just "pause". getDouble throws when seekTime is absent, so every event is expected to
    // carry it.
    for (JSONObject event : app.events("OndaMedia.action")) out.add(event.getString("action") + (event.getDouble("seekTime") > 0 ? " " + event.getDouble("seekTime") : ""));
    return out;
  }

  private boolean playing() {
    // Playing means only that the console holds a started OndaPlaybackService under its class
    // name.
    return app.services.containsKey(OndaPlaybackService.class.getName());
  }

  @Test
  public void updateShowsWhatPlaysAndAnEmptyTitleOrStopClearsIt() throws Exception {
    // A live, paused item is expected to give an active session in state 2 (paused) with speed 0
    // and no seeking, plus a notification with id 4310, but no playback service.
    app.line("OndaMedia.update {\"title\":\"Radio\",\"artist\":\"Onda\",\"playing\":false,\"live\":true,\"position\":12.5,\"duration\":600}");
    JSONObject system = app.system();
    // Position and duration arrive in seconds and are expected in milliseconds: 12.5 becomes 12500
    // and 600 becomes 600000.
    assertEquals("{\"active\":true,\"title\":\"Radio\",\"artist\":\"Onda\",\"duration\":600000,\"state\":2,\"position\":12500,\"speed\":0,\"seek\":false}", system.getJSONObject("session").toString());
    assertEquals("Radio", system.getJSONObject("notifications").getString("4310"));
    assertFalse(playing());
    // A live item must not offer rewind or fast forward, so masking the session actions with both
    // flags has to leave 0.
    assertEquals(0, OndaConsole.Session.state.getActions() & (PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD));
    app.line(PLAYING);
    system = app.system();
    assertEquals(PlaybackState.STATE_PLAYING, system.getJSONObject("session").getInt("state"));
    assertTrue(system.getJSONObject("session").getBoolean("seek"));
    assertEquals(1.5, system.getJSONObject("session").getDouble("speed"), 0.001);
    // Once playing, the service must run in the foreground on the same notification id 4310 with
    // three actions, after asking for full audio focus.
    assertEquals("foreground 4310", system.getJSONObject("services").getString("OndaPlaybackService"));
    assertEquals(3, shadowOf(app.services.get(OndaPlaybackService.class.getName()).get()).getLastForegroundNotification().actions.length);
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(app.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
    // A pause marked interrupted must leave the service running.
    app.line("OndaMedia.update {\"title\":\"Uno\",\"playing\":false,\"interrupted\":true}");
    assertTrue(playing());
    app.line("OndaMedia.update {\"title\":\"\"}");
    // An empty title clears everything. The report's session is replaced by the static active flag
    // alone, which must be false, and no notifications or services may remain.
    assertEquals("{\"session\":{\"active\":false},\"notifications\":{},\"services\":{}}", app.system().put("session", new JSONObject().put("active", OndaConsole.Session.active)).toString());
    app.line(PLAYING);
    // A stop after playing must also end the service, deactivate the session and cancel every
    // notification.
    app.line("OndaMedia.stop {}");
    assertFalse(playing());
    assertFalse(OndaConsole.Session.active);
    assertEquals(0, app.app.getSystemService(NotificationManager.class).getActiveNotifications().length);
  }

  @Test
  public void sessionControlsReachThePageAsActions() throws Exception {
    app.line("OndaMedia.update {\"title\":\"Uno\",\"playing\":false}");
    // Each control is sent as a "session" line. Play maps to play; pause and stop both map to
    // pause; next maps to nexttrack; rewind and forward map to seekbackward and seekforward. A
    // seek in milliseconds maps to seekto in seconds, so 12500 becomes 12.5.
    for (String control : new String[] {"play", "pause", "stop", "next", "rewind", "forward", "seek 12500"}) app.line("session " + control);
    assertEquals("[play, pause, pause, nexttrack, seekbackward, seekforward, seekto 12.5]", actions().toString());
  }

  @Test
  public void theServiceReportsButtonsFocusNoiseAndTaskRemoval() throws Exception {
    app.line(PLAYING);
    // Host events arrive as "playback" lines. Buttons 0 and 2 give seekbackward and nexttrack, a
    // transient loss gives focusPause and the first gain gives focusResume. The second gain gives
    // nothing, since six inputs yield five actions, and noisy gives pause.
    for (String host : new String[] {"button 0", "button 2", "focus transient", "focus gain", "focus gain", "noisy"}) app.line("playback " + host);
    assertEquals("[seekbackward, nexttrack, focusPause, focusResume, pause]", actions().toString());
    assertTrue(playing());
    // Button 1, focus loss and task removal each stop the service, and each adds one pause action,
    // as the final list shows.
    app.line("playback button 1");
    assertFalse(playing());
    app.line(PLAYING);
    app.line("playback focus loss");
    assertFalse(playing());
    app.line(PLAYING);
    app.line("playback removed");
    assertFalse(playing());
    // When the focus request is refused, a playing update must not start the service, and the page
    // still gets a pause.
    shadowOf(app.app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    app.line(PLAYING);
    assertFalse(playing());
    assertEquals("[seekbackward, nexttrack, focusPause, focusResume, pause, pause, pause, pause, pause]", actions().toString());
  }

  @Test
  public void alertsAreGrantedByTheUserAndPostOnlyWhileAllowed() throws Exception {
    // With the console left at its default, the request is expected to be granted.
    assertTrue(app.call("OndaMedia", "requestAlerts", "{}").getJSONObject("data").getBoolean("granted"));
    app.line("OndaMedia.episodeNotification {\"body\":\"Nuevo\"}");
    NotificationManager notifications = app.app.getSystemService(NotificationManager.class);
    // Episode notifications use id 4312 and carry the body as their text.
    assertEquals("Nuevo", shadowOf(notifications).getNotification(4312).extras.getString(Notification.EXTRA_TEXT));
    notifications.cancelAll();
    shadowOf(app.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // After the permission is withdrawn, the call still reports success but nothing is posted.
    assertTrue(app.call("OndaMedia", "episodeNotification", "{\"body\":\"Nuevo\"}").getBoolean("success"));
    assertNull(shadowOf(notifications).getNotification(4312));
  }

  @Test
  public void alertsAreRefusedWhenTheUserDenies() throws Exception {
    app.allowing = false;
    // With allowing set to false on the console, the same request must report granted as false.
    assertFalse(app.call("OndaMedia", "requestAlerts", "{}").getJSONObject("data").getBoolean("granted"));
  }
}
