/*
 * Writes debug lines to Android's log, under one fixed tag unless a tag is passed; logResponse
 * records a WeChat answer's type and error code.
 */
package com.bramelio.plugin.log;

import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayLogger {

    private static final String TAG = "bramelio";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logResponse(BaseResp resp) {
        Log.d(TAG, "微信响应(type:" + resp.getType() + ", errCode:" + resp.errCode + ")");
    }
}
