package com.peldafen.passenger.data;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Utils {

    private Utils() {
    }

    /** Null, or a text with nothing but white space. */
    public static boolean isNull(Object value) {
        return value == null || (value instanceof CharSequence && value.toString().trim().isEmpty());
    }

    public static void logFireBaseEvent(String name, Bundle params) {
        FirebaseAnalytics.getInstance(Application.getInstance()).logEvent(name, params);
    }

    /**
     * Asks one of Google's web services (directions, places) and returns its JSON answer. It
     * blocks, so it runs off the main thread. query holds names and values in turn.
     */
    public static JSONObject getGoogleJson(String path, String... query) throws IOException, JSONException {
        Uri.Builder uri = Uri.parse(Application.getInstance().getString(R.string.google_api_url) + path).buildUpon();
        for (int i = 0; i + 1 < query.length; i += 2) {
            uri.appendQueryParameter(query[i], query[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
