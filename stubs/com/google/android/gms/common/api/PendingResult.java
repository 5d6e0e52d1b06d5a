// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.common.api;

/** A result that is already known; the callback hears it at once. */
public class PendingResult<R extends Result> {
  private final R result;

  public PendingResult(R result) { this.result = result; }

  public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(result); }
}
