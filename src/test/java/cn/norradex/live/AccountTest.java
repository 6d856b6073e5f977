/*
 * Runs against the local account server that HostTest provides (serve, signIn, freshApp, await),
 * checking the account errors that AccountLink raises, the expiry of feature flags, how long a
 * token lasts and how logout clears it, the PlaybackLease retry loop, SecretStore's binding of
 * values to keys, and CloudRecovery's error classes and back-off.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Account and lease error paths (AccountLink, CloudRecovery) and SecretStore. */
public class AccountTest extends HostTest {
    @Test public void requestsNeedAnAccountAndShowTheServersError() throws Exception {
        serve();
        try {
            // With no sign-in, refresh fails locally with the prompt text rather than reaching the
            // server.
            AccountLink.refresh();
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("请先注册或登录", expected.getMessage());
        }
        signIn();
        try {
            signIn();
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("该手机号已注册，请直接登录", expected.getMessage());
        }
        try {
            // An unknown session id makes the server answer 409, which the rejection reports as
            // the end of the session.
            AccountLink.live("heartbeat", "no-such-session", 1);
            fail();
        } catch (AccountLink.LiveRejection expected) {
            assertEquals(409, expected.status);
            assertTrue(expected.sessionEnded());
        }
    }

    @Test public void featuresNeedAFreshAccountRecord() throws Exception {
        serve("interactions");
        signIn();
        assertTrue(ControlLink.allows("interactions"));
        assertFalse(ControlLink.allows("freeVoice"));
        // Advancing the main looper 180 s ages the account record, so the features it listed stop
        // being allowed until refresh fetches them again.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        assertFalse(ControlLink.allows("interactions"));
        AccountLink.refresh();
        assertTrue(ControlLink.allows("interactions"));
    }

    @Test public void tokenSurvivesARestartAndLogoutClearsIt() throws Exception {
        serve();
        signIn();
        freshApp();
        assertTrue(AccountLink.signedIn());
        // The status shows the phone number masked, keeping only its first three and last four
        // digits.
        assertTrue(AccountLink.refresh().getJSONObject("account").getString("status").startsWith("已登录 138****0000"));
        AccountLink.logout();
        assertFalse(AccountLink.signedIn());
        assertEquals("请先注册或登录", ControlLink.status());
    }

    @Test public void leaseRetriesWhileOfflineAndEndsOnARejection() throws Exception {
        serve("live");
        signIn();
        List<String> notes = new CopyOnWriteArrayList<>();
        AtomicReference<String> failure = new AtomicReference<>();
        boolean[] ready = {false};
        PlaybackLease lease = new PlaybackLease(notes::add);
        lease.start(() -> ready[0] = true, failure::set);
        await(() -> ready[0]);
        // Closing the server makes the lease's renewals fail; 66 s of looper time lets a renewal
        // attempt run, and it reports a retry delay instead of failing.
        server.close();
        ShadowLooper.idleMainLooper(66, TimeUnit.SECONDS);
        await(() -> notes.toString().contains("秒后重试"));
        assertTrue(notes.get(0), notes.get(0).startsWith("播报续期失败：账户服务 HTTPS 暂不可达"));
        assertNull(failure.get());
        // While the account service is unreachable the lease counts as valid and failure is never
        // set.
        assertTrue(lease.valid());
        serve("live");
        await(() -> failure.get() != null);
        // A restarted server no longer knows the token, so renewal gets a 403, which ends the
        // lease through the failure callback.
        assertEquals("HTTP 403 · 登录已失效，请重新登录", failure.get());
        lease.destroy();
    }

    @Test public void secretsAreBoundToTheirField() throws Exception {
        SecretStore store = new SecretStore(app);
        store.save("account-token", "t-1");
        assertEquals("t-1", store.load("account-token"));
        String sealed = app.getSharedPreferences("local-secrets", 0).getString("account-token", "");
        assertFalse(sealed.contains("t-1"));
        // The sealed value copied under another key loads as empty, so a sealed value opens only
        // under the key it was saved with.
        app.getSharedPreferences("local-secrets", 0).edit().putString("other", sealed).commit();
        assertEquals("", store.load("other"));
        store.clear("account-token");
        assertEquals("", store.load("account-token"));
    }

    @Test public void recoveryClassifiesAndBacksOff() {
        assertTrue(CloudRecovery.temporary(new SocketTimeoutException()));
        assertTrue(CloudRecovery.temporary(new CloudRecovery.Temporary("忙")));
        assertFalse(CloudRecovery.temporary(new IOException("坏")));
        assertTrue(CloudRecovery.retryableStatus(503));
        assertFalse(CloudRecovery.retryableStatus(402));
        CloudRecovery recovery = new CloudRecovery();
        // One failure at time 0 blocks until 2000 ms; seven failures in total block until 32 000
        // ms, and recovered() clears the wait.
        recovery.failed(0);
        assertTrue(recovery.waiting(1999));
        assertFalse(recovery.waiting(2000));
        for (int i = 0; i < 6; i++) recovery.failed(0);
        assertTrue(recovery.waiting(31_999));
        assertFalse(recovery.waiting(32_000));
        recovery.recovered();
        assertFalse(recovery.waiting(0));
    }
}
