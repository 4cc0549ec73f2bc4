// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.remoting.adapters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends a call to a server and answers its callback on the main thread.
 */
public abstract class Adapter {

    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable t);
    }

    public abstract static class JsonObjectCallback implements Callback {

        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(String response) {
            try {
                onSuccess(new JSONObject(response));
            } catch (JSONException e) {
                onError(e);
            }
        }
    }

    public abstract static class JsonArrayCallback implements Callback {

        public abstract void onSuccess(JSONArray response);

        @Override
        public void onSuccess(String response) {
            try {
                onSuccess(new JSONArray(response));
            } catch (JSONException e) {
                onError(e);
            }
        }
    }

    /**
     * Calls path with verb; GET and DELETE send the parameters in the query, others as a JSON body.
     */
    public abstract void request(String verb, String path, Map<String, ?> parameters, Callback callback);
}
