/*
 * Unchecked, so it can be thrown from methods that declare no exceptions, and callers are not
 * forced to catch it.
 */
package com.bravano.vvportal.exception;

/**
 * 书籍文件不可用（如没有SD卡）
 */
public class BookException extends RuntimeException {
    public BookException(String message) {
        super(message);
    }
}
