/*
 * Fetches a Swagger 2 API document over HTTP and upserts each operation it lists into auth_app_api
 * through the injected JdbcTemplate. importApi reads the document inside the try-with-resources
 * block, so the client and response are closed before any database write. It then walks the paths
 * and, under each path, the method keys, writing one row per object-valued entry. The mode is only
 * used in the final log line.
 */
package com.lc.ibps.auth.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AuthAppApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthAppApi.class);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final JdbcTemplate jdbcTemplate;

    public AuthAppApi(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Stores each operation of the Swagger 2 document at the url (path, method, summary as name)
     * through the current data source: new ones are added, stored ones updated.
     */
    public void importApi(String url, String mode, Header header) throws IOException {
        HttpGet get = new HttpGet(url);
        get.addHeader(header);
        JsonNode paths;
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(get)) {
            // Any status other than 200 stops the import before anything is written.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Api document " + url + ": " + response.getStatusLine());
            }
            // path() returns a missing node instead of null when the key is absent, so the check
            // below catches both an absent paths and one that is not an object.
            paths = objectMapper.readTree(response.getEntity().getContent()).path("paths");
        }
        if (!paths.isObject()) {
            throw new IOException("Api document " + url + " has no paths");
        }
        int count = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = paths.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> path = it.next();
            for (Iterator<Map.Entry<String, JsonNode>> ops = path.getValue().fields(); ops.hasNext();) {
                Map.Entry<String, JsonNode> op = ops.next();
                // Only object values count as operations, so a path-level entry such as a
                // parameters array is skipped and not counted.
                if (op.getValue().isObject()) {
                    // The merge keys on path and method, so importing the same document twice
                    // updates names rather than adding rows. For example, get is stored as GET,
                    // and a missing summary gives an empty name.
                    jdbcTemplate.update("merge into auth_app_api (path, method, name) key (path, method) values (?, ?, ?)",
                            path.getKey(), op.getKey().toUpperCase(), op.getValue().path("summary").asText());
                    count++;
                }
            }
        }
        LOGGER.info("{} apis imported from {} ({})", count, url, mode);
    }
}
