/*
 * Keeps a server-granted playback lease alive: a start request under a fresh random id, then
 * numbered heartbeats before each grant runs out, then a stop request. Network calls run on a
 * single worker thread, and every result is posted back to the main looper, where the deadline,
 * sequence and retry state are updated. Ticks are woken both by a delayed main-thread post and by
 * a daemon timer. A generation counter, bumped by stop, makes replies and wakes from an earlier
 * lease do nothing.
 */
package cn.norradex.live;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PlaybackLease {
  private static final long MIN_RENEW_LEAD_MS = 5 * 1000;
  private static final long MAX_RENEW_LEAD_MS = 25 * 1000;
  private final Consumer<String> diagnostic;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance, so that removeCallbacks in cancelWake can find and remove the
   * pending post.
   */
  private final Runnable scheduledTick = this::tick;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "norradex-lease-timer");
    thread.setDaemon(true);
    return thread;
  });

  private Consumer<String> failure;
  private String id = "";
  private int seq;
  private long deadline;
  private long renewLeadMs = 12000;
  private long retryAt;
  private int retryCount;
  private String exhausted;
  private boolean opening;
  private boolean pending;
  /**
   * Volatile because it is read on the worker and timer threads. A change means any queued reply
   * belongs to an old lease.
   */
  private volatile int generation;
  private ScheduledFuture<?> scheduledWake;

  PlaybackLease(Consumer<String> diagnostic) {
    this.diagnostic = diagnostic;
  }

  /**
   * Calling stop first ends any previous lease and bumps the generation, so that lease's in-flight
   * reply is dropped.
   */
  void start(Runnable onReady, Consumer<String> onFailure) {
    stop();
    failure = onFailure;
    id = UUID.randomUUID().toString();
    send(true, onReady);
  }

  boolean valid() {
    return !id.isEmpty() && SystemClock.elapsedRealtime() < deadline;
  }

  /**
   * Renews only when the retry time has passed and the deadline is within the lead. For example,
   * with the deadline 20000 ms away and a lead of 12000 ms, a request goes out once 8000 ms have
   * passed.
   */
  synchronized void tick() {
    cancelWake();
    long now = SystemClock.elapsedRealtime();
    if (id.isEmpty() || pending) return;
    if (exhausted != null) {
      if (!valid()) failure.accept(exhausted);
      return;
    }
    if (now >= retryAt && deadline - now <= renewLeadMs) {
      send(opening, null);
    }
  }

  private void send(boolean start, Runnable ready) {
    pending = true;
    String requestId = id;
    String operation = start ? "start" : "heartbeat";
    int requestGeneration = generation;
    // A heartbeat's number is stored in seq only on success, so a failed heartbeat is retried with
    // the same number.
    int nextSeq = start ? 0 : seq + 1;
    worker.execute(() -> {
      if (requestGeneration != generation) return;
      long observedAt = SystemClock.elapsedRealtime();
      try {
        JSONObject response = AccountLink.live(operation, requestId, nextSeq);
        double seconds = response.optDouble("validForSeconds");
        if (!Double.isFinite(seconds) || seconds <= 0) {
          throw new CloudRecovery.Temporary("服务器未返回有效的播报授权时长");
        }
        // The deadline counts from before the call, so network time shortens the lease rather than
        // extending it.
        long milliseconds = (long) (seconds * 1000);
        long nextDeadline = observedAt + milliseconds;
        main.post(() -> {
          if (requestGeneration != generation) return;
          pending = false;
          seq = nextSeq;
          deadline = nextDeadline;
          // 续期提前量取授权时长的 42%，限制在 5～25 秒之间。
          renewLeadMs = Math.max(MIN_RENEW_LEAD_MS, Math.min(MAX_RENEW_LEAD_MS, (long) (milliseconds * 0.42)));
          opening = false;
          retryAt = 0;
          if (retryCount > 0 && valid()) diagnostic.accept("播报续期已恢复");
          retryCount = 0;
          scheduleNextTick();
          if (ready != null) {
            // A first grant that already expired before its reply was handled is treated as a
            // failure.
            if (valid()) {
              ready.run();
            } else {
              failure.accept("网络较慢，请重新开始播报");
            }
          }
        });
      } catch (Exception exception) {
        main.post(() -> {
          if (requestGeneration != generation) return;
          rejected(exception, ready != null);
        });
      }
    });
  }

  /**
   * Runs on the main looper. On a first request, every error is final. Later, a retry-later error
   * retries after 800 ms, and a temporary error backs off. A session-ended error on a heartbeat,
   * but not while reopening, starts a new lease.
   */
  private void rejected(Exception exception, boolean firstTime) {
    pending = false;
    AccountLink.LiveRejection rejection = exception instanceof AccountLink.LiveRejection
      ? (AccountLink.LiveRejection) exception : null;
    String detail = exception.getMessage();
    if (detail == null || detail.isEmpty()) detail = exception.getClass().getSimpleName();
    if (rejection != null) detail = "HTTP " + rejection.status + " · " + detail;
    if (detail.length() > 180) detail = detail.substring(0, 180);
    String label = firstTime ? "播报授权申请" : opening ? "重新申请播报授权" : "播报续期";
    if (firstTime || rejection == null || !rejection.sessionEnded() || opening) {
      if (!firstTime && rejection != null && rejection.retryLater()) {
        retryAt = SystemClock.elapsedRealtime() + 800;
        scheduleNextTick();
        diagnostic.accept(label + "失败：" + detail + "，稍后重试");
      } else if (!firstTime && CloudRecovery.temporary(exception)) {
        // The delay is 1000, 2000, 4000, then 8000 ms for every further failure.
        long delay = 1000L << Math.min(retryCount++, 3);
        retryAt = SystemClock.elapsedRealtime() + delay;
        scheduleNextTick();
        diagnostic.accept(label + "失败：" + detail + "，" + (delay / 1000) + " 秒后重试");
      } else {
        diagnostic.accept(label + "失败：" + detail);
        // A 402 error does not end playback at once. The lease runs until its deadline, and then
        // tick reports the message.
        if (rejection != null && rejection.status == 402) {
          exhausted = "直播时长已用完，请刷新余额";
          if (!valid()) failure.accept(exhausted);
        } else {
          failure.accept(detail);
        }
      }
      return;
    }
    // With a deadline of 0, valid() returns false and the next wake is due at once. The opening
    // flag makes tick send a start request rather than a heartbeat.
    id = UUID.randomUUID().toString();
    seq = 0;
    deadline = 0;
    opening = true;
    retryCount++;
    retryAt = SystemClock.elapsedRealtime() + 250;
    scheduleNextTick();
    diagnostic.accept(label + "失败：" + detail + "，将重新申请");
  }

  private synchronized void cancelWake() {
    main.removeCallbacks(scheduledTick);
    if (scheduledWake != null) {
      scheduledWake.cancel(false);
      scheduledWake = null;
    }
  }

  private synchronized void scheduleNextTick() {
    cancelWake();
    // No wake is scheduled while a request is pending, because its reply schedules the next one.
    if (id.isEmpty() || pending || exhausted != null) return;
    long now = SystemClock.elapsedRealtime();
    long renewAt = deadline > 0 ? deadline - renewLeadMs : now;
    long wakeAt = Math.max(retryAt, renewAt);
    long delay = Math.max(50, wakeAt - now);
    main.postDelayed(scheduledTick, delay);
    int requestGeneration = generation;
    // A backup wake that posts the same Runnable. Whichever fires first, tick cancels the other.
    scheduledWake = timer.schedule(() -> {
      try {
        if (requestGeneration == generation) main.post(scheduledTick);
      } catch (RuntimeException ignored) {}
    }, delay, TimeUnit.MILLISECONDS);
  }

  synchronized void stop() {
    generation++;
    cancelWake();
    // The id and sequence are captured before clearing, so the stop request names the lease that
    // ended. Its errors are ignored.
    String stopId = id;
    int stopSeq = seq;
    id = "";
    retryAt = 0;
    deadline = 0;
    retryCount = 0;
    exhausted = null;
    opening = false;
    pending = false;
    if (!stopId.isEmpty()) {
      worker.execute(() -> {
        try {
          AccountLink.live("stop", stopId, stopSeq);
        } catch (Exception ignored) {}
      });
    }
  }

  void destroy() {
    stop();
    timer.shutdownNow();
    // Using shutdown rather than shutdownNow lets the stop request queued above still run.
    worker.shutdown();
  }
}
