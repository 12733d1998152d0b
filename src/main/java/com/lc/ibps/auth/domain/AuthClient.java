/*
 * Renews the system auth clients by pushing their expiry one day ahead with a single update on the
 * current data source, then logs how many rows changed.
 */
package com.lc.ibps.auth.domain;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AuthClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthClient.class);

    private final JdbcTemplate jdbcTemplate;

    public AuthClient(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Moves the expiry of the system clients to one day from now.
     */
    public void renewalSystemExpriedTime() {
        // Taken from the JVM's local clock, so a call at 10:00 sets 10:00 the next day. Rows whose
        // is_system is not 1 keep their expiry.
        Timestamp expiredTime = Timestamp.valueOf(LocalDateTime.now().plusDays(1));
        int count = jdbcTemplate.update("update auth_client set expired_time = ? where is_system = ?", expiredTime, 1);
        LOGGER.info("{} system auth clients renewed until {}", count, expiredTime);
    }
}
