package cn.norradex.live;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Base of the tests that run a broadcast: the host knows every played file as 2 s of audio. */
public abstract class SessionTest extends HostTest {
    /** Paths the player was given, in order. */
    protected final List<String> played = new ArrayList<>();
    protected ServiceController<PlaybackService> service;

    @Before public void knownMedia() throws Exception {
        Field source = Class.forName("org.robolectric.shadows.util.DataSource").getDeclaredField("dataSource");
        source.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(data -> {
            try {
                played.add((String) source.get(data));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        PlaybackService.status = "未开始播报";
        WorkstationActivity.upgradeConfig();
    }

    @After public void endService() {
        if (service != null) service.destroy();
    }

    /** Config values after the launcher's one-shot upgrades, as pairs of key and value. */
    protected static void settings(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) StudioConfig.put((String) pairs[i], pairs[i + 1]);
    }

    protected void script(String text) {
        app.getSharedPreferences("workstation", 0).edit().putString("script", text).commit();
    }

    protected void command(String action, String text) {
        Intent intent = new Intent(app, PlaybackService.class).setAction(action);
        if (text != null) intent.putExtra("text", text);
        if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the session until count more lines were played; returns the status shown for each. */
    protected List<String> listen(int count) throws Exception {
        List<String> shown = new ArrayList<>();
        long until = System.currentTimeMillis() + 30000;
        int seen = played.size();
        while (shown.size() < count) {
            if (System.currentTimeMillis() > until) throw new AssertionError("heard only " + shown);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
            for (; seen < played.size(); seen++) shown.add(PlaybackService.status);
        }
        return shown;
    }

    /** Listens line by line until every expected text was shown, within twenty lines. */
    protected String listenFor(String... expected) throws Exception {
        StringBuilder heard = new StringBuilder();
        for (int line = 0; line < 20; line++) {
            heard.append(listen(1).get(0)).append('\n');
            boolean all = true;
            for (String text : expected) all &= heard.indexOf(text) >= 0;
            if (all) return heard.toString();
        }
        throw new AssertionError("heard only " + heard);
    }

    /** Lets the workers finish what they were given while the main looper's clock stands. */
    protected static void settle() throws Exception {
        for (int hop = 0; hop < 3; hop++) {
            Thread.sleep(700);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper for the given seconds of its clock. */
    protected static void run(int seconds) throws Exception {
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
