/*
 * An SPI provider that lists the services known to discovery, returning one map per service with
 * the key providerId. It returns an empty list when no DiscoveryClient is found. A fixed default
 * exclusion list is always applied, and entries from discovery.client.excludes are added to it.
 * Unlike AutoService, where the property replaces the defaults, here it only extends them. Each
 * service name yields at most one entry, taken from its first instance that is not excluded.
 */
package com.lc.ibps.platform.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class SpiTenantProviderServiceImpl implements SpiTenantProviderService {
    private static final Logger logger = LoggerFactory.getLogger(SpiTenantProviderServiceImpl.class);

    @Override
    public boolean isDefault() {
        // The provider reports false whenever it is asked whether it is the default.
        return false;
    }

    @Override
    public List<Map<String, String>> loadProviders() {
        List<Map<String, String>> providers = Lists.newArrayList();

        DiscoveryClient discoveryClient = AppUtil.getBean(DiscoveryClient.class);
        // Without a discovery client there is nothing to list, so an empty list is returned rather
        // than null.
        if (BeanUtils.isEmpty(discoveryClient)) {
            return providers;
        }

        //需要排除的服务，默认排除consul,eureka,网关服务
        List<String> excludes = new ArrayList<>();

        //默认需要排除的服务
        String defaultExcludesSetting = "consul,eureka,ibps-zuul-provider,ibps-gateway-provider,ibps-oauthserver-provider";
        // The default list also contains ibps-oauthserver-provider, which the default in
        // AutoService does not.
        List<String> defaultExcludesSettingList = Arrays.asList(defaultExcludesSetting.split(","));
        excludes.addAll(defaultExcludesSettingList);

        //用户设置的需要排除的服务。
        String excludesSetting = AppUtil.getProperty("discovery.client.excludes", "");
        // User entries are added after the defaults, and any duplicates are removed first. For
        // example, the value eureka,my-svc gives consul, ibps-zuul-provider,
        // ibps-gateway-provider, ibps-oauthserver-provider, eureka, my-svc. Items are split on
        // commas without trimming, so any spaces become part of the names.
        if(StringUtil.isNotBlank(excludesSetting)) {
        	List<String> excludesSettingList = Arrays.asList(excludesSetting.split(","));
        	// 先移除与用户设置重复的。
        	excludes.removeAll(excludesSettingList);
        	// 再添加用户设置的。
        	excludes.addAll(excludesSettingList);
        }

        List<String> services = discoveryClient.getServices();
        List<ServiceInstance> instances = null;
        Map<String, Integer> record = new HashMap<String, Integer>();
        for (String service : services) {
            // 同一个服务只加载一次.
            if (record.containsKey(service)) {
                continue;
            }

            if(logger.isDebugEnabled() ){
                logger.debug("Discovery client ==> {}", service);
            }

            instances = discoveryClient.getInstances(service);
            for (ServiceInstance instance : instances) {
                try {
                    String providerId = instance.getServiceId();
                    // An excluded service id ends that service's loop without recording the
                    // service.
                    if (excludes.contains(providerId)) {
                        break;
                    }

                    Map<String, String> provider = Maps.newHashMap();
                    provider.put("providerId", providerId);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovery client map ==> {}", provider);
                    }
                    providers.add(provider);

                    // The first usable instance is enough, because only the service id goes into
                    // the map and not the host or port.
                    record.put(service, 0);
                    break;
                } catch (Exception e) {
                    // A failure on one instance is logged with its message only, and the next
                    // instance of the same service is tried.
                    logger.warn("Load provider failed!: {}", e.getMessage());
                }
            }
        }

        return providers;
    }
}
