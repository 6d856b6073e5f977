/*
 * Scores how well a viewer message matches a keyword list. Both sides are normalized by clean,
 * then graded 3 for an exact match, 2 when the message contains a keyword, and 1 when both fall
 * into the same recognized intent.
 */
package cn.norradex.live;

import java.text.Normalizer;
import java.util.Locale;

final class ReplyMatch {
    private static String clean(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{Z}\\p{Cf}\\s]+", "")
                .replaceFirst("^(?:请问(?:一下)?|想问一下|我想问)", "")
                .replaceFirst("[吗嘛么呀呢啊]+$", "");
    }

    /**
     * Only whole strings match, so the text must already be cleaned; an empty result means no
     * intent, and score never counts two empty intents as a match.
     */
    private static String intent(String text) {
        if (text.matches("(?:这个|这款|你们的)?(?:多少[钱元]|什么价格|价[格钱]多少|怎么卖|多少钱一件|售价多少)"))
            return "price";
        if (text.matches("(?:餐饮|餐厅|饭店|餐馆)(?:店|行业)?(?:可以|能|可不可以|能不能|适合)(?:用|使用|做|播)?|(?:可以|能|适合)用于(?:餐饮|餐厅|饭店|餐馆)(?:店|行业)?"))
            return "restaurant";
        if (text.matches("(?:其他|别的|其它)平台(?:可以|能|支持)(?:播|直播|用|使用)?"))
            return "other-platforms";
        return "";
    }

    static int score(String text, String keywords) {
        String q = clean(text);
        if (q.isEmpty()) return 0;
        int best = 0;
        for (String raw : keywords.split("[|,，\\n]+")) {
            String k = clean(raw);
            if (k.isEmpty()) continue;
            // An exact match returns at once; otherwise the best grade over all keywords is kept.
            // For example, cleaned query 这个多少钱 against keyword 多少钱 scores 2.
            if (q.equals(k)) return 3;
            if (q.contains(k)) best = Math.max(best, 2);
            String left = intent(k);
            if (!left.isEmpty() && left.equals(intent(q))) best = Math.max(best, 1);
        }
        return best;
    }

    static boolean asksPrice(String text) {
        return intent(clean(text)).equals("price");
    }
}
