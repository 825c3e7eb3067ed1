/*
 * Checks that adding the same watch twice leaves a single device contact, and that a number change
 * moves that contact to the new number. A fake contacts provider replaces the system one. Data
 * rows go into a static list, raw contacts only bump a counter, and lookups match rows by MIME
 * type and number.
 */
package com.zalvazo.childrenwatch.common;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.zalvazo.childrenwatch.net.BabyInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalvazo.childrenwatch.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ContactsManagerTest {
    /** Keeps inserted data rows; raw contacts just get ids. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the assertions can read what the manager wrote; nothing clears these, so a
         * second test in this class would see the first test's rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static int rawContacts;
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) {
            if (uri.equals(Data.CONTENT_URI)) { rows.add(v); return Uri.withAppendedPath(uri, "" + rows.size()); }
            return Uri.withAppendedPath(uri, "" + ++rawContacts);
        }
        /**
         * Ignores the selection text and expects args[0] to be the MIME type and args[1] the
         * number; a null args array or one with fewer than two entries throws.
         */
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(p);
            for (ContentValues v : rows)
                if (args[0].equals(v.getAsString(Data.MIMETYPE)) && args[1].equals(v.getAsString(Phone.NUMBER)))
                    c.addRow(new Object[]{v.getAsLong(Data.RAW_CONTACT_ID)});
            return c;
        }
        /**
         * Removes every data row whose raw contact id equals args[0] and reports how many went.
         */
        public int delete(Uri uri, String sel, String[] args) {
            int n = rows.size();
            rows.removeIf(v -> args[0].equals(v.getAsString(Data.RAW_CONTACT_ID)));
            return n - rows.size();
        }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri uri) { return null; }
    }

    @Test
    public void theWatchStaysOneContactThatFollowsItsNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactsManager manager = new ContactsManager(RuntimeEnvironment.getApplication());
        BabyInfo baby = new BabyInfo();
        baby.setUserName("Tom");
        baby.setPhone("13800000000");
        manager.addSupportIcon(baby);
        manager.addSupportIcon(baby);
        // This provider's update changes nothing, so the new number in row 1 must come from rows
        // deleted and inserted again. The counter staying at 1 shows that no new raw contact was
        // made.
        manager.updateSupportIcon("13900000000", baby);
        assertEquals(1, Contacts.rawContacts);
        assertEquals(2, Contacts.rows.size());
        assertEquals("13900000000", Contacts.rows.get(1).getAsString(Phone.NUMBER));
    }
}
