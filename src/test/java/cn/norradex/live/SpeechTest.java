/*
 * Checks how text becomes speech. normalize rewrites ranges, percentages, units and brackets into
 * spoken forms, and pronounce applies a replacement table. SpokenContent turns Chinese numerals
 * into digits, and sameNumbers compares the numbers of two scripts. Every test calls static
 * methods only.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speech text: SpeechNormalize, LectureDelivery.pronounce, SpokenContent numbers, ScriptVariants.sameNumbers. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Test public void normalizeSpeaksRangesUnitsAndMarks() {
        // A hyphen between numbers becomes 到, % becomes a spoken percentage, and / between a price
        // and a unit becomes 每.
        assertEquals("3到5天发货", SpeechNormalize.normalize("3-5天发货"));
        assertEquals("好评率百分之98", SpeechNormalize.normalize("好评率98%"));
        assertEquals("29元每斤，长20厘米", SpeechNormalize.normalize("29元/斤，长20cm"));
        // A slash before a count, or between two words, becomes a comma pause instead.
        assertEquals("10元2件，红，蓝", SpeechNormalize.normalize("10元/2件，红/蓝"));
        assertEquals("限时，特价", SpeechNormalize.normalize("【限时】特价……"));
        // 5mmx is left as is, and G after a number stays G while g becomes 克.
        assertEquals("5mmx", SpeechNormalize.normalize("5mmx"));
        assertEquals("5G手机，256G内存，净重500克", SpeechNormalize.normalize("5G手机，256G内存，净重500g"));
        // Text made only of marks is trimmed but not emptied.
        assertEquals("***", SpeechNormalize.normalize(" *** "));
        // The mixed text counts as 4 spoken units, far fewer than its 8 characters.
        assertEquals(4, SpeechNormalize.spokenChars("买2件iPhone"));
    }

    @Test public void pronounceAppliesTheTableOrKeepsTheText() {
        UnaryOperator<String> keep = text -> text;
        // Table lines without = are skipped, and 行长 is replaced only where it appears, so 银行
        // stays.
        assertEquals("航长来了，银行", LectureDelivery.pronounce("行长来了，银行", "没有等号\n行长=航长", keep));
        // When the operator passed as the third argument returns empty for the result, the text is
        // left unchanged.
        assertEquals("行长来了", LectureDelivery.pronounce("行长来了", "行长=航长", text -> ""));
        String twenty = "长长长长长长长长长长长长长长长长长长长长";
        // A replacement that would turn 20 characters into 400 is not applied.
        assertEquals(twenty, LectureDelivery.pronounce(twenty, "长=" + "很长很长很长很长很长很长很长很长很长很长", keep));
        assertEquals("原样", LectureDelivery.pronounce("原样", "", keep));
    }

    @Test public void chineseNumeralsBecomeDigitsUnlessAmbiguous() {
        // Unambiguous numerals convert, but 一千二 stays as written.
        assertEquals("350000000", SpokenContent.number("三亿五千万"));
        assertEquals("15", SpokenContent.number("十五"));
        assertEquals("一千二", SpokenContent.number("一千二"));
        assertEquals("每天走10000步", SpokenContent.canonicalText("每天走一万步"));
        // 万 with no leading numeral still counts as 10000, while the ordinal 第三 is kept.
        assertEquals("每天走10000步", SpokenContent.canonicalText("每天走万步"));
        assertEquals("第三天", SpokenContent.canonicalText("第三天"));
    }

    @Test public void sameNumbersComparesValuesByRoleAndUnit() {
        // Numbers are matched by role and unit, so word order and numeral form do not matter, but
        // swapped roles or a changed unit fail.
        assertTrue(ScriptVariants.sameNumbers("原价99元，直播价69元", "直播价69元，原价是99元"));
        assertTrue(ScriptVariants.sameNumbers("48小时内发货", "四十八小时内发货"));
        assertFalse(ScriptVariants.sameNumbers("48小时内发货", "24小时内发货"));
        assertFalse(ScriptVariants.sameNumbers("买2送1", "买1送2"));
        assertFalse(ScriptVariants.sameNumbers("每小时一次", "每60分钟一次"));
    }
}
