// Stand-in for the Google Cast SDK (the Play services app and a Cast device, which no machine here
// has): only the members that OndaCastPlugin calls. See README.md.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** The stand-in device plays what it is sent: it keeps the request and reports success. */
public class RemoteMediaClient {
  public MediaLoadRequestData loaded;

  public PendingResult<Result> load(MediaLoadRequestData request) {
    loaded = request;
    return new PendingResult<>(Status.RESULT_SUCCESS);
  }
}
