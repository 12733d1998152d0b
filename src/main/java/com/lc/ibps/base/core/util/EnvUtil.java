/*
 * Reads a property converted to the target type, falling back to the default when it is absent.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

public class EnvUtil {

    public static <T> T getProperty(Environment env, String key, Class<T> targetType, T defaultValue) {
        return env.getProperty(key, targetType, defaultValue);
    }
}
