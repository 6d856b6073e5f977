/*
 * Drives PlaybackService through SessionTest's command helper and watches its status string, its
 * running flag and the played list. The tests cover five cases: preview of cloud speech with and
 * without sign-in, a start refused when the account lacks the live feature, and a granted session
 * paused and resumed from the overlay button and then stopped. They also cover per-session and
 * daily time limits, and lines voiced through a bound VoiceEngineService.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

public class PlaybackServiceTest extends SessionTest {
    @Test public void previewFetchesCloudSpeechAndPlaysIt() throws Exception {
        serve();
        signIn();
        command("PREVIEW", "欢迎来到直播间，这是当前音色的试听。");
        await(() -> PlaybackService.status.startsWith("正在试听"));
        // A preview plays exactly one clip before the status turns to 试听结束.
        assertEquals(1, played.size());
        await(() -> PlaybackService.status.equals("试听结束"));
    }

    @Test public void previewFailureShowsInStatus() throws Exception {
        serve();
        // There is no signIn here, so the preview fails with a prompt to register or log in.
        command("PREVIEW", "试听文字");
        await(() -> PlaybackService.status.startsWith("试听失败"));
        assertEquals("试听失败：请先注册或登录", PlaybackService.status);
    }

    @Test public void unpaidStartIsRefusedWithTheServersText() throws Exception {
        // No features are granted, so the start is refused with the server's 402 text and the
        // service does not stay running.
        serve();
        signIn();
        script("第一段讲解，今天给大家介绍一款很好喝的高山绿茶。");
        command("START", null);
        await(() -> PlaybackService.status.startsWith("播报未开始"));
        assertTrue(PlaybackService.status.contains("HTTP 402 · 账户直播时长不足，请先兑换时长卡"));
        assertFalse(PlaybackService.running);
    }

    @Test public void grantedSessionSpeaksCountsPausesAndStops() throws Exception {
        serve("live");
        signIn();
        settings("showMode", "script", "autoStopMinutes", 5);
        script("第一段讲解，今天给大家介绍一款很好喝的高山绿茶。\n第二段讲解，这款茶叶采自海拔很高的茶园。");
        // Overlay permission lets the service add its takeover button to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        command("START", null);
        await(() -> played.size() >= 2);
        assertTrue(PlaybackService.running);
        assertTrue(RunStats.todaySeconds(app) > 0);
        Button takeover = null;
        // The takeover control is taken to be a Button among the views the shadow window manager
        // holds; if there are several, the last one wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof Button) takeover = (Button) view;
        }
        takeover.performClick();
        assertEquals("已暂停 AI，主播接管中", PlaybackService.status);
        int before = played.size();
        // While paused, 30 run steps play nothing new; the second click resumes playback.
        run(30);
        assertEquals(before, played.size());
        takeover.performClick();
        await(() -> played.size() > before);
        command("STOP", null);
        assertFalse(PlaybackService.running);
        assertEquals("已停止播报", PlaybackService.status);
        assertTrue(RunStats.logs(app).toString().contains("已停止播报"));
    }

    @Test public void sessionAndDailyLimitsEndTheSession() throws Exception {
        serve("live");
        signIn();
        // autoStopMinutes 1 ends the first session after one minute, leaving at least 60 s for
        // today.
        settings("showMode", "script", "autoStopMinutes", 1);
        script("第一段讲解，今天给大家介绍一款很好喝的高山绿茶。");
        command("START", null);
        await(() -> PlaybackService.running);
        await(() -> !PlaybackService.running);
        assertEquals("已到本次播报时长 1 分钟，自动停止", PlaybackService.status);
        assertTrue(RunStats.todaySeconds(app) >= 60);
        // With the session limit off at 0 and maxMinutes 2, the daily total reaching 120 s ends
        // the second session.
        settings("autoStopMinutes", 0, "maxMinutes", 2);
        command("START", null);
        await(() -> PlaybackService.running);
        await(() -> !PlaybackService.running);
        assertEquals("今天已播报 2 分钟，达到每日上限，自动停止", PlaybackService.status);
        assertTrue(RunStats.todaySeconds(app) >= 120);
    }

    @Test public void freeVoiceLinesComeFromTheVoiceProcess() throws Exception {
        serve("live", "freeVoice");
        signIn();
        settings("showMode", "script");
        script("第一段讲解，今天给大家介绍一款很好喝的高山绿茶。");
        // The voice service is created and its binder registered, so a bind to VoiceEngineService
        // connects to this instance.
        ServiceController<VoiceEngineService> voice = Robolectric.buildService(VoiceEngineService.class).create();
        Intent bind = new Intent(app, VoiceEngineService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceEngineService.class),
                voice.get().onBind(bind));
        command("START", null);
        await(() -> !played.isEmpty());
        // Clips voiced by the voice process carry local-voice- in their names.
        assertTrue(played.get(0).contains("local-voice-"));
    }
}
