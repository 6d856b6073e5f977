/*
 * Builds a normalised fingerprint of a spoken text once and compares fingerprints to decide
 * whether two texts restate the same content, share a topic, or whether a broadcast copies a
 * source. Construction runs canonicalText (NFKC, lower case, ASCII digits, Chinese quantities as
 * Arabic numbers) and strips leading greetings and bridges. From that it derives continuous
 * strings, clause lists, bigram sets and amount contexts. repeats runs a chain of tests and
 * returns on the first hit, while similarTopic and copiesSource read only some fields.
 * Fingerprints are immutable and the patterns are shared static constants, so one fingerprint can
 * be compared many times.
 */
package cn.norradex.live;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repetition and source-copy checks for spoken text.
 */
final class SpokenContent {
    /**
     * number() turns a character's index in this string into its digit value, so the order of
     * these characters must not change.
     */
    private static final String CHINESE_DIGITS = "零〇一二两三四五六七八九";
    private static final String CHINESE_NUMBER = CHINESE_DIGITS + "十百千万亿";
    /**
     * Multi-character units come first in the alternation, so 千米 and 个月 match whole instead of
     * stopping at 米 or 月.
     */
    private static final String UNITS = "分钟|秒钟|小时|星期|公里|千米|个月|[天日周月年秒米步圈次遍]";
    /**
     * The lookbehind rejects a run preceded by a digit, 第 or another numeral, so only whole
     * cardinal runs match: 第三天 stays, while 三十 分钟 becomes 30分钟. The unit sits in a lookahead, so
     * only the numeral and any whitespace are replaced.
     */
    private static final Pattern CHINESE_QUANTITY = Pattern.compile(
            "(?<![\\p{N}第" + CHINESE_NUMBER + "])([" + CHINESE_NUMBER + "]{1,12})" +
            "\\s*(?=" + UNITS + ")");
    /**
     * Two adjacent digits, as in 两三天, or a digit trailing 百/千/万/亿 are left alone. Without this
     * check, 一千二 would compute as 1002, while in speech it usually means 1200.
     */
    private static final Pattern AMBIGUOUS_NUMBER = Pattern.compile(
            "[一二两三四五六七八九]{2}|[百千万亿][一二两三四五六七八九]$");
    /**
     * Runs on canonical text, where Chinese numerals are already digits; it accepts separators
     * such as 1,000 or 1.5.
     */
    private static final Pattern QUANTITY = Pattern.compile("\\p{Nd}+(?:[.,]\\p{Nd}+)*(?:" + UNITS + ")");
    /**
     * ASCII comma and period split clauses unless they sit between two digits, so 1.5 and 1,000
     * stay inside one clause.
     */
    private static final Pattern CLAUSE_END = Pattern.compile(
            "[。；;！？!?：:\\r\\n]+|(?<!\\p{Nd})[,.]|[,.](?!\\p{Nd})|[、，]+");
    /**
     * Keeps letters, digits and periods, so decimal points survive when spacing and punctuation
     * are removed.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}.]+");
    private static final Pattern LEADING_GREETING = Pattern.compile(
            "^(?:朋友们|家人们|各位(?:朋友|家人|老板|姐妹|兄弟)?|宝子们|姐妹们|兄弟们|老铁们|" +
            "刚进来的朋友|新来的朋友)[，,：:!！\\s]*");
    /**
     * A bridge is only recognised when trailing punctuation closes it; a back-reference without
     * that punctuation stays in the text.
     */
    private static final Pattern LEADING_BRIDGE = Pattern.compile(
            "^(?:(?:接着|顺着)(?:刚才|刚刚|前面|上面|这个|那位朋友)?[^，,。！？!?；;]{0,16}|" +
            "(?:刚才|刚刚|前面)(?:我们|咱们)?(?:说|聊|提|讲|答|回)(?:完|过|到)?[^，,。！？!?；;]{0,18}|" +
            "(?:说|聊|讲)(?:完|回|到)[^，,。！？!?；;]{0,16}|" +
            "关于刚才[^，,。！？!?；;]{0,18})[，,：:。！？!?；;]+");
    /**
     * Up to three stacked filler phrases at a clause start are removed, so 其实说白了X and X give the
     * same clause.
     */
    private static final Pattern LEADING_FILLER = Pattern.compile(
            "^(?:换句话说|也就是说|说白了|说真的|其实|比如说|举个例子|你看|你想想|顺带说一句){1,3}");
    /**
     * Longer forms such as 咱们家 and 或者说 come before their prefixes in the alternation, so they are
     * removed whole.
     */
    private static final Pattern STOP_PHRASES = Pattern.compile(
            "朋友们|家人们|宝子们|姐妹们|兄弟们|老铁们|咱们家|咱们|大家|你们|我们|自己|这个东西|这个|那个|这些|那些|这样|那样|" +
            "就是|其实|所以|因为|如果|要是|可以|的话|一下|一点|时候|不是|没有|怎么|什么|一个|这种|那种|还是|然后|" +
            "或者说|或者|比较|觉得|特别|真的|确实|主要|一般|通常|建议|记得|比如|比方说|还有|另外|不过|但是|而且|" +
            "也就是说|换句话说|说白了|说真的|你看|你想想|顺带说一句|接着刚才|刚才说的|这款|这箱");
    /**
     * When one clause extends another, repeatsClause requires both to contain the same set of
     * these negation, limit and time words.
     */
    private static final Pattern CONDITION = Pattern.compile(
            "不再|不必|不曾|不应|不要|不能|不会|无需|没有|并非|不是|至少|至多|最多|最少|不超过|不低于|不少于|" +
            "以内|以上|以下|之前|之后|以前|以后|当日|每天|今天|明天|昨天|仅限|除外");
    /**
     * Group 1 is the number and group 2 the optional unit; it is matched against continuous text,
     * where only periods remain as punctuation.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "(\\d+(?:\\.\\d+)?)(" + UNITS + ")?");
    /**
     * Matches a unit stated before the number at the end of the preceding text, e.g. 分钟数设为 before
     * 30 yields unit 分钟.
     */
    private static final Pattern PREFIX_UNIT = Pattern.compile(
            "(" + UNITS + ")(?:数|量|长度)?(?:定(?:为|在)|设(?:为|在)|达到|为|是)$");
    // Waiting phrases directly before an amount.
    private static final Pattern WAIT = Pattern.compile(
            "(?:等(?:满|到|过|上)?|(?<!每)隔|再\\p{IsHan}{1,3}|多\\p{IsHan}{1,3}|往后(?:推|拖|延))$");
    /**
     * Searched only in the text after an amount.
     */
    private static final Pattern REVIEW = Pattern.compile(
            "回(?:来|头|去)(?:再)?(?:看|盘点|想)|再(?:看|核对|确认|检查|考虑)");
    /**
     * Searched before an amount, and also excluded from anchor tokens in sharedAnchor.
     */
    private static final Pattern PAUSE = Pattern.compile("暂停|停止|按掉|关掉|关停|关闭|中断");
    private static final Pattern GOAL = Pattern.compile("计划|愿望|心愿|目标");
    /**
     * The start of this match marks where the goal scope ends.
     */
    private static final Pattern GOAL_PREFIX = Pattern.compile(
            "(?:计划|愿望|心愿|目标)(?:里(?:面)?|中)?(?:的|是|为|定在|设在)?$");
    private static final Pattern GOAL_SCOPE_FILLER = Pattern.compile(
            "^(?:把|给|让|我(?:们)?(?:自己)?的?|每天的?|平时的?|一天的?|每次的?|自己的?)+");
    /**
     * A goal amount must be followed by one of these phrases.
     */
    private static final Pattern ACHIEVEMENT = Pattern.compile(
            "能不能|做不做得到|得靠|做得到|能否|才能|还得|最终能");
    /**
     * Compared only within a few characters on either side of an amount.
     */
    private static final Pattern LIMIT = Pattern.compile(
            "至少|至多|最多|最少|不超过|不低于|不少于|以内|以上|以下");
    private static final Pattern HAN = Pattern.compile("\\p{IsHan}+");
    /**
     * Pairs and short spans too common to count as shared content. Three-character entries matter
     * only to sharedAnchor with span 3.
     */
    private static final Set<String> GENERIC = new HashSet<>(Arrays.asList(
            "自己", "起来", "这个", "那个", "这次", "那次", "时间", "过后",
            "然后", "之前", "后来", "之后", "当时", "时候", "可以", "还是",
            "先去", "就能", "也能", "再来", "回去", "回来", "回头", "看看",
            "就得", "还得", "往后", "每天", "一次", "一回", "每次", "分钟", "小时", "星期", "这些", "那些",
            "三分钟", "这时候", "过一会", "这种事"));

