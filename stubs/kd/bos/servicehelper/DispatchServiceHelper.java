// Stand-in for the platform's micro-service dispatcher: service objects registered by name, their
// methods called by reflection. An unregistered service throws.
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        // cloudId and appId are ignored here and the service is found by name alone; the
        // platform's dispatcher uses them to reach that app's service.
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException("service not found: " + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException(serviceName + "." + methodName + ": " + e.getMessage());
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
                }
            }
        }
        throw new KDBizException("method not found: " + serviceName + "." + methodName);
    }
}
