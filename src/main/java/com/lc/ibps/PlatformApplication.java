/*
 * Starts the platform as a Spring Boot service that registers for discovery, with Feign clients
 * and Hystrix enabled and the DataSource, transaction manager and Mongo auto-configurations
 * switched off. After startup the ext hook from AbstractBasicCommandLineRunner does several
 * things. It starts two single-thread schedulers, one that renews the system authorisation and one
 * that imports API definitions into the gateway. It also checks news items for expiry, starts
 * automatic file cleanup, and has the AuthClientRepository bean log its data. Schedule intervals
 * and the API import switch are read from the injected Environment.
 */
package com.lc.ibps;

import com.lc.ibps.auth.repository.AuthClientRepository;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.bootstrap.AbstractBasicCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;
import com.lc.ibps.cloud.bootstrap.IbpsSpringApplicationRunListener;
import com.lc.ibps.cloud.file.util.FileCleanUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.common.system.helper.NewsHelper;
import com.lc.ibps.executions.RenewalSystemExpriedTimeExecution;
import com.lc.ibps.executions.SyncApiExecution;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;
import org.springframework.transaction.annotation.Transactional;

@EnableDiscoveryClient
@EnableFeignClients
@EnableHystrix
@SpringBootApplication
@ServletComponentScan
@EnableAutoConfiguration(
        exclude = {
                DataSourceAutoConfiguration.class,
                DataSourceTransactionManagerAutoConfiguration.class,
                MongoAutoConfiguration.class,
                MongoDataAutoConfiguration.class
        }
)
// 注解当拦截到@Transactional时，同时也加载拦截器
@ComponentScan(includeFilters = { @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = Transactional.class) }, basePackages = "com.lc.ibps")
public class PlatformApplication extends AbstractBasicCommandLineRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformApplication.class);
    
    @Autowired
    private Environment env;

    public static void main(String[] args) throws IOException {
        try {
            // The start time is stored in the run listener's static field before run is called, so
            // the value is already set while the application starts.
            IbpsSpringApplicationRunListener.localDateTime = LocalDateTime.now();
            IbpsApplication.run(PlatformApplication.class, args);
        } catch (Exception e) {
            // A startup failure is logged and printed instead of being rethrown, so main returns
            // normally even when the context failed to start.
            LOGGER.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    // Both schedulers are created first, so their threads exist before news expiry, file cleanup
    // and client logging run on the calling thread.
    @Override
    protected void ext() {
    	// 激活定时任务
        renewalSystemExpriedTime();
        // 自动导入Api信息到网关
        syncApi();
        // 处理系统公告是否过期
        NewsHelper.handleExpiredNews(env);
        FileCleanUtil.autoClean();
        
        // The repository is looked up through AppUtil rather than injected, so it must exist as a
        // bean by the time ext runs.
        AuthClientRepository authClientRepository = AppUtil.getBean(AuthClientRepository.class);
        authClientRepository.logging();
    }

    /**
     * 续期授权信息
     */
    private void renewalSystemExpriedTime() {
        // The value is counted in minutes because the executor below uses TimeUnit.MINUTES; the
        // default 8 * 60 = 480 means a run every eight hours.
        long period = EnvUtil.getProperty(env, "auto.renewal.system.expried.time.interval", Long.class, 8 * 60L);
        
        // The pool has one thread, so a renewal that is still running delays the next one rather
        // than overlapping it on this node.
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, 
                "auto-renewal-system-expried-time",
                1L, 
                period, 
                TimeUnit.MINUTES, 
                new RenewalSystemExpriedTimeExecution());
    }
    
    /**
     * 自动导入Api到网关。
     */
    private void syncApi() {
        // Import is on unless the property is set to false; when it is off no executor is created
        // and API sync never runs in this process.
        boolean isOpen = EnvUtil.getProperty(env, "auto.import.api.open", Boolean.class, true);
        if(isOpen) {
            // Same unit and default as the renewal interval: minutes, with 480 when unset.
            long period = EnvUtil.getProperty(env, "auto.import.api.interval", Long.class, 8 * 60L);
            
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, 
                    "auto-import-api",
                    1L, 
                    period, 
                    TimeUnit.MINUTES, 
                    new SyncApiExecution());
        }
    }
}
