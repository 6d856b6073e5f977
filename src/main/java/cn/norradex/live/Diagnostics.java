/*
 * Records the most recent uncaught Java exception in private preferences and builds a plain-text
 * diagnostic report around it. install wraps the process-wide default uncaught-exception handler
 * once. The wrapper stores the exception's simple class name and up to six stack frames under
 * "lastJava". report reads that entry back and adds the version name, PlaybackService.status, up
 * to five system exit records on API 30 and later, and the last twelve RunStats log entries.
 */
package cn.norradex.live;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

final class Diagnostics {
    /**
     * A process-wide flag that turns repeated install calls into no-ops, so the handler is never
     * wrapped around itself.
     */
    private static boolean installed;

    static void install(Context context) {
        if (installed) return;
        installed = true;
        Context app = context.getApplicationContext();
        // The previous handler is captured before replacement so each crash is still passed on;
        // without this the earlier handler would never run.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringBuilder report = new StringBuilder(error.getClass().getSimpleName());
                StackTraceElement[] stack = error.getStackTrace();
                // Only the top frames are kept; for example, a 20-frame trace stores 6 lines.
                for (int i = 0; i < Math.min(6, stack.length); i++) report.append("\n").append(stack[i]);
                // commit writes synchronously, so the entry is on disk before the process goes
                // down, which an asynchronous write would not guarantee.
                app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
                        .edit().putString("lastJava", report.toString()).commit();
            } catch (Throwable ignored) {}
            // 交回原有的默认处理器。
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    static String versionName(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null, which falls back to the same placeholder as a missing
            // package.
            return version != null ? version : "未知";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "未知";
        }
    }

    static String report(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("版本 ").append(versionName(context)).append('\n');
        report.append("语音状态：").append(PlaybackService.status).append('\n');
        String lastJava = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
                .getString("lastJava", "");
        if (!lastJava.isEmpty()) report.append("最近Java异常：\n").append(lastJava).append('\n');
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                List<ApplicationExitInfo> exits = context.getSystemService(ActivityManager.class)
                        .getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
                for (ApplicationExitInfo exit : exits) {
                    String reason;
                    if (exit.getReason() == ApplicationExitInfo.REASON_CRASH) reason = "Java异常";
                    else if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) reason = "本地引擎崩溃";
                    else if (exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) reason = "系统内存不足";
                    else if (exit.getReason() == ApplicationExitInfo.REASON_ANR) reason = "无响应";
                    else reason = "退出代码 " + exit.getReason();
                    // A process name ending in ":voice" is labelled as the voice process; every
                    // other process counts as the main process.
                    String process = exit.getProcessName().endsWith(":voice") ? "免费语音进程" : "主进程";
                    report.append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)
                            .format(new Date(exit.getTimestamp()))).append(" · ").append(process)
                            .append(" · ").append(reason).append('\n');
                }
            } catch (Exception ignored) {
                // Any failure while reading exit records adds this single line instead of aborting
                // the whole report.
                report.append("系统退出记录不可读取\n");
            }
        } else {
            report.append("此系统不提供进程退出原因\n");
        }
        report.append("\n最近运行记录：\n");
        JSONArray logs = RunStats.logs(context);
        // Only the newest twelve entries are shown; with 30 entries i runs from 18 to 29, and with
        // 5 entries it runs from 0 to 4.
        for (int i = Math.max(0, logs.length() - 12); i < logs.length(); i++) report.append(logs.optString(i)).append('\n');
        return report.toString();
    }
}
