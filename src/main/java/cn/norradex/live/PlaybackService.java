package cn.norradex.live;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/** The broadcast session; its own issues complete it. */
public class PlaybackService extends Service {
    static volatile boolean running;
    static volatile String status = "未开始播报";
    static volatile String interactionStatus = "暂无互动";

    static void offerInteraction(LiveMessages.Message message) {}

    static void cancelInteractions() {}

    static List<String> agentSources(String source) { return Logic.segments(source); }

    @Override public IBinder onBind(Intent intent) { return null; }
}
