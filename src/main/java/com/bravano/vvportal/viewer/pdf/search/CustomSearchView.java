/*
 * An EditText that shows a clear icon in its right compound-drawable slot, but only while it has
 * focus and holds text. The focus and text-change callbacks it registers on itself keep the icon
 * in sync. When a touch is released over the icon, an optional listener is notified and the text
 * is cleared.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ecnup.afIkuh2.R;

/**
 *带有清除图标的editText
 */
public class CustomSearchView extends EditText implements TextWatcher, View.OnFocusChangeListener {
    private Drawable clearIcon;
    private boolean hasFocus;

    private Context context;

    private SearchTextListener listener;
    /**
     * Both callbacks are optional; a listener is only called when one has been set.
     */
    public interface SearchTextListener {
        void onClearClick();

        void onSearchTextChanged();
    }
    public CustomSearchView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        this.context = context;
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The shorter constructors delegate here, so initView runs once whichever constructor is
        // used.
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Index 2 is the right drawable, so an icon set in the layout takes priority over the
        // default resource.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_search_delete);
        }
        // Bounds must be set because setCompoundDrawables draws with the drawable's existing
        // bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The hit area lies between the icon's left edge and the right padding. For
                // example, a width of 400, total right padding of 60 and right padding of 10
                // accept 340 < x < 390.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    if (listener != null) {
                        listener.onClearClick();
                    }
                    // Clearing the text fires onTextChanged, which hides the icon and notifies the
                    // search listener when focused.
                    this.setText("");
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        }
        else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes made while the view is unfocused neither show the icon nor notify the
        // listener.
        if (hasFocus) {
            setClearIconVisible(s.length() > 0);
            if (listener != null) {
                listener.onSearchTextChanged();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setSearchTextListener(SearchTextListener listener) {
        this.listener = listener;
    }

}
