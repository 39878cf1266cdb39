/*
 * Share chooser dialog: showDialog puts the intro, cover path and title into the fragment
 * arguments and shows it under the tag "share_dialog"; picking the item opens ShareActivity with
 * those same arguments as extras.
 */
package com.bravano.vvportal.common.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.activity.ShareActivity;
import com.ecnup.afIkuh2.R;

/**
 * 分享选择框：选微博时打开ShareActivity
 */
public class ShareDialog extends DialogFragment {

    /**
     * @param intro 分享简介
     * @param title 分享标题
     * @param cover 封面图片文件路径
     * 其后四个为书籍分享的书籍id、类型、页码与时间，新闻分享传0，此处不用
     */
    public static void showDialog(String intro, String title, String cover, FragmentManager fm, int bookId, int bookType, int page, long time) {
        ShareDialog dialog = new ShareDialog();
        // Only these three values reach the arguments; bookId, bookType, page and time are not
        // stored.
        Bundle args = new Bundle();
        args.putString("KEY_INTRO", intro);
        args.putString("KEY_COVER", cover);
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.show(fm, "share_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reading the arguments here lets the dialog rebuild its title after the fragment is
        // recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(R.array.share_targets, (d, which) ->
                        // 唯一的选项：微博
                        startActivity(new Intent(getActivity(), ShareActivity.class).putExtras(getArguments())))
                .create();
    }
}
