/*
 * Checks where the splash screen leads: SplashActivity finishes itself at once and starts the
 * add-device screen on a fresh install, or the main screen once a user has logged in through
 * AppServerManager. Logging in needs the SMS code that AppTestRunner.SERVER issued, and the
 * encryption key has to be generated first.
 */
package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.security.DataEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {
    private static String splashOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        // Consumes the intent of the activity the splash started and returns its class name; if
        // nothing was started, this line throws.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newInstallOpensAddDevice() {
        assertEquals(AddDeviceActivity.class.getName(), splashOpens());
    }

    @Test
    public void loggedInOpensMain() {
        AppServerManager server = AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
        AtomicBoolean done = new AtomicBoolean();
        AppServerManager.PostDataCallback callback = new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object result) {
                done.set(true);
            }

            public void PostDataError(Object result) {
            }
        };
        DataEncryption encryption = DataEncryption.getInstance(RuntimeEnvironment.getApplication());
        // The SMS request is made only after DataEncryption reports its key generated.
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        server.smsVerify(callback, "13800000101", 1);
        Await.until(done::get);
        // Both calls share one callback, so the flag is cleared here; otherwise the wait below
        // would return before the login finished.
        done.set(false);
        // The code is the last one the server sent to that number for the verify request above.
        server.userLogin("13800000101", AppTestRunner.SERVER.lastSmsCode("13800000101"), callback);
        Await.until(done::get);
        assertEquals(MainActivity.class.getName(), splashOpens());
    }
}
