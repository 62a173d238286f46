package kd.bos.context;

/** Stand-in for the host platform's request context: one fixed user and org, language zh_CN. */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }
}
