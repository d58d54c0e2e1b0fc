/*
 * Looks up classes, fields and no-argument methods by name through reflection and keeps them in
 * concurrent maps for later calls. Access goes through wrappers that turn failures into null or 0
 * instead of exceptions. Cache keys are int hash codes of the name, or sums with the class name's
 * hash, rather than the strings themselves. Only successful lookups are cached, so a missing
 * member is searched again on every call.
 */
package app.capture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionCache {
    private static Map<Integer, Field> fieldCache = new ConcurrentHashMap<>();
    private static Map<Integer, Class> classCache = new ConcurrentHashMap<>();
    private static Map<Integer, Method> methodCache = new ConcurrentHashMap<>();

    /**
     * Plain int addition, which wraps on overflow without error. The sum does not depend on the
     * order of the two parts.
     */
    private static int cacheKey(String fieldName, Class clazz) {
        return fieldName.hashCode() + clazz.getName().hashCode();
    }

    /**
     * Class.forName failures are swallowed and not cached, so a missing class returns null and is
     * retried on each call.
     */
    public static Class findClass(String className) {
        int classNameHash = className.hashCode();
        Class result = classCache.get(classNameHash);
        if (result == null) {
            try {
                result = Class.forName(className);
                classCache.put(classNameHash, result);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * findMethod only finds methods with no parameters, so passing args makes invoke fail, and the
     * swallowed failure returns null. Null is also returned for a missing method, a void method or
     * one that throws. The object must be non-null, because the lookup calls getClass on it
     * outside any catch.
     */
    public static Object callMethod(Object object, String methodName, Object... args) {
        Method method = findMethod(methodName, object);
        if (method == null) {
            return null;
        }

        Object result = null;

        try {
            result = method.invoke(object, args);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * A null object or missing field returns null, since the NullPointerException is caught here.
     * setAccessible allows reading private and inherited fields.
     */
    public static Object getFieldValue(String name, Object object) {
        try {
            Field field = findField(name, object.getClass());
            if (field == null) {
                return null;
            }

            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ignored) {
            return null;
        }

    }

    private static void cacheField(String fieldName, Class clazz, Field field) {
        fieldCache.put(cacheKey(fieldName, clazz), field);
    }

    /**
     * Field.get boxes a primitive int field to Integer, so both int and Integer fields work. A
     * missing field, a null value or any non-Integer value all give 0, which can't be told apart
     * from a real 0.
     */
    public static int getIntFieldValue(String name, Object object) {
        try {
            Field field = findField(name, object.getClass());
            if (field == null) {
                return 0;
            }

            field.setAccessible(true);
            Object value = field.get(object);
            return !(value instanceof Integer) ? 0 : (Integer) value;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Walks from clazz up the superclass chain, stopping before Object, and the first match wins,
     * so a subclass field hides a parent field of the same name. The hit is cached under the
     * starting class, so lookups from a subclass and from its parent get separate entries.
     */
    public static Field findField(String fieldName, Class clazz) {
        Field field = getCachedField(fieldName, clazz);
        if (field != null) {
            return field;
        }

        for (Class current = clazz; current != Object.class; current = current.getSuperclass()) {
            Field[] fields = current.getDeclaredFields();
            int count = fields.length;

            for (int i = 0; i < count; ++i) {
                field = fields[i];
                if (fieldName.equals(field.getName())) {
                    cacheField(fieldName, clazz, field);
                    return field;
                }
            }
        }

        return null;
    }

    private static Field getCachedField(String fieldName, Class clazz) {
        return fieldCache.get(cacheKey(fieldName, clazz));
    }

    public static Method findMethod(String methodName, Object object) {
        return findMethodInClass(methodName, object.getClass());
    }

    /**
     * getMethod tries public methods, inherited ones included, first. getDeclaredMethod then
     * covers non-public methods declared on this class only. setAccessible runs only on a fresh
     * lookup and stays set on the cached Method, so cache hits return early without it.
     */
    public static Method findMethodInClass(String methodName, Class clazz) {
        int methodHash = methodName.hashCode() + clazz.getName().hashCode();
        Method result = methodCache.get(methodHash);
        if (result != null) {
            return result;
        }

        try {
            result = clazz.getMethod(methodName);
            methodCache.put(methodHash, result);
        } catch (Exception ignored) {

        }

        if (result == null) {
            try {
                result = clazz.getDeclaredMethod(methodName);
                methodCache.put(methodHash, result);
            } catch (Exception ignored) {

            }
        }

        if (result != null) {
            try {
                result.setAccessible(true);
            } catch (Exception ignored) {

            }
        }

        return result;
    }
}
