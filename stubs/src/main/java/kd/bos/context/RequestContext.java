// Stand-in for the platform's RequestContext: the signed-in user, set by the host (one per JVM).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private volatile long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static void setUserId(long userId) {
        CURRENT.userId = userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }
}
