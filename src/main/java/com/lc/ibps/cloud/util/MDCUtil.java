package com.lc.ibps.cloud.util;

import java.util.UUID;

import org.slf4j.MDC;

public class MDCUtil {

    /**
     * Puts a fresh trace id into the MDC; the log pattern shows it.
     */
    public static void setDefaultMDC() {
        MDC.put("traceId", UUID.randomUUID().toString().replace("-", ""));
    }
}
