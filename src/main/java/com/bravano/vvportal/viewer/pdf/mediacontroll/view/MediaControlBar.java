/*
 * Builds three image buttons, each followed by a text label, and hides them all at first;
 * MediaController later shows or hides them. When attached to a window, a context that implements
 * MediaControlBarListener receives the buttons plus a blinking animation for the play button,
 * which MediaController runs while audio is prepared.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.afIkuh2.R;

/**
 * 页面媒体按钮：视频、音频播放/暂停、停止，各带一个文字标签，随按钮显示和隐藏；挂到窗口上时交给监听者绑定
 */
public class MediaControlBar extends LinearLayout {

    public interface MediaControlBarListener {
        /** animation 是准备音频时播放按钮的闪动 */
        void bindMediaButtons(ImageButton btnVideo, ImageButton btnPlay, ImageButton btnClose, ObjectAnimator animation);

        /** 页码热区 */
        void onPageLink(String pageIndex);

        /** 文字热区：搜索这段文字 */
        void onTextLink(String text);

        /** 关键词热区："页码&qiuheti&关键词[&qiuheti&序号]" */
        void onKeywordLink(String keywordInfo);
    }

    private final ImageButton btnVideo;
    private final ImageButton btnPlay;
    private final ImageButton btnClose;

    public MediaControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        btnVideo = addButton(R.mipmap.ic_pdf_video, R.string.pdf_video);
        btnPlay = addButton(R.mipmap.ic_pdf_play, R.string.pdf_play);
        btnClose = addButton(R.mipmap.ic_pdf_close, R.string.pdf_stop);
    }

    /**
     * The string resource serves both as the visible label and as the button's content
     * description.
     */
    private ImageButton addButton(int image, int description) {
        final TextView label = new TextView(getContext(), null, 0, R.style.ShapeButtonLabel);
        label.setText(description);
        // Overriding setVisibility keeps the label in step, so callers only ever need to toggle
        // the button.
        ImageButton button = new ImageButton(getContext()) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                label.setVisibility(visibility);
            }
        };
        button.setImageResource(image);
        button.setContentDescription(getContext().getString(description));
        // Buttons start GONE and appear only once MediaController finds matching media on the
        // page.
        button.setVisibility(GONE);
        addView(button);
        addView(label);
        return button;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing is bound when the context does not implement the listener.
        if (getContext() instanceof MediaControlBarListener) {
            // Alpha goes from 1 to 0.3 in 500 ms and back again, repeating until ended. A new
            // animator is made on every attach.
            ObjectAnimator animation = ObjectAnimator.ofFloat(btnPlay, "alpha", 1f, 0.3f);
            animation.setDuration(500);
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.setRepeatMode(ValueAnimator.REVERSE);
            ((MediaControlBarListener) getContext()).bindMediaButtons(btnVideo, btnPlay, btnClose, animation);
        }
    }
}
