/*
 * Downloads an episode's audio into app storage, resuming a partial file when possible, and keeps
 * a persisted task entry up to date through OndaStore. The method returns an existing completed
 * download if its file still exists, refuses tasks marked paused, then records a "downloading"
 * task. Automatic downloads are checked against program preferences and a storage cap before the
 * HTTPS transfer starts. Bytes stream into a ".part" file that is renamed to ".audio" on success,
 * after which the entry moves from "tasks" to "downloads". A failure marks the task "paused" or
 * "waiting" and rethrows, and the shared `paused` set lets another thread stop a running transfer.
 */
package es.garletro.podcasts;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OndaDownloader {
  /**
   * Ids placed here stop the copy loop at its next buffer, are checked again after the stream
   * closes, and decide the failure status.
   */
  static final Set<String> paused = ConcurrentHashMap.newKeySet();

  interface Progress { void update(int percent); }

  /**
   * Being static synchronized, only one download runs at a time. Returns the saved entry, or an
   * empty object when an automatic download is declined, or throws with a user-facing message.
   */
  static synchronized JSONObject download(Context context, JSONObject episode, long limit, Progress progress) throws Exception {
    String id = episode.getString("id");
    // The id becomes a file name below, so only letters, digits and hyphens pass.
    if (!id.matches("[a-zA-Z0-9-]+")) {
      throw new IOException("ID inválido");
    }

    JSONObject completed = OndaStore.read(context, "downloads").optJSONObject(id);
    if (completed != null && new File(completed.optString("nativePath")).isFile()) {
      return completed;
    }

    JSONObject previous = OndaStore.read(context, "tasks").optJSONObject(id);
    if (previous != null && "paused".equals(previous.optString("status"))) {
      throw new IOException("Descarga pausada");
    }

    // Copies the episode through a string round trip so the task fields never touch the caller's
    // object.
    JSONObject task = new JSONObject(episode.toString());
    task.put("status", "downloading");
    task.put("maxBytes", limit);
    task.put("wifiOnly", episode.optBoolean("wifiOnly", true));
    task.put("progress", 0);
    OndaStore.task(context, id, task);

    if (episode.optBoolean("automatic")) {
      JSONObject state = OndaStore.read(context, "config");
      JSONObject settings = state.optJSONObject("settings");
      boolean followed = false;
      JSONArray programs = state.optJSONArray("programs");
      if (programs != null) {
        for (int i = 0; i < programs.length(); i++) {
          JSONObject program = programs.getJSONObject(i);
          if (program.optString("id").equals(episode.optString("programId"))) {
            JSONObject preferences = program.optJSONObject("preferences");
            // A matching program counts as followed unless its preferences say download "no". If
            // several programs match, the last one decides.
            followed = preferences == null || !"no".equals(preferences.optString("download"));
          }
        }
      }
      if (!followed || settings == null || !settings.optBoolean("enabled")) {
        JSONObject removed = OndaStore.read(context, "tasks");
        removed.remove(id);
        OndaStore.write(context, "tasks", removed);
        return new JSONObject();
      }
      long used = 0;
      JSONArray legacy = state.optJSONArray("legacy");
      if (legacy != null) {
        for (int i = 0; i < legacy.length(); i++) used += legacy.getJSONObject(i).optLong("size");
      }
      JSONObject downloads = OndaStore.read(context, "downloads");
      Iterator<String> iterator = downloads.keys();
      while (iterator.hasNext()) {
        used += downloads.getJSONObject(iterator.next()).optLong("size");
      }
      // Example: limitMB 512 gives 536870912 bytes, and with 500 MiB already used the limit
      // shrinks to 12582912. If usage exceeds the cap, the limit goes negative and any download
      // then fails the size check.
      long cap = settings.optLong("limitMB", 512) * 1024 * 1024;
      limit = Math.min(limit, cap - used);
      task.put("wifiOnly", settings.optBoolean("wifiOnly", true));
    }

    File target = new File(OndaStore.folder(context), id + ".part");
    File finished = new File(OndaStore.folder(context), id + ".audio");
    HttpsURLConnection connection = null;
    try {
      // The wifiOnly value in settings overrides the task's flag, which is used only when settings
      // are absent.
      boolean wifiOnly = OndaStore.read(context, "config").optJSONObject("settings") == null
        ? task.optBoolean("wifiOnly", true)
        : OndaStore.read(context, "config").optJSONObject("settings").optBoolean("wifiOnly", true);
      if (!OndaStore.network(context, wifiOnly)) throw new IOException("En espera de la red elegida");
      long offset = target.length();
      String validator = previous == null ? "" : previous.optString("validator");
      // A partial file can only be resumed with a stored validator for the same audio URL
      if (validator.isEmpty() || previous == null || !previous.optString("audioUrl").equals(episode.optString("audioUrl"))) {
        target.delete();
        offset = 0;
      }
      connection = OndaStore.connect(episode.getString("audioUrl"), offset, validator, null);
      int status = connection.getResponseCode();
      String content = connection.getContentType();
      // Only 200 or 206 responses with an audio or octet-stream type are accepted.
      if ((status != 200 && status != 206) || content == null || (!content.startsWith("audio/") && !content.contains("octet-stream"))) {
        throw new IOException("El proveedor no ofrece audio descargable");
      }
      // A 200 response carries the whole file, so the partial file is dropped. A 206 must start
      // exactly at the offset already held.
      if (status == 200) {
        offset = 0;
        target.delete();
      } else {
        String range = connection.getHeaderField("Content-Range");
        if (range == null || !range.startsWith("bytes " + offset + "-")) {
          throw new IOException("El proveedor no admite continuar esta descarga");
        }
      }
      // Example: offset 1000 with Content-Length 4000 gives 5000. A 206 with "bytes
      // 1000-4999/5000" reads 5000 directly, and an unknown length leaves -1.
      long total = connection.getContentLengthLong() > 0 ? offset + connection.getContentLengthLong() : -1;
      if (status == 206) {
        String range = connection.getHeaderField("Content-Range");
        String size = range.substring(range.lastIndexOf('/') + 1);
        if (size.matches("[0-9]+")) total = Long.parseLong(size);
      }
      if (total > limit || offset > limit) throw new IOException("No hay espacio suficiente");
      // At least 16 MiB of free space is required. More is needed only when the remaining bytes
      // exceed that, which never happens while total is -1.
      if (OndaStore.folder(context).getUsableSpace() < Math.max(16 * 1024 * 1024L, total - offset)) {
        throw new IOException("No hay espacio suficiente");
      }
      String etag = connection.getHeaderField("ETag");
      // Weak or missing ETags fall back to Last-Modified as the resume validator
      String stored = etag == null || etag.startsWith("W/") ? connection.getHeaderField("Last-Modified") == null ? "" : connection.getHeaderField("Last-Modified") : etag;
      // The validator is saved before streaming so that an interrupted transfer can be resumed
      // later.
      task.put("validator", stored);
      OndaStore.task(context, id, task);

      long received = offset;
      long updated = 0;
      // Opens in append mode only when resuming from a nonzero offset.
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target, offset > 0)) {
        byte[] buffer = new byte[32768];
        int read;
        while ((read = input.read(buffer)) != -1) {
          JSONObject settings = OndaStore.read(context, "config").optJSONObject("settings");
          // Config is read again for every buffer, so a pause or a change of network preference
          // stops the transfer mid-stream.
          if (Thread.currentThread().isInterrupted() || paused.contains(id) || !OndaStore.network(context, settings == null ? task.optBoolean("wifiOnly", true) : settings.optBoolean("wifiOnly", true))) {
            throw new IOException(paused.contains(id) ? "Descarga pausada" : "En espera de la red elegida");
          }
          received += read;
          // The check runs before the write, so a chunk that crosses the limit is never written.
          if (received > limit) throw new IOException("Límite de descarga alcanzado");
          output.write(buffer, 0, read);
          // Progress is saved at most about once per second. Because updated starts at 0, the
          // first chunk always reports, with 0 percent when the total is unknown.
          if (System.currentTimeMillis() - updated > 1000) {
            updated = System.currentTimeMillis();
            int percent = total > 0 ? (int) (received * 100 / total) : 0;
            task.put("progress", percent);
            task.put("bytes", received);
            OndaStore.task(context, id, task);
            if (progress != null) progress.update(percent);
          }
        }
        // Flushes the data to disk before the rename publishes the file.
        output.getFD().sync();
      }
      if (paused.contains(id)) throw new IOException("Descarga pausada");
      // When the total is unknown, any nonzero byte count is accepted.
      if (received <= 0 || total > 0 && received != total) throw new IOException("Descarga incompleta");
      if (!target.renameTo(finished)) throw new IOException("No se pudo guardar el audio");
      JSONObject result = new JSONObject(episode.toString());
      result.put("nativePath", finished.getAbsolutePath());
      result.put("size", received);
      result.put("savedAt", Instant.now().toString());
      // Holding the OndaStore class lock keeps the two read-modify-write cycles from interleaving
      // with other code that locks the same class.
      synchronized (OndaStore.class) {
        JSONObject saved = OndaStore.read(context, "downloads");
        saved.put(id, result);
        OndaStore.write(context, "downloads", saved);
        JSONObject waiting = OndaStore.read(context, "tasks");
        waiting.remove(id);
        OndaStore.write(context, "tasks", waiting);
      }
      return result;
    } catch (Exception error) {
      // The partial file is kept for a later resume, and "bytes" records its current length.
      task.put("status", paused.contains(id) ? "paused" : "waiting");
      task.put("error", error.getMessage());
      task.put("bytes", target.length());
      OndaStore.task(context, id, task);
      throw error;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
