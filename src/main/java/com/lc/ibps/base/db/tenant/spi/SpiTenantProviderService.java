package com.lc.ibps.base.db.tenant.spi;

import java.util.List;
import java.util.Map;

/**
 * Supplies the tenant providers; implementations are found with java.util.ServiceLoader.
 */
public interface SpiTenantProviderService {

    boolean isDefault();

    /**
     * The providers, each a map holding its "providerId".
     */
    List<Map<String, String>> loadProviders();
}
