/*
 * Checks how a started session speaks its lecture, using SessionTest's settings, script, command
 * and listen. Script mode cycles through the script lines and the purchase guide. Agent mode opens
 * with a prepared segment and then plays batches drawn from AgentLecture angles. When the text
 * model fails, agent mode speaks the script lines with a notice instead.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.AccountServer;

public class LectureTest extends SessionTest {
    private static final String SCRIPT = "这款绿茶来自云雾缭绕的高山茶园，春天第一批嫩芽手工采摘。\n"
            + "冲泡的时候水温不要太高，八十度左右最能喝出鲜爽的味道。\n"
            + "茶汤清亮，入口回甘，适合上班时候泡上一杯慢慢喝。";

    @Test public void scriptModeSpeaksTheScriptInShowPlanOrder() throws Exception {
        serve("live");
        signIn();
        settings("showMode", "script", "programPurchase", true, "purchase_guide", "点击下方小黄车就能下单。");
        script("第一句，这款绿茶来自高山茶园。\n第二句，冲泡时水温不要太高。");
        command("START", null);
        // With programPurchase on, the purchase guide follows the two script lines, and then the
        // cycle starts again at line one.
        assertEquals(Arrays.asList("正在讲解：第一句，这款绿茶来自高山茶园。", "正在讲解：第二句，冲泡时水温不要太高。",
                "正在讲解：点击下方小黄车就能下单。", "正在讲解：第一句，这款绿茶来自高山茶园。"), listen(4));
    }

    @Test public void agentModePlaysPreparedSegmentsThenCheckedBatches() throws Exception {
        serve("live", "cloudAnswers");
        signIn();
        // showRewriteMinutes 1 is short enough that a rewrite is logged within the 22 lines heard.
        settings("showMode", "agent", "showRewriteMinutes", 1);
        script(SCRIPT);
        command("START", null);
        List<String> heard = listen(22);
        assertTrue(heard.get(0).contains("日常用起来的真实感受"));
        boolean batch = false;
        for (String line : heard.subList(1, heard.size())) {
            // A line counts as part of a batch when it contains the first string of any
            // AgentLecture angle.
            for (String[] angle : AgentLecture.ANGLES) batch |= line.contains(angle[0]);
        }
        assertTrue(batch);
        assertTrue(RunStats.logs(app).toString().contains("讲稿已改写"));
    }

    @Test public void failingTextModelFallsBackToTheManuscript() throws Exception {
        server = new AccountServer() {
            // Grants every feature except freeVoice, and every text model call fails with 502.
            @Override protected boolean grants(String feature) { return !feature.equals("freeVoice"); }
            @Override protected JSONObject textModel(JSONObject body) { throw new Refusal(502, "模型服务繁忙"); }
        }.start();
        signIn();
        settings("showMode", "agent");
        script(SCRIPT);
        command("START", null);
        List<String> heard = listen(3);
        for (int i = 0; i < 3; i++) {
            // Each fallback line shows the server's message, then the i-th script line passed
            // through RulesEngine.limit with 40.
            assertTrue(heard.get(i), heard.get(i).startsWith("云端讲解暂不可用，改讲主稿原句：模型服务繁忙\n正在讲解："
                    + RulesEngine.limit(SCRIPT.split("\n")[i], 40)));
        }
    }
}
