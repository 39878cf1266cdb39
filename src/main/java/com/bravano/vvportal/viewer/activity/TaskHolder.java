package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * 阅读界面重建时保留的任务和数据（无界面的保留 Fragment）
 */
public class TaskHolder extends Fragment {
    static final String TAG = "tag_frag_viewer_task_holder";

    private Bitmap blurBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }
}
