// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback.callbacks;

public interface VoidCallback {
    void onSuccess();

    void onError(Throwable t);
}
