/*
 * Applies display rules for the reading screen: it builds service page URLs, shows or hides the
 * like count, reflects the like state on a button, maps a book's charge and pay types to an
 * end-of-course action, and sets the share icon.
 */
package com.bravano.vvportal.helper;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.entity.WebUrlEntity;
import com.ecnup.afIkuh2.R;

/**
 * 阅读界面的显示规则
 */
public class ScreenUtil {

    /** 服务页地址：加上服务id与用户id；forShare为true时（分享到外部）不带用户id */
    public static String buildServiceUrl(String url, int serviceId, int userId, boolean forShare) {
        // Uri.Builder appends and encodes the parameters after any query already in url, e.g.
        // serviceId 7 and userId 42 give ?serviceId=7&userId=42, or only ?serviceId=7 when
        // forShare is true.
        Uri.Builder builder = Uri.parse(url).buildUpon().appendQueryParameter("serviceId", String.valueOf(serviceId));
        if (!forShare)
            builder.appendQueryParameter("userId", String.valueOf(userId));
        return builder.build().toString();
    }

    public static void initUpCountView(TextView view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showUpCount(WebUrlEntity entity, TextView view) {
        view.setText(String.valueOf(entity.upCount));
    }

    /** 已赞时按钮显示选中状态，且不能再赞 */
    public static void showUpState(WebUrlEntity entity, ImageButton button, View layout) {
        button.setSelected(entity.isUp);
        // Disabling the layout blocks a second like while isUp is true.
        layout.setEnabled(!entity.isUp);
    }

    /**
     * 课程最后一课播完后做什么：1 打开购买页（只能试读的书），2 打开书籍详情（非免费的收费书），0 停在最后一课
     */
    public static int getFinishAction(int payType, int chargeType) {
        // chargeType 2 takes priority over payType and always yields 1; otherwise chargeType 1
        // with any payType but 3 yields 2, e.g. (payType 2, chargeType 1) gives 2, (3, 1) gives 0,
        // and any other chargeType gives 0.
        if (chargeType == 2)
            return 1;
        return chargeType == 1 && payType != 3 ? 2 : 0;
    }

    public static void initShareButton(ImageView button) {
        button.setImageResource(R.mipmap.btn_share);
    }
}
