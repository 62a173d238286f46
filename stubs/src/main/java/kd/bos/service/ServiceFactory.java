package kd.bos.service;

/** Stand-in for the host platform's service factory: a new instance of the (stand-in) service class. */
public class ServiceFactory {

    public static Object getService(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
