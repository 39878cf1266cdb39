/*
 * Shows a grid with one thumbnail per page, 1..pageCount, each decoded from the book folder's page
 * image. A tap passes the page number to the hosting activity, which must implement
 * ThumbnailListener.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.state.PdfState;

import java.io.File;

/**
 * 可读页的缩略图，点一张跳到那页
 */
public class ThumbnailFragment extends Fragment {

    public interface ThumbnailListener {
        void onThumbnailPageTap(int pageId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PdfState state = ((BookActivity) getActivity()).bookState;
        // Without a configured thumbWidth the column is a quarter of the page width. Example:
        // pageWidth 1200 gives 300.
        final int width = state.thumbWidth > 0 ? state.thumbWidth : (int) (state.pageWidth / 4);
        GridView grid = new GridView(getActivity());
        grid.setColumnWidth(width);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Grid positions count from 0 and page numbers from 1, so position p shows page p
                // + 1.
                return state.pageCount;
            }

            @Override
            public Object getItem(int position) {
                return position + 1;
            }

            @Override
            public long getItemId(int position) {
                return position + 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getActivity());
                view.setAdjustViewBounds(true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of each dimension, a sixteenth of the pixels.
                options.inSampleSize = 4;
                // Decoding runs on every getView call, on the calling thread. When the file cannot
                // be decoded, decodeFile returns null and the reused view is cleared.
                view.setImageBitmap(BitmapFactory.decodeFile(new File(state.bookPath, "page_" + (position + 1) + ".jpg").getPath(), options));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ThumbnailListener) getActivity()).onThumbnailPageTap(position + 1);
            }
        });
        return grid;
    }
}
