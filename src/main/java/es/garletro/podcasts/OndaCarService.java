package es.garletro.podcasts;

import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OndaCarService extends MediaLibraryService {
    static OndaCarService instance;
    private ExoPlayer player;
    private MediaLibrarySession session;
    private Handler timer = new Handler(Looper.getMainLooper());
    private LoudnessEnhancer voice;
    private boolean introPending;
    // Skips the configured outro of the playing episode, checked every 500 ms.
    private final Runnable tick = new Runnable() {
        public void run() {
            if (player != null && player.isPlaying()) {
                JSONObject p = preferences();
                long duration = player.getDuration();
                long outro = p.optLong("outro", 0) * 1000;
                if (outro > 0 && duration > p.optLong("intro", 0) * 1000 + outro + 1000 && player.getCurrentPosition() >= duration - outro) {
                    if (player.hasNextMediaItem()) player.seekToNextMediaItem();
                    else player.pause();
                }
            }
            timer.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            public void onIsPlayingChanged(boolean playing) {
                if (playing) {
                    OndaLibraryPlugin.carPlaying();
                    stopService(new Intent(OndaCarService.this, OndaPlaybackService.class));
                }
            }

            public void onAudioSessionIdChanged(int id) {
                if (voice != null) voice.release();
                voice = null;
                if (id > 0) try {
                    voice = new LoudnessEnhancer(id);
                    voice.setTargetGain(300);
                    voice.setEnabled(preferences().optBoolean("voice", false));
                } catch (Exception ignored) {
                }
            }

            public void onMediaItemTransition(MediaItem item, int reason) {
                JSONObject p = preferences();
                player.setPlaybackSpeed((float) Math.max(0.75, Math.min(2.0, p.optDouble("rate", 1))));
                player.setSkipSilenceEnabled(p.optBoolean("silence", false));
                introPending = true;
                if (voice != null) {
                    try {
                        voice.setEnabled(p.optBoolean("voice", false));
                    } catch (Exception ignored) {
                    }
                }
            }

            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && introPending) {
                    introPending = false;
                    long intro = preferences().optLong("intro", 0) * 1000;
                    if (intro > 0 && player.getCurrentPosition() < intro && player.getDuration() > intro)
                        player.seekTo(intro);
                }
            }
        });
        session = new MediaLibrarySession.Builder(this, player, new MediaLibrarySession.Callback() {
            public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession s, MediaSession.ControllerInfo browser, @Nullable MediaLibraryService.LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofItem(folder("root", "Onda"), params));
            }

            public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession s, MediaSession.ControllerInfo browser, String parent, int page, int pageSize, @Nullable MediaLibraryService.LibraryParams params) {
                List<MediaItem> all = children(parent);
                int from = (int) Math.min(all.size(), Math.max(0, (long) page * pageSize));
                int to = (int) Math.min(all.size(), (long) from + Math.max(0, pageSize));
                return Futures.immediateFuture(LibraryResult.ofItemList(all.subList(from, to), params));
            }

            public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession s, MediaSession.ControllerInfo browser, String id) {
                MediaItem item = resolve(id);
                return Futures.immediateFuture(item == null ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE) : LibraryResult.ofItem(item, null));
            }

            public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s, MediaSession.ControllerInfo controller, List<MediaItem> items) {
                List<MediaItem> resolved = new ArrayList<>();
                for (MediaItem requested : items) {
                    MediaItem item = resolve(requested.mediaId);
                    if (item != null) resolved.add(item);
                }
                return Futures.immediateFuture(resolved);
            }
        }).build();
        timer.post(tick);
    }

    @Nullable
    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) {
        return session;
    }

    private JSONObject preferences() {
        MediaItem item = player.getCurrentMediaItem();
        if (item == null) return new JSONObject();
        try {
            JSONArray programs = OndaStore.read(this, "config").optJSONArray("programs");
            if (programs != null) for (int i = 0; i < programs.length(); i++) {
                JSONObject p = programs.getJSONObject(i);
                JSONArray rows = OndaStore.read(this, "updates").optJSONArray(p.optString("id"));
                if (rows == null) rows = p.optJSONArray("episodes");
                if (rows != null) for (int j = 0; j < rows.length(); j++) {
                    if (item.mediaId.equals(rows.getJSONObject(j).optString("id")))
                        return p.optJSONObject("preferences") != null ? p.optJSONObject("preferences") : new JSONObject();
                }
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    @Override
    public void onDestroy() {
        instance = null;
        timer.removeCallbacks(tick);
        if (voice != null) voice.release();
        if (session != null) {
            session.release();
            player.release();
        }
        super.onDestroy();
    }

    public void stopPlayback() {
        player.pause();
    }

    private MediaItem folder(String id, String title) {
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build()).build();
    }

    private MediaItem item(JSONObject e) {
        String id = e.optString("id"), url = e.optString("audioUrl");
        JSONObject saved = OndaStore.read(this, "downloads").optJSONObject(id);
        if (saved == null) {
            JSONArray legacy = OndaStore.read(this, "config").optJSONArray("legacy");
            if (legacy != null) {
                for (int i = 0; i < legacy.length(); i++) {
                    JSONObject record = legacy.optJSONObject(i);
                    if (record != null && id.equals(record.optString("id")) && record.optString("path").startsWith("downloads/") && !record.optString("path").contains(".."))
                        try {
                            saved = record;
                            saved.put("nativePath", new File(getFilesDir(), record.optString("path")).getAbsolutePath());
                        } catch (Exception ignored) {
                        }
                }
            }
        }
        if (saved != null && new File(saved.optString("nativePath")).isFile())
            url = Uri.fromFile(new File(saved.optString("nativePath"))).toString();
        return new MediaItem.Builder().setMediaId(id).setUri(url).setMediaMetadata(new MediaMetadata.Builder().setTitle(e.optString("title")).setArtist(e.optString("artist", e.optString("programTitle", "Onda"))).setIsPlayable(true).setIsBrowsable(false).build()).build();
    }

    private List<MediaItem> children(String parent) {
        List<MediaItem> out = new ArrayList<>();
        JSONObject c = OndaStore.read(this, "config");
        try {
            if ("root".equals(parent)) {
                out.add(folder("podcasts", "Programas seguidos"));
                out.add(folder("radios", "Radios favoritas"));
                out.add(folder("downloads", "Descargas"));
            } else if ("downloads".equals(parent)) {
                JSONArray rows = OndaStore.array(OndaStore.read(this, "downloads"));
                for (int i = 0; i < rows.length(); i++) out.add(item(rows.getJSONObject(i)));
                JSONArray legacy = c.optJSONArray("legacy");
                if (legacy != null) for (int i = 0; i < legacy.length(); i++) out.add(item(legacy.getJSONObject(i)));
            } else if ("radios".equals(parent)) {
                JSONArray radios = c.optJSONArray("radios");
                if (radios != null) for (int i = 0; i < radios.length(); i++) out.add(item(radios.getJSONObject(i)));
            } else {
                JSONArray programs = c.optJSONArray("programs");
                JSONObject updates = OndaStore.read(this, "updates");
                if (programs != null)
                    for (int i = 0; i < programs.length(); i++) {
                        JSONObject p = programs.getJSONObject(i);
                        if ("podcasts".equals(parent)) out.add(folder(p.getString("id"), p.optString("title")));
                        else if (parent.equals(p.optString("id"))) {
                            JSONArray episodes = updates.optJSONArray(parent);
                            if (episodes == null) episodes = p.optJSONArray("episodes");
                            if (episodes != null)
                                for (int j = 0; j < episodes.length(); j++) out.add(item(episodes.getJSONObject(j)));
                        }
                    }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private MediaItem resolve(String id) {
        for (MediaItem item : children("radios")) if (id.equals(item.mediaId)) return item;
        for (MediaItem item : children("downloads")) if (id.equals(item.mediaId)) return item;
        for (MediaItem folder : children("podcasts"))
            for (MediaItem item : children(folder.mediaId)) if (id.equals(item.mediaId)) return item;
        return null;
    }
}
