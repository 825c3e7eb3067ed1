/*
 * Checks, under Robolectric, how the app reacts to connectivity broadcasts. With no active
 * network, the broadcast must show the network-unavailable toast. With the network back,
 * DataEncryption must reach GEN_KEY_SUCCESS, and SqliteHelper must hold a security item for the
 * device's ANDROID_ID.
 */
package com.zalvazo.childrenwatch.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.zalvazo.childrenwatch.AppTestRunner;
import com.zalvazo.childrenwatch.Await;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.security.DataEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BootBroadcastRecevierTest {
    @Test
    public void connectivityChangeWarnsOfflineAndMakesTheKeyOnline() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same active network can be put back after the offline half of the test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued main-looper work so the broadcast has been handled and its toast exists
        // before the latest toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.http_network_unavailable), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DataEncryption encryption = DataEncryption.getInstance(app);
        // Polls instead of idling the looper once, because the key status turns to success only
        // after work that outlives the send call.
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        // The key name comes from Settings.Secure but is read through Settings.System; the
        // security item must be stored under this same value.
        String token = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertTrue(SqliteHelper.getInstance(app).hasSecurityItem(token));
    }
}
