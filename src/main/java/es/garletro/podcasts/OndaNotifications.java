/*
 * Gathers new-episode items into a stored "pending" map and turns them into one summary
 * notification. queue adds items and then calls flush. flush drops anything whose program is not
 * followed in the config and enabled for alerts, or whose id is already recorded, posts a
 * notification for the rest, records their ids and empties pending. Both methods are synchronized
 * on the class, so their read-modify-write of the stored keys never interleaves.
 */
package es.garletro.podcasts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OndaNotifications {
  static synchronized void flush(Context c) throws Exception {
    JSONObject config = OndaStore.read(c, "config");
    JSONObject alerts = config.optJSONObject("alerts");
    JSONObject pending = OndaStore.read(c, "pending");
    // With alerts off or missing, pending items are thrown away, not kept for later.
    if (alerts == null || !alerts.optBoolean("enabled")) {
      OndaStore.write(c, "pending", new JSONObject());
      return;
    }
    // During quiet time flush returns with pending untouched, so a later flush can still deliver
    // those items.
    if (OndaRefreshWorker.quiet(alerts)) return;
    JSONObject notified = OndaStore.read(c, "notified");
    JSONArray already = notified.optJSONArray("ids");
    List<String> ids = new ArrayList<>();
    if (already != null) for (int j = 0; j < already.length(); j++) ids.add(already.optString(j));
    JSONArray programs = config.optJSONArray("programs");
    Set<String> followed = new HashSet<>();
    if (programs != null) for (int j = 0; j < programs.length(); j++) followed.add(programs.getJSONObject(j).optString("id"));
    StringBuilder body = new StringBuilder();
    int count = 0;
    for (Iterator<String> keys = pending.keys(); keys.hasNext();) {
      JSONObject e = pending.getJSONObject(keys.next());
      String id = e.optString("id");
      String program = e.optString("programId");
      // An item is skipped if its id was notified before, or if its program is missing from
      // config.programs or from alerts.programs.
      if (ids.contains(id) || !followed.contains(program) || !OndaStore.contains(alerts.optJSONArray("programs"), program)) continue;
      count += 1;
      // Every match counts, but only the first three become body lines. With five matches the
      // title reads "5 novedades en Onda" and the body has three lines.
      if (count <= 3) body.append(e.optString("programTitle")).append(": ").append(e.optString("title")).append("\n");
      ids.add(id);
    }
    if (count > 0) {
      NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("onda-episodes", "Nuevos episodios", NotificationManager.IMPORTANCE_DEFAULT));
      // Without permission nothing is shown, but the ids are still recorded and pending is cleared
      // below, so those episodes are never notified later.
      if (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "onda-episodes") : new Notification.Builder(c);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(4312, b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(count + " novedades en Onda").setContentText(body.toString()).setStyle(new Notification.BigTextStyle().bigText(body.toString())).setContentIntent(open).setAutoCancel(true).build());
      }
    }
    // Only the newest 1000 ids are kept: with 1,250 ids, subList(250, 1250) is stored.
    notified.put("ids", new JSONArray(ids.subList(Math.max(0, ids.size() - 1000), ids.size())));
    OndaStore.write(c, "notified", notified);
    OndaStore.write(c, "pending", new JSONObject());
  }

  static synchronized void queue(Context c, JSONArray items) throws Exception {
    JSONObject pending = OndaStore.read(c, "pending");
    for (int i = 0; i < items.length(); i++) {
      JSONObject e = items.getJSONObject(i);
      // Items are keyed by id, so a repeated id replaces its entry. Once 50 entries exist, every
      // further item is dropped, repeats included. An item without "id" throws before anything is
      // written.
      if (pending.length() < 50) pending.put(e.getString("id"), e);
    }
    OndaStore.write(c, "pending", pending);
    flush(c);
  }
}
