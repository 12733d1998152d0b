package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

public class DbUtil {

    /**
     * The thread's DB type, else the one the default JDBC URL names (jdbc:TYPE:...).
     */
    public static String getCurDBtype() {
        String dbType = DbContextHolder.getDbType();
        if (StringUtil.isNotBlank(dbType)) {
            return dbType;
        }
        return AppUtil.getProperty("spring.datasource.url").split(":")[1];
    }
}
