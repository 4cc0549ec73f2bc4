// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback;

import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.BeanUtil;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The REST resource of one model class, under /nameForRestUrl on its adapter.
 */
public class ModelRepository<T extends Model> {

    private final String mNameForRestUrl;
    private final Class<T> mModelClass;
    private Adapter mAdapter;

    public ModelRepository(String nameForRestUrl, Class<T> modelClass) {
        mNameForRestUrl = nameForRestUrl;
        mModelClass = modelClass;
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    /** A new model of this repository, with its properties set from the parameters. */
    public T createObject(Map<String, ?> parameters) {
        try {
            T model = mModelClass.getConstructor().newInstance();
            model.setRepository(this);
            model.setCreationParameters(new HashMap<>(parameters));
            BeanUtil.setProperties(model, parameters);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(mModelClass.getName(), e);
        }
    }

    /** Calls a method of this resource: path is relative to /nameForRestUrl. */
    public void invoke(String verb, String path, Map<String, ?> parameters, Adapter.Callback callback) {
        mAdapter.request(verb, "/" + mNameForRestUrl + path, parameters, callback);
    }

    /** Creates the model on the server (POST) when it has no id yet, else updates it (PUT). */
    void save(final Model model, final VoidCallback callback) {
        String path = model.getId() == null ? "" : "/" + model.getId();
        invoke(model.getId() == null ? "POST" : "PUT", path, model.toMap(), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BeanUtil.setProperties(model, JsonUtil.fromJson(response));
                } catch (JSONException e) {
                    onError(e);
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /** Lists the models that the method at path answers with. */
    public void findAll(String path, Map<String, ?> parameters, final ListCallback<T> callback) {
        invoke("GET", path, parameters, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<T> models = new ArrayList<>();
                try {
                    for (Object item : JsonUtil.fromJson(response)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) item;
                        models.add(createObject(map));
                    }
                } catch (JSONException e) {
                    onError(e);
                    return;
                }
                callback.onSuccess(models);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
