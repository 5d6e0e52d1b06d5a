// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
  private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  private CastSession current;

  public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) { listeners.add(listener); }

  public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) { listeners.remove(listener); }

  public CastSession getCurrentCastSession() { return current; }

  /**
   * What a user picking the stand-in device does: a session starts, or when the device can't be
   * reached fails to, and the listeners hear it.
   */
  public CastSession selectDevice(boolean reachable) {
    CastSession session = new CastSession();
    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
    session.connected = reachable;
    if (reachable) current = session;
    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
      if (reachable) listener.onSessionStarted(session, "stand-in");
      else listener.onSessionStartFailed(session, 7);
    }
    return session;
  }

  public void endCurrentSession(boolean stopCasting) {
    CastSession ended = current;
    if (ended == null) return;
    current = null;
    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnding(ended);
    ended.connected = false;
    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) listener.onSessionEnded(ended, 0);
  }
}
