// Stand-in for the WeChat SDK's factory and the API object that it makes. It never pays: sendReq
// starts an intent for WeChat's package, and handleIntent reads WeChat's answer from the extras
// named below, which are the stand-in's own.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import wxbase.WxBaseResponse;
import wxbase.WxRequest;
import wxminiprogram.MiniProgramMessage.MiniProgramResponse;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    // The request's type, beside its fields, in the intent sent to WeChat; then WeChat's answer.
    public static final String REQUEST_TYPE = "wechat_request_type";
    public static final String ANSWER_TYPE = "wechat_answer_type";
    public static final String ANSWER_ERR_CODE = "wechat_answer_err_code";
    public static final String ANSWER_RESULT_JSON = "wechat_answer_result_json";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context, appId);
    }

    private static class StandInApi implements IWXAPI {

        private final Context context;
        private String appId;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId == null || appId.trim().isEmpty()) {
                return false;
            }
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(WxRequest req) {
            if (appId == null || !req.checkArgs()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtra(REQUEST_TYPE, req.getType());
            req.toIntent(intent);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(ANSWER_TYPE) || !intent.hasExtra(ANSWER_ERR_CODE)) {
                return false;
            }
            int type = intent.getIntExtra(ANSWER_TYPE, 0);
            WxBaseResponse resp;
            if (type == 19) {
                if (!intent.hasExtra(ANSWER_RESULT_JSON)) {
                    return false;
                }
                MiniProgramResponse miniResp = new MiniProgramResponse();
                miniResp.resultJson = intent.getStringExtra(ANSWER_RESULT_JSON);
                resp = miniResp;
            } else {
                resp = new WxBaseResponse(type);
            }
            resp.errCode = intent.getIntExtra(ANSWER_ERR_CODE, 0);
            handler.onResp(resp);
            return true;
        }
    }
}
