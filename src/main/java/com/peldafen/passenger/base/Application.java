/*
 * Keeps the running application in a static field, builds the shared Backend at start-up, and
 * reads and writes the private "passenger" preferences, where each key is the text of the string
 * resource whose id is passed in.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldafen.passenger.data.managers.Backend;

/**
 * The app: it sets up the backend and keeps the preferences, keyed by string resource ids.
 */
public class Application extends android.app.Application {

    private static Application sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Backend.init, so the static helpers work from here on; each of them reads
        // sInstance and needs onCreate to have run.
        sInstance = this;
        Backend.init(this);
    }

    public static Application getInstance() {
        return sInstance;
    }

    private static SharedPreferences getPreferences() {
        return sInstance.getSharedPreferences("passenger", Context.MODE_PRIVATE);
    }

    public static void setPrefBoolean(int key, boolean value) {
        getPreferences().edit().putBoolean(sInstance.getString(key), value).apply();
    }

    public static void setPrefString(int key, String value) {
        getPreferences().edit().putString(sInstance.getString(key), value).apply();
    }

    public static String getPrefString(int key, String defaultValue) {
        return getPreferences().getString(sInstance.getString(key), defaultValue);
    }
}
