/*
 * Base for the activity tests: it is PayRouter's listener and records each outcome as a short
 * string in outcomes, which the tests compare with expected lists. installWeChat makes
 * Robolectric's package manager report WeChat installed with the signature the SDK checks and
 * registers a provider that records mini program launches; answer builds the intent WeChat sends
 * back; awaitOutcome pumps the main looper until a background result lands. setListener runs
 * before each test and resets the shared singletons and launch list, so tests don't depend on
 * their order.
 */
package com.bramelio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.bramelio.plugin.manager.cache.PayCache;
import com.bramelio.plugin.manager.route.PayResultListener;
import com.bramelio.plugin.manager.route.PayRouter;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What a calling app does around a payment: its listener on PayRouter. It also stands in for the
 * WeChat app on the device, as the WeChat SDK checks and reaches it.
 */
public abstract class PayTestSupport implements PayResultListener {

    protected static final String WECHAT = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
    /**
     * An instance field, fresh for each test; the launch list is static instead because the
     * provider Robolectric creates has no reference to the test.
     */
    protected final List<String> outcomes = new ArrayList<String>();
    /** The mini programs that WeChat was asked to open: appId, userName, path, miniprogramType. */
    protected static final List<String[]> miniProgramLaunches = new ArrayList<String[]>();

    @Before
    public void setListener() {
        // The singleton outlives each test, so a query URL or version set by one test would
        // otherwise reach the next.
        PayCache.getInstance().clear();
        PayRouter.getInstance().setListener(this);
        miniProgramLaunches.clear();
    }

    public void onSuccess() {
        outcomes.add("success");
    }

    public void onCancel() {
        outcomes.add("cancel");
    }

    public void onError(String errorCode, String errorMsg) {
        // e.g. onError("PE005", message) records "error PE005 " followed by the message.
        outcomes.add("error " + errorCode + " " + errorMsg);
    }

    public void onException(Exception e) {
        // Only the kind is recorded, so tests can't tell one exception from another.
        outcomes.add("exception");
    }

    public void onQueryFailed(String msg) {
        outcomes.add("queryFailed " + msg);
    }

    /** WeChat installed: its signing certificate, pay entry, launcher and provider. */
    protected static void installWeChat() throws Exception {
        // The certificate the SDK compares against is read by reflection, so the installed
        // package's signature passes its check.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // The pay entry class in WeChat's metadata; WXPayActivityTest checks that the pay request
        // is started in this package.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                WECHAT + ".PayEntry");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".Launcher");
        // A launcher activity with a MAIN/LAUNCHER filter, so WeChat's launch intent resolves.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, main);
        // Registered under the authority the SDK queries, so its mini program requests reach
        // WeChatProvider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** WeChat's answer to the activity, sent the way WeChat sends it. */
    protected static Intent answer(Class<?> activity, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressed to the test app's own activity, as WeChat addresses its answer to the calling
        // app.
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activity.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The token the SDK looks for in an answer it receives.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // Cleared first so getNextStartedActivity returns the intent that send starts, not one
        // left by an earlier launch.
        shadowOf(app).clearNextStartedActivities();
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper until an outcome comes from another thread. */
    protected void awaitOutcome() throws InterruptedException {
        // 15 seconds leaves room for the query's 5-second timeouts.
        long deadline = System.currentTimeMillis() + 15000;
        while (outcomes.isEmpty() && System.currentTimeMillis() < deadline) {
            // Sleeping lets the query thread run; idle then runs what it posted to the main
            // looper, such as onQueryResult.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** WeChat's provider, which the SDK asks to open a mini program. */
    public static class WeChatProvider extends ContentProvider {

        /**
         * Returns true so the provider counts as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Launch requests are recorded and every other query ignored; all queries return null.
            if (uri.getPath().endsWith("launchWXMiniprogram")) {
                miniProgramLaunches.add(args);
            }
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
