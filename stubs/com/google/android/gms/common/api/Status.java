// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.common.api;

public final class Status implements Result {
  public static final Status RESULT_SUCCESS = new Status(0);
  private final int code;

  public Status(int code) { this.code = code; }

  public boolean isSuccess() { return code == 0; }

  @Override public Status getStatus() { return this; }
}
