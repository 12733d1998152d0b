package com.lc.ibps.base.web.context;

/**
 * Values of the current request, bound to the thread.
 */
public class ContextUtil {

    private static final ThreadLocal<String> CURRENT_URI = new ThreadLocal<>();
    private static final ThreadLocal<String> CURRENT_USER_IP = new ThreadLocal<>();

    public static void setCurrentUri(String uri) {
        CURRENT_URI.set(uri);
    }

    public static void setCurrentUserIp(String ip) {
        CURRENT_USER_IP.set(ip);
    }
}
