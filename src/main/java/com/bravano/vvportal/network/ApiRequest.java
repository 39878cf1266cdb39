/*
 * Volley request whose reply body is decoded as UTF-8 text and handed to an optional listener;
 * getParams supplies the form fields that Volley encodes as the body for POST, and failures go to
 * the ErrorListener given to the base class.
 */
package com.bravano.vvportal.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 发往书籍服务器的请求：POST时带表单参数，应答为文本
 */
public class ApiRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final Map<String, String> params;

    public ApiRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // May be null, which Volley treats as no form body.
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // UTF-8 is always used whatever charset the reply headers name; cache headers are parsed
        // so Volley's cache can honour them.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener makes the request fire-and-forget, as StatApi.report uses it.
        if (listener != null)
            listener.onResponse(response);
    }
}
