/*
 * Sends results to uni-app JS callbacks through invokeAndKeepAlive, so one callback can take many
 * replies; when the callback is null, the reply is dropped.
 */
package com.ng.apps.utils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

public class CallbackUtil {

    /**
     * 回调 {"code": code, "msg": msg}
     */
    public static void handleCallback(UniJSCallback callback, int code, String msg) {
        // For example, (cb, 400, "timeout") sends {"code":400,"msg":"timeout"}.
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        handleCallback(callback, result);
    }

    /**
     * 原样回调数据；回调保留，可多次回调
     */
    public static void handleCallback(UniJSCallback callback, Map<String, Object> data) {
        if (callback != null) {
            callback.invokeAndKeepAlive(data);
        }
    }
}