    private SpokenContent() {
    }

    /** True when two fingerprints restate the same content. */
    static boolean repeats(Fingerprint left, Fingerprint right) {
        // A missing fingerprint never counts as a repeat.
        if (left == null || right == null) return false;
        // Each list also holds adjacent clause pairs, so a restatement that splits or joins
        // sentences is still found; cost grows with the product of the clause counts.
        for (String first : left.clauses) for (String second : right.clauses) {
            if (repeatsClause(first, second)) return true;
        }
        // Same value, unit and nearby limit words in a matching goal or waiting context.
        if (repeatedMeasuredClaim(left.amounts, right.amounts)) return true;
        // Both sets need at least 8 bigrams. Sets of 10 and 20 sharing 5 repeat: coverage 5/10 =
        // 0.5, although dice is only 10/30 ≈ 0.33.
        if (repeatsCoreBigrams(left.coreBigrams, right.coreBigrams, 0.42, 0.50, 8)) return true;
        // A long common span in the core text catches restatements with small
        // insertions.
        if (hasCommonSpan(left.coreContinuous, right.coreContinuous, 13)) return true;
        // Per-clause bigram sets catch one clause repeated inside otherwise different texts.
        if (repeatsAnyCoreClause(left.coreClauseBigrams, right.coreClauseBigrams)) return true;
        // The LCS pass is the costliest test, so it runs last.
        return repeatsCoreClauseLcs(left.coreClauses, right.coreClauses);
    }

