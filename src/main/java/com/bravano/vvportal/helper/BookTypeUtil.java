/*
 * Tells whether a book type code is one of the three course types.
 */
package com.bravano.vvportal.helper;

public class BookTypeUtil {

    /** 2 音频课程, 3 视频课程, 4 多媒体课程 */
    public static boolean isCourse(int bookType) {
        // Inclusive range, so 2, 3 and 4 pass while 0, 1 and 5 do not.
        return bookType >= 2 && bookType <= 4;
    }
}
