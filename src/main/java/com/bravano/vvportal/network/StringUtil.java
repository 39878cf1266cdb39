/*
 * Builds a book server address for a file path, e.g. covers/1.jpg becomes the base address plus
 * files/covers/1.jpg.
 */
package com.bravano.vvportal.network;

/**
 * 书籍服务器上文件的地址
 */
public class StringUtil {

    /** path为书籍服务器上的文件路径（封面、课时媒体） */
    public static String getUrl(String path) {
        return NetworkUtil.serverUrl("files/" + path);
    }
}
