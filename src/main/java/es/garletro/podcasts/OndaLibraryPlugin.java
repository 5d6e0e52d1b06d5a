/*
 * Bridges the web page to the app's stored library, background refresh and episode downloads.
 * configure saves the page's config through OndaStore, then starts or cancels a periodic
 * OndaRefreshWorker depending on whether the config lists any programs; check asks for one extra
 * refresh run. rss, text, download and remove share one background thread, so they run one at a
 * time in call order. download sends "progress" events while it runs, and on failure it passes a
 * task that is not paused to OndaDownloadWorker. pause and resume change both the
 * OndaDownloader.paused set and the stored task status, and carPlaying reaches the page through
 * the static reference to the loaded instance.
 */
package es.garletro.podcasts;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "OndaLibrary")
public class OndaLibraryPlugin extends Plugin {
  /**
   * Set in load and cleared in handleOnDestroy; static callers check it for null first, so their
   * events are dropped while no plugin is loaded.
   */
  static OndaLibraryPlugin active;
  /**
   * A single thread means a long download delays any rss, text or remove call made after it. It is
   * shut down in handleOnDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    active = this;
  }

  @Override
  protected void handleOnDestroy() {
    active = null;
    executor.shutdown();
  }

  static void carPlaying() {
    if (active != null) active.notifyListeners("carPlaying", new JSObject());
  }

  /**
   * With wifi true, work waits for an unmetered network; otherwise any connected network will do.
   * Both cases also wait until storage is not low. Refresh work always passes false, and downloads
   * pass the task's wifiOnly flag.
   */
  static Constraints constraints(boolean wifi) {
    return new Constraints.Builder().setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.CONNECTED).setRequiresStorageNotLow(true).build();
  }

  @PluginMethod
  public void configure(PluginCall call) {
    try {
      JSObject config = call.getObject("config");
      // A missing config, or one whose JSON text is longer than 4,000,000 characters, is rejected
      // before anything is stored; the exception message becomes the rejection text.
      if (config == null || config.toString().length() > 4000000) throw new Exception("Configuración no válida");
      OndaStore.write(getContext(), "config", config);
      // The refresh is enabled only when a "programs" array exists and has at least one entry; a
      // missing or empty array cancels it.
      boolean enabled = config.optJSONArray("programs") != null && config.optJSONArray("programs").length() > 0;
      WorkManager manager = WorkManager.getInstance(getContext());
      if (enabled) {
        // Fifteen minutes is the shortest period WorkManager allows. With KEEP, an already
        // scheduled refresh stays as it is, so calling configure again does not restart its timer.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(OndaRefreshWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints(false)).build();
        manager.enqueueUniquePeriodicWork("onda-refresh", ExistingPeriodicWorkPolicy.KEEP, work);
      } else {
        manager.cancelUniqueWork("onda-refresh");
      }
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public void notify(PluginCall call) {
    try {
      // With no "items" argument an empty array is queued, which still triggers a flush; an item
      // without an "id" makes queue throw, and the call is rejected.
      OndaNotifications.queue(getContext(), call.getArray("items", new JSArray()));
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void rss(PluginCall call) {
    executor.execute(() -> {
      try {
        JSObject value = new JSObject();
        // OndaStore.fetch gets null as its second argument and a limit of 5,000,000; text passes
        // 2,000,000 instead.
        value.put("data", OndaStore.fetch(call.getString("url", ""), null, 5000000));
        call.resolve(value);
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void text(PluginCall call) {
    executor.execute(() -> {
      try {
        JSObject value = new JSObject();
        value.put("data", OndaStore.fetch(call.getString("url", ""), null, 2000000));
        call.resolve(value);
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void check(PluginCall call) {
    // This one-time run has its own unique name, so it never replaces the periodic refresh; with
    // KEEP, repeated calls while a run is pending add nothing.
    WorkManager.getInstance(getContext()).enqueueUniqueWork("onda-refresh-now", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(OndaRefreshWorker.class).setConstraints(constraints(false)).build());
    call.resolve();
  }

  @PluginMethod
  public void snapshot(PluginCall call) {
    JSObject value = new JSObject();
    // downloads and tasks are turned into arrays by OndaStore.array, while updates and status go
    // back as the stored objects.
    value.put("downloads", OndaStore.array(OndaStore.read(getContext(), "downloads")));
    value.put("tasks", OndaStore.array(OndaStore.read(getContext(), "tasks")));
    value.put("updates", OndaStore.read(getContext(), "updates"));
    value.put("status", OndaStore.read(getContext(), "status"));
    call.resolve(value);
  }

  @PluginMethod
  public void download(PluginCall call) {
    executor.execute(() -> {
      try {
        final JSONObject item = call.getObject("item");
        // The default limit is 512 MiB, which is 536,870,912 bytes. optLong, since PluginCall.getLong
        // gives the default for a number that the page's JSON made an Integer.
        long max = call.getData().optLong("maxBytes", 512L * 1024 * 1024);
        // The callback runs on whatever thread the downloader calls it from and sends the item's
        // id with each percent value.
        JSONObject record = OndaDownloader.download(getContext(), item, max, percent -> {
          JSObject value = new JSObject();
          value.put("id", item.optString("id"));
          value.put("progress", percent);
          notifyListeners("progress", value);
        });
        call.resolve(JSObject.fromJSONObject(record));
      } catch (Exception e) {
        String id = call.getObject("item").optString("id");
        JSONObject task = OndaStore.read(getContext(), "tasks").optJSONObject(id);
        // A retry is scheduled only when a stored task exists and its status is not "paused", so a
        // download that pause stopped is not queued again. wifiOnly defaults to true, and the
        // per-id unique name with KEEP stops a second worker for the same id.
        if (task != null && !"paused".equals(task.optString("status"))) {
          WorkManager.getInstance(getContext()).enqueueUniqueWork("onda-download-" + id, ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(OndaDownloadWorker.class).setInputData(new Data.Builder().putString("id", id).build()).setConstraints(constraints(task.optBoolean("wifiOnly", true))).build());
        }
        // The page gets the rejection even when a background retry was scheduled.
        call.reject(e.getMessage(), e);
      }
    });
  }

  @PluginMethod
  public void pause(PluginCall call) {
    try {
      String id = call.getString("id", "");
      // The id goes into the shared in-memory set before the stored status changes; the "paused"
      // status is what download's failure path checks.
      OndaDownloader.paused.add(id);
      JSONObject task = OndaStore.read(getContext(), "tasks").optJSONObject(id);
      if (task != null) {
        task.put("status", "paused");
        OndaStore.task(getContext(), id, task);
      }
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void resume(PluginCall call) {
    try {
      String id = call.getString("id", "");
      // resume uses the same unique work name as download's retry. When no stored task exists,
      // nothing is scheduled, but the call still resolves.
      OndaDownloader.paused.remove(id);
      JSONObject task = OndaStore.read(getContext(), "tasks").optJSONObject(id);
      if (task != null) {
        task.put("status", "waiting");
        OndaStore.task(getContext(), id, task);
        WorkManager.getInstance(getContext()).enqueueUniqueWork("onda-download-" + id, ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(OndaDownloadWorker.class).setInputData(new Data.Builder().putString("id", id).build()).setConstraints(constraints(task.optBoolean("wifiOnly", true))).build());
      }
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    executor.execute(() -> {
      try {
        // Running on the shared thread means removal happens only after any download queued before
        // it has finished.
        OndaStore.remove(getContext(), call.getString("id", ""));
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void stopCar(PluginCall call) {
    // stopPlayback is posted to the UI thread, and the call resolves at once without waiting for
    // it.
    if (OndaCarService.instance != null) getActivity().runOnUiThread(() -> OndaCarService.instance.stopPlayback());
    call.resolve();
  }
}
