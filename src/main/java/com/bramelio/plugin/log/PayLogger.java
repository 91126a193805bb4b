package com.bramelio.plugin.log;

import android.util.Log;

import wxbase.WxBaseResponse;

public class PayLogger {

    private static final String TAG = "bramelio";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logResponse(WxBaseResponse resp) {
        Log.d(TAG, "微信响应(type:" + resp.getType() + ", errCode:" + resp.errCode + ")");
    }
}
