package com.lc.ibps;

/**
 * 网关服务地址，作为定时任务调用API的前缀.
 */
public interface QuartzHttpUrlService {

    /**
     * "scheme + host:port" of the gateway, or an empty prefix when none is registered.
     */
    String createPrefix();
}
