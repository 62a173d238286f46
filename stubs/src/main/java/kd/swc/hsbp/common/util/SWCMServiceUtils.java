package kd.swc.hsbp.common.util;

import remote.Services;

/** Stand-in for the sibling module's calls of other salary apps' services. */
public class SWCMServiceUtils {

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
