/*
 * Turns display text into speakable Chinese through a fixed sequence of regex rewrites. Numeric
 * ranges, percentages and metric units become words, and slashes become 每 or a pause. Decorative
 * marks are removed, while brackets and dashes become commas. Repeated or stray pauses are then
 * collapsed and trimmed; the order matters because the last patterns clean up commas that earlier
 * ones insert. spokenChars separately estimates how many units a line takes to speak.
 */
package cn.norradex.live;

import java.util.regex.Pattern;

/** Rewrites display text into a form that reads well aloud. */
final class SpeechNormalize {
    /**
     * "3-5" or "3～5" becomes "3到5". It runs first so range dashes and tildes are consumed before
     * the dash and decoration patterns would turn them into commas or delete them.
     */
    private static final Pattern RANGE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*[-~～—–]+\\s*(\\d+(?:\\.\\d+)?)");
    private static final Pattern PERCENT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*%");
    /**
     * The case-insensitive lookahead skips a unit followed by more letters. For example, "5MM"
     * becomes "5毫米", but "5mmx" is left alone.
     */
    private static final Pattern UNIT_MM = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*mm(?![a-z])");
    private static final Pattern UNIT_CM = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*cm(?![a-z])");
    private static final Pattern UNIT_KG = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*kg(?![a-z])");
    private static final Pattern UNIT_ML = Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*ml(?![a-z])");
    /** Only a lowercase g is grams: "5G手机" and "256G内存" name a network or a storage size. */
    private static final Pattern UNIT_G = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*g(?![a-zA-Z])");
    /**
     * "29元/斤" becomes "29元每斤". Only the listed counting words qualify.
     */
    private static final Pattern PRICE_UNIT_SLASH = Pattern.compile("([元块])\\s*/\\s*([斤盒瓶箱件小时天次个份包套袋支颗条])");
    /**
     * A slash between a currency word and a digit is simply dropped, so "10元/2件" becomes "10元2件".
     */
    private static final Pattern PRICE_NUM_SLASH = Pattern.compile("([元块])\\s*/\\s*(\\d)");
    /**
     * Any slash still between letters, digits or CJK characters becomes a comma pause, so "红/蓝"
     * becomes "红，蓝".
     */
    private static final Pattern GENERAL_SLASH = Pattern.compile("([0-9A-Za-z\\u4e00-\\u9fff])\\s*/\\s*([0-9A-Za-z\\u4e00-\\u9fff])");
    private static final Pattern ELLIPSIS_DASH = Pattern.compile("…+|\\.{3,}|—+|--+");
    private static final Pattern DECORATIONS = Pattern.compile("[*#_~～]+");
    private static final Pattern BRACKETS = Pattern.compile("[【】\\[\\]（）()]");
    private static final Pattern MULTI_PAUSE = Pattern.compile("[，,、；;](?:\\s*[，,、；;])+");
    private static final Pattern COMMA_BEFORE_END = Pattern.compile("[，,]+([。？！?!.])");
    private static final Pattern TRAILING_COMMA = Pattern.compile("[，,、；;\\s]+$");
    private static final Pattern LEADING_PAUSE = Pattern.compile("^[，,、；;.\\s]+");
    private static final Pattern MULTI_SPACE = Pattern.compile("[ \\t\\r\\n]+");

    private SpeechNormalize() {}

    static String normalize(String text) {
        if (text == null) return "";
        String source = text.trim();
        if (source.isEmpty()) return "";
        String speak = source;
        speak = RANGE.matcher(speak).replaceAll("$1到$2");
        speak = PERCENT.matcher(speak).replaceAll("百分之$1");
        speak = UNIT_MM.matcher(speak).replaceAll("$1毫米");
        speak = UNIT_CM.matcher(speak).replaceAll("$1厘米");
        speak = UNIT_KG.matcher(speak).replaceAll("$1公斤");
        speak = UNIT_ML.matcher(speak).replaceAll("$1毫升");
        speak = UNIT_G.matcher(speak).replaceAll("$1克");
        speak = PRICE_UNIT_SLASH.matcher(speak).replaceAll("$1每$2");
        speak = PRICE_NUM_SLASH.matcher(speak).replaceAll("$1$2");
        speak = GENERAL_SLASH.matcher(speak).replaceAll("$1，$2");
        // Ellipses, long dashes and runs of two or more hyphens become a comma. A single hyphen
        // not inside a numeric range is kept.
        speak = ELLIPSIS_DASH.matcher(speak).replaceAll("，");
        // Marks are deleted outright, including any tilde not already used by a range.
        speak = DECORATIONS.matcher(speak).replaceAll("");
        // "【限时】特价" becomes "，限时，特价"; the leading-pause step later removes the first comma.
        speak = BRACKETS.matcher(speak).replaceAll("，");
        // "好，，、吧" collapses to "好，吧", and the next step turns "好，。" into "好。".
        speak = MULTI_PAUSE.matcher(speak).replaceAll("，");
        speak = COMMA_BEFORE_END.matcher(speak).replaceAll("$1");
        speak = MULTI_SPACE.matcher(speak).replaceAll(" ");
        speak = LEADING_PAUSE.matcher(speak).replaceAll("");
        speak = TRAILING_COMMA.matcher(speak).replaceAll("").trim();
        // If stripping removed everything, as with "***", the trimmed original is returned, so
        // non-blank input never yields "".
        return speak.isEmpty() ? source : speak;
    }

    /** Counts spoken units: each CJK character or digit, and each run of Latin letters as one. */
    static int spokenChars(String text) {
        if (text == null || text.isEmpty()) return 0;
        int units = 0;
        boolean latin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the basic CJK block U+4E00–U+9FFF is counted. Characters outside it, such as
            // punctuation and spaces, count nothing and also end a Latin run.
            if (c >= '\u4e00' && c <= '\u9fff' || c >= '0' && c <= '9') {
                units++;
                latin = false;
            } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                // "买2件iPhone" counts 买, 2 and 件 as 3, plus 1 for the run "iPhone", giving 4. "a b"
                // counts 2 because the space splits the run.
                if (!latin) units++;
                latin = true;
            } else {
                latin = false;
            }
        }
        return units;
    }
}
