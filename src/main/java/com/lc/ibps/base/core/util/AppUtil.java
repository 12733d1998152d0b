package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for code that is not a bean.
 */
@Component
public class AppUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * The bean of that type, or null when there is no context or no such bean.
     */
    public static <T> T getBean(Class<T> clazz) {
        if (null == context) {
            return null;
        }
        try {
            return context.getBean(clazz);
        } catch (BeansException e) {
            return null;
        }
    }

    public static String getProperty(String key) {
        return context.getEnvironment().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return context.getEnvironment().getProperty(key, defaultValue);
    }

    public static String getProtocol() {
        return Boolean.parseBoolean(getProperty("server.ssl.enabled")) ? "https://" : "http://";
    }

    public static String getApplicationName() {
        return getProperty("spring.application.name");
    }
}
