/*
 * Serializable id and name pair; one is added per section row of a catalog.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * 书籍所属的系列
 */
public class BookSection implements Serializable {
    public int id;
    public String name;
}
