/*
 * Generates speech offline in a service reached through a Messenger. A GENERATE message carries a
 * token in arg1 and text and sid in its bundle. Replies of PROGRESS, RESULT (a file path) or ERROR
 * echo that token with a "value" string. Requests arrive on the main looper and run one at a time
 * on a single worker thread. current holds the token of the only request still wanted; a newer
 * GENERATE or a matching CANCEL makes older work stop early or discard its audio.
 */
package cn.norradex.live;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs offline voice generation behind a Messenger; the process exits when the service is destroyed. */
public class VoiceEngineService extends Service {
    static final int GENERATE = 1;
    static final int CANCEL = 2;
    static final int PROGRESS = 3;
    static final int RESULT = 4;
    static final int ERROR = 5;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Token of the latest accepted request, or -1 once it was cancelled, its reply failed or the
     * service was destroyed.
     */
    private final AtomicInteger current = new AtomicInteger();
    private OfflineVoice engine;
    private volatile boolean destroyed;

    private final Messenger inbox = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == CANCEL) {
            // A CANCEL takes effect only if it names the current token, so a stale cancel cannot
            // stop a newer request.
            current.compareAndSet(msg.arg1, -1);
            return true;
        }
        // Messages with other codes, or with no reply Messenger, are ignored.
        if (msg.what != GENERATE || msg.replyTo == null) return true;
        int token = msg.arg1;
        int sid = msg.getData().getInt("sid", 3);
        String text = msg.getData().getString("text", "");
        Messenger listener = msg.replyTo;
        // Blank text or text over 1000 characters is rejected at once, leaving current untouched.
        if (text.length() > 1000 || text.trim().isEmpty()) {
            send(listener, ERROR, token, "试听文字无效");
            return true;
        }
        // Setting current before queueing makes every older request stale. Any stale task still
        // queued returns without generating anything.
        current.set(token);
        worker.execute(() -> {
            if (destroyed || current.get() != token) return;
            try {
                // The check callback lets the engine stop early once the request is superseded or
                // the service is destroyed, and progress goes straight to the caller.
                File audio = engine.generate(text, sid,
                        () -> !destroyed && current.get() == token,
                        progress -> send(listener, PROGRESS, token, progress));
                // Audio that finishes after being superseded is deleted rather than reported.
                if (current.get() != token || destroyed) audio.delete();
                else send(listener, RESULT, token, audio.getPath());
            } catch (Exception e) {
                send(listener, ERROR, token, e.getMessage() == null ? "语音生成失败" : e.getMessage());
            }
        });
        return true;
    }));

    private void send(Messenger listener, int what, int token, String value) {
        try {
            Message reply = Message.obtain(null, what);
            reply.arg1 = token;
            Bundle data = new Bundle();
            data.putString("value", value);
            reply.setData(data);
            listener.send(reply);
        } catch (RemoteException ignored) {
            // A dead caller makes the send fail. The request is then dropped, so generation stops
            // at its next check.
            current.compareAndSet(token, -1);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        engine = new OfflineVoice(this);
    }

    @Override public IBinder onBind(Intent intent) { return inbox.getBinder(); }

    @Override public void onDestroy() {
        destroyed = true;
        current.set(-1);
        worker.shutdownNow();
        super.onDestroy();
        // The whole process exits after teardown, so nothing in it outlives the service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
