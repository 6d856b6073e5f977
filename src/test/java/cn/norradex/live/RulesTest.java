/*
 * Checks the reply and filter rules: keyword matching, filtering of blocked words, the fixed
 * platform reply, template rendering and length limits, reply match scores and platform word
 * replacement. It also covers what StudioConfig derives from stored settings: local answers,
 * answer facts, actor choice, welcomes, migrations and the industry setting. The later tests write
 * settings with StudioConfig.put and read the results back through its methods, using the app
 * context supplied by HostTest.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Reply and filter rules: RulesEngine, ReplyMatch, PlatformSpeech and StudioConfig's answers. */
public class RulesTest extends HostTest {
    /**
     * Builds a rule, FAQ or product object from alternating key and value arguments.
     */
    private static JSONObject row(Object... pairs) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    @Test public void matchingFilteringAndRendering() throws Exception {
        // Alternatives are separated by |; the space inside 多 少 breaks the match.
        assertTrue(RulesEngine.matches("这个多少钱", "价格|多少"));
        assertFalse(RulesEngine.matches("这个多 少钱", "价格|多少"));
        // Blocked words are split at the full-width comma, and the listed 加 微信 with its space
        // still empties text containing 加微信.
        assertEquals("", RulesEngine.filter("加微信吧", "刷单，加 微信"));
        // Text that passes comes back trimmed.
        assertEquals("正常的话", RulesEngine.filter("  正常的话 ", "刷单"));
        // With an empty blocked list a contact request passes, unless the third argument is true,
        // in which case it is still emptied.
        assertEquals("加我微信下单", RulesEngine.filter("加我微信下单", ""));
        assertEquals("", RulesEngine.filter("加我微信下单", "", true));
        // A request to add a private contact gets the fixed reply pointing to the platform's
        // official entrance, while a question about a payment method gets null.
        assertEquals("咨询和下单请通过当前直播平台的官方入口。", RulesEngine.platformReply("主播能加微信吗？"));
        assertNull(RulesEngine.platformReply("可以用微信支付吗"));
        // With a null gift the 礼物 placeholder is spoken as the plain word. purchase_guide, which
        // is missing from the row, falls back to a default sentence, and delivery_time is taken
        // from the row.
        assertEquals("小明的礼物，相关信息请联系店铺客服确认，次日达",
                RulesEngine.render("{昵称}的{礼物}，{purchase_guide}，{delivery_time}", "小明", null,
                        row("delivery_time", "次日达")));
        // A limit of 3 would cut through the emoji's surrogate pair, so the whole emoji is dropped
        // and ab remains.
        assertEquals("ab", RulesEngine.limit("ab😀", 3));
        assertEquals("", RulesEngine.limit("abc", 0));
    }

    @Test public void replyMatchGradesAndPlatformWordsAreReplaced() {
        // Grades fall from 3 to 0: the keyword hits score 3 and 2, a different price phrasing with
        // no keyword scores 1, and an unrelated question scores 0.
        assertEquals(3, ReplyMatch.score("请问多少钱呀", "价格|多少钱"));
        assertEquals(2, ReplyMatch.score("这个多少钱", "多少钱"));
        assertEquals(1, ReplyMatch.score("怎么卖", "多少钱"));
        assertEquals(0, ReplyMatch.score("几天发货", "多少钱"));
        assertTrue(ReplyMatch.asksPrice("请问这个多少钱呀"));
        // Platform names are swapped for neutral wording, and the spaced Q Q is caught too.
        assertEquals("加我某聊天软件，某书和蝴蝶号见", PlatformSpeech.replace("加我Q Q，小红书和微信视频号见"));
        // Only the words that are not platform names are kept, full-width forms included, ending
        // with |.
        assertEquals("刷单|", PlatformSpeech.otherBlockedWords("快手|刷单|ＱＱ"));
        // Blocking the replacement wording 某手 also empties text that names the original platform.
        assertEquals("", StudioConfig.speechFilter("去快手下单", "某手"));
    }

    @Test public void localAnswersFollowRuleOrder() throws Exception {
        // Rules run in order ahead of the FAQ. The ignore rule empties the answer. The disabled
        // ignore rule is skipped, so the reply rule answers 发货. The FAQ answers 快递. The only
        // product answers a price question. A contact request gets the platform reply, and
        // unmatched text gives null.
        StudioConfig.put("rules", new JSONArray()
                .put(row("type", "ignore", "keywords", "广告"))
                .put(row("type", "ignore", "keywords", "发货", "enabled", false))
                .put(row("type", "reply", "keywords", "发货", "answer", "四十八小时内发货。")));
        StudioConfig.put("faq", new JSONArray().put(row("q", "发货|快递", "a", "默认中通快递。")));
        StudioConfig.put("products", new JSONArray().put(row("id", "p1", "name", "绿茶", "price", "99元起")));
        assertEquals("", StudioConfig.answerLocally(app, "看我主页广告"));
        assertEquals("四十八小时内发货。", StudioConfig.answerLocally(app, "什么时候发货"));
        assertEquals("默认中通快递。", StudioConfig.answerLocally(app, "快递"));
        assertEquals("这款直播价是99元起。", StudioConfig.answerLocally(app, "多少钱"));
        assertEquals("咨询和下单请通过当前直播平台的官方入口。", StudioConfig.answerLocally(app, "加微信"));
        assertNull(StudioConfig.answerLocally(app, "今天天气好"));
        // A bare numeric price gains 元, while 99元起 was spoken as stored.
        StudioConfig.put("products", new JSONArray().put(row("id", "p1", "name", "绿茶", "price", "99")));
        assertEquals("这款直播价是99元。", StudioConfig.answerLocally(app, "多少钱"));
    }

