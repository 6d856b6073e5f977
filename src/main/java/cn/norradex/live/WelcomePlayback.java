/*
 * Queues arrival greetings and hands them out oldest first through peek and take, dropping any
 * older than 30 seconds. A third arrival while two are pending, or any arrival during a group
 * window, replaces them all with one group greeting lasting 30 seconds from that arrival. A
 * lecture take blocks further lecture takes until lectureCompleted.
 */
package cn.norradex.live;

import java.util.ArrayDeque;

final class WelcomePlayback {
    private static final long MAX_AGE_MS = 30_000L;
    private static final int MAX_INDIVIDUAL = 2;
    private static final String GROUP_GREETING = "欢迎刚进来的朋友们。";

    private final ArrayDeque<Arrival> pending = new ArrayDeque<>(MAX_INDIVIDUAL);
    private long groupExpiresAt;
    private float lastLectureRate;
    private boolean lectureDue;

    // Too many arrivals at once are collapsed into one group greeting.
    void offer(String text, long now) {
        expire(now);
        // For example, arrivals at 0 and 1000 ms wait as individual greetings, and one at 2000 ms
        // clears both and shows the group greeting until 32000 ms.
        if (groupExpiresAt != 0L || pending.size() == MAX_INDIVIDUAL) {
            pending.clear();
            groupExpiresAt = now + MAX_AGE_MS;
            return;
        }
        pending.addLast(new Arrival(text, now));
    }

    // While a lecture is due, no further greeting is handed out for lectures.
    String peek(long now, boolean forLecture) {
        expire(now);
        if (forLecture && lectureDue) return null;
        if (groupExpiresAt != 0L) return GROUP_GREETING;
        Arrival arrival = pending.peekFirst();
        return arrival == null ? null : arrival.text;
    }

    String take(long now, boolean forLecture) {
        String text = peek(now, forLecture);
        if (text == null) return null;
        // When a group window is open, peek returned the group greeting, so that is what gets
        // consumed instead of the queue head.
        if (groupExpiresAt != 0L) groupExpiresAt = 0L;
        else pending.removeFirst();
        if (forLecture) lectureDue = true;
        return text;
    }

    void lectureStarted(float rate) { lastLectureRate = rate; }

    void lectureCompleted() { lectureDue = false; }

    float lectureRate(float fallback) {
        // Zero or negative rates, including the value left by reset, give the fallback.
        return lastLectureRate > 0f ? lastLectureRate : fallback;
    }

    void clearPending() {
        pending.clear();
        groupExpiresAt = 0L;
        lectureDue = false;
    }

    void reset() {
        clearPending();
        lastLectureRate = 0f;
    }

    private void expire(long now) {
        // Zero means no group window, and a window ending exactly at now counts as closed.
        if (groupExpiresAt <= now) groupExpiresAt = 0L;
        while (!pending.isEmpty() && now - pending.peekFirst().arrivedAt >= MAX_AGE_MS)
            pending.removeFirst();
    }

    private static final class Arrival {
        final String text;
        final long arrivedAt;

        Arrival(String text, long arrivedAt) {
            this.text = text;
            this.arrivedAt = arrivedAt;
        }
    }
}
