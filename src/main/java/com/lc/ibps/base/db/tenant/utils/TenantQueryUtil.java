package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class TenantQueryUtil {

    /**
     * The passed tenants that have a schema for the provider, with their id and code.
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> findAllPassed(String providerId) {
        return new ArrayList<>(AppUtil.getBean(JdbcTemplate.class).queryForList(
                "select t.id, t.code from saas_tenant t join saas_schema s on s.tenant_id = t.id where t.status = ? and s.provider_id = ?",
                "passed", providerId));
    }

    /**
     * The tenant, with its data source alias for this service.
     */
    public static Map<String, Object> get(String id) {
        return AppUtil.getBean(JdbcTemplate.class).queryForMap(
                "select t.id, t.code, s.ds_alias from saas_tenant t left join saas_schema s on s.tenant_id = t.id and s.provider_id = ? where t.id = ?",
                TenantUtil.getProviderId(), id);
    }
}
