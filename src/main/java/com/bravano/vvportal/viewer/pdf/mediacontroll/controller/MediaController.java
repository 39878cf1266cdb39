/*
 * Links the current page's hotspots to the reader screen. showPageMedia turns the links of the
 * visible page or pages into highlight rectangles, and collects the audio and video links into
 * pageMedia, which decides which media buttons show. A tap reaches playAudio or playVideo through
 * onLinkTap or the buttons. playAudio starts MediaPlayerService with a serialized request, and
 * playVideo opens PDFVideoActivity. The service answers by broadcast, and the shared MediaState
 * singleton says whether audio is playing. bindViews must run before the button and link methods
 * do any work, and destroy undoes it.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.network.NetworkUtil;
import com.bravano.vvportal.util.FileUtil;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.data.PageData;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.AudioParam;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaState;
import com.bravano.vvportal.viewer.pdf.state.PdfState;
import com.bravano.vvportal.viewer.view.LinkHighlightView;
import com.ecnup.afIkuh2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 当前页的热区和页面媒体：点热区、音频经 MediaPlayerService 播放、媒体按钮
 */
public class MediaController {
    /** 停止：服务准备好后也不开播 */
    public static final int STATE_STOP = 0;
    public static final int STATE_PLAYING = 1;
    /** 点了音频，文件在准备（缺文件时下载） */
    public static final int STATE_AUDIO_REQUEST = 2;

    /**
     * Holds one of the STATE_ constants. playAudio sets STATE_AUDIO_REQUEST, and the first
     * progress broadcast turns it into STATE_PLAYING.
     */
    public int state;
    protected PdfState bookState;
    protected BookActivity activity;
    private FrameLayout linkContainer;
    private LinkHighlightView linkHighlightView;
    private ImageButton btnVideo;
    private ImageButton btnPlay;
    private ImageButton btnClose;
    private ObjectAnimator animation;
    /**
     * Last zoom factor from onZoomChanged. onZoomScrolled reuses it, so scrolling alone keeps the
     * current scale.
     */
    private float zoom = 1;

    /** 当前页上的音视频热区 {页码, 热区} */
    private final List<Object[]> pageMedia = new ArrayList<>();
    /** 正在播放的音频 {页码, 热区} 和最近的位置（毫秒） */
    private Object[] audio;
    /**
     * Updated from each progress broadcast, so onForeground can restart audio where it was
     * interrupted.
     */
    private int audioPosition;
    /**
     * Set only by onBackground when audio was playing. onForeground reads it and then clears it.
     */
    private boolean resumeOnForeground;

    private BroadcastReceiver receiver;
    /** 视频热区 id -> {播放状态, 位置毫秒}，PDFVideoActivity 退出时交回 */
    protected final SparseArray<int[]> videoStates = new SparseArray<>();

    /**
     * Stopping while audio plays first asks the service by broadcast to pause. Any other state is
     * just stored.
     */
    public void setPlayState(int state) {
        if (state == STATE_STOP && MediaState.getInstance().isAudioPlaying()) {
            ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.pause"));
        }
        this.state = state;
    }

    /**
     * Starts or ends the play button's blinking while audio is prepared. It does nothing before
     * bindViews or after destroy, when animation is null.
     */
    public void setDecoding(boolean decoding) {
        if (animation == null) return;
        if (decoding) {
            animation.start();
        } else {
            animation.end();
        }
    }

    public void setBookState(PdfState bookState) {
        this.bookState = bookState;
    }

    /**
     * Only state and resumeOnForeground go into the bundle. The audio link and its position stay
     * in fields only.
     */
    public void saveState(Bundle outState) {
        outState.putInt("KEY_MEDIA_PLAY_STATE", state);
        outState.putBoolean("KEY_MEDIA_RESUME", resumeOnForeground);
    }

    public void restoreState(Bundle savedInstanceState) {
        state = savedInstanceState.getInt("KEY_MEDIA_PLAY_STATE");
        resumeOnForeground = savedInstanceState.getBoolean("KEY_MEDIA_RESUME");
    }

    /** 退到后台时暂停音频，回来后从暂停处接着播 */
    public void onBackground() {
        if (MediaState.getInstance().isAudioPlaying()) {
            resumeOnForeground = true;
            ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.pause"));
        }
    }

