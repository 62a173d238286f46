package remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the platform's remote service calls between apps: the service "IXxxService" of
 * app "app" is the class remote.app.XxxService here, a small replacement of the other app's
 * service; the method is found by name and argument count.
 */
public final class Services {

    private Services() {
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        try {
            Class<?> type = Class.forName("remote." + app + "." + service.substring(1));
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " in " + type.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + app + "/" + service, e);
        }
    }
}
