package com.lc.ibps.cloud.bootstrap;

import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.cloud.bootstrap.BootstrapApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Logs how long the start took, once the application is running.
 */
public class IbpsSpringApplicationRunListener implements SpringApplicationRunListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(IbpsSpringApplicationRunListener.class);

    /**
     * Start time, set by main; null when the context is started without main.
     */
    public static LocalDateTime localDateTime;

    public IbpsSpringApplicationRunListener(SpringApplication application, String[] args) {
    }

    @Override
    public void running(ConfigurableApplicationContext context) {
        // Spring Cloud's bootstrap context runs through here too; only the application's own is logged.
        if (null != localDateTime && !context.getEnvironment().getPropertySources().contains(BootstrapApplicationListener.BOOTSTRAP_PROPERTY_SOURCE_NAME)) {
            LOGGER.info("{} started in {} ms", context.getEnvironment().getProperty("spring.application.name"), Duration.between(localDateTime, LocalDateTime.now()).toMillis());
        }
    }
}