    public void onForeground() {
        // Resumes from audioPosition, the last position the service reported, not from link.start.
        // The flag is cleared even when there is no audio to resume.
        if (resumeOnForeground && audio != null) {
            playAudio((Integer) audio[0], (PageData.Link) audio[1], audioPosition);
        }
        resumeOnForeground = false;
    }

    /** 界面不在前台时停掉按钮动画 */
    public void onPause() {
        if (animation != null) animation.cancel();
    }

    /**
     * Stores the views, wires the three buttons, registers the broadcast receiver once, then
     * builds the media list for the current page. mediaContainer is not kept.
     */
    public void bindViews(BookActivity activity, FrameLayout mediaContainer, FrameLayout linkContainer, LinkHighlightView linkHighlightView,
                          ImageButton btnVideo, ImageButton btnPlay, ImageButton btnClose, ObjectAnimator animation) {
        this.activity = activity;
        this.linkContainer = linkContainer;
        this.linkHighlightView = linkHighlightView;
        this.btnVideo = btnVideo;
        this.btnPlay = btnPlay;
        this.btnClose = btnClose;
        this.animation = animation;
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button toggles. While audio plays it pauses by broadcast; otherwise it
                // starts the first audio hotspot of the visible pages from that link's own start
                // time.
                if (MediaState.getInstance().isAudioPlaying()) {
                    ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.pause"));
                } else {
                    Object[] media = firstMedia("audio");
                    if (media != null) playAudio((Integer) media[0], (PageData.Link) media[1], ((PageData.Link) media[1]).start);
                }
            }
        });
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object[] media = firstMedia("video");
                if (media != null) playVideo((Integer) media[0], (PageData.Link) media[1]);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping pauses any playing audio. Clearing audio makes updateButtons hide the
                // close button.
                setPlayState(STATE_STOP);
                audio = null;
                updateButtons();
            }
        });
        // The receiver is created only once, so a second bindViews does not register a second
        // copy. destroy clears it, so the next bindViews registers again.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.bravano.vvportal.viewer.media.audio.progress.response".equals(intent.getAction())) {
                        // A progress broadcast means playback has begun. The reported position is
                        // kept (or the old one if the extra is missing), the state becomes playing
                        // and the blinking stops. A paused broadcast only refreshes the buttons.
                        audioPosition = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", audioPosition);
                        state = STATE_PLAYING;
                        setDecoding(false);
                    }
                    updateButtons();
                }
            };
            IntentFilter filter = new IntentFilter("com.bravano.vvportal.viewer.media.audio.progress.response");
            filter.addAction("com.bravano.vvportal.viewer.media.audio.paused");
            ReceiverUtil.registerReceiver(receiver, filter);
        }
        showPageMedia();
    }

    /**
     * Returns the first {page, link} of the given type in pageMedia order, or null when the
     * visible pages have none. That order is left page before right page, and links in PageData
     * order.
     */
    private Object[] firstMedia(String type) {
        for (Object[] media : pageMedia) {
            if (type.equals(((PageData.Link) media[1]).type)) return media;
        }
        return null;
    }

    private void updateButtons() {
        // btnPlay stands for all three buttons, since bindViews sets them together and destroy
        // clears them together.
        if (btnPlay == null) return;
        btnVideo.setVisibility(firstMedia("video") != null ? View.VISIBLE : View.GONE);
        boolean playing = MediaState.getInstance().isAudioPlaying();
        // The play button stays visible while audio plays, even on a page without audio, so that
        // audio can still be paused from there.
        btnPlay.setVisibility(firstMedia("audio") != null || playing ? View.VISIBLE : View.GONE);
        btnPlay.setImageResource(playing ? R.mipmap.ic_pdf_pause : R.mipmap.ic_pdf_play);
        btnClose.setVisibility(audio != null ? View.VISIBLE : View.GONE);
    }

    /** 翻到新页后：列出这一页的音视频热区并标出所有热区 */
    public void showPageMedia() {
        pageMedia.clear();
        List<RectF> rects = new ArrayList<>();
        if (bookState != null && activity != null) {
            // Two page slots are used when the activity is landscape and isDoublePage is false.
            // Each slot gets an equal share of bookState.pageWidth.
            boolean twoPages = activity.isLandscape && !activity.isDoublePage;
            int[] pages = twoPages ? new int[]{bookState.leftPage, bookState.rightPage} : new int[]{bookState.leftPage};
            float w = bookState.pageWidth / pages.length, h = bookState.pageHeight;
            for (int i = 0; i < pages.length; i++) {
                // Page numbers count from 1. A slot outside 1..pageCount adds no rectangles and no
                // media.
                if (pages[i] < 1 || pages[i] > bookState.pageCount) continue;
                for (PageData.Link link : PageData.get(bookState.bookPath, pages[i]).links) {
                    float left = bookState.pageLeft + i * w, top = bookState.pageTop;
                    // Link rectangles are scaled as fractions of one page slot. Example: pageLeft
                    // 40 and pageWidth 1000 split over two slots give w 500, so a link with left
                    // 0.2 on the right page starts at 40 + 500 + 100 = 640.
                    rects.add(new RectF(left + link.rect.left * w, top + link.rect.top * h, left + link.rect.right * w, top + link.rect.bottom * h));
                    if ("audio".equals(link.type) || "video".equals(link.type)) pageMedia.add(new Object[]{pages[i], link});
                }
            }
        }
        // Every link is highlighted, not only media links. rects stays empty when bookState or
        // activity is missing, which clears the highlights.
        if (linkHighlightView != null) linkHighlightView.setRects(rects);
        updateButtons();
    }

    /** 页面媒体的图片就绪，重新显示本页媒体 */
    public void onImageReady(int mediaId, int pageNo) {
        showPageMedia();
    }

    public void onPageChanged() {
        if (linkHighlightView != null) linkHighlightView.clear();
    }

    public void clearPageMedia() {
        pageMedia.clear();
        updateButtons();
    }

    /** 点中热区，处理了返回 true */
    public boolean onLinkTap(int page, PageData.Link link) {
        // With no bound activity it returns false, the same as for an unknown link type.
        if (activity == null) return false;
        switch (link.type) {
            case "page":
                activity.onPageLink(link.value);
                return true;
            case "text":
                activity.onTextLink(link.value);
                return true;
            case "keyword":
                activity.onKeywordLink(link.value);
                return true;
            case "audio":
                playAudio(page, link, link.start);
                return true;
            case "video":
                playVideo(page, link);
                return true;
            default:
                return false;
        }
    }

    /** 从 startTime 毫秒起播放音频热区，到 link.end 为止 */
    public void playAudio(int page, PageData.Link link, int startTime) {
        // The hotspot is remembered before the service answers, so the close button can appear and
        // onForeground can resume it. This needs bookState and activity, so it is only usable
        // after setBookState and bindViews.
        audio = new Object[]{page, link};
        state = STATE_AUDIO_REQUEST;
        MediaState.getInstance().currentMedia = link;
        HashMap<String, String> params = new HashMap<>();
        // Link file paths are relative to the book folder. An end of 0 or less is sent as an empty
        // string, so playback runs until the file completes.
        params.put("KEY_FILE_NAME", new File(bookState.bookPath, link.file).getPath());
        params.put("KEY_START_TIME", String.valueOf(startTime));
        params.put("KEY_END_TIME", link.end > 0 ? String.valueOf(link.end) : "");
        params.put("KEY_MEDIA_ID", String.valueOf(link.id));
        AudioParam audioParam = new AudioParam();
        audioParam.linkId = link.id;
        audioParam.mediaType = 1;
        // Only one segment is sent, and the intent tells the service to start at index 0 of
        // paramList.
        audioParam.paramList.add(params);
        // pageIndex is set before bookState is serialized into the intent, so the service receives
        // the page this audio belongs to.
        bookState.pageIndex = page;
        activity.startService(new Intent(activity, MediaPlayerService.class)
                .putExtra("KEY_PDF_STATE_DATA", bookState)
                .putExtra("KEY_AUDIO_PARAM_DATA_ENTITY", audioParam)
                .putExtra("KEY_AUDIO_PARAM_URL_INDEX", 0));
        updateButtons();
    }

    /** 全屏播放视频热区（PDFVideoActivity），从上次退出的位置接着播 */
    public void playVideo(int page, PageData.Link link) {
        File local = new File(bookState.bookPath, link.file);
        // Index 1 of a saved entry is the last position, so reopening the same link continues from
        // there. Without an entry the video starts at 0.
        int[] saved = videoStates.get(link.id);
        // Both the local path and the server URLs are sent. The offline flag and the file status
        // depend on whether the book folder already holds the file. The server URLs are empty
        // strings when bookState.book is null.
        Intent intent = new Intent(activity, PDFVideoActivity.class)
                .putExtra("KEY_BOOK_ID", bookState.bookId)
                .putExtra("KEY_MEDIA_ID", link.id)
                .putExtra("KEY_LINK_ID", link.id)
                .putExtra("KEY_HAS_SUBTITLE", link.subtitle.isEmpty() ? 0 : 1)
                .putExtra("KEY_SUBTITLE_URL", bookState.book == null ? "" : NetworkUtil.serverUrl("files/" + bookState.book.source + link.subtitle))
                .putExtra("KEY_OFFLINE_READ", local.exists())
                .putExtra("KEY_FILE_STATUS", local.exists() ? 3 : 0)
                .putExtra("KEY_IMAGE_URL", bookState.book == null ? "" : NetworkUtil.serverUrl("files/" + bookState.book.cover))
                .putExtra("KEY_IMAGE_LOCAL_PATH", FileUtil.getCoverFile(bookState.bookId).getPath())
                .putExtra("KEY_PDF_VIDEO_ZOOM", bookState.zoomMode)
                .putExtra("KEY_VIDEO_IS_FROM_LINK", true)
                .putExtra("KEY_VIDEO_LOCAL_PATH", local.getPath())
                .putExtra("KEY_VIDEO_NTE_PATH", bookState.book == null ? "" : NetworkUtil.serverUrl("files/" + bookState.book.source + link.file))
                .putExtra("KEY_PLAY_STATE", 1)
                .putExtra("KEY_CURRENT_MEDIA_POSITION", saved == null ? 0 : saved[1]);
        // PDFVideoActivity 不建播放器，用这里放进 cachedView 的共享视频视图（没有父视图）
        MyApplication.instance.cachedView = LayoutInflater.from(MyApplication.instance).inflate(R.layout.viewer_pdf_video_view, null);
        activity.startActivity(intent);
    }

    /** 放大时热区标记跟着页面缩放、移动 */
    public void onZoomChanged(float zoom, float scrollX, float scrollY) {
        this.zoom = zoom;
        // Zoom changes reuse the scroll path, so the scale and the offset are always applied
        // together.
        onZoomScrolled(scrollX, scrollY);
    }

    public void onZoomScrolled(float scrollX, float scrollY) {
        if (linkContainer == null) return;
        // Pivot 0,0 scales from the top-left corner, so the translation alone positions the
        // overlay. Example: zoom 2, pageLeft 40 and scrollX 100 give translationX -180.
        linkContainer.setPivotX(0);
        linkContainer.setPivotY(0);
        linkContainer.setScaleX(zoom);
        linkContainer.setScaleY(zoom);
        linkContainer.setTranslationX(-bookState.pageLeft * zoom - scrollX);
        linkContainer.setTranslationY(-bookState.pageTop * zoom - scrollY);
    }

    /** 退出阅读：不再播放，清掉状态 */
    public void release() {
        // Unlike destroy, this keeps the views and the receiver. It drops the audio and resets
        // MediaState without sending a pause broadcast.
        state = STATE_STOP;
        audio = null;
        resumeOnForeground = false;
        MediaState.getInstance().reset();
        setDecoding(false);
    }

    /** 界面销毁：放开界面和视图（控制器是单例） */
    public void destroy() {
        // Views, the activity and the receiver are released so the long-lived instance keeps
        // nothing from the finished screen. bindViews must run again before the buttons work.
        ReceiverUtil.unregisterReceiver(receiver);
        receiver = null;
        activity = null;
        linkContainer = null;
        linkHighlightView = null;
        btnVideo = btnPlay = btnClose = null;
        animation = null;
        pageMedia.clear();
    }
}
