/*
 * Keeps run statistics in a private SharedPreferences file: a seconds counter for each day, keyed
 * by its yyyy-MM-dd date, and a rolling JSON log of timestamped lines. Every method is
 * synchronized on the class, so read-modify-write updates never interleave.
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

final class RunStats {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("run-stats", Context.MODE_PRIVATE);
    }

    private static String day() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    static synchronized long todaySeconds(Context context) {
        return prefs(context).getLong(day(), 0);
    }

    static synchronized void second(Context context) {
        String name = day();
        // Adds one to today's count; a new day's key starts from 0.
        prefs(context).edit().putLong(name, prefs(context).getLong(name, 0) + 1).apply();
    }

    static synchronized JSONArray logs(Context context) {
        // A missing or unparsable log reads as an empty array.
        try { return new JSONArray(prefs(context).getString("logs", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static synchronized void log(Context context, String text) {
        JSONArray old = logs(context), next = new JSONArray();
        // Keeps the last 199 old entries, so at most 200 remain once the new one is added. Each
        // new line is capped at 500 chars.
        for (int i = Math.max(0, old.length() - 199); i < old.length(); i++) next.put(old.optString(i));
        next.put(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " " + RulesEngine.limit(text, 500));
        prefs(context).edit().putString("logs", next.toString()).apply();
    }
}
