/*
 * Receives the service's JSON reply, copies upCount and isUp into a fresh WebUrlEntity and hands
 * it to ScreenUtil to update the count text and the up buttons, looking the views up by id on each
 * reply. Request errors and unparsable replies are only logged.
 */
package com.bravano.vvportal.activity;

import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bravano.vvportal.entity.WebUrlEntity;
import com.bravano.vvportal.helper.ScreenUtil;
import com.bravano.vvportal.logs.AppLogger;
import com.ecnup.afIkuh2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务数据应答：把服务器上的赞数与点赞状态显示在服务界面上
 * （界面关闭时请求按tag取消，应答不会到达已关闭的界面）
 */
public class ServiceCallback implements Response.Listener<String>, Response.ErrorListener {
    private final ServiceWebActivity activity;

    public ServiceCallback(ServiceWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String json) {
        WebUrlEntity data = new WebUrlEntity();
        try {
            // A missing or non-integer upCount or isUp throws here and returns before any view
            // changes; isUp counts as set only when it equals 1.
            JSONObject result = new JSONObject(json);
            data.upCount = result.getInt("upCount");
            data.isUp = result.getInt("isUp") == 1;
        } catch (JSONException e) {
            AppLogger.logException(e);
            return;
        }
        ScreenUtil.showUpCount(data, (TextView) activity.findViewById(R.id.tv_news_up));
        ScreenUtil.showUpState(data, (ImageButton) activity.findViewById(R.id.ib_news_up), activity.findViewById(R.id.btn_news_up));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLogger.logException(error);
    }
}
