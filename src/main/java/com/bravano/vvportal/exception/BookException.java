package com.bravano.vvportal.exception;

/**
 * 书籍文件无法使用（如没有存储卡）
 */
public class BookException extends RuntimeException {

    public BookException(String message) {
        super(message);
    }
}
