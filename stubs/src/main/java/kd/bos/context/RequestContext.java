package kd.bos.context;

import kd.bos.lang.Lang;

/** Stand-in for the host platform's request context: one fixed user, language zh_CN. */
public class RequestContext {

    /** The fixed user of every request. */
    public static final long USER_ID = 1L;

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return USER_ID;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