    /**
     * A weaker topic-overlap check on the core bigrams of both texts.
     */
    static boolean similarTopic(Fingerprint left, Fingerprint right) {
        if (left == null || right == null) return false;
        int smaller = Math.min(left.coreBigrams.size(), right.coreBigrams.size());
        // With fewer than 6 bigrams on either side there is too little text to judge a topic.
        if (smaller < 6) return false;
        int count = intersectionSize(left.coreBigrams, right.coreBigrams);
        double coverage = (double) count / smaller;
        double dice = (2.0 * count) / (left.coreBigrams.size() + right.coreBigrams.size());
        // Sets of 30 and 30 sharing 7 fail: coverage 7/30 ≈ 0.23 is below 0.26 and dice 14/60 ≈
        // 0.23 is below 0.24.
        return (count >= 6 && coverage >= 0.26) || dice >= 0.24;
    }

    /** True when a broadcast is too close to a source text. */
    static boolean copiesSource(Fingerprint broadcast, Fingerprint source) {
        // Defaults: a 26-character common span or 0.72 bigram coverage.
        return copiesSource(broadcast, source, 26, 0.72);
    }

    /** Source-copy guard with a caller-selected long-span threshold. */
    static boolean copiesSource(Fingerprint broadcast, Fingerprint source,
            int sameWordSpan, double sourceCoverageThreshold) {
        // continuous keeps greetings and bridges, so the quotation check sees the whole broadcast.
        if (broadcast == null || source == null) return false;
        // A long direct quotation is the clearest source-copy signal.
        if (hasCommonSpan(broadcast.continuous, source.continuous, sameWordSpan)) return true;
        // Bigram overlap needs enough bigrams on both sides.
        if (broadcast.coreBigrams.size() < 12 || source.coreBigrams.size() < 12) return false;
        int count = intersectionSize(broadcast.coreBigrams, source.coreBigrams);
        // Coverage is measured against the broadcast alone, so a short broadcast lying wholly
        // inside a long source counts even when dice is low.
        double coverage = (double) count / broadcast.coreBigrams.size();
        double dice = (2.0 * count) / (broadcast.coreBigrams.size() + source.coreBigrams.size());
        // Dice uses a threshold 0.06 lower. Broadcast 20 and source 30 sharing 15 give coverage
        // 0.75, which is a copy at the default 0.72.
        return coverage >= sourceCoverageThreshold
                || dice >= sourceCoverageThreshold - 0.06;
    }

    static Fingerprint fingerprint(String text) {
        // Null becomes empty text; every field is then empty and no check matches it.
        return new Fingerprint(text == null ? "" : text);
    }

