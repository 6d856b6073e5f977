/*
 * Checks the broadcast programme logic against JSON configs built inline. It covers whether a
 * lecture is rewritten and when the assistant takes a line, and which blocks a round appends after
 * the lecture lines. It also checks how a product's lecture script is assembled or refused, and
 * how welcome lines are queued, merged and dropped over time. Each test calls static methods or a
 * new WelcomePlayback directly, so no state passes between tests.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The programme: ShowPlan, ProductLecture and WelcomePlayback. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {
    /**
     * Builds a config from alternating key and value arguments; a non-String key throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException on the missing
     * value.
     */
    private static JSONObject config(Object... pairs) throws Exception {
        JSONObject config = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) config.put((String) pairs[i], pairs[i + 1]);
        return config;
    }

    @Test public void modesDecideRewritingAndTheAssistant() throws Exception {
        assertTrue(ShowPlan.rewrite(config("rewriteLecture", true)));
        // Script mode overrides an explicit rewriteLecture flag, while natural mode rewrites even
        // without the flag.
        assertFalse(ShowPlan.rewrite(config("showMode", "script", "rewriteLecture", true)));
        assertTrue(ShowPlan.rewrite(config("showMode", "natural")));
        JSONObject duet = config("showMode", "duet", "duetTurns", 2);
        // With duetTurns 2 the lines go in pairs: indexes 0 and 1 stay with the main voice, 2 and
        // 3 go to the assistant, and 4 starts the next main pair.
        assertEquals(Arrays.asList(false, false, true, true, false),
                Arrays.asList(ShowPlan.assistant(duet, false, 0), ShowPlan.assistant(duet, false, 1),
                        ShowPlan.assistant(duet, false, 2), ShowPlan.assistant(duet, false, 3), ShowPlan.assistant(duet, false, 4)));
        assertFalse(ShowPlan.assistant(config("showMode", "solo"), true, 0));
        // In agent mode the assistant speaks only when assistantEnabled is set, even when the
        // second argument is true.
        assertFalse(ShowPlan.assistant(config("showMode", "agent"), true, 0));
        assertTrue(ShowPlan.assistant(config("showMode", "agent", "assistantEnabled", true), true, 0));
    }

    @Test public void roundsAddTheConfiguredBlocks() throws Exception {
        List<String> lecture = Arrays.asList("讲解一", "讲解二");
        // An empty config adds nothing, and the same list instance comes back, not a copy.
        assertSame(lecture, ShowPlan.round(config(), null, lecture, 0, 10, false));
        JSONObject shop = config("showProgram", true, "programPrice", true, "programShop", true, "shopInfo", "老字号\n\n茶庄",
                "programOrderNudge", true, "promotionEvery", 3, "promotionScript", "点击小黄车", "industry", "ecom");
        // At round 3 with promotionEvery 3 the promotion script is added, then the price sentence,
        // then the shop info split at its blank line; at round 1 the promotion is skipped, and a
        // plain number gains 元 while 两件79 is spoken as given.
        assertEquals(Arrays.asList("讲解一", "讲解二", "点击小黄车", "这款直播价是19.9元。", "老字号", "茶庄"),
                ShowPlan.round(shop, config("price", "19.9"), lecture, 3, 10, false));
        assertEquals(Arrays.asList("讲解一", "讲解二", "这款直播价是两件79。", "老字号", "茶庄"),
                ShowPlan.round(shop, config("price", "两件79"), lecture, 1, 10, false));
        shop.put("industry", "entertainment");
        // The entertainment industry drops all the configured blocks, so the result equals the
        // lecture.
        assertEquals(lecture, ShowPlan.round(shop, config("price", "19.9"), lecture, 3, 10, false));
    }

    @Test public void productLectureSpeaksKnownDetailsOnce() throws Exception {
        // The sentences noting an unseen price or origin are dropped, and the remaining clauses go
        // on separate lines, with the semicolon kept.
        assertEquals("口感鲜爽；\n耐泡", ProductLecture.details("未看清价格。口感鲜爽；耐泡\n\n截图未显示产地"));
        // The script opens with the name and states the price, then puts the selling points on
        // their own lines; the details repeat 耐泡。, which is not spoken a second time.
        assertEquals("接下来给大家介绍高山绿茶。\n这款直播价是59元。\n口感鲜爽。\n耐泡。",
                ProductLecture.script(config("name", "高山绿茶", "price", "59", "sellingPoints", "口感鲜爽。耐泡。", "details", "耐泡。")));
        try {
            // A product with onSale false is refused with an IllegalArgumentException whose
            // message mentions 上架.
            ProductLecture.script(config("name", "高山绿茶", "onSale", false));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("上架"));
        }
    }

    @Test public void welcomesGroupWaitForTheLectureAndExpire() {
        WelcomePlayback welcomes = new WelcomePlayback();
        welcomes.offer("欢迎小红", 0);
        welcomes.offer("欢迎小明", 1000);
        // With the second argument true, one welcome is taken (the one offered at 0), and the next
        // waits.
        assertEquals("欢迎小红", welcomes.take(1500, true));
        // Nothing more is given until lectureCompleted is called, so at most one welcome falls
        // between lecture lines.
        assertNull(welcomes.take(1600, true));
        welcomes.lectureCompleted();
        assertEquals("欢迎小明", welcomes.take(1700, true));
        welcomes.lectureCompleted();
        welcomes.offer("欢迎甲", 2000);
        welcomes.offer("欢迎乙", 2000);
        welcomes.offer("欢迎丙", 2000);
        // Three welcomes offered at the same moment merge into one group greeting, after which the
        // queue is empty.
        assertEquals("欢迎刚进来的朋友们。", welcomes.take(3000, false));
        assertNull(welcomes.take(3000, false));
        welcomes.offer("欢迎丁", 40000);
        // A welcome left waiting for 30 seconds is dropped, not played.
        assertNull(welcomes.take(70000, false));
    }
}
