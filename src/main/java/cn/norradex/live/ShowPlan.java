/*
 * Reads a room configuration JSON to decide three things: whether lecture lines are rewritten,
 * whether an assistant voice speaks in a given cycle, and which extra programme lines surround the
 * lecture in a round. Every read uses opt*, so missing keys fall back to false, zero, empty or the
 * stated default. round builds a flat list of trimmed, non-blank lines in a fixed order: opening,
 * lecture, commerce blocks, shop, shipping, online count, time, follow, then transition.
 */
package cn.norradex.live;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Decides room show-mode behaviour and builds the programme lines for each round. */
final class ShowPlan {
    /**
     * An empty showMode falls back to the older rewriteLecture flag. Any other mode rewrites only
     * when it is "agent" or "natural".
     */
    static boolean rewrite(JSONObject c) {
        String mode = c.optString("showMode");
        return mode.isEmpty() ? c.optBoolean("rewriteLecture") : mode.equals("agent") || mode.equals("natural");
    }

    /**
     * Solo mode never uses the assistant, agent and script modes also need assistantEnabled, and
     * with no mode soloHost disables it. Otherwise a reference question always brings it in. Duet
     * mode alternates in blocks of duetTurns cycles: with 2, cycles 0–1 are block 0 (no
     * assistant), 2–3 are block 1 (assistant) and 4–5 are off again. A duetTurns of zero or less
     * acts as 1.
     */
    static boolean assistant(JSONObject c, boolean referenceQuestion, int cycle) {
        String mode = c.optString("showMode");
        if (mode.equals("solo")) return false;
        if ((mode.equals("agent") || mode.equals("script")) && !c.optBoolean("assistantEnabled", false)) return false;
        if (mode.isEmpty() && c.optBoolean("soloHost")) return false;
        return referenceQuestion || mode.equals("duet") && cycle / Math.max(1, c.optInt("duetTurns", 2)) % 2 == 1;
    }

    /** Adds the configurable portions of the programme around the unchanged lecture lines. */
    static List<String> round(JSONObject c, JSONObject item, List<String> lecture, int round, int online, boolean timeDue) {
        // With the programme off, the caller's lecture list itself is returned, not a copy.
        if (!c.optBoolean("showProgram")) return lecture;
        List<String> out = new ArrayList<>();
        String trade = c.optString("industry", "ecom");
        // Only "ecom" and "local" count as commerce, and a missing industry is treated as "ecom".
        boolean commerce = trade.equals("ecom") || trade.equals("local");
        add(out, c, "opening", "showOpening");
        if (c.optBoolean("programLecture", true)) out.addAll(lecture);
        if (commerce) add(out, c, "promotion", "promotion");
        // promotionEvery below 1 acts as 1, so the nudge runs every round. With 3 it runs only on
        // rounds divisible by 3.
        if (commerce && c.optBoolean("programOrderNudge") && round % Math.max(1, c.optInt("promotionEvery", 1)) == 0)
            append(out, c.optString("promotionScript"));
        if (commerce && item != null && c.optBoolean("programPrice") && !item.optString("price").trim().isEmpty()) {
            String price = item.optString("price").trim();
            // "元" is appended only to a plain number. "19.9" becomes "这款直播价是19.9元。", while "99元"
            // or "两件79" is spoken as written.
            append(out, "这款直播价是" + price + (price.matches("[0-9]+(?:[.][0-9]+)?") ? "元" : "") + "。");
        }
        if (commerce) add(out, c, "purchase", "purchase_guide");
        if (!trade.equals("entertainment")) add(out, c, "shop", "shopInfo");
        if (trade.equals("ecom")) add(out, c, "shipping", "delivery_time");
        if (trade.equals("ecom") && c.optBoolean("programShipping")) append(out, c.optString("after_sales"));
        // The online-count line needs uiRevision below 119, at least one viewer, and a count
        // reaching programMinOnline (default 1).
        if (c.optInt("uiRevision") < 119 && c.optBoolean("programOnline") && online > 0
                && online >= c.optInt("programMinOnline", 1))
            append(out, c.optString("showOnline", "直播间现在有{人数}位朋友。").replace("{人数}", String.valueOf(online)));
        if (timeDue) {
            // Time is always formatted as HH:mm in Shanghai time, whatever the device's zone.
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.CHINA);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            append(out, c.optString("showTime", "现在是{时间}。").replace("{时间}", f.format(new Date())));
        }
        add(out, c, "follow", "showFollow");
        add(out, c, "transition", "showTransition");
        return out;
    }

    private static void add(List<String> out, JSONObject c, String id, String field) {
        // Each block is switched by "program" plus the capitalised id. For example, id "shipping"
        // checks programShipping, the same flag that gates the after_sales text.
        if (c.optBoolean("program" + Character.toUpperCase(id.charAt(0)) + id.substring(1))) append(out, c.optString(field));
    }

    private static void append(List<String> out, String text) {
        // Splits on LF or CRLF, trims each line and drops blank ones, so an empty field adds
        // nothing.
        for (String line : text.split("\\r?\\n")) if (!line.trim().isEmpty()) out.add(line.trim());
    }
}
