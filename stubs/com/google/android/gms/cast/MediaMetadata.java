// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata {
  public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
  public static final String KEY_TITLE = "title";
  public static final String KEY_ARTIST = "artist";
  final JSONObject values = new JSONObject();

  public MediaMetadata(int type) {
    try {
      values.put("metadataType", type);
    } catch (JSONException ignored) {
    }
  }

  public void putString(String key, String value) {
    try {
      values.put(key, value);
    } catch (JSONException ignored) {
    }
  }
}
