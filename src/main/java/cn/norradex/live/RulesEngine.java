/*
 * Applies text rules to live-stream replies. compact applies NFKC, lowercases and strips
 * punctuation, spaces and format characters, so matching ignores spacing and width. filter and
 * platformReply test texts against blocked words and fixed patterns, render fills reply templates,
 * and limit caps length.
 */
package cn.norradex.live;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class RulesEngine {
    private static final Pattern MATCH_SEPARATORS = Pattern.compile("[\\p{P}\\p{Z}\\p{Cf}\\s]+");
    private static final Pattern UNSAFE_PROMOTION = Pattern.compile("(?:加我|加客服|添加我|添加客服|联系我|找我)(?:的)?(?:微信号?|企业微信|qq号?).{0,12}(?:下单|付款|转账|交易|给你链接)|(?:扫|扫描)(?:这个|屏幕上|公屏上|我发的)?的?(?:微信|支付宝)?(?:收款码|二维码).{0,8}(?:付款|转账|下单)|(?:到|去|通过)(?:站外|其他平台)(?:直接)?(?:下单|付款|交易)|(?:用|通过)(?:微信|支付宝)(?:给我|向我|私下)(?:转账|付款)|(?:保证|承诺)(?:月入|日赚|稳赚|全网最低)|百分之百(?:有效|治愈)");

    private static final Pattern PRIVATE_CONTACT_QUESTION = Pattern.compile("^(?:请问|你好|主播|老板)*(?:可不可以|能不能|能否|可以|能|是否支持|支持|怎么|如何|有没有)?(?:(?:加|添加|留|发)(?:一下|下|个|我|你|客服|你的|你们的)?(?:微信号?|qq号?)|(?:你|你们|客服)的微信号|微信号(?:多少|是什么)|(?:私下|站外)(?:转账|付款|下单|交易))(?:可以吗|行吗|吗|么|嘛|呢)?$");

    /**
     * Returns the fixed redirect reply only when the whole compacted question matches
     * PRIVATE_CONTACT_QUESTION; otherwise, and for null input, it returns null.
     */
    static String platformReply(String query) {
        if (query == null) return null;
        String text = compact(query);
        return PRIVATE_CONTACT_QUESTION.matcher(text).matches() ? "咨询和下单请通过当前直播平台的官方入口。" : null;
    }

    public static boolean matches(String text, String keywords) {
        if (text == null || keywords == null) return false;
        String value = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Unlike filter, the text is not compacted here, so keyword 多少 misses the text 多 少. Each
        // separator splits once, and the empty pieces between doubled separators are skipped.
        for (String raw : keywords.split("[|,，\\n]")) {
            String word = Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && value.contains(word)) return true;
        }
        return false;
    }

    public static String filter(String text, String blockedWords) {
        return filter(text, blockedWords, false);
    }

    /**
     * An empty result means the text must not be sent; otherwise the original text is returned
     * trimmed. In strict mode the unsafe-promotion pattern is checked before any blocked word.
     */
    static String filter(String text, String blockedWords, boolean strict) {
        if (text == null) return "";
        String compact = compact(text);
        if (strict && UNSAFE_PROMOTION.matcher(compact).find()) return "";
        if (blockedWords != null)
            for (String raw : blockedWords.split("[|,，\\n]")) {
                // Both sides are compacted, so the blocked word 加 微信 still hits the text 加微信吧.
                String word = compact(raw);
                if (!word.isEmpty() && compact.contains(word)) return "";
            }
        return text.trim();
    }

    private static String compact(String text) {
        return MATCH_SEPARATORS.matcher(Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)).replaceAll("");
    }

    static String render(String template, String nick, String product, JSONObject faq) {
        // When product is null, {礼物} falls back to a generic word and {内容} to an empty string.
        String content = template.replace("{昵称}", Logic.viewer(nick))
                .replace("{礼物}", product == null ? "礼物" : product)
                .replace("{内容}", product == null ? "" : product);
        String[] keys = {"purchase_guide", "delivery_time", "payment_methods", "after_sales", "contact"};
        for (String key : keys) {
            // Each FAQ placeholder whose key is missing from faq gets a default sentence that
            // points to store support.
            String value = faq.optString(key, "相关信息请联系店铺客服确认");
            content = content.replace("{" + key + "}", value);
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // The time is formatted in Asia/Shanghai time whatever the device's zone is.
        return content.replace("{时间}", format.format(new Date()));
    }

    public static String limit(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        int end = max;
        // Avoid cutting a surrogate pair in half; a length of 0 gives "".
        if (max > 0 && Character.isHighSurrogate(text.charAt(max - 1))) end--;
        return text.substring(0, end);
    }
}
