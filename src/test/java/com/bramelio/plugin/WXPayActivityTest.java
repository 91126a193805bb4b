/*
 * Robolectric tests of WXPayActivity: a voucher becomes an app registration broadcast and a pay
 * request started in WeChat; a missing WeChat or an unreadable voucher is reported and finishes
 * the activity; and each WeChat answer code is routed and finishes it. Answers arrive both as a
 * fresh launch and as newIntent to the activity that sent the request.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bramelio.plugin.inner_plugin.wechatpg.activity.WXPayActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayActivityTest extends PayTestSupport {

    /**
     * packageValue is encoded as Sign%3DWXPay because its value holds '='; the test expects it
     * decoded to Sign=WXPay in the sent request.
     */
    private static final String VOUCHER = "appId=wx1&partnerId=p1&prepayid=pp1&packageValue=Sign%3DWXPay"
            + "&nonceStr=n1&timeStamp=1700000000&sign=s1";

    private static ActivityController<WXPayActivity> start(String voucher) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayActivity.class);
        intent.putExtra("payVoucher", voucher);
        return Robolectric.buildActivity(WXPayActivity.class, intent).setup();
    }

    private static Intent payAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return answer(WXPayActivity.class, resp);
    }

    @Test
    public void sendsWeChatThePayRequestFromTheVoucher() throws Exception {
        installWeChat();
        start(VOUCHER);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the SDK's registration, carrying appId from the voucher.
        assertEquals("weixin://registerapp?appid=wx1",
                broadcasts.get(broadcasts.size() - 1).getStringExtra(ConstantsAPI.CONTENT));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WECHAT, sent.getComponent().getPackageName());
        PayReq req = new PayReq();
        // Rebuilding PayReq from the started intent's extras checks that every voucher field
        // arrived, timeStamp kept as text.
        req.fromBundle(sent.getExtras());
        assertEquals("wx1 p1 pp1 Sign=WXPay n1 1700000000 s1", req.appId + " " + req.partnerId + " "
                + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void routesMissingWeChatAndUnreadableVoucher() throws Exception {
        WXPayActivity noWeChat = start(VOUCHER).get();
        installWeChat();
        // "appId" has no '=', so parsePayVoucher returns null and PE005 is expected.
        WXPayActivity badVoucher = start("appId").get();

        assertEquals(Arrays.asList("error PE007 微信 未安装", "error PE005 支付凭证解析失败"), outcomes);
        assertTrue(noWeChat.isFinishing() && badVoucher.isFinishing());
        // Nothing was started, so an unreadable voucher never reaches WeChat.
        assertNull(shadowOf(badVoucher).getNextStartedActivity());
    }

    @Test
    public void routesWeChatsAnswerAndFinishes() throws Exception {
        // Expected as success, PE004 and cancel for 0, -1 and -2, and PE010 with the code after a
        // colon for -3.
        int[] codes = {0, -1, -2, -3};
        for (int code : codes) {
            // Each answer starts a fresh activity before installWeChat, so no pay request was sent
            // first.
            WXPayActivity activity = Robolectric.buildActivity(WXPayActivity.class, payAnswer(code)).setup().get();
            assertTrue(activity.isFinishing());
        }
        // The answer that reaches the activity that sent the request.
        installWeChat();
        ActivityController<WXPayActivity> launched = start(VOUCHER);
        // newIntent carries the answer to the activity still open after its request.
        launched.newIntent(payAnswer(-2));

        assertEquals(Arrays.asList("success", "error PE004 微信支付失败", "cancel",
                "error PE010 微信支付结果未知:-3", "cancel"), outcomes);
        assertTrue(launched.get().isFinishing());
    }
}
