package com.lc.ibps.base.datasource.dynamic;

/**
 * The data source alias and DB type that the current thread uses.
 */
public class DbContextHolder {

    /**
     * Alias of the data source built from spring.datasource.*.
     */
    public static final String DEFAULT_DATASOURCE = "dataSource_Default";

    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();
    private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

    public static void setDataSource(String alias, String dbType) {
        DATA_SOURCE.set(alias);
        DB_TYPE.set(dbType);
    }

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    public static String getDbType() {
        return DB_TYPE.get();
    }
}
