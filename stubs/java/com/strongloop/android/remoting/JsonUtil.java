// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.remoting;

import com.strongloop.android.loopback.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtil {

    /** Maps and models become JSONObjects, collections JSONArrays, null JSONObject.NULL. */
    public static Object toJson(Object object) throws JSONException {
        if (object == null) {
            return JSONObject.NULL;
        } else if (object instanceof Model) {
            return toJson(((Model) object).toMap());
        } else if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        } else if (object instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) object) {
                json.put(toJson(item));
            }
            return json;
        }
        return object;
    }

    public static List<Object> fromJson(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJsonValue(json.get(i)));
        }
        return list;
    }

    public static HashMap<String, Object> fromJson(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return fromJson((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
