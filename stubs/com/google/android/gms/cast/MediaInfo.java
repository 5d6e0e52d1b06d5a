// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo {
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;
  final JSONObject values = new JSONObject();

  public static class Builder {
    private final MediaInfo info = new MediaInfo();

    public Builder(String contentId) { put("contentId", contentId); }

    private Builder put(String key, Object value) {
      try {
        info.values.put(key, value);
      } catch (JSONException ignored) {
      }
      return this;
    }

    public Builder setContentType(String type) { return put("contentType", type); }

    public Builder setStreamType(int type) { return put("streamType", type == STREAM_TYPE_LIVE ? "LIVE" : "BUFFERED"); }

    public Builder setMetadata(MediaMetadata metadata) { return put("metadata", metadata.values); }

    public MediaInfo build() { return info; }
  }
}
