package com.bravano.vvportal.activity;

/**
 * 站点3和5的首页（文库）：与书架相同的书籍列表
 */
public class BookStoreActivity extends BookSetActivity {
}
