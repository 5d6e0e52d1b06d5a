/*
 * Robolectric tests for the library's fetch and download calls, made through a quiet OndaConsole
 * against a local HTTPS Server. They cover rss and text fetches, whole downloads, a transfer cut
 * short and later resumed, a changed file starting over, and pause and resume. Results are checked
 * both as files in the app's downloads folder and through the snapshot call.
 */
package es.garletro.podcasts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: feeds and texts, and downloads, through OndaLibrary from the start. */
@RunWith(RobolectricTestRunner.class)
public class OndaStoreTest {
  /**
   * 300000 bytes: large enough to cut at 100000, and under the 1000000 limit most downloads pass.
   */
  private final byte[] audio = new byte[300000];
  private Server server;
  private OndaConsole app;

  @Before
  public void start() throws Exception {
    // Every byte is set to 7 so the saved file can be compared with the whole body.
    Arrays.fill(audio, (byte) 7);
    server = new Server();
    app = OndaConsole.startQuiet();
  }

  @After
  public void stop() {
    server.close();
  }

  private JSONObject download(String id, String path, long maxBytes) throws Exception {
    // The item and the limit are sent as {"item": ..., "maxBytes": N}, with the number spliced in
    // as text.
    String item = new JSONObject().put("id", id).put("title", "Uno").put("audioUrl", server.url(path)).put("wifiOnly", false).toString();
    return app.call("OndaLibrary", "download", "{\"item\":" + item + ",\"maxBytes\":" + maxBytes + "}");
  }

  private JSONObject snapshot() throws Exception {
    return app.call("OndaLibrary", "snapshot", "{}").getJSONObject("data");
  }

  @Test
  public void rssAndTextAnswerTheBodyAndRejectWhatIsNotAPlainHttpsAnswer() throws Exception {
    server.answer("/feed.xml", "application/rss+xml", "<rss>ñ</rss>".getBytes("UTF-8"));
    // rss answers the body decoded as UTF-8, so the two-byte ñ comes back as one character.
    assertEquals("<rss>ñ</rss>", app.call("OndaLibrary", "rss", "{\"url\":\"" + server.url("/feed.xml") + "\"}").getJSONObject("data").getString("data"));
    server.answer("/big.txt", "text/plain", new byte[2000001]);
    // A 2000001-byte body is refused by text but accepted by rss, so the two calls keep different
    // size limits.
    assertFalse(app.call("OndaLibrary", "text", "{\"url\":\"" + server.url("/big.txt") + "\"}").getBoolean("success"));
    assertTrue(app.call("OndaLibrary", "rss", "{\"url\":\"" + server.url("/big.txt") + "\"}").getBoolean("success"));
    assertFalse(app.call("OndaLibrary", "rss", "{\"url\":\"" + server.url("/missing") + "\"}").getBoolean("success"));
    // Plain http is refused even for a path that exists.
    assertFalse(app.call("OndaLibrary", "text", "{\"url\":\"" + server.url("/feed.xml").replace("https:", "http:") + "\"}").getBoolean("success"));
  }

  @Test
  public void downloadSavesTheAudioReportsProgressAndRemoveDeletesIt() throws Exception {
    server.answer("/a.mp3", "audio/mpeg", audio);
    // The call answers the saved record: its nativePath, its size and a non-empty savedAt.
    JSONObject record = download("ep-1", "/a.mp3", 1000000).getJSONObject("data");
    File file = new File(record.getString("nativePath"));
    assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    assertEquals(audio.length, record.getLong("size"));
    assertFalse(record.getString("savedAt").isEmpty());
    // At least one progress event must name ep-1.
    assertEquals("ep-1", app.events("OndaLibrary.progress").get(0).getString("id"));
    assertEquals("ep-1", snapshot().getJSONArray("downloads").getJSONObject(0).getString("id"));
    // remove must delete both the file and the downloads entry.
    app.call("OndaLibrary", "remove", "{\"id\":\"ep-1\"}");
    assertFalse(file.exists());
    assertEquals(0, snapshot().getJSONArray("downloads").length());
  }

