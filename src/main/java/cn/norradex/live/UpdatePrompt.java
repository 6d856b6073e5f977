/*
 * Looks up the latest published release and, if it is newer than the installed build, offers a
 * dialog linking to the download. resume triggers one automatic check; check runs the lookup on a
 * background thread and posts finish back to the UI thread. The flags split the work. visible
 * follows resume and pause, started limits automatic checks to one, inFlight keeps a single lookup
 * thread, and manual marks a user request. Only a user request gets toasts for errors or for being
 * up to date.
 */
package cn.norradex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Checks for a newer APK release and offers a download link; installation is left to the user. */
final class UpdatePrompt {
    private final Activity activity;
    private AlertDialog dialog;
    private boolean visible;
    private boolean started;
    private boolean inFlight;
    private boolean manual;

    UpdatePrompt(Activity activity) { this.activity = activity; }

    void resume() {
        visible = true;
        // The automatic check is skipped while playback is running. started is reset in finish if
        // the result arrives while hidden, so the next resume checks again.
        if (!started && !PlaybackService.running) {
            started = true;
            check(false);
        }
    }

    void pause() { visible = false; }

    void check(boolean userRequested) {
        // No new check runs while the update dialog is on screen.
        if (dialog != null && dialog.isShowing()) return;
        if (userRequested) {
            manual = true;
            tell("正在检查更新…");
        }
        // A user request made during an automatic lookup still sets manual, so that lookup's
        // result is reported to the user without starting a second thread.
        if (inFlight) return;
        inFlight = true;
        new Thread(() -> {
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // Uses the long version code from API 28, and the older int versionCode below
                // that.
                final long current = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                        : info.versionCode;
                ApkRelease release = ApkRelease.fetch();
                activity.runOnUiThread(() -> finish(release, current, null));
            } catch (Exception e) {
                // Any failure becomes one generic message, which is shown only if the user asked.
                activity.runOnUiThread(() -> finish(null, 0, "暂时无法核对官网版本，请稍后再试"));
            }
        }, "norradex-update-check").start();
    }

    private void finish(ApkRelease release, long current, String error) {
        // manual is consumed here, so the next automatic result is not reported as if requested.
        boolean interactive = manual;
        manual = false;
        inFlight = false;
        if (!visible || activity.isFinishing() || activity.isDestroyed()) {
            started = false;
            return;
        }
        if (error == null && release != null && release.newerThan(current)) {
            // No dialog appears during playback; a user-requested check gets a toast asking to
            // update after the broadcast ends.
            if (PlaybackService.running) {
                if (interactive) tell("发现新版 " + release.name + "，请在结束播报后更新");
                return;
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("锦禾 AI 有新版本")
                    .setMessage("版本 " + release.name + "（构建 " + release.code + "）\n"
                            + (release.notes.isEmpty() ? "" : release.notes + "\n")
                            + "下载完成后，请在系统安装界面选择更新，保留本机商品和话术。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去官网下载", (d, which) -> {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://vendor.example/download/app-ai-latest.apk")));
                        } catch (ActivityNotFoundException e) {
                            tell("请先安装可打开官网链接的浏览器");
                        }
                    })
                    .show();
            // Clearing the field on dismiss allows check to run again.
            dialog.setOnDismissListener(d -> dialog = null);
            return;
        }
        if (interactive) {
            if (error == null) {
                // fetch returning null without throwing gets its own message, distinct from the
                // already-up-to-date case.
                if (release == null) error = "官网下载入口仍是旧格式安装包，暂未提供可核对的新版";
                else error = "当前已是此下载渠道的最新版本";
            }
            tell(error);
        }
    }

    private void tell(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
}
