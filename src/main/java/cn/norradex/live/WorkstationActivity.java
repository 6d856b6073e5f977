/*
 * The launcher: the workstation screen, built in code like StudioActivity. It sets the app's parts
 * going (crash diagnostics, studio config with its one-shot upgrades, account link, model usage)
 * and holds the account, time cards, the main script, the broadcast switch with its status, the
 * chat-reading opt-in, the overlay permission, the update check and diagnostics. Network calls
 * run on a background thread and every result or failure is shown in the notice line; the status
 * texts refresh each second.
 */
package cn.norradex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Builds the workstation screen once in onCreate: it starts the shared components in a fixed
 * order, with the config upgrades right after StudioConfig.init, and then adds sections through
 * ScreenParts, so the calls' order is the layout. Buttons hand their work to network(), which runs
 * a Callable on a fresh thread and posts the returned text, or the exception's message, back to
 * the notice line and then calls refresh(). refresh() reads the account, playback and reader
 * status into three texts and reposts itself every second on the main handler; onPause removes it
 * and onResume starts it again. The script field and the chat-reading checkbox persist straight
 * into the "workstation" preferences.
 */
public class WorkstationActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the exact posting that
     * refresh() queued.
     */
    private final Runnable refresh = this::refresh;
    private ScreenParts page;
    private TextView notice, account, broadcast, reader;
    private EditText phone, password, code, script;
    private SharedPreferences workstation;
    private UpdatePrompt updates;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Diagnostics.install(this);
        StudioConfig.init(this);
        // Runs after StudioConfig.init, since the upgrades work on the initialised config.
        upgradeConfig();
        ControlLink.init(this);
        ModelUsage.init(this);
        workstation = getSharedPreferences("workstation", MODE_PRIVATE);
        updates = new UpdatePrompt(this);
        page = new ScreenParts(this);
        page.text("云帆助手 · 工作台", 23);
        notice = page.text("", 14);
        notice.setTextColor(ScreenParts.RED);

        page.text("账号与时长", 20);
        account = page.text("", 15);
        phone = page.field("手机号", 1);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        password = page.field("密码（至少6位）", 1);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.button("注册", () -> network(() -> message(AccountLink.register("", phone(), password()), "注册成功")));
        page.button("登录", () -> network(() -> message(AccountLink.login("", phone(), password()), "登录成功")));
        page.button("刷新账号状态", () -> network(() -> message(AccountLink.refresh(), "账号状态已刷新")));
        page.button("退出登录", () -> network(() -> message(AccountLink.logout(), "已退出登录")));
        code = page.field("时长卡兑换码", 1);
        page.button("兑换时长卡", () -> network(() -> message(AccountLink.redeem(code.getText().toString().trim()), "兑换成功")));
        page.button("购买时长", () -> network(() -> message(AccountLink.order(1), "已下单")));

        page.text("主线稿", 20);
        script = page.field("直播主线稿：每行一段，开播后按行讲解", 6);
        script.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Restores the saved draft before the watcher is attached, so this restore is not written
        // straight back.
        script.setText(workstation.getString("script", ""));
        script.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Saves on every edit, including the text that generateScript sets, so the stored
                // script always matches the field.
                workstation.edit().putString("script", s.toString()).apply();
            }
        });
        page.button("AI 生成", this::generateScript);

        page.text("播报", 20);
        broadcast = page.text("", 15);
        page.button("开始播报", () -> playback("START"));
        page.button("停止播报", () -> playback("STOP"));

        page.text("公屏读取", 20);
        CheckBox optIn = new CheckBox(this);
        optIn.setText("允许读取直播公屏（评论、进场、礼物提示）");
        optIn.setTextColor(ScreenParts.WHITE);
        optIn.setChecked(workstation.getBoolean("readerOptIn", false));
        optIn.setOnCheckedChangeListener((view, checked) -> {
            workstation.edit().putBoolean("readerOptIn", checked).apply();
            // Only turning the option on resumes the reader; turning it off merely saves false.
            if (checked) LiveReaderService.resumeIfEnabled(this);
        });
        page.body.addView(optIn);
        page.button("打开无障碍设置", () -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        page.button("允许悬浮接管按钮", () -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        reader = page.text("", 13);

        page.text("更多", 20);
        page.button("直播设置", () -> startActivity(new Intent(this, StudioActivity.class)));
        page.button("检查更新", () -> updates.check(true));
        page.button("诊断", this::diagnose);
        // Fills the status texts immediately and starts the one-second loop.
        refresh();
    }

    /** StudioConfig's one-shot upgrades, in order, run once the config is initialised. */
    static void upgradeConfig() {
        // Runs every migration on each launch, so the order here is the order they see the config.
        StudioConfig.migrateCostDefaults();
        StudioConfig.migrateCloudVoices();
        StudioConfig.migrateCloudVoicesV2();
        StudioConfig.migrate119();
        StudioConfig.migrate1112();
        StudioConfig.migrate1113();
    }

    @Override protected void onResume() {
        super.onResume();
        updates.resume();
        refresh();
    }

    @Override protected void onPause() {
        updates.pause();
        // Stops the refresh loop while the screen is hidden; onResume's refresh() starts it again.
        main.removeCallbacks(refresh);
        super.onPause();
    }

    private void refresh() {
        // Cancels any pending run first, because refresh() is also called from onResume, playback
        // and network; without this each call would start a further one-second chain.
        main.removeCallbacks(refresh);
        account.setText("账号：" + ControlLink.status());
        broadcast.setText((PlaybackService.running ? "播报中 · " : "") + PlaybackService.status
                + "\n互动：" + PlaybackService.interactionStatus);
        reader.setText(LiveReaderService.report()
                + (Settings.canDrawOverlays(this) ? "" : "\n悬浮接管按钮：未授权"));
        main.postDelayed(refresh, 1000);
    }

    private String phone() { return phone.getText().toString().trim(); }

    private String password() { return password.getText().toString(); }

    /** The server's own message when the reply has one. */
    private static String message(JSONObject reply, String fallback) {
        // The fallback is used when the reply has no "message" key, for example a login reply
        // without one shows "登录成功".
        return reply.optString("message", fallback);
    }

    private void generateScript() {
        // Read on the main thread before the background call, because the worker must not touch
        // the view.
        String draft = script.getText().toString();
        network(() -> {
            JSONObject item = StudioConfig.replyProduct(StudioConfig.read());
            // Uses the lecture script of the reply product when the config has one, otherwise the
            // config's facts; if that is blank, the current draft is sent as the product text.
            String product = item != null ? ProductLecture.script(item) : StudioConfig.facts(this);
            if (product.trim().isEmpty()) product = draft;
            String generated = AccountLink.generateScript(new JSONObject().put("product", product)
                    .put("audienceName", StudioConfig.str("audienceName", "朋友们"))
                    .put("policy", StudioConfig.str("policy", ""))).getString("script");
            // The field may only be changed on the UI thread; the returned string goes to the
            // notice line through network().
            runOnUiThread(() -> script.setText(generated));
            return "已生成主线稿，请核对后开播";
        });
    }

    private void playback(String action) {
        // Only START sets a pending status; STOP keeps the current one until the service updates
        // it.
        PlaybackService.status = action.equals("START") ? "正在开始播报…" : PlaybackService.status;
        startForegroundService(new Intent(this, PlaybackService.class).setAction(action));
        refresh();
    }

    private void diagnose() {
        String report;
        try {
            // If the usage snapshot throws, the dialog still shows the plain diagnostics report.
            report = Diagnostics.report(this) + "\n模型用量：" + ModelUsage.snapshot();
        } catch (Exception e) {
            report = Diagnostics.report(this);
        }
        // Copied into an effectively final local so the click lambda can capture it.
        String sent = report;
        new AlertDialog.Builder(this).setTitle("诊断").setMessage(report)
                .setPositiveButton("发送反馈", (dialog, which) -> network(() -> message(AccountLink.feedback(
                        new JSONObject().put("report", sent).put("device", AccountLink.device())), "反馈已发送")))
                .setNegativeButton("关闭", null).show();
    }

    /** Runs the call off the main thread and shows its result or its failure's message. */
    private void network(Callable<String> call) {
        // Cleared later by the thread's result; a second tap starts a second thread and the last
        // one to finish sets the text.
        notice.setText("请稍候…");
        new Thread(() -> {
            String result;
            try {
                result = call.call();
            } catch (Exception e) {
                // Exceptions without a message show their simple class name, so the notice is
                // never left blank.
                result = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            String shown = result;
            runOnUiThread(() -> {
                notice.setText(shown);
                refresh();
            });
        }, "workstation-network").start();
    }
}
