/*
 * Builds one pager item: one page in portrait or two side by side in landscape, each filled with
 * text from the shared EpubPaginator and styled from the activity's reading state. SpreadHelper
 * picks which page slots appear from the spread number passed as an argument. While its view
 * exists the fragment is registered with the activity's touchDispatcher under that spread; through
 * that registration it receives touch starts and ends, bookmark changes and page-number refreshes.
 * A touch is mapped to a link or image span under the finger, and that span is opened when the
 * finger lifts on it.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.PagePosition;
import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;
import com.bravano.vvportal.viewer.epub.state.EpubViewerState;
import com.bravano.vvportal.viewer.epub.util.SpreadHelper;
import com.ecnup.afIkuh2.R;

import java.util.Arrays;

/**
 * 翻页器的一项：竖屏一页，横屏两页并排。点中链接或图片时打开它
 */
public class EpubPageFragment extends Fragment implements EpubActivity.TouchListener {
    /**
     * Pager position of this item, also the key under which it registers for touches.
     */
    private int spread;
    /**
     * Page slot numbers in the same order as pages; a value below 1 marks an empty slot.
     */
    private int[] indices;
    private View[] pages;
    /**
     * Span found at touch start; a release opens something only if it lands on this same object.
     */
    private Object touched;

    public static EpubPageFragment create(int spread) {
        EpubPageFragment f = new EpubPageFragment();
        Bundle args = new Bundle();
        args.putInt("spread", spread);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EpubActivity activity = (EpubActivity) getActivity();
        EpubViewerState state = activity.state;
        EpubPaginator paginator = EpubPaginator.getInstance();
        spread = getArguments().getInt("spread");
        indices = SpreadHelper.getPageIndices(state.isLandscape, state.isRightToLeft, spread);
        LinearLayout root = new LinearLayout(activity);
        // Two views in landscape even for spread 0, whose first slot is empty.
        pages = new View[state.isLandscape ? 2 : 1];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = inflater.inflate(R.layout.viewer_epub_page, root, false);
            pages[i].setBackgroundColor(state.windowColor);
            // 翻页器镜像时各页再镜像回来，跨页内前一页就在右边
            pages[i].setRotationY(state.isRightToLeft ? 180 : 0);
            TextView text = pages[i].findViewById(R.id.tv_epub_page_text);
            // Size, spacing, padding and color all come from the reading state, the size through
            // EpubPaginator.textSize, so every page of every spread is styled alike.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, EpubPaginator.textSize(state));
            text.setLineSpacing(0, state.lineSpacing);
            text.setPadding(state.borderLeftRight, state.borderTopBottom, state.borderLeftRight, state.borderTopBottom);
            text.setTextColor(Color.parseColor(state.textColor));
            text.setText(paginator.pageText(indices[i]));
            // Width 0 with weight 1 gives each page an equal share of the row.
            root.addView(pages[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Removed again in onDestroyView, so the dispatcher reaches only items whose view exists.
        activity.touchDispatcher.addListener(spread, this);
        refreshPageNumbers();
        return root;
    }

    @Override
    public void onDestroyView() {
        ((EpubActivity) getActivity()).touchDispatcher.removeListener(spread);
        super.onDestroyView();
    }

    /** 全书分页完成后标出各页的页码 */
    @Override
    public void refreshPageNumbers() {
        EpubActivity activity = (EpubActivity) getActivity();
        EpubPaginator paginator = EpubPaginator.getInstance();
        for (int i = 0; i < pages.length; i++) {
            PagePosition position = paginator.positionAt(indices[i]);
            TextView number = pages[i].findViewById(R.id.tv_epub_page_number);
            // The number stays blank until the activity reports the book loaded, and always for an
            // empty slot; otherwise it is the paginator's index of that slot's position.
            number.setText(activity.isLoaded() && !position.isEmpty() ? String.valueOf(paginator.indexOf(position)) : "");
        }
    }

    @Override
    public void onBookmarkChanged(int pageIndex, boolean has) {
        for (int i = 0; i < pages.length; i++) {
            // A change for a page not shown here is ignored; in landscape either slot can match.
            if (indices[i] == pageIndex)
                pages[i].findViewById(R.id.v_epub_page_bookmark).setVisibility(has ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onTouchStart(float x, float y) {
        // Returns true only when the touch begins on a link or image.
        touched = spanAt(x, y);
        return touched != null;
    }

    @Override
    public boolean onTouchEnd(float x, float y) {
        Object span = spanAt(x, y);
        // The identity check means that pressing one link and releasing on another, or off any
        // span, opens nothing and returns false.
        if (span == null || span != touched)
            return false;
        EpubActivity activity = (EpubActivity) getActivity();
        if (span instanceof URLSpan) {
            String href = ((URLSpan) span).getURL();
            // An href containing a colon, such as one with a scheme, goes to openLink; anything
            // else is loaded through the touchDispatcher.
            if (href.contains(":"))
                activity.openLink(href);
            else
                activity.touchDispatcher.loadLink(href);
        } else {
            int slot = slotAt(x);
            Spanned text = (Spanned) ((TextView) pages[slot].findViewById(R.id.tv_epub_page_text)).getText();
            // The image's position among all ImageSpans on that page, e.g. 1 for the second
            // picture, is sent with the slot number and the touch point in pixels of the whole
            // item.
            int index = Arrays.asList(text.getSpans(0, text.length(), ImageSpan.class)).indexOf(span);
            View root = getView();
            activity.openImageLink(indices[slot], (int) (x * root.getWidth()), (int) (y * root.getHeight()), index);
        }
        return true;
    }

    /** 横坐标比例所在的页（镜像时前一页在右） */
    private int slotAt(float x) {
        // With two pages, x 0.75 gives (int) 1.5 = 1, the right half, and the min keeps x 1.0 from
        // giving slot 2; when mirrored, the right half is slot 0, the earlier page.
        int slot = Math.min(pages.length - 1, (int) (x * pages.length));
        return ((EpubActivity) getActivity()).state.isRightToLeft ? pages.length - 1 - slot : slot;
    }

    /** 坐标（占整个跨页的比例）处的链接或图片 */
    private Object spanAt(float x, float y) {
        View root = getView();
        if (root == null)
            return null;
        int slot = slotAt(x);
        TextView text = pages[slot].findViewById(R.id.tv_epub_page_text);
        Layout layout = text.getLayout();
        if (layout == null || !(text.getText() instanceof Spanned))
            return null;
        // visual is the half the slot occupies on screen; subtracting it leaves the fraction
        // within that page. With two mirrored pages, x 0.75 is slot 0 in half 1, so px is half the
        // page width minus the left padding.
        float visual = ((EpubActivity) getActivity()).state.isRightToLeft ? pages.length - 1 - slot : slot;
        float px = (x * pages.length - visual) * pages[slot].getWidth() - text.getTotalPaddingLeft();
        int py = (int) (y * root.getHeight()) - text.getTotalPaddingTop();
        // Touches in the top padding or below the last line miss the text.
        if (py < 0 || py > layout.getHeight())
            return null;
        // 找手指下的字：手指在行内时，左边不超过px的最后一个字
        int line = layout.getLineForVertical(py);
        // Also rejects the blank space beside a short line.
        if (px < layout.getLineLeft(line) || px >= layout.getLineRight(line))
            return null;
        int offset = layout.getLineStart(line);
        // Steps right while the next character starts at or before px; the line's last character
        // is never passed, so offset stays within the line.
        while (offset < layout.getLineEnd(line) - 1 && layout.getPrimaryHorizontal(offset + 1) <= px)
            offset++;
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(offset, offset + 1, URLSpan.class);
        // A link wins over an image when one character carries both.
        if (links.length > 0)
            return links[0];
        ImageSpan[] images = spanned.getSpans(offset, offset + 1, ImageSpan.class);
        return images.length > 0 ? images[0] : null;
    }
}
