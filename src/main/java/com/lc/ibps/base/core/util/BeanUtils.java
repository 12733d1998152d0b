package com.lc.ibps.base.core.util;

import org.springframework.util.ObjectUtils;

public class BeanUtils {

    /**
     * True for null, an empty string, collection, map or array.
     */
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
