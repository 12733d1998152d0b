package com.lc.ibps.cloud.file.util;

import com.lc.ibps.base.core.util.AppUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

public class FileCleanUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileCleanUtil.class);

    /**
     * Deletes what is left in the file module's temp folder (file.temp-path); a missing folder is no error.
     */
    public static void autoClean() {
        File[] files = new File(AppUtil.getProperty("file.temp-path", System.getProperty("java.io.tmpdir") + "/platform-file-temp")).listFiles();
        int count = 0;
        if (null != files) {
            for (File file : files) {
                if (FileSystemUtils.deleteRecursively(file)) {
                    count++;
                }
            }
        }
        LOGGER.info("{} temp files cleaned", count);
    }
}
