/*
 * Serializable catalog entry: a book's id and name, plus the sections it belongs to, which start
 * as an empty list.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍目录
 */
public class BookCatalog implements Serializable {
    public int id;
    public String name;
    public List<BookSection> sections = new ArrayList<>();
}
