/*
 * Reads every auth client through the injected JdbcTemplate and writes each name and expiry to the
 * log, followed by the total.
 */
package com.lc.ibps.auth.repository;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AuthClientRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthClientRepository.class);

    private final JdbcTemplate jdbcTemplate;

    public AuthClientRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Logs each auth client with its expiry time, and how many there are.
     */
    public void logging() {
        // Loads the whole table into memory. The total is the list size, so an empty table logs
        // only the count line with 0.
        List<Map<String, Object>> clients = jdbcTemplate.queryForList("select name, expired_time from auth_client");
        for (Map<String, Object> client : clients) {
            LOGGER.info("Auth client {} expires at {}", client.get("name"), client.get("expired_time"));
        }
        LOGGER.info("{} auth clients", clients.size());
    }
}
