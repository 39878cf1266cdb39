/*
 * Makes sure a statistics directory exists under the app's root directory.
 */
package com.bravano.vvportal.common;

import com.bravano.vvportal.util.FileUtil;

import java.io.File;

/**
 * 统计初始化：统计数据目录
 */
public class StatisticsInit {

    public static void init() {
        createDirectory(FileUtil.getRootDir().getAbsolutePath(), "statistics");
    }

    /** 在parent下建立目录name（已有时不变） */
    public static File createDirectory(String parent, String name) {
        File dir = new File(parent, name);
        // mkdirs returns false without throwing when the directory already exists or cannot be
        // made; the File is returned either way.
        dir.mkdirs();
        return dir;
    }
}
