package es.garletro.podcasts;

import android.content.Context;
import android.util.Xml;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Refreshes the feeds of the followed programs: keeps their episodes in "updates", alerts and
 * downloads the new ones, and writes "status".
 */
public class OndaRefreshWorker extends Worker {
  public OndaRefreshWorker(Context context, WorkerParameters workerParams) { super(context, workerParams); }

  /**
   * Whether now falls between alerts.quietStart and alerts.quietEnd ("HH:mm"). A range whose end
   * comes before its start passes midnight; without both there are no quiet hours.
   */
  static boolean quiet(JSONObject alerts) {
    try {
      LocalTime start = LocalTime.parse(alerts.getString("quietStart"));
      LocalTime end = LocalTime.parse(alerts.getString("quietEnd"));
      LocalTime now = LocalTime.now();
      return start.isBefore(end) ? !now.isBefore(start) && now.isBefore(end) : end.isBefore(start) && (!now.isBefore(start) || now.isBefore(end));
    } catch (Exception e) {
      return false;
    }
  }

  @Override public ListenableWorker.Result doWork() {
    Context context = getApplicationContext();
    JSONArray programs = OndaStore.read(context, "config").optJSONArray("programs");
    JSONArray fresh = new JSONArray();
    JSONObject failed = new JSONObject();
    try {
      if (programs != null) for (int i = 0; i < programs.length(); i++) {
        JSONObject program = programs.getJSONObject(i);
        if (program.optString("feed").isEmpty()) continue;
        // One failing feed is recorded and the others go on.
        try {
          JSONArray episodes = episodes(program, OndaStore.fetch(program.getString("feed"), "application/rss+xml, application/xml, text/xml", 5000000));
          synchronized (OndaStore.class) {
            JSONObject updates = OndaStore.read(context, "updates");
            for (int j = 0; j < episodes.length(); j++) {
              JSONObject episode = episodes.getJSONObject(j);
              if (!holds(program.optJSONArray("episodes"), episode) && !holds(updates.optJSONArray(program.getString("id")), episode)) fresh.put(episode);
            }
            updates.put(program.getString("id"), episodes);
            OndaStore.write(context, "updates", updates);
          }
        } catch (Exception e) {
          failed.put(program.optString("id"), String.valueOf(e.getMessage()));
        }
      }
      OndaStore.write(context, "status", new JSONObject().put("checkedAt", Instant.now().toString()).put("failed", failed));
      // Queuing flushes too, so alerts held over quiet hours go out now.
      OndaNotifications.queue(context, fresh);
    } catch (Exception e) {
      return Result.failure();
    }
    for (int i = 0; i < fresh.length(); i++) {
      try {
        // The downloader's own rules decide whether, and within which limit, it downloads.
        OndaDownloader.download(context, fresh.getJSONObject(i).put("automatic", true), 512L * 1024 * 1024, null);
      } catch (Exception ignored) {
        // The task stays waiting with its error, as after any failed download.
      }
    }
    return Result.success();
  }

  /** Whether a list of episodes holds this one, by id or by audio address. */
  private static boolean holds(JSONArray episodes, JSONObject episode) {
    if (episodes != null) for (int i = 0; i < episodes.length(); i++) {
      JSONObject known = episodes.optJSONObject(i);
      if (known != null && (episode.optString("id").equals(known.optString("id")) || episode.optString("audioUrl").equals(known.optString("audioUrl")))) return true;
    }
    return false;
  }

  /**
   * The feed's items that carry audio. An episode's id is derived from its program and its guid
   * (else its audio address), so the same item keeps the same id.
   */
  static JSONArray episodes(JSONObject program, String feed) throws Exception {
    JSONArray out = new JSONArray();
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(feed));
    JSONObject item = null;
    String guid = "";
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      String name = parser.getName();
      if (event == XmlPullParser.START_TAG && "item".equals(name)) {
        item = new JSONObject().put("programId", program.getString("id")).put("programTitle", program.optString("title"));
        guid = "";
      } else if (event == XmlPullParser.START_TAG && item != null) {
        if ("enclosure".equals(name)) item.put("audioUrl", parser.getAttributeValue(null, "url")).put("type", parser.getAttributeValue(null, "type"));
        else if ("title".equals(name)) item.put("title", parser.nextText().trim());
        else if ("guid".equals(name)) guid = parser.nextText().trim();
        else if ("pubDate".equals(name)) item.put("date", parser.nextText().trim());
      } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
        if (!item.optString("audioUrl").isEmpty()) {
          String key = program.getString("id") + "\n" + (guid.isEmpty() ? item.getString("audioUrl") : guid);
          out.put(item.put("id", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()));
        }
        item = null;
      }
    }
    return out;
  }
}
