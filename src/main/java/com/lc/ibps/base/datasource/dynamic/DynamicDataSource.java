/*
 * Keeps a growing map from alias to data source, seeded in the constructor from
 * spring.datasource.*. AbstractRoutingDataSource resolves each connection request against that map
 * using the alias the thread holds.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * Routes to the data source whose alias the thread holds in DbContextHolder; the default one otherwise.
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * The same map instance is handed to setTargetDataSources, so later puts take effect once
     * afterPropertiesSet re-resolves it.
     */
    private final Map<Object, Object> dataSources = new ConcurrentHashMap<>();

    public DynamicDataSource(Environment env) {
        // This must come before the first addDataSource, because afterPropertiesSet there needs
        // the target map to be set.
        setTargetDataSources(dataSources);
        addDataSource(DbContextHolder.DEFAULT_DATASOURCE, env.getProperty("spring.datasource.url"),
                env.getProperty("spring.datasource.username"), env.getProperty("spring.datasource.password"));
        setDefaultTargetDataSource(dataSources.get(DbContextHolder.DEFAULT_DATASOURCE));
    }

    /**
     * Registers a data source under the alias, unless one already is.
     */
    public synchronized void addDataSource(String alias, String url, String username, String password) {
        if (!dataSources.containsKey(alias)) {
            // An alias already present keeps its first URL and credentials, so a later call with
            // other values changes nothing.
            dataSources.put(alias, DataSourceBuilder.create().url(url).username(username).password(password).build());
            // Rebuilds the resolved lookup map so the new alias can be routed to; without this the
            // router would not find it.
            afterPropertiesSet();
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // A thread that never set an alias returns null here, and the router then uses the default
        // target.
        return DbContextHolder.getDataSource();
    }
}