    /**
     * Removes spoken transition prefixes without discarding short content.
     */
    static String stripTransition(String text) {
        if (text == null) return "";
        String result = text.trim();
        String greeted = LEADING_GREETING.matcher(result).replaceFirst("").trim();
        // The greeting is dropped only when at least 10 characters remain, so a short greeting-led
        // line keeps its greeting.
        if (greeted.length() >= 10) result = greeted;
        Matcher bridge = LEADING_BRIDGE.matcher(result);
        if (bridge.find()) {
            String rest = result.substring(bridge.end()).trim();
            // The bridge is dropped only when at least 14 Han characters follow it; otherwise the
            // text is returned with the bridge.
            if (hanCount(rest) >= 14) return rest;
        }
        return result;
    }

    private static boolean repeatsCoreBigrams(Set<String> left, Set<String> right,
            double diceThreshold, double coverageThreshold, int minimumSize) {
        int smaller = Math.min(left.size(), right.size());
        if (smaller < minimumSize) return false;
        int intersection = intersectionSize(left, right);
        double dice = (2.0 * intersection) / (left.size() + right.size());
        double coverage = (double) intersection / smaller;
        // An absolute overlap also counts: sets of 30 and 30 sharing 11 give dice ≈ 0.37 and
        // coverage ≈ 0.37, below both caller thresholds, yet they repeat through this first
        // clause.
        return (intersection >= 11 && dice >= 0.34)
                || dice >= diceThreshold || coverage >= coverageThreshold;
    }

    private static boolean repeatsCoreClauseLcs(List<String> left, List<String> right) {
        // Only clauses of similar length are compared.
        for (String first : left) for (String second : right) {
            int smaller = Math.min(first.length(), second.length());
            int larger = Math.max(first.length(), second.length());
            // Clauses under 10 characters, or one more than twice the other's length, are skipped,
            // which limits both false hits and LCS cost.
            if (smaller < 10 || larger > smaller * 2) continue;
            int common = lcsLength(first, second);
            // Clauses of 12 and 15 characters with an LCS of 9 repeat, since 9/12 = 0.75.
            if (common >= 9 && (double) common / smaller >= 0.72) return true;
        }
        return false;
    }

