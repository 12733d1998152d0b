package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class ScheduledUtil {

    /**
     * Runs the task at a fixed rate on a new pool whose threads carry the name.
     */
    public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadName,
            long initialDelay, long period, TimeUnit unit, Function<Void, Void> task) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, new CustomizableThreadFactory(threadName + "-"));
        executor.scheduleAtFixedRate(() -> task.apply(null), initialDelay, period, unit);
        return executor;
    }
}
