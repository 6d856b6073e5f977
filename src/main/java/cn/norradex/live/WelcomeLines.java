/*
 * Splits raw text on newlines or "|" into trimmed lines and picks one at random, skipping
 * duplicates and the line returned last time. If only that previous line exists, it is repeated.
 * If raw has no text, firstFallback is returned and remembered as previous.
 */
package cn.norradex.live;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Picks a welcome line that differs from the previous one when possible. */
final class WelcomeLines {
    private final Random random = new Random();
    private String previous = "";

    String choose(String raw, String firstFallback) {
        List<String> valid = new ArrayList<>();
        String lastValid = "";
        for (String part : raw.split("[\\r\\n|]+")) {
            String text = part.trim();
            if (text.isEmpty()) continue;
            if (!text.equals(previous) && !valid.contains(text)) valid.add(text);
            lastValid = text;
        }
        if (!valid.isEmpty()) previous = valid.get(random.nextInt(valid.size()));
        else if (!lastValid.isEmpty()) previous = lastValid;
        else previous = firstFallback;
        return previous;
    }
}
