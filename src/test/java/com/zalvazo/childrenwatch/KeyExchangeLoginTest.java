package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.UserInfo;
import com.zalvazo.childrenwatch.security.DataEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class KeyExchangeLoginTest {
    /** The key made at start carries the stand-in's key back; a later encrypted answer (SMS login) decrypts. */
    @Test
    public void keyFromStartDecryptsTheSmsLogin() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        DataEncryption encryption = DataEncryption.getInstance(app);
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        assertEquals(AppTestRunner.SERVER.publicKeyBase64(), encryption.getSecurityItem().getServerPlKey());

        AppServerManager manager = AppServerManager.getInstance(app);
        AtomicReference<Object> result = new AtomicReference<>();
        AppServerManager.PostDataCallback callback = new AppServerManager.PostDataCallback() {
            @Override public void PostDataSucc(Object obj) { result.set(obj); }
            @Override public void PostDataError(Object obj) { result.set(obj); }
        };
        manager.smsVerify(callback, "13800000001", 1);
        Await.until(() -> result.get() != null);
        result.set(null);
        manager.userLogin("13800000001", AppTestRunner.SERVER.lastSmsCode("13800000001"), callback);
        Await.until(() -> result.get() != null);
        UserInfo user = (UserInfo) result.get();
        assertEquals("13800000001", user.getPhone());
        assertEquals(user.getId(), manager.getUserId());
    }
}
