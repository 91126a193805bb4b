/*
 * Sends a native WeChat payment request built from a payVoucher and reports WeChat's response
 * through PayRouter. onCreate picks one of two roles: with a payVoucher extra it starts a payment,
 * without one it treats its intent as WeChat's reply and dispatches it to onResp through
 * handleIntent; startFlow is called in both cases. parseExtras copies the voucher into the PayReq
 * fields, and launchPay registers the app id and sends the request. onResp maps WeChat's result
 * code to success, error or cancel, clears PayCache, and then closes with finishPayActivity or
 * plain finish, depending on hasVoucher.
 */
package com.bramelio.plugin.inner_plugin.wechatpg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.bramelio.plugin.log.PayLogger;
import com.bramelio.plugin.manager.cache.PayCache;
import com.bramelio.plugin.manager.route.PayRouter;
import com.bramelio.plugin.presenter.BasePresenter;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import query.QueryResult;
import payhelper.WxPayHelper;
import errorcode.ErrorCode;

import java.util.HashMap;

public class WXPayActivity extends BasePresenter implements IWXAPIEventHandler {

    private IWXAPI wxApi = null;
    private String appId = null;
    private String partnerId = null;
    private String prepayId = null;
    private String packageValue = null;
    private String nonceStr = null;
    private String timeStamp = null;
    private String sign = null;
    private Bundle extras = null;
    private WxPayHelper requestHelper = null;
    private Boolean launched = false;
    private Boolean responseReceived = false;
    /**
     * True only when this instance was started with a voucher to make the payment; onResp uses it
     * to choose how to close.
     */
    private Boolean hasVoucher = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        wxApi = WXAPIFactory.createWXAPI(this, null);
        String voucher = extras.getString("payVoucher");
        // No voucher means this instance was opened to carry WeChat's reply, so the intent is
        // handed to onResp right away.
        if (voucher == null) {
            wxApi.handleIntent(getIntent(), this);
        } else {
            hasVoucher = true;
        }
        startFlow();
    }

    @Override
    public void parseExtras() {
        // Without a payVoucher extra, every PayReq field stays null.
        if (extras.containsKey("payVoucher")) {
            // Uses requestHelper, so initHelper must already have run when this is called.
            HashMap<String, String> voucherMap = requestHelper.parsePayVoucher(extras.getString("payVoucher"));
            // A voucher that cannot be parsed ends the payment with PE005.
            if (voucherMap == null) {
                PayRouter.getInstance().onError(ErrorCode.PE005.name(), ErrorCode.PE005.getMessage());
                PayCache.getInstance().clear();
                finishPayActivity();
                return;
            }
            appId = voucherMap.get("appId");
            partnerId = voucherMap.get("partnerId");
            // The key names, including the lower-case prepayid, must match the keys that
            // parsePayVoucher puts in the map.
            prepayId = voucherMap.get("prepayid");
            packageValue = voucherMap.get("packageValue");
            nonceStr = voucherMap.get("nonceStr");
            timeStamp = voucherMap.get("timeStamp");
            sign = voucherMap.get("sign");
        }
    }

    @Override
    protected void initHelper() {
        requestHelper = new WxPayHelper(this, progressDialog);
    }

    @Override
    public void launchPay() {
        // Without the WeChat app installed, the payment ends with PE007 before anything is sent.
        if (!wxApi.isWXAppInstalled()) {
            PayRouter.getInstance().onError(ErrorCode.PE007.name(), "微信 未安装");
            PayCache.getInstance().clear();
            finishPayActivity();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int style = PayCache.getInstance().getThemeId();
        // A theme id of 0 means none was configured, so the built-in Holo input-method theme is
        // used instead.
        this.setTheme(style == 0 ? android.R.style.Theme_Holo_InputMethod : style);
        // The app id is registered before sendReq, using the same id that goes into the request.
        wxApi.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;

        // The progress dialog is closed before control passes to WeChat.
        progressDialog.dismiss();
        wxApi.sendReq(req);
        launched = true;
    }

    @Override
    public void onResp(BaseResp resp) {
        PayLogger.logResponse(resp);
        // Only payment responses are handled; any other type returns without clearing the cache or
        // finishing.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            responseReceived = true;
            // 0: paid, -1: error, -2: cancelled by the user
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    PayRouter.getInstance().onSuccess();
                    PayCache.getInstance().clear();
                    // A voucher-started instance closes through finishPayActivity; a reply-only
                    // instance simply calls finish.
                    if (hasVoucher) {
                        finishPayActivity();
                    } else {
                        finish();
                    }
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    PayRouter.getInstance().onError(ErrorCode.PE004.name(), ErrorCode.PE004.getMessage());
                    PayCache.getInstance().clear();
                    if (hasVoucher) {
                        finishPayActivity();
                    } else {
                        finish();
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    PayRouter.getInstance().onCancel();
                    PayCache.getInstance().clear();
                    if (hasVoucher) {
                        finishPayActivity();
                    } else {
                        finish();
                    }
                    break;
                // Any other code reports PE010 with the code appended, so an errCode of -3 yields
                // the PE010 message followed by ":-3".
                default:
                    PayRouter.getInstance().onError(ErrorCode.PE010.name(), ErrorCode.PE010.getMessage() + ":" + resp.errCode);
                    PayCache.getInstance().clear();
                    if (hasVoucher) {
                        finishPayActivity();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Later WeChat replies arrive here while the activity is running and go to onResp.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void onQueryResult(QueryResult result) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, including back, so the user cannot leave this screen
        // by key press.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress dialog is closed whenever the activity leaves the screen, for example while
        // WeChat is in front.
        dismissProgress();
    }

    private void dismissProgressSafely() {
        if (progressDialog != null && !this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
