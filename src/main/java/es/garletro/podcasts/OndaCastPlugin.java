/*
 * Lets the web layer cast an audio stream to a Cast receiver through two calls, open and
 * disconnect, both run on the UI thread. open checks the URL, stores the media object in pending,
 * registers the session listener the first time, and then loads the media at once if a session is
 * connected or shows the device chooser otherwise. When a session starts or resumes, the listener
 * calls send, which takes pending and loads it with autoplay. Outcomes reach JavaScript as
 * "loaded" and "status" events rather than through the call result.
 */
package es.garletro.podcasts;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.net.URI;

@CapacitorPlugin(name = "OndaCast")
public class OndaCastPlugin extends Plugin {
  /**
   * Created lazily by the first open call; while null, the listener was never registered, so
   * disconnect and handleOnDestroy have nothing to undo.
   */
  private CastContext cast;
  /**
   * Media waiting for a session; send clears it once taken and disconnect clears it too, so a
   * later session start loads nothing stale.
   */
  private JSObject pending;
  private final SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
    @Override public void onSessionStarted(CastSession session, String id) { send(session); }
    @Override public void onSessionResumed(CastSession session, boolean suspended) { send(session); }
    @Override public void onSessionStarting(CastSession session) {}
    @Override public void onSessionStartFailed(CastSession session, int error) { status("No se pudo conectar al dispositivo"); }
    @Override public void onSessionEnding(CastSession session) {}
    @Override public void onSessionEnded(CastSession session, int error) { status("Conexión Cast finalizada"); }
    @Override public void onSessionResuming(CastSession session, String id) {}
    @Override public void onSessionResumeFailed(CastSession session, int error) { status("No se pudo recuperar Cast"); }
    @Override public void onSessionSuspended(CastSession session, int cause) { status("Conexión Cast interrumpida"); }
  };
  private void status(String message) {
    JSObject v = new JSObject(); v.put("message", message); notifyListeners("status", v);
  }
  private void send(CastSession session) {
    // Without a media client, pending is kept so a later session callback can still load it.
    if (pending == null || session == null) return;
    try {
      RemoteMediaClient client = session.getRemoteMediaClient();
      if (client == null) return;
      // Cleared before loading so that a second start or resume callback cannot load the same item
      // twice.
      JSObject value = pending; pending = null;
      MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
      metadata.putString(MediaMetadata.KEY_TITLE, value.optString("title", "Onda"));
      metadata.putString(MediaMetadata.KEY_ARTIST, value.optString("artist", "Onda"));
      MediaInfo media = new MediaInfo.Builder(value.getString("url"))
        .setContentType(value.optString("type", "audio/mpeg"))
        .setStreamType(value.optBoolean("live") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
        .setMetadata(metadata).build();
      // position is in seconds and is turned into milliseconds, so 12.5 becomes a start time of
      // 12500.
      client.load(new MediaLoadRequestData.Builder().setMediaInfo(media).setAutoplay(true)
        .setCurrentTime((long) (value.optDouble("position", 0) * 1000)).build())
        .setResultCallback(result -> { JSObject v = new JSObject(); v.put("success", result.getStatus().isSuccess()); notifyListeners("loaded", v); if (!result.getStatus().isSuccess()) status("El receptor no puede reproducir esta señal"); });
    } catch (Exception e) { status("El receptor no permite reproducir este audio"); }
  }
  @PluginMethod public void open(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        JSObject value = call.getObject("media");
        String url = value.getString("url");
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) throw new Exception("Cast necesita la URL pública HTTPS del proveedor");
        pending = value;
        // The shared context and listener are set up once and reused by later calls.
        if (cast == null) {
          cast = CastContext.getSharedInstance(getContext());
          cast.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        }
        CastSession s = cast.getSessionManager().getCurrentCastSession();
        // With no connected session, the chooser is shown and the pending media is loaded by
        // onSessionStarted after the user picks a device.
        if (s != null && s.isConnected()) send(s);
        else { MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(getActivity()); dialog.setRouteSelector(cast.getMergedSelector()); dialog.show(); }
        // Resolves before playback starts, so callers learn the result from the "loaded" event.
        call.resolve();
      } catch (Exception e) { call.reject("Cast no está disponible en este dispositivo: " + e.getMessage()); }
    });
  }
  @PluginMethod public void disconnect(PluginCall call) {
    getActivity().runOnUiThread(() -> { if (cast != null) cast.getSessionManager().endCurrentSession(true); pending = null; call.resolve(); });
  }
  @Override protected void handleOnDestroy() {
    if (cast != null) cast.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
  }
}
