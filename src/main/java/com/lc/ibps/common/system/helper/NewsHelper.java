/*
 * Expires outdated news on demand: a single update flips published rows whose expired_time is
 * before now to expired. The update is skipped when the switch is off.
 */
package com.lc.ibps.common.system.helper;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

public class NewsHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewsHelper.class);

    /**
     * Marks published news whose expiry time has passed as expired, when auto.handle.expired.news.open is on.
     */
    public static void handleExpiredNews(Environment env) {
        // The switch defaults to true, so an absent property still runs the update.
        if (!EnvUtil.getProperty(env, "auto.handle.expired.news.open", Boolean.class, true)) {
            return;
        }
        // Uses the JdbcTemplate bean held through AppUtil's context. Rows with a null expired_time
        // never match the comparison.
        int count = AppUtil.getBean(JdbcTemplate.class).update("update sys_news set status = ? where status = ? and expired_time < ?",
                "expired", "published", new Timestamp(System.currentTimeMillis()));
        LOGGER.info("{} news expired", count);
    }
}
