/*
 * Mutable reading state for an image-page book, shared by the toolbar, page fragments, gesture
 * view, pager and zoom fragment, which all read and write its public fields directly. The page
 * counts bound page turning. The page area set by setPageArea places every page view. The zoom
 * fields hold the current scale and scroll offset that the zoom view applies. The constructor
 * copies the user id from the application's user config when one exists.
 */
package com.bravano.vvportal.viewer.pdf.state;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.ViewerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PDF（页面图片）阅读状态
 */
public class PdfState extends ViewerConfig {
    public String bookPath;
    /** 可读的页数（试读时是试读页数），翻页只到这一页 */
    public int pageCount;
    /** 全书页数 */
    public int totalPageCount;
    public int trialPageCount;
    /** 试读限制中 */
    public boolean limited;
    public int userId;
    public int sourceType;
    public List<Integer> bookmarks = new ArrayList<>();

    /** 页面原始大小 */
    public float originalWidth;
    public float originalHeight;
    /** 0 首页单独在右（封面），1 从第1页起两页一组 */
    public int pageLayout;
    /** 页面图片本身是跨页（横屏时一项一张） */
    public boolean isSpread;
    /** 印刷页码到页面文件的对应，null 为相同 */
    public int[] pageMapping;
    /**
     * Page numbers are 1-based; the toolbar shows this as current out of pageCount.
     */
    public int currentPage = 1;
    /** 正在播放的页面媒体所在的页 */
    public int pageIndex;
    public int leftPage;
    public int rightPage;

    /** 页面在屏幕上的区域（横屏两页时是两页合起来） */
    public float pageLeft;
    public float pageTop;
    public float pageWidth;
    public float pageHeight;
    /** 屏幕宽度，自动放大用 */
    public float fitWidth;

    /** 1 锁定当前方向，2 随意，3 手机横屏，4 preferLandscape 时同 3 否则随意 */
    public int orientationMode = 2;
    public boolean preferLandscape;
    public boolean autoZoom;
    public boolean zoomMode;
    /**
     * 1 means unzoomed; changes made through the zoom fragment keep it within minScale..maxScale.
     */
    public float zoomScale = 1;
    public float zoomScrollX;
    public float zoomScrollY;
    public float minScale = 1;
    public float maxScale = 4;
    public boolean jumping;
    public boolean toolBarVisible;
    public boolean menuVisible;
    public boolean thumbnailVisible;
    public boolean noteMode;
    public int thumbWidth;
    public int thumbHeight;
    public int fileVersion;
    public int displayMode;
    public List pageNotes;
    public ArrayList annotationList;
    public HashMap annotationMap;
    /** 页面媒体的播放状态，见 MediaController */
    public int playState;

    public PdfState() {
        // Without a user config, userId keeps its default of 0.
        if (MyApplication.instance.userConfig != null) {
            userId = MyApplication.instance.userConfig.userId;
        }
    }

    /** {left, top, width, height, fitWidth} */
    public void setPageArea(float[] area) {
        // The array needs at least five entries in this order; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        pageLeft = area[0];
        pageTop = area[1];
        pageWidth = area[2];
        pageHeight = area[3];
        fitWidth = area[4];
    }
}
