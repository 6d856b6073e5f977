/*
 * Runs a broadcast session through SessionTest's helpers and checks what PlaybackService says to
 * viewers. broadcast sets up one fixed shop: a reply rule, an ignore rule, one FAQ entry, one
 * selected product, a blocked word and an own name. It then applies each test's overrides, starts
 * the script show and hears one lecture line before any interaction is offered. Messages reach the
 * service either directly through offerInteraction or from LiveReaderService reading an
 * accessibility tree built in the test, and the tests read the heard lines and the status strings.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;

public class InteractionTest extends SessionTest {
    private void broadcast(Object... pairs) throws Exception {
        serve("live", "interactions", "cloudAnswers");
        signIn();
        settings("showMode", "script", "interrupt", false,
                "rules", new JSONArray()
                        .put(new JSONObject().put("type", "reply").put("keywords", "发货").put("answer", "下单后四十八小时内发货。"))
                        .put(new JSONObject().put("type", "ignore").put("keywords", "广告")),
                "faq", new JSONArray().put(new JSONObject().put("q", "能泡几次|耐泡吗").put("a", "可以冲泡三到四次。")),
                "products", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "高山绿茶").put("price", "59")),
                "selectedProduct", "p1", "blocked", "微商", "ownNames", "主播小号");
        // Applied after the defaults, so a pair such as "mode", "manual" overrides or adds to
        // them.
        settings(pairs);
        script("第一段讲解，今天给大家介绍一款很好喝的高山绿茶。\n第二段讲解，这款茶叶采自海拔很高的茶园。");
        command("START", null);
        // Hearing one line first means the lecture is under way before interactions arrive.
        listen(1);
    }

    private static LiveMessages.Message comment(String name, String text) {
        return new LiveMessages.Message(name, text, false);
    }

    private static String joined(List<String> heard) {
        return String.join("\n", heard);
    }

    @Test public void welcomesThanksAndAnswersAreSpoken() throws Exception {
        broadcast();
        // The boolean form with true builds an arrival; the form with a type string builds a gift.
        PlaybackService.offerInteraction(new LiveMessages.Message("小红", "", true));
        PlaybackService.offerInteraction(new LiveMessages.Message("小刚", "小心心", "gift"));
        for (String question : new String[]{"怎么发货", "能泡几次", "这个多少钱", "适合带去办公室喝吗"}) {
            PlaybackService.offerInteraction(comment("小明", question));
        }
        // Expected in order: the rule reply, the FAQ answer, the price of the selected product,
        // and a cloud answer built from product data for a question no rule or FAQ matches.
        listenFor("正在互动：欢迎小红来到直播间", "正在互动：谢谢小刚送来的小心心", "正在互动：小明，下单后四十八小时内发货。",
                "正在互动：小明，可以冲泡三到四次。", "正在互动：小明，这款直播价是59元。", "正在互动：小明，关于适合带去办公室喝吗，高山绿茶资料里写的价格是59");
    }

    @Test public void rulesSensitiveWordsAndOwnNamesSuppress() throws Exception {
        broadcast();
        // These three are dropped for the ignore keyword, the blocked word, and a sender listed in
        // ownNames.
        PlaybackService.offerInteraction(comment("小明", "看我主页广告"));
        PlaybackService.offerInteraction(comment("小明", "你们是微商吗"));
        PlaybackService.offerInteraction(comment("主播小号", "怎么发货"));
        settle();
        assertTrue(joined(listen(4)).indexOf("正在互动") < 0);
        assertTrue(PlaybackService.interactionStatus.startsWith("已按规则忽略"));
    }

    @Test public void manualModePlaysNoInteraction() throws Exception {
        broadcast("mode", "manual");
        PlaybackService.offerInteraction(comment("小明", "怎么发货"));
        PlaybackService.offerInteraction(new LiveMessages.Message("小红", "", true));
        // Over three lecture lines neither the comment nor the arrival is spoken.
        assertTrue(joined(listen(3)).indexOf("正在互动") < 0);
        assertEquals("人工把关模式：不自动互动", PlaybackService.interactionStatus);
    }

    @Test public void interruptReplaysTheCutLectureLine() throws Exception {
        broadcast("interrupt", true);
        // The status at this moment is the lecture line being spoken, which the answer cuts off.
        String cut = PlaybackService.status;
        PlaybackService.offerInteraction(comment("小明", "怎么发货"));
        // The answer is written and voiced in real time while the lecture line's clock stands.
        settle();
        assertEquals("正在互动：小明，下单后四十八小时内发货。", PlaybackService.status);
        // After the answer, the next lecture line heard is the same line that was cut.
        assertEquals(Arrays.asList(cut), listen(1));
    }

    @Test public void readerHandsChatFromTheLiveWindowToTheBroadcast() throws Exception {
        // Opting in is committed before the reader service is created and connected.
        app.getSharedPreferences("workstation", 0).edit().putBoolean("readerOptIn", true).commit();
        LiveReaderService reader = Robolectric.buildService(LiveReaderService.class).create().get();
        reader.onServiceConnected();
        broadcast();
        assertTrue(LiveReaderService.armed);
        ShadowAccessibilityService screen = Shadow.extract(reader);
        screen.setRootInActiveWindow(window("小明：这个多少钱"));
        // run(2) lets the reader take in the first screen before more rows appear on the next one.
        run(2);
        screen.setRootInActiveWindow(window("小明：这个多少钱", "小刚：怎么发货", "小红 来了"));
        listenFor("正在互动：小刚，下单后四十八小时内发货。", "正在互动：欢迎小红来到直播间");
        assertTrue(LiveReaderService.recognized >= 2);
        assertTrue(LiveReaderService.report().contains("弹幕连接：连接成功"));
        // Analytics headings on screen make the reader report the data page instead of reading
        // chat.
        screen.setRootInActiveWindow(window("直播数据", "成交金额", "小明：还在吗"));
        run(2);
        assertEquals("检测到直播数据页，请返回显示公屏的直播画面", LiveReaderService.state);
        reader.onDestroy();
    }

    /** A live room's window as the host gives it: rows of chat in the lower feed. */
    private static AccessibilityNodeInfo window(String... rows) {
        // Rows start at y=1200 and step down by 80 pixels on a 1080x2000 root, each 900 wide and
        // 70 tall, so row i spans 1200+80i to 1270+80i.
        AccessibilityNodeInfo root = node("", new Rect(0, 0, 1080, 2000));
        for (int i = 0; i < rows.length; i++) {
            ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(node(rows[i], new Rect(0, 1200 + i * 80, 900, 1270 + i * 80)));
        }
        return root;
    }

    private static AccessibilityNodeInfo node(String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // Every node reports the same package name, as the live room's window would.
        node.setPackageName("com.ss.android.ugc.aweme");
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        return node;
    }
}
