package cn.norradex.live;

import android.app.Application;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AccountServer;
import stubs.MemoryKeyStore;

/** Base of the tests that run against the stand-ins: a fresh app state and an account server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected AccountServer server;

    @Before public void freshApp() throws Exception {
        MemoryKeyStore.install();
        // The app's statics outlive one test in Robolectric's class loader: start each test as a
        // new process would.
        set(AccountLink.class, "prefs", null);
        set(AccountLink.class, "cachedToken", "");
        set(AccountLink.class, "tokenLoaded", false);
        set(AccountLink.class, "storedToken", false);
        set(AccountLink.class, "account", new JSONObject());
        set(AccountLink.class, "checked", 0L);
        set(StudioConfig.class, "prefs", null);
        set(ModelUsage.class, "prefs", null);
        set(ModelUsage.class, "active", null);
        set(ModelUsage.class, "last", null);
        Cloud.calls = 0;
        PlaybackService.running = false;
        app = RuntimeEnvironment.getApplication();
        StudioConfig.init(app);
        ControlLink.init(app);
        ModelUsage.init(app);
    }

    @After public void stopServer() {
        if (server != null) server.close();
    }

    /** Starts the account stand-in, granting the named features from test code. */
    protected AccountServer serve(String... granted) throws Exception {
        List<String> features = Arrays.asList(granted);
        server = new AccountServer() {
            @Override protected boolean grants(String feature) { return features.contains(feature); }
        }.start();
        return server;
    }

    protected void signIn() throws Exception {
        AccountLink.register("", "13800000000", "secret1");
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, advancing its clock in small steps, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    protected static long now() { return SystemClock.elapsedRealtime(); }
}
