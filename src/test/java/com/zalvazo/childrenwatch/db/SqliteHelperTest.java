/*
 * Uses the app's database helper singleton under the test runner to store and look up watch and
 * message rows.
 */
package com.zalvazo.childrenwatch.db;

import static org.junit.Assert.*;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.WatchInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalvazo.childrenwatch.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SqliteHelperTest {
    @Test
    public void applicationStartsAndStoresWatchRows() {
        // The cast works only because the runner starts the app's own application class.
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        SqliteHelper db = SqliteHelper.getInstance(app);
        WatchInfo watch = new WatchInfo();
        watch.setWatchSn("SN1");
        watch.setWatchName("Lily");
        db.insertWatch(watch);
        assertTrue(db.hasWatch("SN1"));
        assertEquals("Lily", db.getWatchInfoBySn("SN1").getWatchName());
    }

    @Test
    public void anUnreadAlertIsFoundOnlyForItsOwnWatch() {
        SqliteHelper db = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
        ChatMessage sos = new ChatMessage();
        sos.setId("A1");
        sos.setSn("SN2");
        // A type 6 message with the unread flag set is what getAlertCount looks for. Despite its
        // name, it returns the matching message or null rather than a number.
        sos.setMsgType(6);
        sos.setIsNew(1);
        db.insertMessage(sos);
        assertNull(db.getAlertCount("SN1"));
        assertEquals("A1", db.getAlertCount("SN2").getId());
    }
}
