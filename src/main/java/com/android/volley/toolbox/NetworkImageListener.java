/*
 * Applies an image-loader result to a NetworkImageView: the bitmap when there is one, otherwise
 * the view's default image, and the view's error image on failure. A cached result delivered
 * during a layout pass is posted to the view and handled after the pass.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;

/**
 * NetworkImageView的图片应答：布局中途的即时应答推迟到布局之后再设置
 */
class NetworkImageListener implements ImageLoader.ImageListener {
    private final NetworkImageView view;
    private final boolean isInLayoutPass;

    NetworkImageListener(NetworkImageView view, boolean isInLayoutPass) {
        this.view = view;
        this.isInLayoutPass = isInLayoutPass;
    }

    @Override
    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
        // An immediate result inside a layout pass is posted and replayed with isImmediate false,
        // so the replay takes the normal path instead of posting again.
        if (isImmediate && isInLayoutPass) {
            view.post(() -> onResponse(response, false));
            return;
        }
        if (response.getBitmap() != null) {
            view.setImageBitmap(response.getBitmap());
        } else if (view.defaultImageResId != 0) {
            view.setImageResource(view.defaultImageResId);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (view.errorImageResId != 0)
            view.setImageResource(view.errorImageResId);
    }
}
