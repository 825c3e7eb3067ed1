/*
 * Starts one watch server for the whole JVM in the runner's static initializer and publishes its
 * URL and public key as system properties, which the app's server settings are read from. The
 * class loader configuration keeps the server's package and this runner out of Robolectric's
 * sandbox, so SERVER is one object shared by every test class. Around each test, both hooks wait
 * for the app's request pool and the AsyncTask pool to drain. They then null the listed
 * singletons' static instances and cancel their timers. beforeTest also gives the phone a fresh
 * ANDROID_ID.
 */
package com.zalvazo.childrenwatch;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Timer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import watchserver.WatchServer;

/**
 * Runs the app under Robolectric against one stand-in watch server on this machine: the server
 * starts before any app class loads and the app's server settings point at it. The server's
 * classes stay outside the sandbox, so tests and the runner share it. After each test the app's
 * singletons are dropped, so the next test starts the app afresh.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Read by tests as AppTestRunner.SERVER; this runner never stops it.
     */
    public static final WatchServer SERVER;
    private static final java.util.Random RANDOM = new java.util.Random();

    static {
        try {
            SERVER = new WatchServer(0);
            SERVER.start();
        } catch (Exception e) {
            // Wrapping the failure makes initialization of this class fail, so the tests error out
            // instead of running with no server.
            throw new ExceptionInInitializerError(e);
        }
        // Set inside the initializer, after start, so the properties exist before any sandboxed
        // app class can read them.
        System.setProperty("childrenwatch.server", SERVER.url());
        System.setProperty("childrenwatch.server.key", SERVER.publicKeyBase64());
    }

    /**
     * Names are relative to com.zalvazo.childrenwatch.; every entry must load, or dropSingletons
     * fails the test.
     */
    private static final String[] SINGLETONS = {"net.AppServerManager", "ActivityManager", "audio.record.LyRTManager",
            "service.CoreServiceManager", "service.Foreground", "AudioCache.AudioCacheLoader", "upgrade.AppUpgrade",
            "db.SqliteHelper", "bitmapCache.ImageCacheLoader", "utils.AppConfig", "security.DataEncryption",
            "session.storage.StorageUtil"};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without these exclusions the sandbox would load its own copies of WatchServer and of
        // this runner. That would run the static block a second time and start a second server, so
        // the tests' SERVER would not be the object started here.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("watchserver.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }

    /** A phone has an ANDROID_ID, under both Settings.Secure and (moved there) Settings.System; each test is another phone. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The sandbox's loader, so the Android classes reached by reflection are the ones the
        // test's app runs on.
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        Class<?> resolver = loader.loadClass("android.content.ContentResolver");
        // New for every test; Long.toHexString gives up to 16 lowercase hex digits and drops
        // leading zeros, so it can be shorter.
        String androidId = Long.toHexString(RANDOM.nextLong());
        for (String settings : new String[] {"android.provider.Settings$Secure", "android.provider.Settings$System"}) {
            // A static call with a null resolver; the same value goes under both tables.
            loader.loadClass(settings).getMethod("putString", resolver, String.class, String.class)
                    .invoke(null, null, "android_id", androidId);
        }
        // A timer or task left over from the last test may have made a singleton on its app.
        finishPendingWork(loader);
        // Dropped before super.beforeTest sets up this test's application, so no instance built on
        // the previous app survives into it.
        dropSingletons(loader);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        // Waiting comes before dropping, so a finishing task cannot create a singleton again after
        // it has been cleared.
        finishPendingWork(loader);
        dropSingletons(loader);
        super.afterTest(method, bootstrappedMethod);
    }

    private static void finishPendingWork(ClassLoader loader) {
        try {
            // Requests and background tasks still on their way would answer into the next test's app.
            Field requests = loader.loadClass("com.zalvazo.childrenwatch.net.AppServerManager").getDeclaredField("mExecutor");
            requests.setAccessible(true);
            // Both fields are static, hence get(null); the cast works across loaders because
            // ThreadPoolExecutor is a JDK class shared with the sandbox.
            for (Object pool : new Object[] {requests.get(null), loader.loadClass("android.os.AsyncTask").getField("THREAD_POOL_EXECUTOR").get(null)}) {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
                // Polls every 20 ms for at most 10 s per pool; on timeout the loop just ends and
                // the test goes on.
                for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                        && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); ) {
                    Thread.sleep(20);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void dropSingletons(ClassLoader loader) {
        for (String name : SINGLETONS) {
            try {
                for (Field f : loader.loadClass("com.zalvazo.childrenwatch." + name).getDeclaredFields()) {
                    // Only a static non-final field typed as its own class, which holds the
                    // instance, or as File is cleared; final fields are left alone, since set
                    // would throw on them.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && (f.getType() == f.getDeclaringClass() || f.getType() == File.class)) {
                        f.setAccessible(true);
                        // Timers are cancelled before the reference is lost; for a File value the
                        // search finds no Timer fields.
                        cancelTimers(f.get(null));
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A dropped singleton's pending timers (e.g. AppUpgrade's boot check) must not fire in the next test. */
    private static void cancelTimers(Object singleton) throws IllegalAccessException {
        // Null when the singleton was never created during this test.
        if (singleton == null) {
            return;
        }
        // Only fields declared on the instance's own runtime class and of exactly type Timer are
        // seen; a timer held in a superclass field is not cancelled.
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.getType() == Timer.class) {
                f.setAccessible(true);
                Timer timer = (Timer) f.get(singleton);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }
}
