/*
 * Drives the guardian list and the safety zone screens against the test runner's shared server,
 * checking what they show and what the server holds afterwards. Each test first builds server
 * state through the app's own AppServerManager: binding phones to a watch, logging in by SMS code,
 * adding visitors and zones. It then opens a screen with the extras the home screen would pass.
 * The baby and watch fields are set by follow and read by open, so a test must call watch or
 * follow before open. Screens answer asynchronously, so every check waits through until, which
 * also moves the main looper's clock forward.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.AppTestRunner.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvazo.childrenwatch.clipImage.ClipImageActivity;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.GuardianInfo;
import com.zalvazo.childrenwatch.net.GuardianList;
import com.zalvazo.childrenwatch.net.SecurityZoneInfo;
import com.zalvazo.childrenwatch.net.SecurityZonesList;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Guardians (GuardiansActivity) and safety zones (SecurityZonesActivity, SecurityZonesEditActivity). */
@RunWith(AppTestRunner.class)
public class GuardiansAndZonesTest {
    /**
     * Relative names given to the phones passed to watch, by position, so watch takes at most two
     * phones.
     */
    private static final String[] NAMES = {"Mum", "Dad"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by follow and passed by open as the screen's baby extra. A later follow replaces it.
     */
    private BabyInfo baby;
    private WatchInfo watch;

    @Test
    public void listShowsAdministratorGuardianAndVisitor() {
        // watch ends logged in as the last phone, Dad, so the test logs in as Mum and follows
        // again to see the list as the administrator.
        watch("G11-LIST", "13911110001", "13911110002");
        login("13911110001");
        follow("G11-LIST");
        visitor("G11-LIST", "Nan", "13911110003");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Nan") != null);
        assertEquals(str(R.string.guardian_manager_role_administrator), role(a, "Mum"));
        assertEquals(str(R.string.guardian_manager_role_ordinary), role(a, "Dad"));
        assertEquals(str(R.string.guardian_manager_role_visitor), role(a, "Nan"));
        // A visitor row shows its phone number in the view whose id belongs to the zone radius,
        // since both lists share row ids.
        assertEquals("13911110003", text(row(a, "Nan").findViewById(R.id.security_zones_radius)));
    }

    @Test
    public void addGuardian() {
        watch("G11-ADD", "13911110011");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Mum") != null);
        a.findViewById(R.id.electronic_fence_add_button).performClick();
        type(a, "Grandpa", "13911110012");
        until(() -> row(a, "Grandpa") != null);
        assertEquals(str(R.string.guardian_manager_dialog_add_success), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(a, R.id.name_edit));
        // Adding a guardian raises the bind count of the stored followed watch by one over the
        // count read when the test set up.
        assertEquals(watch.getBindNumber() + 1, SqliteHelper.getInstance(app).getConcernedWatchByUid().getBindNumber());
    }

    @Test
    public void addRefusesEmptyNameBadNumberAndListedNumber() {
        watch("G11-REFUSE", "13911110021");
        visitor("G11-REFUSE", "Nan", "13911110022");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Nan") != null);
        a.findViewById(R.id.electronic_fence_add_button).performClick();
        type(a, "", "13911110023");
        assertEquals(str(R.string.guardian_manager_dialog_add_username_null), ShadowToast.getTextOfLatestToast());
        type(a, "Grandpa", "12345");
        assertEquals(str(R.string.guardian_manager_dialog_add_telephone_invaild), ShadowToast.getTextOfLatestToast());
        type(a, "Grandpa", "13911110022");
        // The third refusal comes from the server after a round trip, so it is awaited. Its text
        // is shown exactly as the server sends it, not from a resource.
        until(() -> "this number is already listed".equals(ShadowToast.getTextOfLatestToast()));
        // After every refusal the add dialog stays open and no row is added.
        assertNotNull(dialog(a, R.id.name_edit));
        assertNull(row(a, "Grandpa"));
    }

    @Test
    public void addFromPhoneContacts() {
        watch("G11-CONTACT", "13911110031");
        ActivityController<GuardiansActivity> c = open(GuardiansActivity.class);
        Activity a = c.get();
        until(() -> row(a, "Mum") != null);
        a.findViewById(R.id.electronic_fence_add_button).performClick();
        dialog(a, R.id.from_contacts).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Contacts.CONTENT_URI, pick.getData());
        // Answers both contact lookups. The contact query returns one contact whose id is the
        // picked URI's last segment. The phone query returns one number for the id passed as the
        // first selection argument. With the pick URI ending in 7, both rows carry id 7.
        new Provider() {
            public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
                if (uri.equals(Phone.CONTENT_URI)) {
                    MatrixCursor phones = new MatrixCursor(new String[] {Phone.CONTACT_ID, "data1"});
                    phones.addRow(new Object[] {args[0], "13911110032"});
                    return phones;
                }
                MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.HAS_PHONE_NUMBER, Contacts.DISPLAY_NAME});
                contact.addRow(new Object[] {uri.getLastPathSegment(), "1", "Auntie"});
                return contact;
            }
        }.on(ContactsContract.AUTHORITY);
        // The dialog should be filled from the picked contact's name and number once the screen
        // comes back with the pick result.
        away(c, pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        assertEquals("Auntie", text(dialog(a, R.id.name_edit)));
        assertEquals("13911110032", text(dialog(a, R.id.telephone_edit)));
        dialog(a, R.id.dialog_confirm_button).performClick();
        until(() -> row(a, "Auntie") != null);
    }

    @Test
    public void editGuardian() {
        watch("G11-EDIT", "13911110041");
        visitor("G11-EDIT", "Nan", "13911110042");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Nan") != null);
        row(a, "Nan").findViewById(R.id.editor).performClick();
        // Saving the same name and number closes the dialog without any toast. Only the later
        // rename reports success.
        type(a, "Nan", "13911110042");
        until(() -> dialog(a, R.id.name_edit) == null);
        assertNull(ShadowToast.getLatestToast());
        row(a, "Nan").findViewById(R.id.editor).performClick();
        assertEquals("13911110042", text(dialog(a, R.id.telephone_edit)));
        type(a, "Granny", "13911110042");
        until(() -> row(a, "Granny") != null);
        assertEquals(str(R.string.guardian_manager_edit_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteGuardian() {
        watch("G11-DELETE", "13911110051");
        visitor("G11-DELETE", "Nan", "13911110052");
        // Following again after the visitor is added refreshes the stored watch, so its bind
        // number already counts Nan. The decrement is then checked against that count.
        follow("G11-DELETE");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Nan") != null);
        row(a, "Nan").findViewById(R.id.delete).performClick();
        dialog(a, R.id.dialog_confirm_button).performClick();
        until(() -> str(R.string.guardian_manager_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> row(a, "Mum") != null && row(a, "Nan") == null);
        assertEquals(watch.getBindNumber() - 1, SqliteHelper.getInstance(app).getConcernedWatchByUid().getBindNumber());
    }

    @Test
    public void handAdministratorOn() {
        watch("G11-ADMIN", "13911110061", "13911110062");
        login("13911110061");
        follow("G11-ADMIN");
        Activity a = open(GuardiansActivity.class).get();
        until(() -> row(a, "Dad") != null);
        // The transfer button lives on Dad's row, and the confirm dialog has to be accepted before
        // the request is sent.
        row(a, "Dad").findViewById(R.id.transfer).performClick();
        dialog(a, R.id.dialog_confirm_button).performClick();
        until(() -> row(a, "Dad") != null && role(a, "Dad").equals(str(R.string.guardian_manager_role_administrator)));
        assertEquals(str(R.string.guardian_manager_transfer_success), ShadowToast.getTextOfLatestToast());
        // After handing the role on, the stored followed watch carries role 0 for the logged-in
        // user.
        assertEquals(0, SqliteHelper.getInstance(app).getConcernedWatchByUid().getRole());
    }

    @Test
    public void visitorPictureIsCroppedAndUploadedNotAfterACancelledCamera() throws Exception {
        watch("G11-ICON", "13911110071");
        visitor("G11-ICON", "Nan", "13911110072");
        String[] photo = new String[1];
        // Stands in for the media scanner call. It records the path the app asks about and answers
        // with a fixed stream URI, so the test can learn where the camera photo is expected.
        new Provider() {
            public Bundle call(String method, String path, Bundle extras) {
                photo[0] = path;
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
                return scanned;
            }
        }.on(MediaStore.AUTHORITY);
        ActivityController<GuardiansActivity> c = open(GuardiansActivity.class);
        Activity a = c.get();
        Intent camera = camera(a);
        // A cancelled camera result must not start the crop screen.
        away(c, camera, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        camera = camera(a);
        // The path handed to the media scanner is the temporary clip file in external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "clip_temp.jpg").getPath(), photo[0]);
        // An 80 by 60 JPEG is written to that path so the crop screen has a real picture to load.
        try (FileOutputStream out = new FileOutputStream(photo[0])) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        away(c, camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        Activity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).setup().get();
        clip.findViewById(R.id.clip_image_ok).performClick();
        // The crop screen's own result code and intent are passed back to the guardian screen,
        // which then uploads the cropped picture.
        away(c, crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        until(() -> str(R.string.guardian_manager_edit_sucess).equals(ShadowToast.getTextOfLatestToast()));
        GuardianList listed = (GuardianList) call(cb -> asm().getGuardians(cb, "G11-ICON", "2"));
        // Index 1 is expected to be Nan, after the bound guardian. Her icon must now be a URL held
        // by the server.
        assertTrue(listed.getGuardians().get(1).getIcon().startsWith("http://"));
    }

    @Test
    public void galleryPictureIsCroppedFromTheFileItNames() {
        watch("G26-GALLERY", "13926260001");
        visitor("G26-GALLERY", "Nan", "13926260002");
        // Any media query gets one image row with id 5, so the gallery URI below resolves to the
        // DATA path in that row.
        new Provider() {
            public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
                MatrixCursor image = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});
                image.addRow(new Object[] {5, "nan.jpg", "/sdcard/DCIM/nan.jpg"});
                return image;
            }
        }.on(MediaStore.AUTHORITY);
        ActivityController<GuardiansActivity> c = open(GuardiansActivity.class);
        Intent album = picture(c.get(), R.id.head_portrait_dialog_album);
        away(c, album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        // The crop screen is started with the file path read from the DATA column, not with the
        // content URI.
        assertEquals("/sdcard/DCIM/nan.jpg", shadowOf(c.get()).getNextStartedActivity().getStringExtra("image_path"));
    }

    /** Rows are views handed on from other guardians when the list comes back changed. */
    @Test
    public void ownerCanHandOnToAGuardianShownWhereAVisitorWas() {
        // Binding Dad below goes to the server, so a fresh serial keeps earlier runs' guardians
        // out of this list.
        String sn = "G26-OWNER-" + System.nanoTime(); // a rerun starts without Dad
        watch(sn, "13926260011");
        visitor(sn, "Nan", "13926260012");
        ActivityController<GuardiansActivity> c = open(GuardiansActivity.class);
        Activity a = c.get();
        until(() -> row(a, "Nan") != null);
        // bind leaves Dad logged in, so the owner logs back in before the screen reloads.
        bind("13926260013", sn, "Dad");
        login("13926260011");
        // Stopping and restarting makes the screen fetch the list again. Dad's row then appears in
        // a view that earlier showed a visitor, and his owner buttons must still be visible.
        c.pause().stop().restart().start().resume();
        until(() -> row(a, "Dad") != null && row(a, "Nan") != null);
        assertEquals(View.VISIBLE, row(a, "Dad").findViewById(R.id.transfer).getVisibility());
        assertEquals(View.VISIBLE, row(a, "Dad").findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void guardianCanOpenAVisitorRowShownWhereAnotherGuardianWas() {
        watch("G26-SWIPE", "13926260021", "13926260022");
        bind("13926260023", "G26-SWIPE", "Gran");
        visitor("G26-SWIPE", "Nan", "13926260024");
        // Logged in as Dad, an ordinary guardian, the rows are seen without owner rights.
        login("13926260022");
        ActivityController<GuardiansActivity> c = open(GuardiansActivity.class);
        Activity a = c.get();
        until(() -> row(a, "Nan") != null && row(a, "Gran") != null);
        // The same white-list call with 0 in place of 1 takes Gran off the list, as the later wait
        // for her row to vanish confirms.
        call(cb -> asm().watchWhiteListOperation(cb, "G26-SWIPE", "13926260023", "Gran", 0, null));
        c.pause().stop().restart().start().resume();
        until(() -> row(a, "Nan") != null && row(a, "Gran") == null);
        row(a, "Nan").findViewById(R.id.slide_tip_layout).performClick();
        // A tap on the slide tip must open the visitor's hidden actions even in a recycled row.
        assertEquals(View.VISIBLE, row(a, "Nan").findViewById(R.id.bottom_wrapper).getVisibility());
    }

    @Test
    public void zoneList() {
        watch("G11-ZONES", "13911110081");
        zone("G11-ZONES", "School", 200);
        Activity a = open(SecurityZonesActivity.class).get();
        until(() -> row(a, "School") != null);
        // The radius text joins the safety distance label, the number and the unit label. For 200
        // this gives label + "200" + unit.
        assertEquals(str(R.string.electronic_fence_safety_distance) + 200 + str(R.string.electronic_fence_radius_unit),
                text(row(a, "School").findViewById(R.id.security_zones_radius)));
        assertTrue(toggle(a, "School").getToggleOn());
    }

    @Test
    public void zonesLoadPageByPage() {
        // Zones are stored on the server, so a fresh serial keeps the count at exactly eleven.
        String sn = "G26-PAGES-" + System.nanoTime(); // a rerun starts without zones
        watch(sn, "13926260031");
        for (int i = 0; i < 11; i++) {
            zone(sn, "Zone" + i, 100);
        }
        Activity a = open(SecurityZonesActivity.class).get();
        // item searches the adapter, not the shown rows, because with eleven zones not all of them
        // may have views.
        until(() -> item(a, "Zone9") != null);
        int shown = list(a).getAdapter().getCount();
        ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).setRefreshing(); // pulled at the end
        until(() -> list(a).getAdapter().getCount() > shown);
        // One refresh at the end of the list adds exactly one zone, the eleventh, which the first
        // load did not include.
        assertEquals(shown + 1, list(a).getAdapter().getCount());
        assertNotNull(item(a, "Zone10"));
    }

    @Test
    public void switchZoneOff() {
        watch("G11-SWITCH", "13911110091");
        zone("G11-SWITCH", "Park", 300);
        Activity a = open(SecurityZonesActivity.class).get();
        until(() -> row(a, "Park") != null);
        toggle(a, "Park").performClick();
        until(() -> str(R.string.electronic_fence_update_success).equals(ShadowToast.getTextOfLatestToast()));
        // The switch is checked on the server's copy, not only on the toggle.
        assertEquals(0, zones("G11-SWITCH").get(0).getOnOf());
    }

    @Test
    public void switchRefusedByServerIsUndone() {
        watch("G11-UNDO", "13911110101");
        zone("G11-UNDO", "Pool", 300);
        Activity a = open(SecurityZonesActivity.class).get();
        until(() -> row(a, "Pool") != null);
        String id = zones("G11-UNDO").get(0).getId();
        // Deleting the zone on the server behind the screen's back makes the later switch request
        // fail.
        call(cb -> asm().deleteSecurityZonesInfo(cb, "G11-UNDO", id));
        toggle(a, "Pool").performClick();
        until(() -> str(R.string.electronic_fence_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(toggle(a, "Pool").getToggleOn());
        // On failure both the toggle and the adapter's item go back to on (1).
        assertEquals(1, ((SecurityZoneInfo) item(a, "Pool")).getOnOf());
    }

    @Test
    public void ordinaryGuardianCanNotSwitchDeleteOrAddZones() {
        watch("G11-ORDINARY", "13911110111");
        zone("G11-ORDINARY", "Lake", 100);
        // Dad binds and is followed last, so the screen opens as a guardian who is not the
        // administrator.
        bind("13911110112", "G11-ORDINARY", "Dad");
        follow("G11-ORDINARY");
        Activity a = open(SecurityZonesActivity.class).get();
        until(() -> row(a, "Lake") != null);
        toggle(a, "Lake").performClick();
        row(a, "Lake").findViewById(R.id.delete).performClick();
        a.findViewById(R.id.electronic_fence_add_button).performClick();
        assertTrue(toggle(a, "Lake").getToggleOn());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, zones("G11-ORDINARY").get(0).getOnOf());
        // None of the three taps may start a screen, change the server or show a toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteZone() {
        watch("G11-DELZONE", "13911110121");
        zone("G11-DELZONE", "Shop", 150);
        Activity a = open(SecurityZonesActivity.class).get();
        until(() -> row(a, "Shop") != null);
        row(a, "Shop").findViewById(R.id.delete).performClick();
        until(() -> str(R.string.electronic_fence_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> row(a, "Shop") == null);
        assertTrue(zones("G11-DELZONE").isEmpty());
        // With no zones left, the empty tip shows in place of the list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.load_tip).getVisibility());
    }

    @Test
    public void addZoneThenEditIt() {
        watch("G11-NEWZONE", "13911110131");
        ActivityController<SecurityZonesActivity> c = open(SecurityZonesActivity.class);
        Activity a = c.get();
        // A watch with no zones shows the empty tip once loading ends. Waiting for it makes sure
        // the first load is done.
        until(() -> a.findViewById(R.id.load_tip).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.electronic_fence_add_button).performClick();
        Activity e = edit(c, shadowOf(a).getNextStartedActivity());
        e.findViewById(R.id.zone_edit_save).performClick();
        assertEquals(str(R.string.zone_edit_no_name), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.zone_edit_name)).setText("Home");
        ((EditText) e.findViewById(R.id.zone_edit_radius)).setText("300");
        e.findViewById(R.id.zone_edit_save).performClick();
        assertEquals(str(R.string.zone_edit_no_centre), ShadowToast.getTextOfLatestToast());
        View map = e.findViewById(R.id.zone_edit_map);
        // A tap on the map, down then up at the same point, sets the zone's centre. Without it the
        // save is refused as above.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 40, 40, 0));
        save(c, e);
        until(() -> row(a, "Home") != null);
        // A zone added from the edit screen is listed as switched on.
        assertEquals(1, ((SecurityZoneInfo) item(a, "Home")).getOnOf());
        row(a, "Home").findViewById(R.id.item_info_layout).performClick();
        e = edit(c, shadowOf(a).getNextStartedActivity());
        assertEquals("300", text(e.findViewById(R.id.zone_edit_radius)));
        ((EditText) e.findViewById(R.id.zone_edit_radius)).setText("450");
        save(c, e);
        until(() -> row(a, "Home") != null && ((SecurityZoneInfo) item(a, "Home")).getRadius() == 450);
        // The second save must edit the existing zone, so the server still holds one.
        assertEquals(1, zones("G11-NEWZONE").size());
    }

    // ---- the app's start: a user logged in by SMS code, the watch bound and followed ----

    /** The phones bind sn in turn (the first as administrator; named Mum, Dad); the last follows it. */
    private void watch(String sn, String... phones) {
        // The first phone binds the new watch as administrator. Each bind logs that phone in, so
        // the last phone is the one that follows.
        SERVER.addWatch(sn);
        for (int i = 0; i < phones.length; i++) {
            bind(phones[i], sn, NAMES[i]);
        }
        follow(sn);
    }

    private void login(String phone) {
        // Key generation runs in the background, and requests sent before it succeeds would not be
        // readable by the server, so the login waits for it.
        Await.until(() -> DataEncryption.getInstance(app).getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        call(cb -> asm().smsVerify(cb, phone, 1));
        // The code is whatever the server last issued for this phone, so smsVerify must come
        // first.
        call(cb -> asm().userLogin(phone, SERVER.lastSmsCode(phone), cb));
    }

    private void bind(String phone, String sn, String name) {
        login(phone);
        BabyInfo b = new BabyInfo();
        b.setSn(sn);
        b.setUid(asm().getUserId());
        b.setRelative(name);
        b.setUserName("Tom");
        // When the device check answers with result code 1, the bind also carries the latest
        // verification code the server made for that watch.
        if (((ServerResultInfo) call(cb -> asm().deviceCheck(cb, sn))).getResultCode() == 1) {
            b.setVertifyCode(SERVER.lastWatchCode(sn));
        }
        call(cb -> asm().bindUpdateWath(cb, b));
    }

    /** As the home screen does: the bound watches stored, sn followed, its details fetched. */
    private void follow(String sn) {
        SqliteHelper db = SqliteHelper.getInstance(app);
        // The logged-in user's bound watches are stored locally, then sn is marked as followed and
        // read back as the watch extra.
        for (WatchInfo w : ((WatchList) call(cb -> asm().getBindWatch(cb, asm().getUserId()))).getWatchs()) {
            db.insertWatch(w);
        }
        db.updateWatchConcernStatu(sn, 1);
        watch = db.getConcernedWatchByUid();
        baby = (BabyInfo) call(cb -> asm().getWatchBasicInfo(cb, sn));
    }

    private void visitor(String sn, String name, String phone) {
        // The 1 adds the name and phone to the watch's white list as a visitor. The test for Gran
        // sends 0 to take one off.
        call(cb -> asm().watchWhiteListOperation(cb, sn, phone, name, 1, null));
    }

    private void zone(String sn, String name, int radius) {
        SecurityZoneInfo z = new SecurityZoneInfo();
        z.setSn(sn);
        z.setName(name);
        z.setRadius(radius);
        // Every zone gets the same fixed centre and starts switched on.
        z.setLatitude(22.54);
        z.setLongitude(114.05);
        z.setOnOf(1);
        call(cb -> asm().setSecurityZonesInfo(cb, z));
    }

    private List<SecurityZoneInfo> zones(String sn) {
        // Reads the watch's zones from the server as the logged-in user sees them.
        return ((SecurityZonesList) call(cb -> asm().getSecurityZonesInfo(AppServerManager.UCLOUD_WATCH_GET_SECURITY_ZONES_PATH, cb, sn, asm().getUserId()))).getSecurityZones();
    }

    /** A screen opened with the extras the home screen gives it. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Uses the baby and watch fields from the last follow. If none has run, both extras are
        // null.
        Intent i = new Intent(app, screen).putExtra(AppUtils.BABY_INFO_KEY, baby).putExtra(AppUtils.WATCH_INFO_KEY, watch);
        return Robolectric.buildActivity(screen, i).setup();
    }

    private AppServerManager asm() {
        return AppServerManager.getInstance((AppApplication) app);
    }

    /**
     * Turns a callback request into a blocking one. Success and error both store the object and
     * end the wait, so callers cast it to the type they expect.
     */
    private static Object call(Consumer<AppServerManager.PostDataCallback> request) {
        Object[] answer = new Object[1];
        request.accept(new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object obj) { answer[0] = obj; }
            public void PostDataError(Object obj) { answer[0] = obj; }
        });
        Await.until(() -> answer[0] != null);
        return answer[0];
    }

    // ---- the screens ----

    /** A phone's content provider that answers only what a test gives it. */
    private abstract static class Provider extends ContentProvider {
        /**
         * Every method answers with null or 0 unless a test overrides it.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] args) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] args) { return 0; }
        /**
         * Attaches the provider to the authority and registers it with Robolectric's content
         * resolver, so the app's queries and calls to that authority reach this object.
         */
        void on(String authority) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(authority, this);
        }
    }

    /** The screen goes behind another one, comes back with its result and reloads. */
    private static void away(ActivityController<?> c, Intent started, int resultCode, Intent data) {
        // The screen leaves the front before the result arrives, as with a real started activity.
        c.pause().stop().restart();
        shadowOf(c.get()).receiveResult(started, resultCode, data);
        c.resume();
        // Resuming reloads the list, so the wait lasts until the pull-to-refresh list stops
        // refreshing. The screen must therefore have that list.
        until(() -> !((PullToRefreshListView) c.get().findViewById(R.id.pull_refresh_list)).isRefreshing());
    }

    private static Intent camera(Activity a) {
        Intent camera = picture(a, R.id.head_portrait_dialog_capture);
        // The camera button must start an image capture intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    /** Nan's picture taken from the source button of the picture dialog. */
    private static Intent picture(Activity a, int source) {
        // Nan's row must be shown before her picture can be tapped, and the picture dialog then
        // offers the source buttons.
        until(() -> row(a, "Nan") != null);
        row(a, "Nan").findViewById(R.id.guardians_headicon).performClick();
        dialog(a, source).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static Activity edit(ActivityController<?> zones, Intent started) {
        // The zone list is stopped but not finished, and the edit screen is built from the intent
        // it started.
        zones.pause().stop();
        return Robolectric.buildActivity(SecurityZonesEditActivity.class, started).setup().get();
    }

    private static void save(ActivityController<?> zones, Activity edit) {
        edit.findViewById(R.id.zone_edit_save).performClick();
        // The edit screen finishes itself after a successful save, and it must report RESULT_OK.
        until(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is not delivered to the zone list. Restarting it makes it fetch the list
        // again, which shows the change.
        zones.restart().resume();
    }

    private static void type(Activity a, String name, String phone) {
        ((EditText) dialog(a, R.id.name_edit)).setText(name);
        ((EditText) dialog(a, R.id.telephone_edit)).setText(phone);
        // The confirm button belongs to whichever dialog is on top, add or edit.
        dialog(a, R.id.dialog_confirm_button).performClick();
    }

    /** A view of the dialog on top (the last view added over the screen's own). */
    private static View dialog(Activity a, int id) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Returns null when the top view lacks the id. Tests use that to check that a dialog has
        // closed.
        return content.getChildAt(content.getChildCount() - 1).findViewById(id);
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The shown row named so, or null. */
    private static View row(Activity a, String name) {
        // Only rows that have views are searched, and guardian and zone rows both carry their name
        // in the same label id.
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View label = row.findViewById(R.id.security_zones_name);
            // Rows that are hidden are skipped, so a recycled view still holding an old name is
            // not taken for a shown row.
            if (label != null && row.getVisibility() == View.VISIBLE && name.equals(text(label))) {
                return row;
            }
        }
        return null;
    }

    private static Object item(Activity a, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Takes the name from guardian or zone items and treats any other item as unnamed. The
            // first item with a matching name wins.
            String n = o instanceof GuardianInfo ? ((GuardianInfo) o).getName() : o instanceof SecurityZoneInfo ? ((SecurityZoneInfo) o).getName() : null;
            if (name.equals(n)) {
                return o;
            }
        }
        return null;
    }

    private static String role(Activity a, String name) {
        // The row must be shown, or this throws a NullPointerException.
        return text(row(a, name).findViewById(R.id.guardians_role_tv_bottom));
    }

    private static ToggleButton toggle(Activity a, String name) {
        // Like role, this needs the zone's row to be shown.
        return row(a, name).findViewById(R.id.security_zones_onof_button);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** Runs the screens (their clocks move on) until the condition holds. */
    private static void until(BooleanSupplier done) {
        Await.until(() -> {
            // Each poll runs the main looper 100 ms ahead, so posted callbacks, toasts and delayed
            // tasks get a chance to run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }
}
