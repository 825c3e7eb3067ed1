/*
 * Checks the key exchange the app starts on launch. The test polls the DataEncryption status until
 * the exchange ends, then compares the kept server key with SERVER's, both before and after
 * loadKey. An SMS verify and login through AppServerManager must then yield a UserInfo. The second
 * test has SERVER drop the key from its answer. It checks that the add-device screen's waiting
 * dialog closes once the status becomes GEN_KEY_SUBMIT_FAIL.
 */
package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.UserInfo;
import com.zalvazo.childrenwatch.security.DataEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class KeyExchangeLoginTest {
    /** The key made at start carries the stand-in's key back, also read back from storage; a later encrypted answer (SMS login) decrypts. */
    @Test
    public void keyFromStartDecryptsTheSmsLogin() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        DataEncryption encryption = DataEncryption.getInstance(app);
        // The exchange runs asynchronously from app start, so the status is polled until it
        // reports success rather than read once.
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        assertEquals(AppTestRunner.SERVER.publicKeyBase64(), encryption.getSecurityItem().getServerPlKey());
        encryption.loadKey(); // again, as when the network comes back: the stored key is read back
        assertEquals(AppTestRunner.SERVER.publicKeyBase64(), encryption.getSecurityItem().getServerPlKey());

        AppServerManager manager = AppServerManager.getInstance(app);
        AtomicReference<Object> result = new AtomicReference<>();
        AppServerManager.PostDataCallback callback = new AppServerManager.PostDataCallback() {
            @Override public void PostDataSucc(Object obj) { result.set(obj); }
            @Override public void PostDataError(Object obj) { result.set(obj); }
        };
        manager.smsVerify(callback, "13800000001", 1);
        Await.until(() -> result.get() != null);
        // Cleared so that the next wait ends on the login's answer, not the one left by the verify
        // request.
        result.set(null);
        // The login needs the code SERVER issued for the verify above, so the verify must have
        // finished first.
        manager.userLogin("13800000001", AppTestRunner.SERVER.lastSmsCode("13800000001"), callback);
        Await.until(() -> result.get() != null);
        // The same callback also stores error answers, so a failed login fails the test here, at
        // the cast or at the asserts below.
        UserInfo user = (UserInfo) result.get();
        assertEquals("13800000001", user.getPhone());
        assertEquals(user.getId(), manager.getUserId());
    }

    /** A key answer without the server's key fails the exchange, and the new install's waiting dialog closes. */
    @Test
    public void aKeyAnswerWithoutTheServerKeyFailsAndClosesTheWaitingDialog() {
        // This is a shared server setting; the finally block resets it so that later tests get the
        // key in the answer again.
        AppTestRunner.SERVER.leaveOutKeyAnswer(true);
        try {
            DataEncryption encryption = DataEncryption.getInstance(RuntimeEnvironment.getApplication());
            // The waiting dialog is only expected while the key is still being made, so the
            // activity is created only after the status reaches GEN_KEY_GENERATING.
            Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_GENERATING);
            Robolectric.buildActivity(AddDeviceActivity.class).create();
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            Await.until(() -> !wait.isShowing());
            assertEquals(DataEncryption.GEN_KEY_SUBMIT_FAIL, encryption.getGenKeyStatus());
        } finally {
            AppTestRunner.SERVER.leaveOutKeyAnswer(false);
        }
    }
}
