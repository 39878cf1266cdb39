package com.bravano.vvportal.helper;

import android.widget.ImageView;

import com.ecnup.afIkuh2.R;

public class ScreenUtil {

    /**
     * 试听课之后的去向：只试读的书（mode 2）对类型3转到书籍阅读（2），其他转到课程页（1）；
     * 其余为0，留在播放页
     */
    public static int getDisplayMode(int type, int mode) {
        if (mode != 2) {
            return 0;
        }
        return type == 3 ? 2 : 1;
    }

    public static void initShareButton(ImageView button) {
        button.setImageResource(R.mipmap.btn_share);
    }
}
