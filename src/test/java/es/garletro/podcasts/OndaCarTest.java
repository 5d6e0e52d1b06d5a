package es.garletro.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: OndaCarService as Android Auto browses and plays it. */
@RunWith(RobolectricTestRunner.class)
public class OndaCarTest {
  private Server server;
  private OndaConsole app;

  @Before
  public void start() throws Exception {
    server = new Server();
    server.answer("/uno.wav", "audio/wav", Files.readAllBytes(Paths.get("examples/site/uno.wav")));
    app = OndaConsole.startQuiet();
    JSONObject episode = new JSONObject().put("id", "e1").put("title", "Uno").put("audioUrl", server.url("/uno.wav"));
    JSONObject config = new JSONObject()
      .put("programs", new JSONArray()
        .put(new JSONObject().put("id", "p1").put("title", "Uno").put("episodes", new JSONArray().put(episode))
          .put("preferences", new JSONObject().put("rate", 3).put("silence", true).put("intro", 1)))
        .put(new JSONObject().put("id", "p2").put("title", "Dos").put("episodes", new JSONArray().put(new JSONObject().put("id", "old")))))
      .put("radios", new JSONArray().put(new JSONObject().put("id", "r1").put("title", "Radio").put("audioUrl", server.url("/radio"))))
      .put("legacy", new JSONArray().put(new JSONObject().put("id", "l1").put("title", "Antigua").put("path", "downloads/l1.audio")));
    app.call("OndaLibrary", "configure", new JSONObject().put("config", config).toString());
    OndaStore.write(app.app, "updates", new JSONObject().put("p2", new JSONArray().put(new JSONObject().put("id", "u1").put("title", "Nuevo"))));
  }

  @After
  public void stop() {
    // Ends the car service with its player and session, which would outlive the test otherwise.
    app.services.remove(OndaCarService.class.getName()).destroy();
    server.close();
  }

  private String children(String id) throws Exception {
    List<String> out = new ArrayList<>();
    JSONArray children = app.browse(id).getJSONArray("children");
    for (int i = 0; i < children.length(); i++) out.add(children.getJSONObject(i).getString("id") + " " + children.getJSONObject(i).getString("title"));
    return out.toString();
  }

  @Test
  public void theLibraryTreeListsProgramsRadiosAndDownloads() throws Exception {
    app.call("OndaLibrary", "download", "{\"item\":{\"id\":\"d1\",\"title\":\"Bajado\",\"audioUrl\":\"" + server.url("/uno.wav") + "\",\"wifiOnly\":false}}");
    assertEquals("[podcasts Programas seguidos, radios Radios favoritas, downloads Descargas]", children("root"));
    assertEquals("[p1 Uno, p2 Dos]", children("podcasts"));
    assertEquals("[e1 Uno]", children("p1"));
    assertEquals("[u1 Nuevo]", children("p2"));
    assertEquals("[r1 Radio]", children("radios"));
    assertEquals("[d1 Bajado, l1 Antigua]", children("downloads"));
    assertEquals("downloads", app.await(app.car().getChildren("root", 1, 2, null)).value.get(0).mediaId);
    assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, app.await(app.car().getItem("nope")).resultCode);
  }

  @Test
  public void theCarPlaysWithTheProgramsPreferencesAndStopCarPausesIt() throws Exception {
    app.line("OndaMedia.update {\"title\":\"Uno\",\"playing\":true}");
    app.car();
    ExoPlayer player = (ExoPlayer) OndaCarService.instance.getSessions().get(0).getPlayer();
    List<String> moves = new ArrayList<>();
    player.addListener(new Player.Listener() {
      @Override
      public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) moves.add(to.mediaItem.mediaId + " " + to.positionMs);
      }
    });
    assertTrue(app.play("e1").getString("state").matches("ready|ended"));
    assertEquals(server.url("/uno.wav"), player.getCurrentMediaItem().localConfiguration.uri.toString());
    assertEquals(2.0f, player.getPlaybackParameters().speed, 0.001f);
    assertTrue(player.getSkipSilenceEnabled());
    assertEquals("e1 1000", moves.get(0));
    assertFalse(app.events("OndaLibrary.carPlaying").isEmpty());
    assertFalse(app.services.containsKey(OndaPlaybackService.class.getName()));
    app.call("OndaLibrary", "stopCar", "{}");
    assertFalse(player.getPlayWhenReady());
    app.call("OndaLibrary", "download", "{\"item\":{\"id\":\"d1\",\"title\":\"Bajado\",\"audioUrl\":\"" + server.url("/uno.wav") + "\",\"wifiOnly\":false}}");
    app.play("d1");
    assertEquals(new File(app.app.getFilesDir(), "downloads/d1.audio").toURI().getPath(), player.getCurrentMediaItem().localConfiguration.uri.getPath());
    assertEquals(1.0f, player.getPlaybackParameters().speed, 0.001f);
  }
}
