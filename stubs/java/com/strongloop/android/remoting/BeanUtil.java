// Stand-in for the LoopBack Android client (not served here): a small replacement doing REST calls over HTTP and JSON.
package com.strongloop.android.remoting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Sets an object's properties through its setters. Numbers are converted to the setter's numeric
 * type, and maps become objects of the setter's type; values that fit no setter are left out.
 */
public final class BeanUtil {

    private static final Object NO_FIT = new Object();

    public static void setProperties(Object object, Map<String, ?> properties) {
        for (Map.Entry<String, ?> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key.isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : object.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterTypes().length != 1) {
                    continue;
                }
                Object value = convert(entry.getValue(), method.getParameterTypes()[0]);
                if (value != NO_FIT) {
                    try {
                        method.invoke(object, value);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(setter, e);
                    }
                    break;
                }
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Map && !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && !type.getName().startsWith("java.")) {
            try {
                Object bean = type.getConstructor().newInstance();
                @SuppressWarnings("unchecked")
                Map<String, ?> map = (Map<String, ?>) value;
                setProperties(bean, map);
                return bean;
            } catch (ReflectiveOperationException e) {
                return NO_FIT;
            }
        }
        return NO_FIT;
    }
}
