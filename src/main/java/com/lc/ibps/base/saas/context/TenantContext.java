package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import java.util.Map;

/**
 * The tenant that the current thread works for.
 */
public class TenantContext {

    private static final ThreadLocal<Object> FORCE_TENANT = new ThreadLocal<>();

    public static void forceTenantObject(Object tenant) {
        FORCE_TENANT.set(tenant);
    }

    public static void clearForceTenantObject() {
        FORCE_TENANT.remove();
    }

    /**
     * The forced tenant's data source alias while one is forced, else the default alias.
     */
    public static String getTenantDsAlias() {
        Object tenant = FORCE_TENANT.get();
        if (tenant instanceof Map && null != ((Map<?, ?>) tenant).get("ds_alias")) {
            return ((Map<?, ?>) tenant).get("ds_alias").toString();
        }
        return DbContextHolder.DEFAULT_DATASOURCE;
    }
}
