// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.loopback;

import com.strongloop.android.loopback.callbacks.VoidCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A model with an id, the parameters it was created from and the repository that saves it.
 * Its JSON form is its creation parameters overlaid with the values of its subclass' getters.
 */
public class Model {

    private Object id;
    private Map<String, Object> creationParameters = new HashMap<>();
    private ModelRepository<? extends Model> repository;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Map<String, Object> getCreationParameters() {
        return creationParameters;
    }

    public void setCreationParameters(Map<String, Object> creationParameters) {
        this.creationParameters = creationParameters;
    }

    public ModelRepository<? extends Model> getRepository() {
        return repository;
    }

    public void setRepository(ModelRepository<? extends Model> repository) {
        this.repository = repository;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(creationParameters);
        for (Method method : getClass().getMethods()) {
            String name = method.getName();
            Class<?> owner = method.getDeclaringClass();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                    || owner == Object.class || (owner == Model.class && !name.equals("getId"))) {
                continue;
            }
            try {
                map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        return map;
    }

    public void save(VoidCallback callback) {
        repository.save(this, callback);
    }
}
