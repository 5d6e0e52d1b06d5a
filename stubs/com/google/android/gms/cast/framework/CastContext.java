// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {
  private static CastContext instance;
  private final Context application;
  private final SessionManager sessions = new SessionManager();

  private CastContext(Context application) { this.application = application; }

  /** One instance for the app. */
  public static synchronized CastContext getSharedInstance(Context context) {
    if (instance == null || instance.application != context.getApplicationContext()) instance = new CastContext(context.getApplicationContext());
    return instance;
  }

  public SessionManager getSessionManager() { return sessions; }

  public MediaRouteSelector getMergedSelector() {
    return new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
  }
}
