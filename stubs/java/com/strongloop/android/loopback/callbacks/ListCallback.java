// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback.callbacks;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
