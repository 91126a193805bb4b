/*
 * Robolectric tests that drive MiniProgramPayActivity through real intents and check what reaches
 * WeChat and the listener. Each test starts with a cleared PayCache, listener and launch list from
 * PayTestSupport; sent reads the arguments the test provider recorded, miniProgramAnswer builds
 * the intent WeChat sends back, and queryOutcome leaves and returns to the activity with no answer
 * so the trade query runs against a local PayServer.
 */
package com.bramelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bramelio.plugin.inner_plugin.miniprogram.activity.MiniProgramPayActivity;
import com.bramelio.plugin.manager.cache.PayCache;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramPayActivityTest extends PayTestSupport {

    /**
     * body's value is already URL-encoded; the test expects the same encoded text in the path,
     * since parsing decodes it and buildReqForm encodes it again.
     */
    private static final String FORM = "wxAppId=wx1&miniOriginalId=gh_1&amount=100&body=%E8%AE%A2%E5%8D%95";
    /**
     * Type 10's miniPath holds '?' and '&', which is why its voucher is JSON rather than a form.
     */
    private static final String JSON =
            "{\"wxAppId\":\"wx1\",\"miniOriginalId\":\"gh_2\",\"miniPath\":\"pages/pay/index?order=7&amount=100\"}";

    private static ActivityController<MiniProgramPayActivity> start(String type, String orderNo, String voucher) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiniProgramPayActivity.class)
                .putExtra("appId", "app1").putExtra("type", type).putExtra("payVoucher", voucher);
        if (orderNo != null) {
            intent.putExtra("mhtOrderNo", orderNo);
        }
        // setup() runs create, start and resume, so the launch has happened when it returns.
        return Robolectric.buildActivity(MiniProgramPayActivity.class, intent).setup();
    }

    /** What WeChat was asked to open: appId, userName, path, miniprogramType. */
    private static List<String> sent(String type, String voucher) {
        start(type, "o1", voucher);
        // Only the first recorded launch, and its first four selection args, are compared.
        return Arrays.asList(miniProgramLaunches.get(0)).subList(0, 4);
    }

    private static Intent miniProgramAnswer(String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        return answer(MiniProgramPayActivity.class, resp);
    }

    @Test
    public void typeEightOpensThePayPageWithTheVouchersForm() throws Exception {
        installWeChat();
        PayCache.getInstance().setVersion("2.1");
        PayCache.getInstance().setMiniProgramEnvFlag(1);
        // The path is expected to hold the voucher's other fields plus appId and version, keys in
        // sorted order, without wxAppId or miniOriginalId; the env flag 1 becomes the type.
        List<String> sent = sent("8", FORM);

        assertEquals(Arrays.asList("wx1", "gh_1"), sent.subList(0, 2));
        assertEquals("1", sent.get(3));
        String path = sent.get(2);
        assertTrue(path, path.startsWith("pages/")
                && path.endsWith("/hike?amount=100&appId=app1&body=%E8%AE%A2%E5%8D%95&version=2.1"));
        // Launching alone reports nothing; an outcome comes only from an answer or the trade
        // query.
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void typeTenOpensTheVouchersMiniPath() throws Exception {
        installWeChat();

        // miniPath passes through unchanged, and with the env flag cleared to 0 the type is "0".
        assertEquals(Arrays.asList("wx1", "gh_2", "pages/pay/index?order=7&amount=100", "0"), sent("10", JSON));
    }

    @Test
    public void routesVouchersThatCantBeUsedAndMissingWeChat() throws Exception {
        // Started before installWeChat, so the SDK finds no WeChat and PE007 is expected.
        MiniProgramPayActivity noWeChat = start("8", "o1", FORM).get();
        installWeChat();
        MiniProgramPayActivity noWxAppId = start("8", "o1", "miniOriginalId=gh_1").get();
        // Type 9 is neither 8 nor 10 and is expected to fail as an unreadable voucher.
        MiniProgramPayActivity otherType = start("9", "o1", FORM).get();
        // A form voucher given as type 10 fails JSON parsing.
        MiniProgramPayActivity notJson = start("10", "o1", FORM).get();

        assertEquals(Arrays.asList("error PE007 微信 未安装", "error PE011 支付凭证缺少wxAppId",
                "error PE005 支付凭证解析失败", "error PE005 支付凭证解析失败"), outcomes);
        assertTrue(noWeChat.isFinishing() && noWxAppId.isFinishing() && otherType.isFinishing()
                && notJson.isFinishing());
    }

    @Test
    public void routesTheMiniProgramsAnswerByPayType() throws Exception {
        installWeChat();
        // Type 8 answers are read by payResult, type 10 answers by errCode (0000 success, 1000
        // cancel, others an error); a type 8 answer with only errCode is expected as an exception.
        String[][] answers = {{"8", "{\"payResult\":\"success\"}"},
                {"8", "{\"payResult\":\"fail\",\"errorMsg\":\"余额不足\"}"}, {"8", "{\"payResult\":\"cancel\"}"},
                {"10", "{\"errCode\":\"0000\"}"}, {"10", "{\"errCode\":\"1000\"}"},
                {"10", "{\"errCode\":\"2001\",\"errStr\":\"签名错误\"}"}, {"8", "{\"errCode\":\"0000\"}"}};
        for (String[] answer : answers) {
            ActivityController<MiniProgramPayActivity> launched = start(answer[0], "o1", answer[0].equals("8") ? FORM : JSON);
            // newIntent delivers the answer to the running activity, as WeChat returning to it
            // would.
            launched.newIntent(miniProgramAnswer(answer[1]));
            assertTrue(launched.get().isFinishing());
        }

        assertEquals(Arrays.asList("success", "error PE015 余额不足", "cancel",
                "success", "cancel", "error PE015 签名错误", "exception"), outcomes);
    }

    /** Launches, comes back with no answer, and waits for the trade query's outcome. */
    private String queryOutcome(String queryUrl, String orderNo) throws InterruptedException {
        // Cleared because each of the five calls must see only its own outcome.
        outcomes.clear();
        PayCache.getInstance().setQueryUrl(queryUrl);
        ActivityController<MiniProgramPayActivity> launched = start("8", orderNo, FORM);
        // Pausing and resuming with no answer in between is the case expected to start the trade
        // query; awaitOutcome then waits for its result.
        launched.pause().stop().restart().start().resume();
        awaitOutcome();
        assertTrue(launched.get().isFinishing());
        return outcomes.toString();
    }

    @Test
    public void queriesTheTradeWhenNoAnswerComes() throws Exception {
        installWeChat();
        Map<String, String> orders = new HashMap<String, String>();
        // Keys are "appId/orderNo"; the test expects A001 as success, A003 as cancel, and an order
        // missing from the table as a failed query.
        orders.put("app1/paid", "A001");
        orders.put("app1/closed", "A003");
        PayServer server = new PayServer(0, orders);
        // Bound but never accepting: the connection waits in its backlog of one, no answer comes,
        // and the 5-second read timeout gives PE002.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            assertEquals("[queryFailed 查询失败]", queryOutcome(server.getQueryUrl(), "unpaid"));
            assertEquals("[success]", queryOutcome(server.getQueryUrl(), "paid"));
            assertEquals("[cancel]", queryOutcome(server.getQueryUrl(), "closed"));
            // A null order number goes out with an empty value and the server's Q001 error is
            // passed on as it came.
            assertEquals("[error Q001 缺少appId或mhtOrderNo]", queryOutcome(server.getQueryUrl(), null));
            assertEquals("[error PE002 微信交易查询超时]",
                    queryOutcome("http://127.0.0.1:" + silent.getLocalPort() + "/query", "o1"));
        } finally {
            // Closed in finally so a failed assertion doesn't leave ports open for later tests.
            silent.close();
            server.stop();
        }
    }
}
