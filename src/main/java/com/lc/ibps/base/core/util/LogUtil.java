package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

public class LogUtil {

    /**
     * Replaces the MDC with the map; null clears it.
     */
    public static void setMDC(Map<String, String> context) {
        if (null == context) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
