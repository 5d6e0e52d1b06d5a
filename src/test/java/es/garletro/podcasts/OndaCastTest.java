package es.garletro.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: OndaCast through the stand-in Cast device. */
@RunWith(RobolectricTestRunner.class)
public class OndaCastTest {
  private OndaConsole app;
  private SessionManager sessions;

  @Before
  public void start() throws Exception {
    app = OndaConsole.startQuiet();
    sessions = CastContext.getSharedInstance(app.app).getSessionManager();
  }

  private JSONObject open(String url, boolean live) throws Exception {
    JSONObject media = new JSONObject().put("url", url).put("title", "Uno").put("artist", "Programa").put("type", "audio/mpeg").put("live", live).put("position", 90.5);
    return app.call("OndaCast", "open", new JSONObject().put("media", media).toString());
  }

  private String statuses() throws Exception {
    StringBuilder out = new StringBuilder();
    for (JSONObject status : app.events("OndaCast.status")) out.append(status.getString("message")).append(";");
    return out.toString();
  }

  @Test
  public void openShowsTheChooserAndTheChosenDevicePlaysTheMedia() throws Exception {
    assertTrue(open("https://audio.example/uno.mp3", false).getBoolean("success"));
    assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
    app.line("cast device");
    assertEquals("{\"media\":{\"contentId\":\"https:\\/\\/audio.example\\/uno.mp3\",\"contentType\":\"audio\\/mpeg\",\"streamType\":\"BUFFERED\",\"metadata\":{\"metadataType\":3,\"title\":\"Uno\",\"artist\":\"Programa\"}},\"autoplay\":true,\"currentTime\":90500}",
      sessions.getCurrentCastSession().getRemoteMediaClient().loaded.toJson().toString());
    assertTrue(app.events("OndaCast.loaded").get(0).getBoolean("success"));
    open("https://audio.example/radio", true);
    assertEquals("LIVE", sessions.getCurrentCastSession().getRemoteMediaClient().loaded.toJson().getJSONObject("media").getString("streamType"));
    assertEquals(2, app.events("OndaCast.loaded").size());
  }

  @Test
  public void onlyPlainHttpsAddressesAreQueued() throws Exception {
    assertFalse(open("http://audio.example/uno.mp3", false).getBoolean("success"));
    assertFalse(open("https://user:secret@audio.example/uno.mp3", false).getBoolean("success"));
    app.line("cast device");
    assertNull(sessions.getCurrentCastSession().getRemoteMediaClient().loaded);
  }

  @Test
  public void failuresAndEndingsReachThePageAndDisconnectDropsWhatWaits() throws Exception {
    open("https://audio.example/uno.mp3", false);
    app.line("cast unreachable");
    app.line("OndaCast.disconnect {}");
    app.line("cast device");
    assertNull(sessions.getCurrentCastSession().getRemoteMediaClient().loaded);
    app.line("OndaCast.disconnect {}");
    assertNull(sessions.getCurrentCastSession());
    assertEquals("No se pudo conectar al dispositivo;Conexión Cast finalizada;", statuses());
  }
}
