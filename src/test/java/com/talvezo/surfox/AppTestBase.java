/*
 * Base for Robolectric tests of the whole app. Before each test it installs the process lifecycle
 * provider, registers a created RoboSpice service as the target of bindService, and starts a
 * portal stub whose URL replaces MainActivity.baseURL. After each test it stops the stub and
 * resets static state in ButterKnife, DBManager and the lifecycle library by reflection, so the
 * next test's application starts without leftovers. Subclasses call startMain to sign in and open
 * MainActivity, and waitFor or idleFor to run queued main-thread work.
 */
package com.talvezo.surfox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.DBManager;
import com.talvezo.surfox.stubs.PortalStub;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Android would do around the app: the lifecycle provider, the RoboSpice
 * service binding, a fresh database per test, and a portal stand-in that MainActivity.baseURL
 * points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected PortalStub portal;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Creating this provider sets up ProcessLifecycleOwner and LifecycleDispatcher, whose
        // static state tearDownHost resets afterwards.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-trojan");

        Jackson2SpringAndroidSpiceService spice = Robolectric.buildService(Jackson2SpringAndroidSpiceService.class).create().get();
        IBinder binder = spice.onBind(new Intent());
        // Any bindService for this component now gets this binder, so the service runs inside the
        // test without Android starting it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Jackson2SpringAndroidSpiceService.class), binder);

        portal = new PortalStub(0);
        portal.start();
        // baseURL is static, so it must be set before any activity or request reads it, and each
        // test points it at its own stub.
        MainActivity.baseURL = portal.getBaseUrl();
    }

    @After
    public void tearDownHost() throws Exception {
        portal.stop();
        // The observer list is static and would otherwise keep listeners from earlier tests.
        HostShadows.SyncStatus.observers.clear();
        // ButterKnife turns its clicks off until the next main-looper post; a test may end before it.
        setField(DebouncingOnClickListener.class, null, "enabled", true);
        // Static state of the libraries and singletons outlives the test's application.
        DBManager.getInstance(app).getData().close();
        // The store is closed first, then the singleton is dropped, so getInstance builds a new
        // store for the next test's application.
        setField(DBManager.class, null, "sInstance", null);
        Object owner = ProcessLifecycleOwner.get();
        setField(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
        setField(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
        // Zero counters with pause and stop marked as sent match an owner with no started
        // activity, and the new registry drops the old state and observers.
        setField(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
        setField(ProcessLifecycleOwner.class, owner, "mStopSent", true);
        setField(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry((ProcessLifecycleOwner) owner));
        // LifecycleDispatcher is not public, so it is reached by name. Clearing its flag lets the
        // next init register its callbacks on the new application.
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    /**
     * Pass null as target for a static field.
     */
    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Signed in as LoginActivity leaves it: the account stored, MainActivity started with its token. */
    protected MainActivity startMain() {
        // The account must exist before the activity starts, because the authenticator reads this
        // password when a token is requested.
        AccountManager.get(app).addAccountExplicitly(new Account("demo", app.getString(R.string.account_type)), "demo123", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks already due, such as the token callback that HostShadows posts to the main
        // looper.
        idleFor(0);
        return activity;
    }

    /** Runs the main looper until the condition holds, as background results arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Uses the wall clock rather than the looper's clock, because the awaited results come
        // from real background threads.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each pass runs the posted callbacks, and the sleep gives background threads time to
            // post more.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass delivers anything posted in the same pass that made the condition true.
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