    @Test public void answerFactsFollowTheIndustryAndBudget() throws Exception {
        // Shop info of 2000 characters uses up the facts budget, so after_sales is left out; with
        // short shop info it is included.
        char[] info = new char[2000];
        Arrays.fill(info, '介');
        StudioConfig.put("industry", "ecom");
        StudioConfig.put("shopInfo", new String(info));
        StudioConfig.put("after_sales", "七天无理由退换");
        JSONObject shop = new JSONObject(StudioConfig.answerFacts(app, "能退吗")).getJSONObject("shop");
        assertFalse(shop.has("after_sales"));
        StudioConfig.put("shopInfo", "老字号茶庄");
        assertEquals("七天无理由退换", new JSONObject(StudioConfig.answerFacts(app, "")).getJSONObject("shop").getString("after_sales"));
        // The local industry adds the store address to the shop facts, and entertainment yields an
        // empty string.
        StudioConfig.put("industry", "local");
        StudioConfig.put("storeAddress", "西湖区茶街一号");
        shop = new JSONObject(StudioConfig.answerFacts(app, "")).getJSONObject("shop");
        assertEquals("西湖区茶街一号", shop.getString("storeAddress"));
        StudioConfig.put("industry", "entertainment");
        assertEquals("", StudioConfig.answerFacts(app, ""));
        // A selected off-sale product still adds the productStatus line forbidding recommendation,
        // quotes and promotion, even under entertainment.
        StudioConfig.put("products", new JSONArray().put(row("id", "p1", "name", "绿茶", "onSale", false)));
        StudioConfig.put("selectedProduct", "p1");
        assertEquals("当前商品已下架，不可推荐、报价或促销。",
                new JSONObject(StudioConfig.answerFacts(app, "")).getString("productStatus"));
    }

    @Test public void actorsAndWelcomes() throws Exception {
        // Both roles name a disabled actor, so both fall back to the enabled actor main.
        StudioConfig.put("actors", new JSONArray()
                .put(row("id", "main", "name", "讲解", "enabled", true))
                .put(row("id", "helper", "name", "助播", "enabled", false)));
        StudioConfig.put("mainActor", "helper");
        StudioConfig.put("assistantActor", "helper");
        assertEquals("main", StudioConfig.actor(false, 0).getString("id"));
        assertEquals("main", StudioConfig.actor(true, 0).getString("id"));
        // Template alternatives are split at |. The one asking to add a contact is filtered out,
        // and when none survives, the built-in welcome is used.
        StudioConfig.put("welcomeTemplate", "欢迎{昵称}回家|加微信领福利{昵称}");
        assertEquals("欢迎小红回家", StudioConfig.welcome("小红", StudioConfig::filter));
        StudioConfig.put("welcomeTemplate", "加微信领福利{昵称}");
        assertEquals("欢迎小红来到直播间，有问题可以在公屏留言。", StudioConfig.welcome("小红", StudioConfig::filter));
    }

    @Test public void migrationsKeepUserValuesAndRebuildActors() throws Exception {
        // migrateCostDefaults keeps a value the user set. migrateCloudVoicesV2 replaces the old
        // voice with LECTURE_VOICE but keeps the cloned one. migrate119 rebuilds two actors, the
        // first carrying the main actor's voice under id main, and sets showMode to agent.
        StudioConfig.put("showRewriteMinutes", 5);
        StudioConfig.put("actors", new JSONArray()
                .put(row("id", "a1", "voice", "old_v3.1", "model", "x"))
                .put(row("id", "a2", "voice", "mine", "model", StudioConfig.CLONE_MODEL)));
        StudioConfig.put("mainActor", "a2");
        StudioConfig.migrateCostDefaults();
        assertEquals(5, StudioConfig.num("showRewriteMinutes", 0));
        StudioConfig.migrateCloudVoicesV2();
        JSONArray actors = StudioConfig.array("actors");
        assertEquals(StudioConfig.LECTURE_VOICE, actors.getJSONObject(0).getString("voice"));
        assertEquals("mine", actors.getJSONObject(1).getString("voice"));
        StudioConfig.migrate119();
        actors = StudioConfig.array("actors");
        assertEquals(2, actors.length());
        assertEquals("mine", actors.getJSONObject(0).getString("voice"));
        assertEquals("main", actors.getJSONObject(0).getString("id"));
        assertEquals("agent", StudioConfig.str("showMode", ""));
    }

    @Test public void initMapsOldIndustriesAndTheShopPageStoresWhatReadersRead() throws Exception {
        StudioConfig.put("industry", "tea");
        set(StudioConfig.class, "prefs", null);
        // Clearing the static prefs field makes init load the stored config again, which maps the
        // old industry tea to local.
        StudioConfig.init(app);
        assertEquals("local", StudioConfig.str("industry", ""));
        StudioActivity shop = Robolectric.buildActivity(StudioActivity.class,
                new Intent(app, StudioActivity.class).putExtra("page", "shop")).setup().get();
        View page = shop.getWindow().getDecorView();
        // On the shop page, spinner positions 2 and 3 must save local and ecom respectively.
        for (int position : new int[]{2, 3}) {
            firstSpinner(page).setSelection(position);
            WorkstationTestViews.find(page, Button.class, "保存设置").performClick();
            assertEquals(position == 2 ? "local" : "ecom", StudioConfig.str("industry", ""));
        }
    }

    /**
     * Depth-first search for the first Spinner under a view, returning null when there is none.
     */
    private static Spinner firstSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = firstSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
