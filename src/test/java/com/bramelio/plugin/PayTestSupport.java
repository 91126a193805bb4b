package com.bramelio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bramelio.plugin.manager.cache.PayCache;
import com.bramelio.plugin.manager.route.PayResultListener;
import com.bramelio.plugin.manager.route.PayRouter;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a calling app does around a payment: its listener on PayRouter, and WeChat on the device. */
public abstract class PayTestSupport implements PayResultListener {

    protected final List<String> outcomes = new ArrayList<String>();

    @Before
    public void setListener() {
        PayCache.getInstance().clear();
        PayRouter.getInstance().setListener(this);
    }

    public void onSuccess() {
        outcomes.add("success");
    }

    public void onCancel() {
        outcomes.add("cancel");
    }

    public void onError(String errorCode, String errorMsg) {
        outcomes.add("error " + errorCode + " " + errorMsg);
    }

    public void onException(Exception e) {
        outcomes.add("exception");
    }

    public void onQueryFailed(String msg) {
        outcomes.add("queryFailed " + msg);
    }

    protected static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat's answer, in the stand-in's extras. */
    protected static Intent answer(Class<?> activity, int type, int errCode, String resultJson) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra(WXAPIFactory.ANSWER_TYPE, type)
                .putExtra(WXAPIFactory.ANSWER_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.ANSWER_RESULT_JSON, resultJson);
    }

    /** Runs the main looper until an outcome comes from another thread. */
    protected void awaitOutcome() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (outcomes.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
