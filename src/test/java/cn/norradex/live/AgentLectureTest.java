/*
 * Builds an AgentLecture from four fixed tea beats and checks how it judges generated text. The
 * checks cover trade claims that must appear in the source, rejection of text that is too short,
 * copied or repeated, and single-use starts of accepted clips. They also check that batches are
 * planned across distinct beats and angles, and that replies are matched to the plan's slots.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lecture checks: AgentLecture's acceptance and planning on SpokenContent's fingerprints. */
@RunWith(RobolectricTestRunner.class)
public class AgentLectureTest {
    private static final List<String> BEATS = Arrays.asList(
            "这款高山绿茶直播价59元，每盒净含量5斤，春天第一批嫩芽手工采摘。",
            "冲泡的时候水温不要太高，八十度左右最能喝出鲜爽的味道和兰花香气。",
            "茶汤清亮，入口回甘，适合上班的时候泡上一杯慢慢喝，提神又解腻。",
            "收到以后请先检查包装是否完好，有任何问题都可以联系店铺客服处理。");

    private static AgentLecture lecture() {
        // The beats double as the whole source text; the remaining arguments are empty.
        return new AgentLecture(BEATS, String.join("\n", BEATS), "", new JSONObject(), "");
    }

    @Test public void tradeClaimsMustBeInTheSource() {
        AgentLecture lecture = lecture();
        // 59元 and 2500克 pass because the source states 59元 and 5斤, so weights are compared across
        // units; the other lines each name the kind of unsupported claim.
        assertEquals("", lecture.unverifiedTradeClaim("到手只要59元，一盒2500克"));
        assertEquals("价格数值", lecture.unverifiedTradeClaim("今天只要49元"));
        assertEquals("折扣优惠", lecture.unverifiedTradeClaim("限时八折"));
        assertEquals("规格或净重数值", lecture.unverifiedTradeClaim("一盒3000克"));
        assertEquals("赠品或优惠活动", lecture.unverifiedTradeClaim("下单还送茶杯"));
        assertEquals("库存数量承诺", lecture.unverifiedTradeClaim("库存只剩三件"));
        assertNull(lecture.accept(0, "朋友们，今天只要49元就能带走一盒好茶，喜欢的赶紧下单吧。"));
        assertEquals("正文包含资料未提供的价格数值", lecture.rejection());
    }

    @Test public void acceptanceRefusesShortCopiedAndRepeatedText() {
        AgentLecture lecture = lecture();
        assertNull(lecture.accept(0, "好茶。"));
        assertEquals("正文长度不合适或触发限制词", lecture.rejection());
        // Repeating a source beat word for word is refused as too close to the original.
        assertNull(lecture.accept(0, BEATS.get(1)));
        assertEquals("正文与原稿过于相近", lecture.rejection());
        AgentLecture.Clip clip = lecture.accept(0, "说到喝茶的小习惯，我自己每天早上都会先闻一闻香气再慢慢品，心情都跟着舒展开了。");
        assertNotNull(lecture.rejection(), clip);
        assertTrue(lecture.canStart(clip));
        lecture.started(clip);
        assertFalse(lecture.canStart(clip));
        // A clip that has started is refused when offered again, even for another beat.
        assertNull(lecture.accept(1, clip.text));
        assertEquals("正文与本场最近已播内容重复", lecture.rejection());
        lecture.rememberAnswer("这款茶叶的保质期是十八个月，放在阴凉干燥的地方保存就好。");
        // Text that echoes a remembered answer is refused too.
        assertNull(lecture.accept(1, "提醒大家这款茶叶的保质期是十八个月，放在阴凉干燥的地方保存就好。"));
    }

    @Test public void batchesTakeTheirBeatAndAngleFromThePlan() throws Exception {
        AgentLecture lecture = lecture();
        // Three slots fall on three different beats and three different angles, and none is an
        // expanding slot.
        List<AgentLecture.PlanSlot> plan = lecture.planNextBatch(3, null);
        Set<Integer> beats = new HashSet<>(), angles = new HashSet<>();
        for (AgentLecture.PlanSlot slot : plan) {
            beats.add(slot.beatIndex);
            angles.add(slot.angleIndex);
            assertFalse(slot.expanding);
        }
        assertEquals(3, beats.size());
        assertEquals(3, angles.size());
        // The reply's first item names beat 9, which the source lacks, yet it is accepted into the
        // first slot; the bare string and the repeated text are the two rejections, and the last
        // sets the reported reason.
        AgentLecture.BatchResult result = lecture.acceptBatch(0, new JSONArray()
                .put(new JSONObject().put("beat", 9).put("text", "说到喝茶的小习惯，我自己每天早上都会先闻一闻香气再慢慢品，心情都跟着舒展开了。"))
                .put("不是段落")
                .put(new JSONObject().put("beat", 2).put("topic", "重复").put("text", "说到喝茶的小习惯，我自己每天早上都会先闻一闻香气再慢慢品，心情都跟着舒展开了。")),
                plan, null);
        assertEquals(1, result.accepted.size());
        assertEquals(2, result.rejected);
        assertEquals("与已排队讲解内容重复", result.lastRejection);
        AgentLecture.Clip clip = result.accepted.get(0);
        assertEquals(plan.get(0).beatIndex, clip.beatIndex);
        // The clip's topic is the first entry of its angle's row in ANGLES, not the reply's own
        // "topic".
        assertEquals(AgentLecture.ANGLES[plan.get(0).angleIndex][0], clip.topic);
        lecture.started(clip);
        // Once a clip has started, the next plan avoids that clip's beat.
        for (AgentLecture.PlanSlot slot : lecture.planNextBatch(2, null)) {
            assertFalse(slot.beatIndex == clip.beatIndex);
        }
    }
}
