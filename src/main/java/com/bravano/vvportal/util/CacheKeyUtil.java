/*
 * Turns an image address into a cache key by hashing its UTF-8 bytes with MD5 and writing the
 * digest as lowercase hex, so one address always gives one key.
 */
package com.bravano.vvportal.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片缓存的键：地址的MD5（也用作缓存文件名）
 */
public class CacheKeyUtil {

    public static String getKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, so every key is 32 characters; a
            // byte of -1 prints as ff.
            for (byte b : digest)
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
