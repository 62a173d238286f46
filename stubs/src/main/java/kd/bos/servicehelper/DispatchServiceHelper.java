package kd.bos.servicehelper;

import remote.Services;

/** Stand-in for the host platform's calls of other apps' services. */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