    /**
     * Standard LCS dynamic programming with two rolling rows, using O(right) memory. It compares
     * UTF-16 units, and current[0] stays 0 as the base column.
     */
    private static int lcsLength(String left, String right) {
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int i = 1; i <= left.length(); ++i) {
            char leftChar = left.charAt(i - 1);
            for (int j = 1; j <= right.length(); ++j) {
                if (leftChar == right.charAt(j - 1)) current[j] = previous[j - 1] + 1;
                else current[j] = Math.max(previous[j], current[j - 1]);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After the final swap, previous holds the last computed row.
        return previous[right.length()];
    }

    private static List<String> extractLongClauses(String text) {
        List<String> result = new ArrayList<>();
        String previous = "";
        for (String part : CLAUSE_END.split(text)) {
            // Stop phrases are deleted outright here, not replaced by spaces as in extractBigrams,
            // so the remaining words join into one canonical run.
            String canonical = NON_WORD.matcher(STOP_PHRASES.matcher(part).replaceAll("")).replaceAll("");
            // A clause is kept alone only with at least 10 characters, 9 of them Han.
            if (canonical.length() >= 10 && hanCount(canonical) >= 9)
                result.add(canonical);
            // Compare an adjacent pair too.
            if (!previous.isEmpty()) {
                String pair = previous + canonical;
                // A pair is capped at 36 characters and may be added even when neither half was
                // long enough to be kept alone.
                if (pair.length() >= 12 && pair.length() <= 36 && hanCount(pair) >= 10)
                    result.add(pair);
            }
            // Only clauses of up to 22 characters can start a pair; a longer or empty one resets
            // the pairing.
            previous = canonical.length() <= 22 ? canonical : "";
        }
        return result;
    }

    private static boolean repeatsAnyCoreClause(List<Set<String>> left, List<Set<String>> right) {
        for (Set<String> first : left) {
            // Clauses with fewer than 7 bigrams are ignored on both sides.
            if (first.size() < 7) continue;
            for (Set<String> second : right) {
                if (second.size() < 7) continue;
                int smaller = Math.min(first.size(), second.size());
                double coverage = (double) intersectionSize(first, second) / smaller;
                // A repeat needs 65% of the smaller clause's bigrams in the other clause.
                if (coverage >= 0.65) return true;
            }
        }
        return false;
    }

    private static int intersectionSize(Set<String> left, Set<String> right) {
        // Looping over the smaller set keeps the cost at the smaller size.
        Set<String> smaller = left.size() <= right.size() ? left : right;
        Set<String> larger = left.size() <= right.size() ? right : left;
        int result = 0;
        for (String item : smaller) if (larger.contains(item)) ++result;
        return result;
    }

    static boolean hasCommonSpan(String left, String right, int span) {
        if (left == null || right == null || left.length() < span || right.length() < span)
            return false;
        String shorter = left.length() <= right.length() ? left : right;
        String longer = left.length() <= right.length() ? right : left;
        // Each window of the shorter string is searched in the longer one, which costs roughly the
        // product of their lengths.
        for (int i = 0; i + span <= shorter.length(); ++i) {
            String window = shorter.substring(i, i + span);
            // At least span minus 3 Han characters are required, so runs made mostly of digits or
            // Latin letters don't count; span 13 needs 10.
            if (hanCount(window) >= span - 3 && longer.contains(window)) return true;
        }
        return false;
    }

    private static int hanCount(String text) {
        int result = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN)
                ++result;
        }
        return result;
    }

    private static Set<String> extractBigrams(String text) {
        // Stop phrases become spaces, so the words on either side don't join into a new bigram.
        String withoutStopWords = STOP_PHRASES.matcher(text).replaceAll(" ");
        Set<String> result = new HashSet<>();
        for (String word : NON_WORD.split(withoutStopWords)) {
            if (word.length() < 2) continue;
            for (int i = 0; i + 1 < word.length(); ++i) {
                char left = word.charAt(i), right = word.charAt(i + 1);
                // Pairs touching a kept period are skipped, e.g. the pairs around 1.5.
                if (!Character.isLetterOrDigit(left) || !Character.isLetterOrDigit(right))
                    continue;
                String bigram = word.substring(i, i + 2);
                // Example: 关键词 gives 关键 and 键词, and common pairs in GENERIC are dropped.
                if (!GENERIC.contains(bigram)) result.add(bigram);
            }
        }
        return result;
    }

    private static List<Set<String>> extractClauseBigrams(String text) {
        List<Set<String>> result = new ArrayList<>();
        for (String part : CLAUSE_END.split(text)) {
            Set<String> bigrams = extractBigrams(part);
            // Clause sets below 7 bigrams are not stored.
            if (bigrams.size() >= 7) result.add(bigrams);
        }
        return result;
    }

    static String canonicalText(String text) {
        // Normalise half-width/full-width forms and case before comparing them.
        String normalised = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(normalised.length());
        normalised.codePoints().forEach(code -> {
            // NFKC already maps full-width digits; this also folds decimal digits from other
            // scripts to ASCII.
            int value = Character.getType(code) == Character.DECIMAL_DIGIT_NUMBER
                    ? Character.digit(code, 10) : -1;
            if (value >= 0) builder.append((char) ('0' + value));
            // Invisible format characters are dropped.
            else if (Character.getType(code) != Character.FORMAT)
                builder.appendCodePoint(code);
        });
        // Compare spoken quantities in the same measurement notation as digits.
        Matcher matcher = CHINESE_QUANTITY.matcher(builder);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(result, number(matcher.group(1)));
        matcher.appendTail(result);
        return result.toString();
    }

    private static List<String> clauses(String text) {
        List<String> result = new ArrayList<>();
        String previous = "";
        for (String part : CLAUSE_END.split(text)) {
            // Punctuation and spaces are removed before fillers, so a filler followed by a comma
            // is still found.
            String clause = LEADING_FILLER.matcher(NON_WORD.matcher(part).replaceAll("")).replaceFirst("");
            // Empty parts are skipped without resetting previous, so pairs bridge over empty
            // splits.
            if (clause.isEmpty()) continue;
            result.add(clause);
            // Adjacent clause pairs are compared too.
            if (!previous.isEmpty()) result.add(previous + clause);
            previous = clause;
        }
        return result;
    }

    private static boolean repeatedMeasuredClaim(List<AmountContext> left,
            List<AmountContext> right) {
        for (AmountContext first : left) for (AmountContext second : right) {
            // Values compare as strings, so 30 and 30.0 are different amounts.
            if (!first.value.equals(second.value) || !first.unit.equals(second.unit)
                    || !first.limits.equals(second.limits)) continue;
            // Goals match through a shared two-character scope anchor, or, when both scopes are
            // empty, through a unit inferred on exactly one side.
            if (first.goal && second.goal && (sharedAnchor(first.goalScope, second.goalScope, 2)
                    || (first.goalScope.isEmpty() && second.goalScope.isEmpty()
                    && first.inferredUnit != second.inferredUnit))) return true;
            // Waiting amounts need a review follow-up with a 3-character anchor, or a pause with a
            // 2-character one.
            if (first.waits && second.waits) {
                if (first.reviews && second.reviews
                        && sharedAnchor(first.context, second.context, 3)) return true;
                // The same pause interval counts only with a shared local topic anchor.
                if (first.pauses && second.pauses && sharedAnchor(first.context, second.context, 2))
                    return true;
            }
        }
        return false;
    }

    private static boolean sharedAnchor(String left, String right, int span) {
        for (int i = 0; i + span <= left.length(); ++i) {
            String token = left.substring(i, i + span);
            // The token must be all Han, so it can't straddle the | that joins the before and
            // after windows.
            if (HAN.matcher(token).matches() && !GENERIC.contains(token)
                    && !PAUSE.matcher(token).find() && !REVIEW.matcher(token).find()
                    && right.contains(token)) return true;
        }
        return false;
    }

    private static boolean repeatsClause(String left, String right) {
        String shorter = left.length() <= right.length() ? left : right;
        String longer = left.length() <= right.length() ? right : left;
        // extra is at most 4 when a match is still possible, since the shorter clause must sit
        // inside the longer one.
        int extra = longer.length() - shorter.length();
        // The longer clause may only add a few characters. When it does,
        // conditions and quantities must agree.
        if (extra > 4 || !longer.contains(shorter)) return false;
        // Example: 每天跑步30分钟 and 每天跑步30分钟以上 differ in the set of CONDITION words, so they are not a
        // repeat.
        if (extra != 0 && (!terms(CONDITION, left).equals(terms(CONDITION, right))
                || !terms(QUANTITY, left).equals(terms(QUANTITY, right)))) return false;
        // If the clause is quantitative, compare the surrounding meaning while
        // discarding the quantitative expression itself.
        Matcher quantity = QUANTITY.matcher(shorter);
        boolean quantitative = quantity.find();
        // replaceAll resets the matcher, so every quantity is blanked, not just the one find
        // located.
        String meaning = quantitative ? quantity.replaceAll(" ") : shorter;
        int minimumMeaning = quantitative ? 5 : 9;
        // Han characters count as letters and digits don't; quantitative clauses need 5 letters,
        // others 9.
        if (meaning.codePoints().filter(Character::isLetter).count() < minimumMeaning) return false;

        // Require enough distinct letters.
        Set<Integer> characters = new HashSet<>();
        meaning.codePoints().filter(Character::isLetter).forEach(characters::add);
        int minimumUnique = quantitative ? 4 : 7;
        // Distinct letters keep repeated filler characters from meeting the length rule.
        return characters.size() >= minimumUnique;
    }

    private static Set<String> terms(Pattern pattern, String text) {
        Set<String> result = new HashSet<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) result.add(matcher.group());
        return result;
    }

    /**
     * Converts unambiguous Chinese numerals to an Arabic spelling. Ambiguous
     * forms are returned unchanged.
     */
    static String number(String text) {
        if (AMBIGUOUS_NUMBER.matcher(text).find()) return text;
        // total holds finished 万/亿 groups, section the value below 万 built from 十/百/千, and current
        // the pending digit run.
        long total = 0, section = 0, current = 0;
        for (int i = 0; i < text.length(); ++i) {
            char digit = text.charAt(i);
            int value = CHINESE_DIGITS.indexOf(digit);
            if (value >= 0) {
                // 零 and 〇 are zero, 一 and 二 follow, 两 equals 二.
                int digitValue = value < 2 ? 0 : value <= 3 ? value - 1 : value - 2;
                // Digits without units concatenate in decimal: 二零二 becomes 202.
                current = current * 10 + digitValue;
                continue;
            }
            if (digit == '万' || digit == '亿') {
                long group = section + current;
                // A bare 万 or 亿 means one of it, as a bare 十 does.
                if (group == 0) group = 1;
                long scale = digit == '万' ? 10_000L : 100_000_000L;
                if (digit == '亿') {
                    // The bound is checked before multiplying, so total never passes the limit.
                    // 一万亿 returns unchanged, since 10000 exceeds 999999999999/10^8.
                    if (total + group > 999_999_999_999L / scale) return text;
                    // 亿 scales everything read so far: 三亿五千万 gives 3×10^8 plus 5000×10^4 =
                    // 350000000.
                    total = (total + group) * scale;
                }
                else total += group * scale;
                section = current = 0;
                continue;
            }
            // Input holds only CHINESE_NUMBER characters, so the characters left here are 十, 百 and
            // 千.
            int unit = digit == '十' ? 10 : digit == '百' ? 100 : 1000;
            // A bare unit means one of it: 十五 gives 10 + 5 = 15.
            if (current == 0) current = 1;
            section += current * unit;
            current = 0;
        }
        long result = total + section + current;
        // Values above the limit keep the original Chinese wording.
        return result <= 999_999_999_999L ? Long.toString(result) : text;
    }

    static final class Fingerprint {
        private final List<String> clauses;
        /**
         * Full normalised text without punctuation, greetings included; source-copy checks and
         * amounts read it.
         */
        final String continuous;
        /**
         * Same as continuous, but with leading greetings and bridges removed first.
         */
        final String coreContinuous;
        private final List<String> coreClauses;
        private final Set<String> coreBigrams;
        private final List<Set<String>> coreClauseBigrams;
        private final List<AmountContext> amounts;

        private Fingerprint(String text) {
            String normalised = canonicalText(text);
            continuous = NON_WORD.matcher(normalised).replaceAll("");
            // Stripping runs on the raw text before normalisation, so the strip patterns see the
            // original punctuation.
            String coreText = canonicalText(stripTransition(text));
            coreContinuous = NON_WORD.matcher(coreText).replaceAll("");
            clauses = clauses(coreText);
            coreClauses = extractLongClauses(coreText);
            coreBigrams = extractBigrams(coreText);
            coreClauseBigrams = extractClauseBigrams(coreText);
            amounts = new ArrayList<>();
            // Amounts come from continuous, so quantities inside greetings or bridges count as
            // well.
            Matcher matcher = AMOUNT.matcher(continuous);
            while (matcher.find()) {
                AmountContext context = new AmountContext(continuous, matcher);
                // Amounts without a stated or inferred unit are dropped.
                if (!context.unit.isEmpty()) amounts.add(context);
            }
        }
    }

    private static final class AmountContext {
        final String value, unit, context;
        final Set<String> limits;
        final boolean waits, reviews, pauses, goal, inferredUnit;
        final String goalScope;

        AmountContext(String text, Matcher matcher) {
            // Context windows reach 24 characters back and 26 forward, clipped at the text bounds.
            String before = text.substring(Math.max(0, matcher.start() - 24), matcher.start());
            String after = text.substring(matcher.end(),
                    Math.min(text.length(), matcher.end() + 26));
            Matcher prefix = PREFIX_UNIT.matcher(before);
            Matcher goalAnchor = GOAL_PREFIX.matcher(before);
            // The unit may be stated before the number instead of after it.
            inferredUnit = matcher.group(2) == null && prefix.find();
            // goalStart marks where the goal scope ends: the prefix unit's start, or the goal
            // word's start, or -1.
            int goalStart = inferredUnit ? prefix.start()
                    : goalAnchor.find() ? goalAnchor.start() : -1;
            value = matcher.group(1);
            unit = matcher.group(2) != null ? matcher.group(2) : inferredUnit ? prefix.group(1) : "";
            // The | keeps the before and after windows apart in anchor searches.
            context = before + "|" + after;
            // Limit words count only within 5 characters before the amount and 6 after it.
            limits = terms(LIMIT, before.substring(Math.max(0, before.length() - 5))
                    + "|" + after.substring(0, Math.min(6, after.length())));
            waits = WAIT.matcher(before).find();
            reviews = REVIEW.matcher(after).find();
            pauses = PAUSE.matcher(before).find();
            // A goal needs a scope end, a goal word somewhere in the context and an achievement
            // phrase after the amount.
            goal = goalStart >= 0 && GOAL.matcher(context).find()
                    && ACHIEVEMENT.matcher(after).find();
            // The goal scope is the text before the anchor, minus leading filler.
            goalScope = goal
                    ? GOAL_SCOPE_FILLER.matcher(before.substring(0, goalStart)).replaceFirst("")
                    : "";
        }
    }
}
