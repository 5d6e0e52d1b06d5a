// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

/** What a device is asked to play; toJson is what the stand-in device shows it plays. */
public class MediaLoadRequestData {
  private final JSONObject values = new JSONObject();

  public JSONObject toJson() { return values; }

  public static class Builder {
    private final MediaLoadRequestData request = new MediaLoadRequestData();

    private Builder put(String key, Object value) {
      try {
        request.values.put(key, value);
      } catch (JSONException ignored) {
      }
      return this;
    }

    public Builder setMediaInfo(MediaInfo media) { return put("media", media.values); }

    public Builder setAutoplay(boolean autoplay) { return put("autoplay", autoplay); }

    public Builder setCurrentTime(long milliseconds) { return put("currentTime", milliseconds); }

    public MediaLoadRequestData build() { return request; }
  }
}
