package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bramelio.plugin.inner_plugin.wechatpg.activity.WXPayActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WXPayActivityTest extends PayTestSupport {

    private static final String VOUCHER = "appId=wx1&partnerId=p1&prepayid=pp1&packageValue=Sign%3DWXPay"
            + "&nonceStr=n1&timeStamp=1700000000&sign=s1";

    private static ActivityController<WXPayActivity> start(String voucher) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayActivity.class);
        intent.putExtra("payVoucher", voucher);
        return Robolectric.buildActivity(WXPayActivity.class, intent).setup();
    }

    @Test
    public void sendsWeChatThePayRequestFromTheVoucher() {
        installWeChat();
        WXPayActivity activity = start(VOUCHER).get();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, sent.getPackage());
        assertEquals(5, sent.getIntExtra(WXAPIFactory.REQUEST_TYPE, 0));
        assertEquals("wx1", sent.getStringExtra("appId"));
        assertEquals("pp1", sent.getStringExtra("prepayId"));
        assertEquals("Sign=WXPay", sent.getStringExtra("packageValue"));
        assertEquals("s1", sent.getStringExtra("sign"));
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void routesMissingWeChatAndUnreadableVoucher() {
        WXPayActivity noWeChat = start(VOUCHER).get();
        installWeChat();
        WXPayActivity badVoucher = start("appId").get();

        assertEquals(Arrays.asList("error PE007 微信 未安装", "error PE005 支付凭证解析失败"), outcomes);
        assertTrue(noWeChat.isFinishing() && badVoucher.isFinishing());
        assertNull(shadowOf(badVoucher).getNextStartedActivity());
    }

    @Test
    public void routesWeChatsAnswerAndFinishes() {
        int[] codes = {0, -1, -2, -3};
        for (int code : codes) {
            WXPayActivity activity = Robolectric.buildActivity(WXPayActivity.class,
                    answer(WXPayActivity.class, 5, code, null)).setup().get();
            assertTrue(activity.isFinishing());
        }
        // The answer that reaches the activity that sent the request.
        installWeChat();
        ActivityController<WXPayActivity> launched = start(VOUCHER);
        launched.newIntent(answer(WXPayActivity.class, 5, -2, null));

        assertEquals(Arrays.asList("success", "error PE004 微信支付失败", "cancel",
                "error PE010 微信支付结果未知:-3", "cancel"), outcomes);
        assertTrue(launched.get().isFinishing());
    }
}
