package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecrectConfig {

    /**
     * Value of the X-Authorization-inner header of calls between services.
     */
    @Value("${app.inner-secret:}")
    private String innerSecretValue;

    public String getInnerSecretValue() {
        return innerSecretValue;
    }
}
