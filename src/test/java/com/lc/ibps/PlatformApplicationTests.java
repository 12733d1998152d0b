/*
 * Boots the whole application against an in-memory H2 database and checks its startup hooks and
 * scheduled executions end to end. The static beforeStart runs before the context starts. It seeds
 * news rows and temp files, starts a local HTTP server that serves one API document, and registers
 * simple discovery instances that point at it. All tests share that database and server, so rows
 * one test writes, such as the extra auth client or the tenant, remain for the others.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.executions.RenewalSystemExpriedTimeExecution;
import com.lc.ibps.executions.SyncApiExecution;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = { "spring.datasource.url=" + PlatformApplicationTests.DB, "file.temp-path=target/file-temp",
        "app.gateway-name=gateway", "discovery.client.excludes=gateway", "app.inner-secret=s3cret", "tenant.enabled=true" })
class PlatformApplicationTests {

    // DB_CLOSE_DELAY keeps the in-memory database alive between connections. INIT runs the schema
    // script on every new connection.
    static final String DB = "jdbc:h2:mem:main;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    // A second in-memory database with the same schema, acting as a tenant's own data source.
    static final String TENANT_DB = "jdbc:h2:mem:tenant;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    static final Timestamp PAST = Timestamp.valueOf("2020-01-01 00:00:00");
    // A thread-safe list, because the HTTP server adds to it from its own thread while the tests
    // read it.
    static final List<String> CALLED_HOSTS = new CopyOnWriteArrayList<>();
    // The port the OS picked for the local server. It is set before the context starts, so the
    // registered URIs can use it.
    static int port;

    @Autowired
    JdbcTemplate jdbc;

    static JdbcTemplate db(String url) {
        // Opens plain connections that bypass the application's routing data source, so a test can
        // read a given database directly.
        return new JdbcTemplate(new DriverManagerDataSource(url, "sa", ""));
    }

    static Timestamp expiry(JdbcTemplate db, String id) {
        return db.queryForObject("select expired_time from auth_client where id = ?", Timestamp.class, id);
    }

    static int apis(JdbcTemplate db) {
        return db.queryForObject("select count(*) from auth_app_api", Integer.class);
    }

    // Before the start: news and temp files for the hooks, and the other service, which answers inner calls only.
    @DynamicPropertySource
    static void beforeStart(DynamicPropertyRegistry registry) throws Exception {
        // One news row expired a day ago and one expires tomorrow, so the startup hook should flip
        // only the first.
        db(DB).update("insert into sys_news values ('old', 'old', 'published', ?), ('new', 'new', 'published', ?)",
                Timestamp.valueOf(LocalDateTime.now().minusDays(1)), Timestamp.valueOf(LocalDateTime.now().plusDays(1)));
        Files.createDirectories(Paths.get("target/file-temp/sub"));
        Files.write(Paths.get("target/file-temp/left.tmp"), new byte[1]);
        // Read once before the server starts, so every request returns the same bytes.
        byte[] doc = Files.readAllBytes(Paths.get("stubs/news-provider/v2/api-docs"));
        // Port 0 lets the OS choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/api-docs", exchange -> {
            CALLED_HOSTS.add(exchange.getRequestHeaders().getFirst("Host"));
            // Only requests carrying the configured inner secret get the document. Others get 401
            // with no body, because a length of -1 means no response body.
            boolean inner = "s3cret".equals(exchange.getRequestHeaders().getFirst("X-Authorization-inner"));
            exchange.sendResponseHeaders(inner ? 200 : 401, inner ? doc.length : -1);
            exchange.getResponseBody().write(inner ? doc : new byte[0]);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        String instances = "spring.cloud.discovery.client.simple.instances.";
        // Port 1 stands for an instance that never answers. The news service lists it before the
        // live one, so the import has to get past it.
        registry.add(instances + "consul[0].uri", () -> "http://localhost:1");
        registry.add(instances + "news[0].uri", () -> "http://localhost:1");
        registry.add(instances + "news[1].uri", () -> "http://localhost:" + port);
        registry.add(instances + "gateway[0].uri", () -> "http://127.0.0.1:" + port);
    }

    @Test
    void startRunsHooks(CapturedOutput output) {
        // These checks show the hooks ran during startup: the past news is expired, the future
        // news is untouched, the temp folder is empty (its subfolder included), and the single
        // seeded auth client was logged.
        assertEquals("expired", jdbc.queryForObject("select status from sys_news where id = 'old'", String.class));
        assertEquals("published", jdbc.queryForObject("select status from sys_news where id = 'new'", String.class));
        assertEquals(0, new File("target/file-temp").list().length);
        assertTrue(output.getOut().contains("1 auth clients"));
    }

    @Test
    void createPrefixFindsGatewayOrNone(@Autowired QuartzHttpUrlService service, @Autowired AutowireCapableBeanFactory factory) {
        assertEquals("http://127.0.0.1:" + port, service.createPrefix());
        // A new bean given an empty discovery client finds no gateway instance, so its prefix
        // should be empty.
        QuartzHttpUrlServiceImpl noGateway = factory.createBean(QuartzHttpUrlServiceImpl.class);
        noGateway.setDiscoveryClient(new SimpleDiscoveryClient(new SimpleDiscoveryProperties()));
        assertEquals("", noGateway.createPrefix());
    }

    @Test
    void renewalMovesSystemClientsExpiryOnly() {
        // A non-system client with a past expiry, which the renewal must leave unchanged.
        jdbc.update("merge into auth_client values ('other', 'other', 0, ?)", PAST);
        new RenewalSystemExpriedTimeExecution().apply(null);
        assertTrue(expiry(jdbc, "system").after(new Timestamp(System.currentTimeMillis())));
        assertEquals(PAST, expiry(jdbc, "other"));
    }

    @Test
    void renewalWaitsForLockHolder() {
        String key = "platform.auto.renewal.system.expried.time";
        jdbc.update("update auth_client set expired_time = ? where id = 'system'", PAST);
        // Takes the renewal lock first, standing in for another holder, so the run below should
        // find the key taken and leave the expiry in the past.
        IHandlerValidator<UniqueHandlerValidation> holder = HandlerValidationUtil.createUniqueHandlerValidator(key, "test", null, null);
        assertFalse(holder.validate(key).hasError());
        new RenewalSystemExpriedTimeExecution().apply(null);
        assertEquals(PAST, expiry(jdbc, "system"));
        // the refused run released nothing
        assertTrue(HandlerValidationUtil.createUniqueHandlerValidator(key, "test", null, null).validate(key).hasError());
        // Once the lock is released, the next run can take it and renew the expiry.
        HandlerValidationUtil.processAfterInvoke(holder);
        new RenewalSystemExpriedTimeExecution().apply(null);
        assertTrue(expiry(jdbc, "system").after(PAST));
    }

    @Test
    void importStoresServiceApisPastDeadInstance() {
        new SyncApiExecution().apply(null);
        // The stubbed document holds three operations. The host checks show it was fetched from
        // the live news instance directly, not through the gateway address.
        assertEquals(3, apis(jdbc));
        assertEquals("Save news", jdbc.queryForObject("select name from auth_app_api where path = '/news/save'", String.class));
        assertTrue(CALLED_HOSTS.contains("localhost:" + port));
        assertFalse(CALLED_HOSTS.contains("127.0.0.1:" + port));
    }

    @Test
    void importRepeatsForPassedTenant() {
        jdbc.update("merge into saas_tenant values ('t1', 'acme', 'passed')");
        // A passed tenant whose schema for this provider id points at the tenant database.
        jdbc.update("merge into saas_schema values ('t1', 'platform-provider', 'tenant_t1', ?, 'sa', '')", TENANT_DB);
        new SyncApiExecution().apply(null);
        // Both the tenant database and the default one get the three operations.
        assertEquals(3, apis(db(TENANT_DB)));
        assertEquals(3, apis(jdbc));
        // After the tenant pass, the thread must be routed to the default alias again.
        assertEquals(DbContextHolder.DEFAULT_DATASOURCE, DbContextHolder.getDataSource());
    }

    @Test
    void serviceLoaderFindsTenantProviders() {
        // ServiceLoader reads the implementations listed under META-INF/services. The first one
        // found is expected to supply a single provider with the id news.
        SpiTenantProviderService service = ServiceLoader.load(SpiTenantProviderService.class).iterator().next();
        assertEquals(Collections.singletonList(Collections.singletonMap("providerId", "news")), service.loadProviders());
    }
}
