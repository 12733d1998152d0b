package com.lc.ibps.cloud.bootstrap;

import org.springframework.boot.CommandLineRunner;

/**
 * Runs the service's startup hooks once the context is up.
 */
public abstract class AbstractBasicCommandLineRunner implements CommandLineRunner {

    @Override
    public void run(String... args) throws Exception {
        ext();
    }

    protected abstract void ext();
}
