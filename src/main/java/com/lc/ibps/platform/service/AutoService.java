/*
 * Imports the Swagger API descriptions of every discovered service into the auth application API
 * store. autoImportApi builds host:port/v2/api-docs for each instance of each service and calls
 * AuthAppApi.importApi with an inner-secret header. It stops at the first instance that succeeds.
 * When tenancy is enabled, each successful import is repeated once for every passed tenant. For
 * those repeats, importForTenant switches the forced tenant and data source and then restores
 * them. A record map keeps each service from being imported twice in one run.
 */
package com.lc.ibps.platform.service;

import com.lc.ibps.auth.domain.AuthAppApi;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.util.MDCUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Service;

@Service
public class AutoService {

    private static final Logger logger = LoggerFactory.getLogger(AutoService.class);

    /**
     * Injection is optional, but autoImportApi calls getServices on this field directly.
     */
    private DiscoveryClient discoveryClient;
    private AuthAppApi authAppApi;
    private SecrectConfig secrectConfig;

    @Autowired(required = false)
    public void setDiscoveryClient(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }

    @Autowired
    public void setAuthAppApi(AuthAppApi authAppApi) {
        this.authAppApi = authAppApi;
    }

    @Autowired
    public void setSecrectConfig(SecrectConfig secrectConfig) {
        this.secrectConfig = secrectConfig;
    }

    /**
     * The mode string is passed unchanged to importApi; SyncApiExecution supplies
     * ApiImportType.NORMAL.
     */
    public void autoImportApi(String mode) {
        // The logging MDC is cleared and then filled with defaults, because this runs on a
        // scheduler thread that has no request MDC of its own.
        LogUtil.setMDC(null);
        MDCUtil.setDefaultMDC();

        ContextUtil.setCurrentUri("/auth/app/api/save");
        ContextUtil.setCurrentUserIp(AppUtil.getProperty("spring.cloud.client.ip-address"));

        //需要排除的服务，默认排除consul,eureka,网关服务
        List<String> excludes = Arrays.asList(AppUtil.getProperty("discovery.client.excludes", "consul,eureka,ibps-gateway-provider,ibps-zuul-provider").split(","));

        List<String> services = discoveryClient.getServices();
        List<ServiceInstance> instances = null;
        StringBuilder urlBuilder = new StringBuilder();

        Map<String, Integer> record = new HashMap<String, Integer>();
        // One header holding the inner secret from SecrectConfig is built once and reused for
        // every import call, including the tenant imports.
        BasicHeader header = new BasicHeader("X-Authorization-inner", secrectConfig.getInnerSecretValue());
        String scheme = AppUtil.getProtocol();// http || https
        for (String service : services) {
            // 同一个服务不导入Api文档多次.
            if (record.containsKey(service)) {
                continue;
            }
            instances = discoveryClient.getInstances(service);
            for (ServiceInstance instance : instances) {
                urlBuilder.setLength(0);
                String providerId = instance.getServiceId();
                // This check uses the instance's service id, not the service name. When it
                // matches, the loop stops without recording the service, and the remaining
                // instances are skipped.
                if (excludes.contains(providerId)) {
                    break;
                }
                // For example, an instance at host h on port 8080 gives the scheme, then
                // h:8080/v2/api-docs.
                urlBuilder.append(scheme)
                        .append(instance.getHost())
                        .append(":")
                        .append(instance.getPort())
                        .append("/v2/api-docs");
                if (logger.isDebugEnabled()){
                    logger.debug("Import {} api from url ==> {}", service, urlBuilder.toString());
                }
                try {
                    authAppApi.importApi(urlBuilder.toString(), mode, header);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Import {} api from url ==> {} successful", service, urlBuilder.toString());
                    }

                    // Tenant imports run only after the default import has succeeded, and they
                    // reuse the same URL.
                    if (TenantUtil.isTenantEnabled()) {
                        List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                        if (BeanUtils.isNotEmpty(allPassed)) {
                            for (Map passed : allPassed) {
                                importForTenant(mode, urlBuilder, header, service, passed);
                            }
                        }
                    }

                    // The service is recorded and the instance loop ends, so other instances of a
                    // service that has already been imported are not called.
                    record.put(service, 0);
                    break;
                } catch (Exception e) {
                    // A failed instance is logged and the next one is tried. If every instance
                    // fails, the service stays unrecorded and gets no further attempt in this run.
                    logger.error("Import api error", e);
                }
            }
        }

        // This line is logged even when some imports failed.
        if (logger.isDebugEnabled()){
            logger.debug("======================> Import api successful <======================");
        }
    }

    /**
     * The tenant id is read from the map's id entry and becomes an empty string when that entry is
     * missing. The data source is switched only when a non-blank alias resolves.
     */
    private void importForTenant(String mode, StringBuilder urlBuilder, Header header, String service, Map passed) {
        String id = Optional.ofNullable(passed.get("id")).orElse("").toString();

        try {
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
            // The tenant object is forced before importApi, so the import runs in that tenant's
            // context.
            TenantContext.forceTenantObject(TenantQueryUtil.get(id));
            if(StringUtil.isNotBlank(dsAlias)){
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }
            authAppApi.importApi(urlBuilder.toString(), mode, header);

            String tenantCode = Optional.ofNullable(passed.get("code")).orElse("").toString();
            if (logger.isDebugEnabled()) {
                logger.debug("Import {} api from url ==> {} successful by tenant {}", service, urlBuilder.toString(), tenantCode);
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack, and the loop moves on to the next
            // tenant.
            logger.warn("Import api by tenant '{}' error: {}", id, e.getMessage());
        } finally {
            // Clears the forced tenant first, so that the alias restored is the default one.
            TenantContext.clearForceTenantObject();
            // The data source is reset on both the success and the failure path, so one tenant's
            // alias does not carry over to the next tenant or to later work on this thread.
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
        }
    }



}
