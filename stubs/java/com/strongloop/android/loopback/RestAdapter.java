// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the REST server at url on a background thread and answers on the main thread. An answer
 * with an HTTP error status reaches onError as errorFor(status, body).
 */
public class RestAdapter extends Adapter {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mUrl;

    public RestAdapter(Context context, String url) {
        // The context argument is ignored in this stub, whereas the LoopBack client's RestAdapter
        // keeps it.
        mUrl = url;
    }

    @Override
    public void request(final String verb, final String path, final Map<String, ?> parameters, final Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                boolean inQuery = "GET".equals(verb) || "DELETE".equals(verb);
                Uri.Builder uri = Uri.parse(mUrl + path).buildUpon();
                if (inQuery && parameters != null) {
                    for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                        uri.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
                connection.setRequestMethod(verb);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                if (!inQuery) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(JsonUtil.toJson(parameters).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                final int status = connection.getResponseCode();
                final String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                connection.disconnect();
                mMainHandler.post(() -> {
                    if (status >= 400) {
                        callback.onError(errorFor(status, body));
                    } else {
                        callback.onSuccess(body);
                    }
                });
            } catch (IOException | JSONException e) {
                mMainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /** The error handed to callbacks for an HTTP error status; apps may give their own. */
    protected Throwable errorFor(int statusCode, String body) {
        return new IOException("HTTP " + statusCode + ": " + body);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
