/*
 * Builds the base URL of the gateway service from discovery data so that scheduled jobs can call
 * APIs through it. createPrefix walks every registered service and its instances and takes the
 * first instance whose service id matches the configured gateway name, ignoring case. It returns
 * the scheme followed by host:port, or an empty string when no such instance is registered.
 */
package com.lc.ibps;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Service;

/**
 * 查找网关服务的地址，作为定时任务调用API的前缀.
 */
@Service
public class QuartzHttpUrlServiceImpl implements QuartzHttpUrlService {
	/**
	 * 网关服务器名称。
	 */
	@Value("${app.gateway-name:ibps-gateway-provider}")
	private String gatewayName;

	private DiscoveryClient discoveryClient;

	/**
	 * The setter is optional, so the context still starts when no DiscoveryClient bean is present.
	 */
	@Autowired(required = false)
	public void setDiscoveryClient(DiscoveryClient discoveryClient) {
		this.discoveryClient = discoveryClient;
	}

	@Override
	public String createPrefix() {
		List<String> services = discoveryClient.getServices();
		List<ServiceInstance> instances = null;
		StringBuilder urlBuilder = new StringBuilder();
		String scheme = AppUtil.getProtocol();// http || https
        for (String service : services) {
            instances = discoveryClient.getInstances(service);
            for (ServiceInstance instance : instances) {
                // The builder is reset for each instance so that no text from an earlier instance
                // stays in front of the URL.
                urlBuilder.setLength(0);
                String providerId = instance.getServiceId();
                // The match ignores case, so a registry id such as IBPS-GATEWAY-PROVIDER matches
                // the default gateway name.
                if(providerId.equalsIgnoreCase(gatewayName)) {
                    urlBuilder.append(scheme)
                              .append(instance.getHost())
                              .append(":").append(instance.getPort());
                    
                    // The first matching instance wins; any other gateway instances are not
                    // considered.
                    return urlBuilder.toString();
                }
            }
        }

		// Callers receive an empty string, not null, when the gateway is not registered.
		return "";
	}

}
