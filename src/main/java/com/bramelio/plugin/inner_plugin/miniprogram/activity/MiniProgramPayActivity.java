/*
 * Launches a WeChat mini program to finish a payment, then reports the outcome through PayRouter.
 * onCreate reads the extras and hands the starting intent to the WeChat API before startFlow.
 * parseExtras turns the payVoucher into a parameter map according to payType ("8" or "10"), and
 * launchPay sends a WXLaunchMiniProgram request built from that map. The result comes back either
 * as the mini program's extMsg JSON in onResp, or from a trade query that onResume starts when no
 * callback arrives in time; that query's answer arrives through onQueryResult into
 * QueryResultCallback. Each outcome path clears PayCache and finishes the activity.
 */
package com.bramelio.plugin.inner_plugin.miniprogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.bramelio.plugin.log.PayLogger;
import com.bramelio.plugin.manager.cache.PayCache;
import com.bramelio.plugin.manager.route.PayRouter;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.StringUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import callback.QueryCallback;
import minihelper.MiniProgramPayHelper;
import query.QueryResult;
import funcode.FunCode;
import errorcode.ErrorCode;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniProgramPayActivity extends BasePresenter implements IWXAPIEventHandler {

    private IWXAPI wxApi = null;
    private MiniProgramPayHelper requestHelper = null;
    private Bundle extras = null;
    /**
     * Filled from the same "appId" extra as miniAppId; this copy is only used as the trade-query
     * key together with orderNo.
     */
    private String appId = null;
    private String orderNo = null;
    private String miniAppId = null;
    /**
     * Selects how the voucher is parsed, how the launch path is built and how the callback JSON is
     * read; only "8" and "10" are handled.
     */
    private String payType = null;
    /**
     * Set only after sendReq; onResume starts a result query only once this is true.
     */
    private Boolean launched = false;
    /**
     * Written by onResp and polled by the query thread in onResume, so a callback that arrives
     * first stops that thread without querying.
     */
    private Boolean callbackReceived = false;
    /**
     * Stays null when the extras carry no payVoucher.
     */
    private HashMap<String, String> voucherParams = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        wxApi = WXAPIFactory.createWXAPI(this, null);
        miniAppId = extras.getString("appId");
        payType = extras.getString("type");
        // Runs before startFlow so that a WeChat response carried by the starting intent is
        // dispatched to onResp.
        wxApi.handleIntent(getIntent(), this);
        Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(appid:" + miniAppId);
        startFlow();
    }

    @Override
    public void parseExtras() {
        appId = extras.getString("appId");
        orderNo = extras.getString("mhtOrderNo");
        // Without a payVoucher extra, nothing is parsed and voucherParams keeps its null value.
        if (extras.containsKey("payVoucher")) {
            if (StringUtils.isEquals(payType, "8")){
                // Uses requestHelper, so initHelper must already have run when this is called.
                voucherParams = requestHelper.parsePayVoucher(extras.getString("payVoucher"));
            }else if (StringUtils.isEquals(payType, "10")){
                voucherParams = requestHelper.parseMiniPathVoucher(extras.getString("payVoucher"));
            }
            Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(payVoucher:" + voucherParams);
            // A voucher that cannot be parsed ends the payment with PE005.
            if (voucherParams == null) {
                PayRouter.getInstance().onError(ErrorCode.PE005.name(), ErrorCode.PE005.getMessage());
                PayCache.getInstance().clear();
                finishPayActivity();
                return;
            }
            // The map must carry wxAppId, because launchPay registers the WeChat app with it.
            if (!voucherParams.containsKey("wxAppId")) {
                PayRouter.getInstance().onError(ErrorCode.PE011.name(), ErrorCode.PE011.getMessage());
                PayCache.getInstance().clear();
                finishPayActivity();
                return;
            }
        }
    }

    @Override
    protected void initHelper() {
        requestHelper = new MiniProgramPayHelper(this, progressDialog);
    }

    @Override
    public void launchPay() {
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
        wxApi.registerApp(voucherParams.get("wxAppId"));
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = voucherParams.get("miniOriginalId");
        // wxAppId and miniOriginalId are removed once used, so they are not serialised into
        // reqForm; appId is then overwritten with the mini program's app id.
        voucherParams.remove("wxAppId");
        voucherParams.remove("miniOriginalId");
        voucherParams.put("appId", miniAppId);
        if (!StringUtils.isBlank(PayCache.getInstance().getVersion())) {
            voucherParams.put("version", PayCache.getInstance().getVersion());
        }
        // Env flag 2 selects the preview build and 1 the test build; any other value, including 0,
        // launches the release build.
        if(PayCache.getInstance().getMiniProgramEnvFlag() == 2){
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        }else if(PayCache.getInstance().getMiniProgramEnvFlag() == 1){
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        }else{
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
        Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(MiniProgramEnvFlag:" + PayCache.getInstance().getMiniProgramEnvFlag());
        if (StringUtils.isEquals(payType, "8")) {
            // For type "8" the remaining voucher entries are serialised into a query string and
            // appended to a fixed page path; type "10" takes the path straight from the voucher's
            // miniPath.
            String reqForm = requestHelper.buildReqForm(voucherParams);
            PayLogger.logWithTag("bramelio", "MiniProgramPayActivity准备拉起小程序(reqForm:" + reqForm);
            req.path = "pages/ipaynowpay/ipaynowpay-hike/hike?" + reqForm;
        }else if (StringUtils.isEquals(payType, "10")){
            req.path = voucherParams.get("miniPath");
        }
        Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(path:" + req.path);
        // The progress dialog is closed before control passes to WeChat.
        progressDialog.dismiss();
        Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(sendResult:" + wxApi.sendReq(req));
        // Set whatever sendReq returned, so the fallback query in onResume can still run if the
        // launch did not go through.
        launched = true;
    }

    @Override
    public void onResp(BaseResp resp) {
        PayLogger.logResponse(resp);
        // Only mini-program launch responses are parsed; any other type skips to the cleanup
        // below, which still finishes the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            Log.d("bramelio", "MiniProgramPayActivity接收小程序回调信息");
            callbackReceived = true;
            String result = ((WXLaunchMiniProgram.Resp) resp).extMsg;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Type "8": payResult "fail" reports PE015 with errorMsg, "success" reports
                // success, and any other value counts as a cancel.
                if (StringUtils.isEquals(payType, "8")){
                    String resultPay = jsonObject.getString("payResult");
                    if (StringUtils.isEquals(resultPay, "fail")) {
                        String errorMsg = jsonObject.getString("errorMsg");
                        PayRouter.getInstance().onError(ErrorCode.PE015.name(), errorMsg);
                    } else if (StringUtils.isEquals(resultPay, "success")) {
                        PayRouter.getInstance().onSuccess();
                    } else {
                        PayRouter.getInstance().onCancel();
                    }
                }else if (StringUtils.isEquals(payType, "10")){
                    // Type "10": errCode "0000" is success and "1000" a cancel; any other code
                    // reports PE015 with errStr.
                    String resultPay = jsonObject.getString("errCode");
                    if (StringUtils.isEquals(resultPay, "0000")) {
                        PayRouter.getInstance().onSuccess();
                    } else if (StringUtils.isEquals(resultPay, "1000")) {
                        PayRouter.getInstance().onCancel();
                    } else {
                        String errorMsg = jsonObject.getString("errStr");
                        PayRouter.getInstance().onError(ErrorCode.PE015.name(), errorMsg);
                    }
                }
            } catch (JSONException e) {
                PayRouter.getInstance().onException(e);
                e.printStackTrace();
            }
        }
        Log.d("bramelio", "MiniProgramPayActivity接收微信响应完毕");
        // Runs for every response, parsed or not.
        PayCache.getInstance().clear();
        finishPayActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // WeChat's return intent arrives here when the activity is already running and is
        // dispatched to onResp.
        wxApi.handleIntent(intent, this);
    }

    /**
     * Counts every onResume call; the fallback query below runs only on even counts, so with
     * launched set, resumes 2 and 4 start a query while 1 and 3 do not.
     */
    private int resumeCount = 0;
    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        if (launched && resumeCount % 2 == 0) {
            final Date startTime = new Date(System.currentTimeMillis());
            // Query the trade result if no mini program callback arrives within 300 ms.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops until either 300 ms have passed since startTime, which sends one trade
                    // query, or callbackReceived turns true first, which ends the loop without
                    // querying.
                    boolean lockFlag = true;
                    while(lockFlag) {
                        long waitTimes = 300L;
                        long dtBetween = System.currentTimeMillis() - startTime.getTime();
                        if (dtBetween >= waitTimes) {
                            requestHelper.queryTradeResult(appId, orderNo);
                            lockFlag = false;
                        }else {
                            if(callbackReceived) {
                                lockFlag = false;
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void onQueryResult(QueryResult result) {
        // Only results of the QUERY_SK001_RESULT function are handled; any other result is
        // ignored.
        if (result.funCode != FunCode.QUERY_SK001_RESULT) {
            return;
        }
        PayLogger.log("message = " + result.toString());
        new QueryResultCallback().handle(result);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            PayLogger.log("微信通知进度条结束");
        }
    }

    /**
     * Maps the trade query's outcome onto PayRouter; each branch closes the progress dialog,
     * finishes the activity and clears PayCache.
     */
    private class QueryResultCallback extends QueryCallback {

        @Override
        public void handleTimeout(QueryResult result) {
            PayLogger.log("查询超时");
            hideProgress();
            PayRouter.getInstance().onError(ErrorCode.PE002.name(), "微信交易查询超时");
            finishPayActivity();
            PayCache.getInstance().clear();
        }

        @Override
        public void handleSuccess(QueryResult result) {
            PayLogger.log("handleSuccess");
            String tradeStatus = result.resultMap.get("tradeStatus");
            // tradeStatus A001 reports success, A003 or A004 a cancel, and any other value,
            // including a missing one, a failed query.
            if ("A001".equals(tradeStatus)) {
                hideProgress();
                PayRouter.getInstance().onSuccess();
                finishPayActivity();
                PayCache.getInstance().clear();
            } else if ("A003".equals(tradeStatus) || "A004".equals(tradeStatus)) {
                hideProgress();
                PayRouter.getInstance().onCancel();
                finishPayActivity();
                PayCache.getInstance().clear();
            } else {
                hideProgress();
                PayRouter.getInstance().onQueryFailed("查询失败");
                finishPayActivity();
                PayCache.getInstance().clear();
            }
        }

        @Override
        public void handleError(QueryResult result) {
            hideProgress();
            // Passes the query's own error code and message straight through.
            PayRouter.getInstance().onError(result.errorCode, result.errorMessage);
            finishPayActivity();
            PayCache.getInstance().clear();
        }
    }
}
