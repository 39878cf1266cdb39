package com.bravano.vvportal.common;

import com.bravano.vvportal.util.FileUtil;

import java.io.File;

/**
 * 统计初始化：统计数据目录
 */
public class StatisticsInit {

    public static void init() {
        new File(FileUtil.getRootDir(), "statistics").mkdirs();
    }
}
