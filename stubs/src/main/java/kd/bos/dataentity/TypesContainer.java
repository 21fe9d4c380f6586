// Stand-in for the platform's type container: one instance per class name, made by its no-arg constructor.
package kd.bos.dataentity;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TypesContainer {

    private static final ConcurrentMap<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The instance is made outside any lock (its class initialisation may ask for other
     * instances); when two threads race, both get the one that was registered first.
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance != null) {
            return instance;
        }
        Object created = create(className);
        Object previous = INSTANCES.putIfAbsent(className, created);
        return previous != null ? previous : created;
    }

    private static Object create(String className) {
        try {
            Class<?> type = Class.forName(className);
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot create an instance of " + className, e);
        }
    }
}
