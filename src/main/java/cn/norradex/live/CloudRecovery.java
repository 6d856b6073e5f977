/*
 * Classifies exceptions as temporary and keeps an exponential back-off schedule for one owner:
 * failed pushes retryAt forward, waiting reports whether that time is still ahead, and recovered
 * resets both the count and the time.
 */
package cn.norradex.live;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Tracks temporary cloud API failures and backs off before the next attempt. */
final class CloudRecovery {
    static final class Temporary extends IOException {
        Temporary(String message) { super(message); }
    }

    private volatile long retryAt;
    private int failures;

    static boolean temporary(Exception e) {
        return e instanceof SocketTimeoutException || e instanceof SocketException
                || e instanceof UnknownHostException || e instanceof Temporary;
    }

    /**
     * AccountLink turns these statuses into Temporary instead of a rejection.
     */
    static boolean retryableStatus(int status) {
        return status == 408 || status == 429 || status == 500 || status == 502 ||
                status == 503 || status == 504;
    }

    boolean waiting(long now) { return now < retryAt; }

    void failed(long now) {
        failures++;
        // Example: the first failure gives 1000 << 1 = 2000 ms; the fifth and every later one give
        // 1000 << 5 = 32000 ms.
        long delay = 1_000L << Math.min(failures, 5); // two to 32 seconds
        retryAt = now + delay;
    }

    void recovered() {
        failures = 0;
        retryAt = 0;
    }
}
