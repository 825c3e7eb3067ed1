package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;

import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.security.DataEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class KeyExchangeTest {
    @Test
    public void applicationStartMakesAndStoresTheKey() {
        DataEncryption encryption = DataEncryption.getInstance(RuntimeEnvironment.getApplication());
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
    }
}
