/*
 * Resolves tenant settings from properties and from the saas_schema table. TenantSchemaUtil maps a
 * tenant and provider to a data source alias and registers that alias with DynamicDataSource, so
 * routing to it works.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class TenantUtil {

    public static boolean isTenantEnabled() {
        // An absent property means false, and so does any value other than "true" in any letter
        // case.
        return Boolean.parseBoolean(AppUtil.getProperty("tenant.enabled", "false"));
    }

    /**
     * This service's id among the tenants' providers.
     */
    public static String getProviderId() {
        // The provider id is therefore the value of spring.application.name.
        return AppUtil.getApplicationName();
    }

    public static class TenantSchemaUtil {

        /**
         * Alias of the tenant's schema for the provider, its data source registered on first use;
         * empty when there is none.
         */
        public static String getRealDsAlias(String tenantId, String providerId) {
            List<Map<String, Object>> schemas = AppUtil.getBean(JdbcTemplate.class).queryForList(
                    "select ds_alias, url, username, password from saas_schema where tenant_id = ? and provider_id = ?", tenantId, providerId);
            if (schemas.isEmpty()) {
                return "";
            }
            // When several schemas match, only the first row is used.
            Map<String, Object> schema = schemas.get(0);
            String alias = (String) schema.get("ds_alias");
            // addDataSource ignores an alias that is already registered, so repeated calls reuse
            // the first registration.
            AppUtil.getBean(DynamicDataSource.class).addDataSource(alias, (String) schema.get("url"),
                    (String) schema.get("username"), (String) schema.get("password"));
            return alias;
        }
    }
}
