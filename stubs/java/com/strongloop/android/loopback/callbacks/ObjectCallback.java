// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback.callbacks;

public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
