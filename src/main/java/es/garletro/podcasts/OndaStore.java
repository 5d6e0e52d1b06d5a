package es.garletro.podcasts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's records, each a JSON file in its own files folder, the folder of downloaded audio, and
 * the HTTPS requests of feeds, texts and downloads. Record members lock on the class, so a
 * read-modify-write never interleaves with another.
 */
public final class OndaStore {
  private OndaStore() {}

  private static File record(Context context, String name) {
    File folder = new File(context.getFilesDir(), "onda");
    folder.mkdirs();
    return new File(folder, name + ".json");
  }

  /** The stored record, or an empty object when there is none or it cannot be read. */
  static synchronized JSONObject read(Context context, String name) {
    try {
      return new JSONObject(new String(Files.readAllBytes(record(context, name).toPath()), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /** Writes a temporary file and renames it over the record, so a record is replaced whole or not at all. */
  static synchronized void write(Context context, String name, JSONObject value) throws IOException {
    File target = record(context, name);
    File temporary = new File(target.getPath() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(value.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!temporary.renameTo(target)) throw new IOException("No se pudo guardar " + name);
  }

  static synchronized void task(Context context, String id, JSONObject task) throws Exception {
    JSONObject tasks = read(context, "tasks");
    tasks.put(id, task);
    write(context, "tasks", tasks);
  }

  static JSONArray array(JSONObject value) {
    JSONArray out = new JSONArray();
    for (Iterator<String> keys = value.keys(); keys.hasNext();) out.put(value.opt(keys.next()));
    return out;
  }

  static boolean contains(JSONArray values, String value) {
    if (values != null) for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
    return false;
  }

  static File folder(Context context) {
    File folder = new File(context.getFilesDir(), "downloads");
    folder.mkdirs();
    return folder;
  }

  /** Removes an episode's audio and partial file with its download and task records. */
  static synchronized void remove(Context context, String id) throws Exception {
    JSONObject downloads = read(context, "downloads");
    JSONObject saved = downloads.optJSONObject(id);
    if (saved != null && !saved.optString("nativePath").isEmpty()) new File(saved.optString("nativePath")).delete();
    new File(folder(context), id + ".audio").delete();
    new File(folder(context), id + ".part").delete();
    downloads.remove(id);
    write(context, "downloads", downloads);
    JSONObject tasks = read(context, "tasks");
    tasks.remove(id);
    write(context, "tasks", tasks);
  }

  /** Whether the device is online and, when wifiOnly, on an unmetered network. */
  static boolean network(Context context, boolean wifiOnly) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && (!wifiOnly || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
  }

  /**
   * Opens an HTTPS request. From a non-zero offset it asks for the rest of the body, and with a
   * validator only if the resource is unchanged. accept, when given, is sent as the Accept header.
   */
  static HttpsURLConnection connect(String url, long offset, String validator, String accept) throws IOException {
    URL address = new URL(url);
    if (!"https".equals(address.getProtocol())) throw new IOException("Solo se admiten direcciones HTTPS");
    HttpsURLConnection connection = (HttpsURLConnection) address.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    if (accept != null) connection.setRequestProperty("Accept", accept);
    if (offset > 0) {
      connection.setRequestProperty("Range", "bytes=" + offset + "-");
      if (validator != null && !validator.isEmpty()) connection.setRequestProperty("If-Range", validator);
    }
    return connection;
  }

  /** The text of a 200 answer, failing once it passes max characters. */
  static String fetch(String url, String accept, int max) throws IOException {
    HttpsURLConnection connection = connect(url, 0, null, accept);
    try {
      int status = connection.getResponseCode();
      if (status != 200) throw new IOException("El servidor respondió " + status);
      String type = connection.getContentType();
      Charset charset = StandardCharsets.UTF_8;
      if (type != null && type.toLowerCase().contains("charset=")) {
        try {
          charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim());
        } catch (Exception ignored) {
        }
      }
      StringBuilder text = new StringBuilder();
      try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
          text.append(buffer, 0, read);
          if (text.length() > max) throw new IOException("La respuesta es demasiado grande");
        }
      }
      return text.toString();
    } finally {
      connection.disconnect();
    }
  }
}
