/*
 * Utility methods that add small random variation to lecture delivery and apply a user-supplied
 * pronunciation table.
 */
package cn.norradex.live;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;

/** 讲课语速、停顿与读音替换的工具函数。 */
final class LectureDelivery {
    private LectureDelivery() {}

    static float rateVariation() {
        // nextInt(-3, 4) yields -3 to 3, so the factor ranges from 0.97 to 1.03.
        return 1f + ThreadLocalRandom.current().nextInt(-3, 4) / 100f;
    }

    static int extraPause(int maximumMs) {
        // The bound is clamped to 0–1000; for example, 1500 gives 0–1000 ms and a negative value
        // always gives 0.
        int bound = Math.max(0, Math.min(1000, maximumMs));
        return ThreadLocalRandom.current().nextInt(bound + 1);
    }

    /** 按“原词=读音”表替换文本后交给 microSafety 处理；未改动、过长或处理结果为空时返回原文。 */
    static String pronounce(String text, String table, UnaryOperator<String> microSafety) {
        if (table.isEmpty()) return text;
        // A split limit of 21 leaves any excess rules in the 21st piece, which is ignored because
        // only 20 lines are read.
        String[] lines = table.split("\\R", 21);
        String spoken = text;
        for (int i = 0; i < Math.min(20, lines.length); i++) {
            int equals = lines[i].indexOf('=');
            if (equals <= 0) continue;
            String from = lines[i].substring(0, equals).trim();
            String to = lines[i].substring(equals + 1).trim();
            if (from.isEmpty() || to.isEmpty() || from.length() > 20 || to.length() > 20) continue;
            // Rules apply in table order, so a later rule can rewrite an earlier rule's output.
            spoken = spoken.replace(from, to);
        }
        // The length cap is the larger of 300 and twice the input; a 200-character text may grow
        // to 400 characters.
        if (spoken.equals(text) || spoken.length() > Math.max(300, text.length() * 2)) return text;
        String safe = microSafety.apply(spoken);
        return safe.isEmpty() ? text : safe;
    }
}
