// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A session with the stand-in device: connected until it ends. */
public class CastSession {
  private final RemoteMediaClient client = new RemoteMediaClient();
  boolean connected = true;

  public boolean isConnected() { return connected; }

  public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }
}
