/*
 * Builds one batch of contact-provider operations per update. It finds the raw contact by number,
 * clears it or creates it, then inserts the name and number rows and, when there is one, a photo
 * row. Lookup goes through findRawContact and the photo through ImageCacheLoader and
 * BitmapDecoder. The whole batch goes to one applyBatch call, and a failure there is only printed.
 */
package com.zalvazo.childrenwatch.common;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.zalvazo.childrenwatch.bitmapCache.ImageCacheLoader;
import com.zalvazo.childrenwatch.media.picker.util.BitmapDecoder;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the watch in the phone's contacts, so its calls show the child's name and photo: one
 * contact per watch number, with the baby's name, the number and the head icon (when the icon is
 * a local file or already in the image cache).
 */
public class ContactsManager {

    private final Context mContext;

    public ContactsManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Adds the watch as a contact; a contact that already has its number is updated instead. */
    public void addSupportIcon(BabyInfo info) {
        // Both lookups use the same number here, so only that number is searched.
        updateSupportIcon(info.getPhone(), info);
    }

    /**
     * Gives the contact that has info's (old) number, or else phone, the number phone and info's
     * name and photo; adds one when neither is found. Nothing happens without a number.
     */
    public void updateSupportIcon(String phone, BabyInfo info) {
        if (StringUtils.isEmpty(phone)) {
            return;
        }
        // Looking up the old number first lets a changed watch number rewrite the same contact
        // instead of adding a second one.
        long rawId = findRawContact(info.getPhone());
        if (rawId < 0) {
            rawId = findRawContact(phone);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A raw contact with no account is inserted as operation 0, which is the index the data
        // rows point back to.
        if (rawId < 0) {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null).build());
        } else {
            // For an existing contact, its old name, number and photo rows are removed first; the
            // batch runs in order, so the inserts below replace them instead of adding duplicates.
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?,?)",
                            new String[]{String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE,
                                    Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE}).build());
        }
        ops.add(data(rawId, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, info.getUserName()).build());
        ops.add(data(rawId, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        byte[] photo = photo(info.getHeadIcon());
        // With no usable icon the photo row is skipped, so an existing contact also loses the
        // photo deleted above.
        if (photo != null) {
            ops.add(data(rawId, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A data row insert for the raw contact rawId, or for the one inserted first in the batch. */
    private static ContentProviderOperation.Builder data(long rawId, String mimeType) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, mimeType);
        // Back reference 0 is used only when rawId < 0, where operation 0 is the raw contact
        // insert; for an existing contact, operation 0 is the delete.
        return rawId < 0 ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                : builder.withValue(Data.RAW_CONTACT_ID, rawId);
    }

    private long findRawContact(String phone) {
        if (StringUtils.isEmpty(phone)) {
            return -1;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // The number must match the stored text exactly, and only the first matching row's raw
            // contact is used.
            cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                    Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, phone}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when nothing matched or the query failed; updateSupportIcon then inserts a new
        // contact.
        return -1;
    }

    private byte[] photo(String headIcon) {
        if (StringUtils.isEmpty(headIcon)) {
            return null;
        }
        File file = ImageCacheLoader.getInstance(mContext).getBitmapFile(headIcon);
        // Decoded at about 256x256 and then compressed to JPEG at quality 90, the bytes that go
        // into the Photo row.
        Bitmap bitmap = file == null ? null : BitmapDecoder.decodeSampled(file.getPath(), 256, 256);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
