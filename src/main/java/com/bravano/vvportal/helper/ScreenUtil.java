package com.bravano.vvportal.helper;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravano.vvportal.entity.WebUrlEntity;

public class ScreenUtil {

    /** 服务页地址：加上服务id与用户id；forShare为true时（分享到外部）不带用户id */
    public static String buildServiceUrl(String url, int serviceId, int userId, boolean forShare) {
        Uri.Builder b = Uri.parse(url).buildUpon().appendQueryParameter("serviceId", String.valueOf(serviceId));
        if (!forShare)
            b.appendQueryParameter("userId", String.valueOf(userId));
        return b.build().toString();
    }

    public static void initUpCountView(TextView view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showUpCount(WebUrlEntity entity, TextView view) {
        view.setText(String.valueOf(entity.k));
    }

    /** 已赞时按钮显示选中状态，且不能再赞 */
    public static void showUpState(WebUrlEntity entity, ImageButton button, View layout) {
        button.setSelected(entity.n);
        layout.setEnabled(!entity.n);
    }
}
