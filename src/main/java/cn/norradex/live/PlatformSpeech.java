/*
 * Prepares text for speech: listed names are swapped for substitute words, and a pair of q letters
 * (ASCII or fullwidth, any case, optionally separated by spaces, dots, middle dots, underscores or
 * hyphens) becomes a fixed phrase. Also trims a user's blocked-word list to entries these rules do
 * not already cover.
 */
package cn.norradex.live;

import java.text.Normalizer;
import java.util.regex.Pattern;

final class PlatformSpeech {
    private static final String STORE = "蝴蝶号";
    private static final String SOFTWARE = "某聊天软件";
    private static final String[][] NAMES = {
            {"微信视频号", STORE}, {"视频号", STORE}, {"小红书", "某书"},
            {"快手", "某手"}, {"拼多多", "某拼"}, {"京东", "某东"}, {"淘宝", "某宝"}
    };
    /**
     * The lookarounds stop matches inside ASCII words; for example, the qq in aqqb stays.
     */
    private static final Pattern QQ = Pattern.compile(
            "(?i)(?<![a-z0-9])[q\uff51\uff31][\\p{Z}\\s\u00b7._-]*[q\uff51\uff31]"
                    + "(?![a-z0-9])");

    static String replace(String text) {
        if (text == null) return null;
        // Longer names come first in NAMES, so a full name is replaced before its shorter ending
        // could match alone.
        for (String[] item : NAMES) text = text.replace(item[0], item[1]);
        return QQ.matcher(text).replaceAll(SOFTWARE);
    }

    static String otherBlockedWords(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder list = new StringBuilder();
        // Words are split on |, commas or newlines and compared after trimming and NFKC; uncovered
        // words are kept untrimmed, each followed by |.
        for (String word : raw.split("[|,，\\n]")) {
            String compact = Normalizer.normalize(word.trim(), Normalizer.Form.NFKC);
            boolean covered = QQ.matcher(compact).matches();
            for (String[] item : NAMES) {
                if (item[0].equals(compact)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) list.append(word).append('|');
        }
        return list.toString();
    }
}
