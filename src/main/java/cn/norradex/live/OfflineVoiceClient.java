/*
 * Has VoiceEngineService generate speech over a bound Messenger channel and blocks the calling
 * thread until an answer comes back. generate binds on first use and waits up to 15 seconds for
 * the connection. It then sends one request tagged with a rising id and polls that request's latch
 * every 200 ms for cancellation or a 180 second limit. Replies arrive on the main looper and are
 * matched by id to the single pending request, and stale result files are deleted. After any
 * disconnection or close the instance stays unusable.
 */
package cn.norradex.live;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class OfflineVoiceClient {
    /**
     * Per-call state. The latch opens once, after a result path, an error reply or the death of
     * the service has been recorded.
     */
    private static final class Request {
        final int id;
        final Consumer<String> progress;
        final CountDownLatch done = new CountDownLatch(1);
        volatile String path;
        volatile String error;

        Request(int id, Consumer<String> progress) {
            this.id = id;
            this.progress = progress;
        }
    }

    private final Context context;
    /**
     * Opened once, either on connection or on death, so waits end in both cases; it is never
     * reset.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile Messenger remote;
    private volatile boolean bound;
    /**
     * Set on any disconnection or on close and never cleared.
     */
    private volatile boolean dead;
    /**
     * Only one request is tracked; a second concurrent generate replaces it, and replies to the
     * first are then ignored.
     */
    private volatile Request pending;
    private int sequence;

    OfflineVoiceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean unavailable() {
        return dead;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            remote = new Messenger(service);
            connected.countDown();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            died();
        }

        @Override public void onBindingDied(ComponentName name) {
            died();
        }

        @Override public void onNullBinding(ComponentName name) {
            died();
        }
    };

    /**
     * Fails the pending request with a fixed message so its caller returns at once instead of
     * waiting for its timeout.
     */
    private void died() {
        dead = true;
        connected.countDown();
        Request request = pending;
        if (request != null) {
            request.error = "免费语音进程已退出，请查看诊断记录后重试";
            request.done.countDown();
        }
    }

    private final Messenger reply = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        Request request = pending;
        // Drops replies with no matching pending request; a late result file is deleted so it does
        // not pile up in the cache.
        if (request == null || request.id != message.arg1) {
            if (message.what == VoiceEngineService.RESULT) {
                deleteResult(message.getData().getString("value", ""));
            }
            return true;
        }
        String value = message.getData().getString("value", "");
        if (message.what == VoiceEngineService.PROGRESS) {
            request.progress.accept(value);
        } else if (message.what == VoiceEngineService.RESULT) {
            request.path = value;
            request.done.countDown();
        } else if (message.what == VoiceEngineService.ERROR) {
            request.error = value;
            request.done.countDown();
        }
        return true;
    }));

    /**
     * Accepts only an existing file whose canonical path lies inside the cache directory and whose
     * name starts with local-voice-. For example, a path that escapes the cache through .. is
     * rejected.
     */
    private File result(String value) throws IOException {
        File file = new File(value);
        if (!file.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)
                || !file.getName().startsWith("local-voice-")
                || !file.isFile()) {
            throw new IOException("本地音频文件无效");
        }
        return file;
    }

    /**
     * Best effort: only paths that pass result's checks are deleted, and any error is ignored.
     */
    private void deleteResult(String value) {
        try {
            result(value).delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Must not run on the main thread: both the connection callback and the reply handler run
     * there, so blocking it would wait out the timeouts. Cancellation, timeouts, error replies and
     * death of the service all end as IOException.
     */
    File generate(String text, int sid, BooleanSupplier keepGoing, Consumer<String> progress)
            throws Exception {
        if (dead) {
            throw new IOException("免费语音进程不可用，请停止后重新试听");
        }
        if (!bound) {
            bound = context.bindService(new Intent(context, VoiceEngineService.class),
                    connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                throw new IOException("无法启动免费语音进程");
            }
        }
        long limit = SystemClock.elapsedRealtime() + 15000;
        while (!connected.await(200, TimeUnit.MILLISECONDS)) {
            if (!keepGoing.getAsBoolean()) {
                throw new IOException("已取消");
            }
            if (SystemClock.elapsedRealtime() > limit) {
                throw new IOException("语音进程启动超时");
            }
        }
        // The latch also opens on death, so this separates a real connection from a failed one.
        if (dead || remote == null) {
            throw new IOException("语音进程启动失败");
        }
        // A fresh id per call lets the reply handler ignore leftovers from earlier, cancelled
        // calls.
        Request request = new Request(++sequence, progress);
        pending = request;
        Message message = Message.obtain(null, VoiceEngineService.GENERATE);
        message.arg1 = request.id;
        message.replyTo = reply;
        Bundle data = new Bundle();
        data.putString("text", text);
        data.putInt("sid", sid);
        message.setData(data);
        try {
            remote.send(message);
            long waitUntil = SystemClock.elapsedRealtime() + 180000;
            while (!request.done.await(200, TimeUnit.MILLISECONDS)) {
                if (!keepGoing.getAsBoolean()) {
                    throw new IOException("已取消");
                }
                if (SystemClock.elapsedRealtime() > waitUntil) {
                    throw new IOException("免费语音准备超时，请停止后查看诊断记录");
                }
            }
            if (request.error != null) {
                throw new IOException(request.error);
            }
            // If cancellation is seen after the result arrived, the file is deleted instead of
            // returned.
            if (!keepGoing.getAsBoolean()) {
                deleteResult(request.path);
                throw new IOException("已取消");
            }
            return result(request.path);
        } finally {
            // Always clears pending and sends CANCEL, even after success. Send failures are
            // ignored, including the one caused by a null remote after close.
            pending = null;
            try {
                Message cancel = Message.obtain(null, VoiceEngineService.CANCEL);
                cancel.arg1 = request.id;
                remote.send(cancel);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Marking the client dead first makes any new generate fail at once; a call already waiting is
     * not woken here.
     */
    void close() {
        dead = true;
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        remote = null;
    }
}
