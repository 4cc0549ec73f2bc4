// Stand-in for Google Play services' API client (not served here; the real client needs the Play services app).
// Connecting needs no service here, so it connects at once.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context mContext;
    private boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {

        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext.getApplicationContext());
        }
    }
}
