/*
 * Exercises Cloud, ControlLink and PlaybackLease against the AccountServer, after signIn registers
 * an account. Each test first starts a server and then signs in, because cloud calls go through
 * the account. The tests cover four things: the text request cap counted by both Cloud.calls and
 * ModelUsage, a speech download whose duration can be measured, refusal of an audio host that the
 * address check rejects, and whether a lease fails or holds depending on the features the server
 * grants.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.AccountServer;

public class CloudTest extends HostTest {
    /**
     * Sends a chat request with a system line demanding JSON and a user line that carries an empty
     * material block plus the question, with a 10000 timeout; the first assertion relies on the
     * reply's text containing the question.
     */
    private static JSONObject ask(String text) throws Exception {
        return Cloud.textRequest(new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", "只输出 JSON：{\"text\":\"回答\"}"))
                .put(new JSONObject().put("role", "user").put("content", "资料：{}\n观众问题：" + text))), 10000);
    }

    @Test public void textRequestGoesThroughTheAccountAndStopsAtMaxCalls() throws Exception {
        serve();
        signIn();
        // With maxCalls at 2, the first two asks succeed and the third must throw, with a message
        // that carries the 2/2 count.
        StudioConfig.put("maxCalls", 2);
        // ModelUsage.start opens the usage record that snapshot reads, so its calls count can be
        // compared with Cloud.calls.
        ModelUsage.start();
        // The reply is nested: choices[0].message.content is itself a JSON string whose text field
        // holds the answer.
        assertTrue(new JSONObject(ask("发货快吗").getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")).getString("text").contains("发货快吗"));
        ask("几号发货");
        assertEquals(2, Cloud.calls);
        assertEquals(2, ModelUsage.snapshot().getInt("calls"));
        try {
            ask("还有吗");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("2/2"));
        }
        // Checked again after the refusal, to show that the capped call was never counted.
        assertEquals(2, Cloud.calls);
    }

    @Test public void speechIsDownloadedAsAMeasurableWave() throws Exception {
        serve();
        signIn();
        File target = new File(app.getCacheDir(), "line.wav");
        Cloud.speech("欢迎来到直播间，今天给大家介绍一款好茶", "longxiaochun_v2", StudioConfig.BUILTIN_MODEL, target);
        long millis = PreparedAudioTiming.durationMillis(target);
        // The bound only checks that the file is a wave whose length PreparedAudioTiming can read
        // and that falls in a plausible range for the sentence, not an exact timing.
        assertTrue(millis > 3000 && millis < 5000);
    }

    @Test public void speechOutsideAliyunIsRefused() throws Exception {
        // Overriding audioHost makes the server return an audio address on a host outside
        // aliyuncs.com, which speech must refuse with IllegalArgumentException.
        server = new AccountServer() {
            @Override protected String audioHost() { return "downloads.live-account.example"; }
        }.start();
        signIn();
        try {
            Cloud.speech("你好朋友们", "v", "m", new File(app.getCacheDir(), "x.wav"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("云端音频地址暂不支持"));
        }
    }

    @Test public void unpaidAccountIsClosedAndItsLeaseRefused() throws Exception {
        serve();
        signIn();
        // serve() with no arguments grants nothing, so interactions are not allowed and the lease
        // request is answered with HTTP 402.
        assertFalse(ControlLink.allows("interactions"));
        AtomicReference<String> failure = new AtomicReference<>(), diagnostic = new AtomicReference<>();
        // The ready callback fails the test if it is ever called; the short user message and the
        // fuller diagnostic arrive through separate callbacks.
        new PlaybackLease(diagnostic::set).start(() -> fail(), failure::set);
        await(() -> failure.get() != null);
        assertEquals("直播时长已用完，请刷新余额", failure.get());
        assertEquals("播报授权申请失败：HTTP 402 · 账户直播时长不足，请先兑换时长卡", diagnostic.get());
    }

    @Test public void grantedAccountOpensAndHoldsTheLease() throws Exception {
        // Granting live and interactions lets the lease open; it must be valid after ready, and
        // destroy ends it before stopServer closes the server.
        serve("live", "interactions");
        signIn();
        assertTrue(ControlLink.allows("interactions"));
        PlaybackLease lease = new PlaybackLease(message -> {});
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] ready = {false};
        lease.start(() -> ready[0] = true, message -> fail(message));
        await(() -> ready[0]);
        assertTrue(lease.valid());
        lease.destroy();
    }
}
