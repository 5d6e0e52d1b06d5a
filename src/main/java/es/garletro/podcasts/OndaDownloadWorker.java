/*
 * Runs one queued download in the background, looking up its task by the "id" input in the stored
 * "tasks" object. Missing or paused tasks end as success without downloading, and the size cap
 * defaults to 512 MiB, which is 536870912 bytes.
 */
package es.garletro.podcasts;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public class OndaDownloadWorker extends Worker {
  public OndaDownloadWorker(Context context, WorkerParameters workerParams) { super(context, workerParams); }
  @Override public ListenableWorker.Result doWork() {
    JSONObject tasks = OndaStore.read(getApplicationContext(), "tasks");
    JSONObject item = tasks.optJSONObject(getInputData().getString("id"));
    if (item == null || "paused".equals(item.optString("status"))) return Result.success();
    try {
      OndaDownloader.download(getApplicationContext(), item, item.optLong("maxBytes", 512L * 1024 * 1024), null);
      return Result.success();
    } catch (Exception e) {
      // The attempt count starts at 0, so runs 0 to 4 retry and the sixth failing run gives up.
      return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
    }
  }
}