  @Test
  public void downloadRejectsABadIdAnAnswerOverTheLimitAndOneThatIsNotAudio() throws Exception {
    server.answer("/a.mp3", "audio/mpeg", audio);
    server.answer("/page", "text/html", audio);
    // An id that holds a path part is refused with the message "ID inválido".
    assertEquals("ID inválido", download("../x", "/a.mp3", 1000000).getJSONObject("error").getString("message"));
    // A 1000-byte limit is below the 300000-byte answer. A text/html answer is refused as not
    // audio even with room to spare.
    assertFalse(download("ep-2", "/a.mp3", 1000).getBoolean("success"));
    assertFalse(download("ep-3", "/page", 1000000).getBoolean("success"));
    // Any partial file left by the oversize download must not hold more than the limit.
    assertFalse(new File(app.app.getFilesDir(), "downloads/ep-2.part").length() > 1000);
  }

  /** Downloads ep-1 over a connection that drops after 100000 bytes, with no retry run yet. */
  private Server.Answer interrupted() throws Exception {
    Server.Answer answer = server.answer("/a.mp3", "audio/mpeg", audio);
    // An ETag makes the server honour Range, and cut drops the connection after 100000 bytes.
    answer.etag = "\"v1\"";
    answer.cut = 100000;
    // With scheduling off, no retry runs yet, so the task stays waiting.
    app.scheduling = false;
    assertFalse(download("ep-1", "/a.mp3", 1000000).getBoolean("success"));
    // Requests after this one get the whole body again.
    answer.cut = -1;
    return answer;
  }

  @Test
  public void anInterruptedDownloadWaitsThenTheWorkerResumesItWithItsValidator() throws Exception {
    interrupted();
    assertEquals("waiting", snapshot().getJSONArray("tasks").getJSONObject(0).getString("status"));
    // The partial file keeps the 100000 bytes already received.
    assertEquals(100000, new File(app.app.getFilesDir(), "downloads/ep-1.part").length());
    app.scheduling = true;
    // settle lets the retry run. Its request, the second one the server logged, asks for bytes
    // from 100000 on, with If-Range set to the saved ETag.
    app.settle();
    assertEquals("/a.mp3 bytes=100000- \"v1\"", server.requests.get(1));
    JSONObject saved = snapshot();
    assertEquals(0, saved.getJSONArray("tasks").length());
    assertArrayEquals(audio, Files.readAllBytes(new File(saved.getJSONArray("downloads").getJSONObject(0).getString("nativePath")).toPath()));
  }

  @Test
  public void aChangedAudioStartsOverOnTheWholeAnswer() throws Exception {
    // The server's ETag becomes v2 and the first byte changes. A ranged request with If-Range v1
    // then gets the full 200 answer, and the saved file must match the new body from its first
    // byte.
    interrupted().etag = "\"v2\"";
    audio[0] = 1;
    assertTrue(download("ep-1", "/a.mp3", 1000000).getBoolean("success"));
    assertArrayEquals(audio, Files.readAllBytes(new File(app.app.getFilesDir(), "downloads/ep-1.audio").toPath()));
  }

  @Test
  public void pauseStopsTheTransferAndResumeQueuesItAgain() throws Exception {
    server.answer("/a.mp3", "audio/mpeg", audio);
    app.call("OndaLibrary", "pause", "{\"id\":\"ep-1\"}");
    // Pausing before the download makes the download call fail and leaves a paused task with
    // nothing saved.
    assertFalse(download("ep-1", "/a.mp3", 1000000).getBoolean("success"));
    assertEquals("paused", snapshot().getJSONArray("tasks").getJSONObject(0).getString("status"));
    assertEquals(0, snapshot().getJSONArray("downloads").length());
    // resume must finish the transfer, putting ep-1 in downloads.
    app.call("OndaLibrary", "resume", "{\"id\":\"ep-1\"}");
    assertEquals("ep-1", snapshot().getJSONArray("downloads").getJSONObject(0).getString("id"));
  }
}
