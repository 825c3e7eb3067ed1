/*
 * Drives the app's screens under Robolectric through login by SMS code, adding or joining a watch
 * by scanning its QR code, and logging out. Each test walks from one activity to the next by
 * reading the intent the previous one started and building it with setup. startApp takes the path
 * from the splash to the add-device screen once the key exchange has succeeded. Camera results
 * carry generated QR bitmaps, and two small content providers answer for the media store and SMS
 * authorities. The watches, SMS codes and watch codes the tests read back come from the shared
 * SERVER.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.AppTestRunner.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrino.library.zxing.android.CaptureActivity;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.security.DataEncryption;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Login by SMS code, adding a watch by its QR code, logout (issue 7). */
@RunWith(AppTestRunner.class)
public class LoginAddWatchTest {

    @Test
    public void newInstallWaitsForTheKeyThenOffersScanAndLogin() {
        DataEncryption key = DataEncryption.getInstance(RuntimeEnvironment.getApplication());
        // The key is still being made (it moves on only on the main looper).
        Await.until(() -> key.getGenKeyStatus() == DataEncryption.GEN_KEY_GENERATING);
        // Only create() runs, so the test reads the intent the splash started and builds the
        // add-device screen from it itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), intent.getComponent().getClassName());
        // Built only up to create, so the waiting dialog can be seen showing before the key
        // exchange finishes on the main looper.
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class, intent).create();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The remaining lifecycle steps run before the wait below polls for the dialog to close
        // and the status to turn to success.
        AddDeviceActivity add = controller.start().resume().visible().get();
        Await.until(() -> !wait.isShowing());
        assertEquals(DataEncryption.GEN_KEY_SUCCESS, key.getGenKeyStatus());
        // The scan button must open CaptureActivity and the direct-login button UserLoginActivity.
        // Each assertStarted consumes one started intent, so the order of these clicks matters.
        add.findViewById(R.id.device_add_button).performClick();
        assertStarted(add, CaptureActivity.class);
        add.findViewById(R.id.device_add_direct_login).performClick();
        assertStarted(add, UserLoginActivity.class);
    }

    @Test
    public void logInWithSmsCode() {
        AddDeviceActivity add = startApp();
        add.findViewById(R.id.device_add_direct_login).performClick();
        UserLoginActivity login = next(add, UserLoginActivity.class);
        Button getCode = login.findViewById(R.id.vertificate_button);
        // logIn returns right after tapping login, with the countdown on getCode showing 120 s.
        logIn(login, "13700000701");
        // The countdown ran while the code was typed.
        assertFalse(getCode.isEnabled());
        // One second of main-looper time moves the countdown from 120 s to 119 s, so it ticks once
        // a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("119 s", getCode.getText().toString());
        awaitNext(login, MainActivity.class);
        AppServerManager server = AppServerManager.getInstance((AppApplication) login.getApplication());
        // A true isLogining and a non-empty user id show that the login took effect. Both earlier
        // screens must have finished, so back does not lead to them.
        assertTrue(server.isLogining());
        assertFalse(server.getUserId().isEmpty());
        assertTrue(login.isFinishing() && add.isFinishing());
    }

    @Test
    public void loginRefusesInvalidPhoneAndShortCode() {
        // Built without startApp, so no key exchange is awaited; only the enabling of the buttons
        // by the fields' contents is checked.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.telephone_edit);
        EditText code = login.findViewById(R.id.vertification_code_edit);
        Button getCode = login.findViewById(R.id.vertificate_button);
        Button logIn = login.findViewById(R.id.vertificate_login_button);
        // Ten digits is too short, so neither button is enabled, and a tap on login shows no
        // progress bar.
        phone.setText("1370000070");
        code.setText("123456");
        assertFalse(getCode.isEnabled());
        assertFalse(logIn.isEnabled());
        logIn.performClick();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.load_progressbar).getVisibility());
        // Eleven digits starting with 2 still leave getCode disabled, while 13700000703 enables
        // it.
        phone.setText("23700000703");
        assertFalse(getCode.isEnabled());
        phone.setText("13700000703");
        assertTrue(getCode.isEnabled());
        // Login needs a six-digit code: 12345 disables it again and 123456 enables it.
        code.setText("12345");
        assertFalse(logIn.isEnabled());
        code.setText("123456");
        assertTrue(logIn.isEnabled());
    }

    @Test
    public void fillsInOnlyTheCodeOfAReceivedSmsWhileOpen() {
        // Registers Sms under the sms authority, so the login screen's content observer and
        // queries reach it.
        Sms sms = Robolectric.setupContentProvider(Sms.class, "sms");
        ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
        EditText code = controller.get().findViewById(R.id.vertification_code_edit);
        // Neither a sent message nor an inbox message without a code fills the field. Only the
        // inbox message with a code does, and it fills in just its six digits.
        sms.add("sent", "My new PIN is 135790");
        sms.add("inbox", "See you tonight at the station");
        assertEquals("", code.getText().toString());
        sms.add("inbox", "Your verification code is 204816, valid for 10 minutes");
        assertEquals("204816", code.getText().toString());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(code.getContext().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    @Test
    public void addNewWatchFromItsQrCodeThenLogInAndBind() throws Exception {
        // The server must know the serial; otherwise the scan ends with the unknown-watch message,
        // as in scanRefusesPictureWithoutQrCodeAndUnknownSn.
        SERVER.addWatch("SN7NEW01");
        AddDeviceActivity add = startApp();
        add.findViewById(R.id.device_add_button).performClick();
        CaptureActivity capture = next(add, CaptureActivity.class);
        takePicture(capture, qr("SN7NEW01"));
        ChildSexSeclectActivity sex = awaitNext(capture, ChildSexSeclectActivity.class);
        ((MaterialRadioGroup) sex.findViewById(R.id.child_sex_radiogroup)).check(R.id.girl);
        // Checking a radio button leads on only after looper time passes, so 500 ms is idled
        // before the next screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ChildWeightSet weight = next(sex, ChildWeightSet.class);
        // Weight, height and birth date keep what the screens preset and go on by the toolbar
        // action; the assert below expects 2008 from the birth date screen.
        weight.findViewById(R.id.toolbar_right_action).performClick();
        ChildHeightSet height = next(weight, ChildHeightSet.class);
        height.findViewById(R.id.toolbar_right_action).performClick();
        ChildBirthDateSet birth = next(height, ChildBirthDateSet.class);
        birth.findViewById(R.id.toolbar_right_action).performClick();
        ChildRoleSet role = next(birth, ChildRoleSet.class);
        ((MaterialRadioGroup) role.findViewById(R.id.child_role_father_mother)).check(R.id.dad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Logged out: the login screen binds the watch after login.
        UserLoginActivity login = next(role, UserLoginActivity.class);
        logIn(login, "13700000702");
        MainActivity main = awaitNext(login, MainActivity.class);
        assertTrue(role.isFinishing() && sex.isFinishing() && add.isFinishing());
        TextView name = main.findViewById(R.id.watch_name_tv);
        // The main screen shows the child's name in quotes followed by the picked relation, here
        // Child and Dad.
        Await.until(() -> name.getText().toString().equals("\"Child\"Dad"));
        // The watch reaches the local database asynchronously, so the row is polled for before it
        // is read.
        Await.until(() -> SqliteHelper.getInstance(main).getBabyInfoBySn("SN7NEW01") != null);
        BabyInfo child = SqliteHelper.getInstance(main).getBabyInfoBySn("SN7NEW01");
        assertEquals(BabyInfo.SEX_GIRL, child.getSex());
        assertEquals("2008", child.getBornDate());
    }

    @Test
    public void aRolePickedWithoutAChildGoesOnToLogin() {
        // Opened directly with no child data in its intent, yet picking mam must still lead to
        // login.
        ChildRoleSet role = Robolectric.buildActivity(ChildRoleSet.class).setup().get();
        ((MaterialRadioGroup) role.findViewById(R.id.child_role_father_mother)).check(R.id.mam);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertStarted(role, UserLoginActivity.class);
    }

    @Test
    public void joinWatchWithAdministratorByTheCodeItShows() throws Exception {
        // Holder 13700000704 binds the watch first, so 13700000705 must type the code the watch
        // shows. The name then reads Ann with the child_role_yeye string.
        UserLoginActivity login = joinHeldWatch("SN7ADM01", "13700000704", true);
        logIn(login, "13700000705");
        MainActivity main = awaitNext(login, MainActivity.class);
        TextView name = main.findViewById(R.id.watch_name_tv);
        Await.until(() -> name.getText().toString().equals("\"Ann\"" + main.getString(R.string.child_role_yeye)));
    }

    @Test
    public void joinRefusedWithWrongWatchCode() throws Exception {
        // A code one off from the watch's keeps the user on the login screen, with the server's
        // refusal shown as a toast and no new activity started.
        UserLoginActivity login = joinHeldWatch("SN7ADM02", "13700000707", false);
        logIn(login, "13700000708");
        Await.until(() -> "the code does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /**
     * Native graphics let the PNG written below be decoded back into real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanReadsTheFullSizePictureTheCameraWrote() throws Exception {
        SERVER.addWatch("SN7FILE01");
        AddDeviceActivity add = startApp();
        add.findViewById(R.id.device_add_button).performClick();
        CaptureActivity capture = next(add, CaptureActivity.class);
        Intent camera = shadowOf(capture).getNextStartedActivity();
        // The camera writes the full-size picture to the scanner's file (handed on as a media uri).
        Field file = CaptureActivity.class.getDeclaredField("mPictureFile");
        file.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((File) file.get(capture))) {
            qr("SN7FILE01").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null result intent carries no data bitmap, so the scanner has to read the picture from
        // the file.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        awaitNext(capture, ChildSexSeclectActivity.class);
    }

    @Test
    public void scanRefusesPictureWithoutQrCodeAndUnknownSn() throws Exception {
        AddDeviceActivity add = startApp();
        add.findViewById(R.id.device_add_button).performClick();
        CaptureActivity capture = next(add, CaptureActivity.class);
        TextView status = capture.findViewById(R.id.capture_status);
        // A plain white 200x200 bitmap holds no QR code, so the status text and a toast must both
        // say so.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        takePicture(capture, blank);
        assertEquals(capture.getString(R.string.capture_no_qr_code), status.getText().toString());
        assertEquals(capture.getString(R.string.capture_no_qr_code), ShadowToast.getTextOfLatestToast());
        // The scan button starts the camera again, which gives takePicture a new intent to answer.
        capture.findViewById(R.id.capture_scan).performClick();
        takePicture(capture, qr("SN7NONE01"));
        // The unknown serial goes to the server. Once the progress view hides, the status holds
        // the server's message and no screen has opened.
        Await.until(() -> capture.findViewById(R.id.capture_progress).getVisibility() != View.VISIBLE);
        assertEquals("no such watch", status.getText().toString());
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertFalse(capture.isFinishing());
    }

    @Test
    public void logOutFromWatchSettingsThenLogInAgainRemembered() throws Exception {
        SERVER.addWatch("SN7OUT01");
        AddDeviceActivity add = startApp();
        add.findViewById(R.id.device_add_direct_login).performClick();
        UserLoginActivity login = next(add, UserLoginActivity.class);
        logIn(login, "13700000706");
        // Peeking waits for login to start MainActivity without consuming that intent, so the
        // watch can be bound first and next() still reads it.
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppServerManager server = AppServerManager.getInstance((AppApplication) login.getApplication());
        BabyInfo watch = new BabyInfo();
        watch.setSn("SN7OUT01");
        watch.setUid(server.getUserId());
        watch.setRelative("Mum");
        watch.setUserName("Bo");
        watch.setBornDate("2015");
        // Binds the watch through the server manager directly; the wait below then expects
        // MainActivity to have it in the local database.
        call(cb -> server.bindUpdateWath(cb, watch));
        MainActivity main = next(login, MainActivity.class);
        Await.until(() -> SqliteHelper.getInstance(main).getBabyInfoBySn("SN7OUT01") != null);
        main.findViewById(R.id.action_bar_watch).performClick();
        BabySpaceActivity space = next(main, BabySpaceActivity.class);
        space.findViewById(R.id.setting_layout).performClick();
        WatchSettingActivity settings = next(space, WatchSettingActivity.class);
        // The exit button must log out and open login without a back arrow, finishing the
        // settings, space and main screens.
        settings.findViewById(R.id.exit_button).performClick();
        UserLoginActivity again = next(settings, UserLoginActivity.class);
        assertFalse(server.isLogining());
        assertTrue(settings.isFinishing() && space.isFinishing() && main.isFinishing());
        assertEquals(View.GONE, again.findViewById(R.id.toolbar_left_view).getVisibility());
        // Remembered: phone and code are filled in, and login asks for no SMS code.
        assertEquals("13700000706", ((EditText) again.findViewById(R.id.telephone_edit)).getText().toString());
        // Login is tapped without asking for a code. MainActivity must still start, and SERVER
        // must hold no SMS code for this phone.
        again.findViewById(R.id.vertificate_login_button).performClick();
        Await.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertStarted(again, MainActivity.class);
        assertTrue(server.isLogining());
        assertNull(SERVER.lastSmsCode("13700000706"));
    }

    /** The launcher on a new install: the add-device screen, once the key is made. */
    private static AddDeviceActivity startApp() {
        // Registered before the splash, so that starting the camera later finds a media store
        // provider.
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AddDeviceActivity add = next(splash, AddDeviceActivity.class);
        // Returns only after the exchange succeeded, so the tests start after it and never while
        // it runs.
        Await.until(() -> DataEncryption.getInstance(add).getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        return add;
    }

    /**
     * Another parent holds the watch: scanned, the code it shows (or a wrong one) typed, a relation
     * picked; logged out, that ends on the login screen.
     */
    private static UserLoginActivity joinHeldWatch(String sn, String holder, boolean rightCode) throws Exception {
        SERVER.addWatch(sn);
        AddDeviceActivity add = startApp();
        AppServerManager server = AppServerManager.getInstance((AppApplication) add.getApplication());
        // The holder logs in and binds through the server manager directly, then logs out, so the
        // app is logged out when the scan runs.
        call(cb -> server.smsVerify(cb, holder, 1));
        call(cb -> server.userLogin(holder, SERVER.lastSmsCode(holder), cb));
        BabyInfo held = new BabyInfo();
        held.setSn(sn);
        held.setUid(server.getUserId());
        held.setRelative("Mum");
        held.setUserName("Ann");
        call(cb -> server.bindUpdateWath(cb, held));
        server.loginOut();

        add.findViewById(R.id.device_add_button).performClick();
        CaptureActivity capture = next(add, CaptureActivity.class);
        takePicture(capture, qr(sn));
        IdentityVerificationSetActivity identity = awaitNext(capture, IdentityVerificationSetActivity.class);
        EditText code = identity.findViewById(R.id.telephone_edit);
        View submit = identity.findViewById(R.id.toolbar_right_action);
        // Five digits keep the submit action hidden; a six-digit code makes it visible.
        code.setText("12345");
        assertEquals(View.GONE, submit.getVisibility());
        // The watch code is parsed as a number, so a wrong one is made by adding one modulo
        // 1000000 and zero-padding to six digits; for example, 999999 becomes 000000.
        int shown = Integer.parseInt(SERVER.lastWatchCode(sn));
        code.setText(String.format("%06d", rightCode ? shown : (shown + 1) % 1000000));
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        // The submit leads on only after looper time passes, so 500 ms is idled before the role
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ChildRoleSet role = next(identity, ChildRoleSet.class);
        ((MaterialRadioGroup) role.findViewById(R.id.child_role_grand_father_mother)).check(R.id.yeye);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return next(role, UserLoginActivity.class);
    }

    /** Asks for the SMS code (the countdown starts), types it and taps login. */
    private static void logIn(UserLoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.telephone_edit)).setText(phone);
        Button getCode = login.findViewById(R.id.vertificate_button);
        // The countdown showing 120 s marks that the code request was answered, so lastSmsCode
        // below can return the code.
        getCode.performClick();
        Await.until(() -> getCode.getText().toString().equals("120 s"));
        ((EditText) login.findViewById(R.id.vertification_code_edit)).setText(SERVER.lastSmsCode(phone));
        login.findViewById(R.id.vertificate_login_button).performClick();
    }

    /**
     * The phone's media store, which Robolectric lacks: starting the camera with a file output
     * (targetSdk 22) asks it to scan the file; it finds none, so the file URI stays.
     */
    public static class MediaStoreScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // An empty Bundle is the whole answer to any call, including the scan request.
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready; it needs no setup.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Null is returned for every query; nothing is stored here.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored, so insert gives back no uri and the delete and update methods
            // report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's text messages, the newest first; each new one is announced. */
    public static class Sms extends MediaStoreScan {
        /**
         * Each entry is box then body, and the newest is kept at index 0.
         */
        private final List<String[]> messages = new ArrayList<>();

        void add(String box, String body) {
            messages.add(0, new String[] {box, body});
            getContext().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] m : messages) {
                // A query on /inbox keeps only inbox messages; any other path returns all of them.
                // Row values are positional: body, a fixed sender and null, so they line up only
                // if the projection lists three columns in that order.
                if (!uri.getPath().equals("/inbox") || m[0].equals("inbox")) cursor.addRow(new Object[] {m[1], "10690000", null});
            }
            return cursor;
        }
    }

    private static void takePicture(CaptureActivity capture, Bitmap picture) {
        // Consumes the camera intent the scanner started and sends the picture back as the data
        // extra.
        Intent camera = shadowOf(capture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    private static Bitmap qr(String text) throws Exception {
        // ZXing encodes the text into a 200x200 matrix, and each module becomes a black or a white
        // pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static void call(Consumer<AppServerManager.PostDataCallback> request) {
        // A one-element array lets the anonymous callback set the flag the wait below reads.
        boolean[] done = new boolean[1];
        request.accept(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object obj) {
                done[0] = true;
            }

            @Override
            public void PostDataError(Object obj) {
                // Any error answer fails the calling test at once, with the server's object as the
                // message.
                throw new AssertionError(obj);
            }
        });
        Await.until(() -> done[0]);
    }

    private static void assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity checks the next started one.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
        // Peeking leaves the intent in place, so next() can consume it after the wait.
        Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }
}
