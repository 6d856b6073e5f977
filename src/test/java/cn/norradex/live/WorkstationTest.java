/*
 * Drives the launcher screen end to end against the server from serve. It covers its sections on
 * first open, registration and sign-in, the time card refusal, keeping and generating the script,
 * and the refusal of an unpaid start. It also checks a studio setting saved before the first
 * broadcast, the update check, and diagnostics sent as feedback. Through SessionTest, played files
 * are recorded and a PlaybackService built here is destroyed after each test.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class WorkstationTest extends SessionTest {
    /**
     * Controller of the launched screen, whose window the helpers read.
     */
    private ActivityController<WorkstationActivity> screen;

    /** Opens the manifest's launcher activity. */
    private WorkstationActivity launch() throws Exception {
        // Resolves the launcher activity through the package manager, proving the manifest starts
        // WorkstationActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(WorkstationActivity.class.getName(), name);
        screen = Robolectric.buildActivity(WorkstationActivity.class, main).setup();
        return screen.get();
    }

    private <T extends View> T find(Class<T> type, String text) {
        return WorkstationTestViews.find(screen.get().getWindow().getDecorView(), type, text);
    }

    /**
     * All texts on the screen joined by newlines, so contains checks can span views.
     */
    private String shown() {
        return String.join("\n", StudioActivityTest.texts(screen.get().getWindow().getDecorView()));
    }

    /** Clicks a button and waits until the screen shows the expected text. */
    private void press(String button, String expected) throws Exception {
        find(Button.class, button).performClick();
        // On timeout the current screen text is attached to the failure.
        try { await(() -> shown().contains(expected)); } catch (AssertionError e) { throw new AssertionError(shown(), e); }
    }

    private void type(String field, String value) {
        find(EditText.class, field).setText(value);
    }

    @Test public void opensWithItsSections() throws Exception {
        serve();
        launch();
        String text = shown();
        for (String part : new String[]{"账号：请先注册或登录", "主线稿", "AI 生成", "开始播报", "停止播报", "系统读取服务：未连接", "诊断"}) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test public void accountFollowsTheServer() throws Exception {
        serve();
        launch();
        type("手机号", "13800000000");
        type("密码（至少6位）", "secret1");
        // Registration signs in at once and shows the masked number with zero minutes; a wrong
        // password shows the error, and refresh keeps the account shown.
        press("注册", "账号：已登录 138****0000 · 直播时长 0 分钟，请兑换时长卡");
        press("退出登录", "账号：请先注册或登录");
        type("密码（至少6位）", "wrong-password");
        press("登录", "手机号或密码错误");
        type("密码（至少6位）", "secret1");
        press("登录", "登录成功");
        press("刷新账号状态", "账号状态已刷新");
        assertTrue(shown().contains("账号：已登录 138****0000"));
    }

    @Test public void timeCardsShowTheRefusalAndTheOrderMessage() throws Exception {
        serve();
        signIn();
        launch();
        type("时长卡兑换码", "CARD-0001");
        // The server refuses this card code, and the buy button shows the order message with its
        // price per hour.
        press("兑换时长卡", "兑换码无效或已被使用");
        press("购买时长", "请联系管理员购买时长卡，3.8元/小时");
    }

    @Test public void scriptIsKeptAndGenerated() throws Exception {
        serve();
        signIn();
        launch();
        type("直播主线稿：每行一段，开播后按行讲解", "高山绿茶，春茶嫩芽。冲泡水温八十度。");
        // Typing alone stores the script in the workstation preferences, with no save step.
        assertEquals("高山绿茶，春茶嫩芽。冲泡水温八十度。", app.getSharedPreferences("workstation", 0).getString("script", ""));
        press("AI 生成", "已生成主线稿");
        // Generation replaces the stored script with lines that open with a welcome and close with
        // a call to follow.
        assertEquals("欢迎来到直播间，今天给大家介绍高山绿茶，春茶嫩芽。\n冲泡水温八十度。\n喜欢的朋友点点关注，有问题随时在公屏留言。",
                app.getSharedPreferences("workstation", 0).getString("script", ""));
    }

    @Test public void unpaidStartShowsTheRefusal() throws Exception {
        serve();
        signIn();
        launch();
        type("直播主线稿：每行一段，开播后按行讲解", "第一段讲解，今天给大家介绍一款很好喝的高山绿茶。");
        find(Button.class, "开始播报").performClick();
        // The start button only records a START intent, so the service is built from that intent
        // for the HTTP 402 refusal to reach the screen.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("START", started.getAction());
        service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        await(() -> shown().contains("HTTP 402 · 账户直播时长不足，请先兑换时长卡"));
    }

    @Test public void studioSettingsMadeBeforeTheFirstBroadcastStand() throws Exception {
        // A fresh install: the stored config has had none of its one-shot upgrades.
        app.getSharedPreferences("studio-config", 0).edit().clear().commit();
        set(StudioConfig.class, "prefs", null);
        // The 45 minutes saved on the schedule page must still read 45 after the service starts
        // and plays its first file.
        serve("live");
        signIn();
        launch();
        find(Button.class, "直播设置").performClick();
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        View page = studio.getWindow().getDecorView();
        WorkstationTestViews.find(page, Button.class, "播报时间  ›").performClick();
        TextView label = WorkstationTestViews.find(page, TextView.class, "本次开始后多少分钟停止播报（0为不自动停）");
        ViewGroup body = (ViewGroup) label.getParent();
        ((EditText) body.getChildAt(body.indexOfChild(label) + 1)).setText("45");
        WorkstationTestViews.find(page, Button.class, "保存设置").performClick();
        type("直播主线稿：每行一段，开播后按行讲解", "第一段讲解，今天给大家介绍一款很好喝的高山绿茶。");
        find(Button.class, "开始播报").performClick();
        service = Robolectric.buildService(PlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting for a played file shows the broadcast really started before the setting is read.
        await(() -> played.size() >= 1);
        assertTrue(PlaybackService.running);
        assertEquals(45, StudioConfig.read().optInt("autoStopMinutes"));
    }

    @Test public void newerReleaseOpensTheUpdateDialogAndSameVersionIsLatest() throws Exception {
        // Release code 2 opens the update dialog on launch; with 1, the manual check shows the
        // latest-version toast.
        serve().releaseCode = 2;
        launch();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().contains("有新版本"));
        ShadowDialog.getLatestDialog().dismiss();
        server.releaseCode = 1;
        find(Button.class, "检查更新").performClick();
        await(() -> "当前已是此下载渠道的最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void diagnosticsAreShownAndSentAsFeedback() throws Exception {
        serve();
        signIn();
        launch();
        find(Button.class, "诊断").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String report = shadowOf(dialog).getMessage().toString();
        // The report starts with the version and the speech status, and the positive button sends
        // exactly that text.
        assertTrue(report.startsWith("版本 1.0\n语音状态："));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown().contains("反馈已收到"));
        // received refers to server.feedback itself, so its size counts every entry sent.
        List<?> received = server.feedback;
        assertEquals(report, server.feedback.get(0).getString("report"));
        assertEquals(1, received.size());
    }
}
