/*
 * Shows one picture from a paginated EPUB page full screen on black. The picture is fetched from
 * EpubPaginator by page slot and by its index among that page's images. It grows from a tenth of
 * its size out of the touch point and closes on a tap by popping the fragment back stack.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.epub.paging.EpubPaginator;

import java.io.File;

/**
 * 全屏看页内的图片，从点中处放大打开，点一下关闭
 */
public class ImageLinkFragment extends Fragment {

    /**
     * x and y are the touch point in pixels and become the zoom pivot.
     */
    public static ImageLinkFragment create(int pageIndex, int x, int y, int linkIndex) {
        ImageLinkFragment f = new ImageLinkFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageIndex);
        args.putInt("x", x);
        args.putInt("y", y);
        args.putInt("link", linkIndex);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ImageView image = new ImageView(getActivity());
        image.setBackgroundColor(Color.BLACK);
        File file = EpubPaginator.getInstance().imageAt(args.getInt("page"), args.getInt("link"));
        // With no file the black view still shows and still closes on a tap.
        if (file != null)
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // The pivot is in this view's own coordinates, which match the touch pixels only when this
        // view covers the same area as the page item.
        image.setPivotX(args.getInt("x"));
        image.setPivotY(args.getInt("y"));
        image.setScaleX(0.1F);
        image.setScaleY(0.1F);
        image.animate().scaleX(1).scaleY(1);
        // Closing pops the top back stack entry, so the transaction that shows this fragment needs
        // to be on the back stack.
        image.setOnClickListener(v -> getFragmentManager().popBackStack());
        return image;
    }
}
