package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {
    /** 远程url */
    private String imageUrl;

    /** 未加载时显示图片的id */
    int defaultImageResId;

    /** 错误时显示图片的id */
    int errorImageResId;

    /** 图片加载器 */
    private ImageLoader imageLoader;

    /** URL对应的参考 */
    private ImageLoader.ImageContainer imageContainer;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Both fields are stored before loading because loadImageIfNecessary reads the fields, not
        // the arguments.
        imageUrl = url;
        this.imageLoader = imageLoader;

        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view
     * until the attempt to load it completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in
     * the event that the image requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // Before the first layout both sizes are 0. Wait for onLayout to call again, unless both
        // sides wrap content, where 0x0 is a valid request size.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the url is empty, release existing ImageContainer
        if (TextUtils.isEmpty(imageUrl)) {
            // Cancel the old request so its late reply cannot replace the default image.
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            setDefaultImage();
            return;
        }

        // if there were an existing request, cancel it
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // The same URL is already requested or shown, so repeated layout passes do not restart
            // it.
            if (imageContainer.getRequestUrl().equals(imageUrl)) {
                return;
            } else {
                // The URL changed: drop the old request and show the default image until the new
                // one arrives.
                imageContainer.cancelRequest();
                setDefaultImage();
            }
        }

        // WRAP_CONTENT dimensions are passed on as 0
        if (wrapWidth) {
            width = 0;
        }

        if (wrapHeight) {
            height = 0;
        }

        // Call out to ImageLoader to get the image from the url.
        imageContainer = imageLoader.get(imageUrl,
                new NetworkImageListener(this, isInLayoutPass), width, height, scaleType);
    }

    private void setDefaultImage() {
        // A resource id of 0 means none was set, so the view is cleared instead.
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Run again after layout so the request uses the measured size; true marks a layout pass.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraw at once so a state-dependent drawable, such as a pressed state, is shown.
        invalidate();
    }
}
