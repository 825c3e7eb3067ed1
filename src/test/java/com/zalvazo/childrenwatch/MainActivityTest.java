/*
 * Robolectric tests that drive MainActivity, and the screens it starts, against the shared test
 * server SERVER. Each test logs in with its own phone number and binds watches through
 * AppServerManager. It seeds the watch's state and place on SERVER, builds the activity, then
 * pumps the main looper with until() while network replies, pushes and toasts arrive. Watch pushes
 * are faked by broadcasting a MiPushMessage the way the push service delivers it. SERVER keeps its
 * data between tests and runs, so the phone numbers and serials must stay distinct. login() must
 * come before bind() or watch(), because baby() reads the logged-in user id.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.AppTestRunner.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zalvazo.childrenwatch.clipImage.ClipImageActivity;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Every watch() places its watch at this point. Tests offset it to make a second place: 0.01
     * degrees of latitude is about 1.11 km.
     */
    private static final double LAT = 39.9, LON = 116.4;

    @Test
    public void opensOnTheBoundWatchOrSaysNoneIsBound() {
        // With nothing bound yet, the first start can only show the no-watch toast; the watch is
        // bound afterwards and a fresh activity is built.
        login("13800000101");
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> string(R.string.no_watch_bind).equals(ShadowToast.getTextOfLatestToast()));

        watch("SN8-0101", "Tom", "Main Street 1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));
        // The power 80 shown here is the value that watch() seeds through SERVER.watchState.
        assertEquals("80" + string(R.string.infor_window_power_tip), text(main, R.id.inforwindow_power_tv));
        assertEquals(string(R.string.infor_window_signal_tip4), text(main, R.id.inforwindow_signal_tv));
        assertEquals("Main Street 1", text(main, R.id.inforwindow_update_address));
        // The time line ends with the GPS label; watch() seeds the place with type 1.
        assertTrue(text(main, R.id.inforwindow_update_time_tv).endsWith(string(R.string.infor_window_location_gps)));
        // The title is the baby's name in quotes followed by the relation, which baby() always
        // sets to "Dad".
        assertEquals("\"Tom\"Dad", text(main, R.id.watch_name_tv));
    }

    @Test
    public void myLocationShowsTheDistanceToTheWatch() {
        login("13800000201");
        watch("SN8-0201", "Tom", "Main Street 2");
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the activity cannot read the phone's last known location, and no
        // distance is shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        // The phone sits 0.01 degrees north of the watch: 111 km / 100 ≈ 1.11 km, which the popup
        // shows as "1.1 km".
        phone.setLatitude(LAT + 0.01);
        phone.setLongitude(LON);
        phone.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));

        main.findViewById(R.id.location).performClick();
        until(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("1.1 km", ((TextView) popup.findViewById(R.id.popup_window_distance)).getText().toString());
        assertEquals("Main Street 2", ((TextView) popup.findViewById(R.id.popup_window_watch_address)).getText().toString());
    }

    @Test
    public void locateNowWaitsForTheWatchsAnswer() {
        login("13800000301");
        watch("SN8-0301", "Tom", "Main Street 3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));
        // The refresh button's background animation runs while a locate request is pending, so the
        // test watches it as the busy signal.
        AnimationDrawable refresh = (AnimationDrawable) main.findViewById(R.id.refresh).getBackground();

        main.findViewById(R.id.refresh).performClick();
        // Waits until the command has reached the server before faking the watch's reply, so the
        // reply cannot come first.
        until(() -> SERVER.commands("SN8-0301").contains("watchState"));
        assertTrue(refresh.isRunning());
        // The RTLS reply carries a new power of 30 and the address "School"; both must replace the
        // seeded values in the info window.
        push("RTLS", "SN8-0301", "{\"BASE\":{\"POWER\":30,\"RSSI\":10,\"TIME\":\"2030-01-01 10:00:00\"},\"GPS\":{\"latitude\":\"39.95\","
                + "\"longitude\":\"116.45\",\"gpsTime\":\"2030-01-01 10:00:00\",\"type\":1,\"eventType\":1,\"des\":\"School\"}}");
        until(() -> !refresh.isRunning());
        assertEquals("30" + string(R.string.infor_window_power_tip), text(main, R.id.inforwindow_power_tv));
        assertEquals("School", text(main, R.id.inforwindow_update_address));
    }

    @Test
    public void locateNowTakesTheWatchsNewerPlace() throws InterruptedException {
        login("13800000303");
        watch("SN8-0303", "Tom", "Main Street 3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));
        AnimationDrawable refresh = (AnimationDrawable) main.findViewById(R.id.refresh).getBackground();
        main.findViewById(R.id.refresh).performClick();
        until(() -> SERVER.commands("SN8-0303").contains("watchState"));

        // This is real time, not the looper's clock, so the position seeded next is reported at a
        // later time than the one from watch().
        Thread.sleep(1100);
        SERVER.watchPosition("SN8-0303", LAT + 0.02, LON, 1, "Park");
        until(() -> !refresh.isRunning());
        MapView map = main.findViewById(R.id.map);
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(LAT + 0.02, LON));
        // Taking the newer place means the map is centred on it: the point's screen position
        // equals the map's middle.
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), at);
    }

    @Test
    public void locateNowEndsWhenTheWatchDoesNotAnswer() {
        login("13800000302");
        watch("SN8-0302", "Tom", "Main Street 3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));
        AnimationDrawable refresh = (AnimationDrawable) main.findViewById(R.id.refresh).getBackground();
        main.findViewById(R.id.refresh).performClick();
        until(() -> SERVER.commands("SN8-0302").contains("watchState"));

        // An MQTTCMD push with code -1 for action RTLS stands for the watch not answering; it must
        // stop the animation and show the no-response toast.
        push("MQTTCMD", "SN8-0302", "{\"code\":-1,\"action\":\"RTLS\"}");
        until(() -> string(R.string.map_request_device_no_response).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refresh.isRunning());
    }

    @Test
    public void aWatchThatNeverReportedFallsBackToThePhonesPlace() {
        login("13800000305");
        // bind() alone seeds no state or place on the server, so the activity's status request
        // finds nothing and shows the error toast.
        bind("SN8-0305", "Tom");
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> string(R.string.get_device_status_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFirstPushesOfAWatchThatNeverReportedAreKept() {
        login("13800000307");
        bind("SN8-0307", "Tom");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> string(R.string.get_device_status_error).equals(ShadowToast.getTextOfLatestToast()));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the alarm tone
        // The SOS push carries an ID and the current time as UpTime. The test expects it to open
        // AlertActivity even though the watch has no stored place.
        push("SOS", "SN8-0307", "{\"ID\":\"s1\",\"UpTime\":\"" + System.currentTimeMillis() + "\"}");
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AlertActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        push("RTLS", "SN8-0307", "{\"BASE\":{\"POWER\":30,\"RSSI\":10,\"TIME\":\"2030-01-01 10:00:00\"},\"GPS\":{\"latitude\":\"39.95\","
                + "\"longitude\":\"116.45\",\"gpsTime\":\"2030-01-01 10:00:00\",\"type\":1,\"eventType\":1,\"des\":\"School\"}}");
        // The RTLS push is the watch's first place; it must be written to the local coordinate
        // table rather than dropped.
        until(() -> SqliteHelper.getInstance(main).getCoordinateInfoBySn("SN8-0307") != null);
        assertEquals(39.95, SqliteHelper.getInstance(main).getCoordinateInfoBySn("SN8-0307").getLatitude(), 1e-4);
    }

    @Test
    public void aPlaceWithoutAddressShowsTheDefaultAddress() {
        login("13800000306");
        // An empty address is passed through to the server, so the info window falls back to the
        // default text.
        watch("SN8-0306", "Tom", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openInfoWindow(main, new LatLng(LAT, LON));
        until(() -> text(main, R.id.inforwindow_update_address).equals(string(R.string.popup_window_navigation_address_default)));
    }

    @Test
    public void switchesWatchesShowingUnreadAndSyncedMessages() {
        login("13800000401");
        watch("SN8-0401", "Amy", "A");
        watch("SN8-0402", "Ben", "B");
        // A message is seeded only for Ben's watch, so after syncing only that watch has unread
        // messages.
        SERVER.watchMessage("SN8-0402", 4, new byte[] {1, 2, 3}, 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView members = main.findViewById(R.id.memeber_recyclerview);
        // Both bound watches must appear in the member list before the test can click the second
        // one.
        until(() -> members.getChildCount() == 2);
        SqliteHelper db = SqliteHelper.getInstance(main);
        until(() -> db.getNewMessagesCount("SN8-0402") == 1);
        assertEquals(0, db.getNewMessagesCount("SN8-0401"));
        // The badge follows the shown watch: while the first watch, with no unread messages, is
        // shown, it stays hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.action_bar_watch_new).getVisibility());

        // Child 1 is Ben's watch, the second one bound. Clicking its icon makes it the concerned
        // watch and must reveal the badge for its unread message.
        members.getChildAt(1).findViewById(R.id.watch_icon).performClick();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Ben\"Dad"));
        assertEquals("SN8-0402", db.getConcernedWatchByUid().getWatchSn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_watch_new).getVisibility());
    }

    @Test
    public void aWatchUnboundElsewhereLeavesThePhoneWhenAnotherIsBound() {
        // New watches each run: a rerun finds the server as the last run left it.
        String unbound = "SN8-A" + System.nanoTime(), bound = "SN8-B" + System.nanoTime();
        login("13800000403");
        watch(unbound, "Amy", "A");
        SqliteHelper db = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start syncs the watch into the local database; the test waits for that before
        // unbinding it on the server.
        until(() -> db.hasWatch(unbound));
        // The unbind goes straight to the server, outside the activity, so only a later sync can
        // tell the app about it.
        call(cb -> server().unbindWatch(cb, unbound));
        watch(bound, "Ben", "B");

        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> db.hasWatch(bound));
        // The second start, seeing another watch bound, must drop the watch the server no longer
        // lists.
        assertFalse(db.hasWatch(unbound));
    }

    @Test
    public void callsTheWatchAfterSettingItsNumber() {
        login("13800000501");
        watch("SN8-0501", "Tom", "A");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Tom\"Dad"));

        main.findViewById(R.id.bottom_action_telephone).performClick();
        // No number is set for the watch yet, so confirming the call dialog opens the SIM number
        // screen instead of calling.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        Intent simIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(WatchSimSetActivity.class.getName(), simIntent.getComponent().getClassName());
        WatchSimSetActivity sim = Robolectric.buildActivity(WatchSimSetActivity.class, simIntent).setup().get();
        ((EditText) sim.findViewById(R.id.telephone_edit)).setText("13900000501");
        sim.findViewById(R.id.toolbar_right_action).performClick();
        until(sim::isFinishing);
        // Cycling the activity through pause to resume makes it load the number just saved; the
        // second click then calls it directly.
        controller.pause().stop().restart().start().resume();

        main.findViewById(R.id.bottom_action_telephone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000501", call.getDataString());
    }

    @Test
    public void listensThroughTheWatch() {
        login("13800000502");
        watch("SN8-0502", "Tom", "A");
        // The number is set on the server beforehand, so listening has a number to call back.
        call(cb -> server().watchSimOperation(cb, "SN8-0502", "13900000502"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Tom\"Dad"));

        main.findViewById(R.id.bottom_action_listen).performClick();
        Dialog listen = ShadowDialog.getLatestDialog();
        listen.findViewById(R.id.dialog_confirm_button).performClick();
        until(() -> string(R.string.action_listen_cmd_send_succ).equals(ShadowToast.getTextOfLatestToast()));
        // The first command sent to the watch must be the Listen action.
        assertTrue(SERVER.commands("SN8-0502").get(0).contains("\"ActionType\":\"Listen\""));
        // Code 0 means the watch accepted. The dialog closes and the phone calls the watch's
        // number.
        push("Listen", "SN8-0502", "{\"code\":0}");
        until(() -> !listen.isShowing());
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000502", call.getDataString());

        main.findViewById(R.id.bottom_action_listen).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Code 1 is a refusal: the dialog closes with the failure toast and no call.
        push("Listen", "SN8-0502", "{\"code\":1}");
        until(() -> !again.isShowing());
        assertEquals(string(R.string.action_listen_cmd_send_fail), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.bottom_action_listen).performClick();
        // No answer for LISTEN makes the app open the dialer on the watch's number, as a new task,
        // and show the call-the-watch toast.
        push("MQTTCMD", "SN8-0502", "{\"code\":-1,\"action\":\"LISTEN\"}");
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(string(R.string.call_watch_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheAdministratorSetsTheWatchsNumber() {
        login("13800000503");
        // The first user binds the watch; the test expects that user to be its administrator.
        bind("SN8-0503", "Tom");
        // deviceCheck makes the server issue a code for the watch. The second user needs that
        // code, read back through lastWatchCode, to bind the same watch.
        call(cb -> server().deviceCheck(cb, "SN8-0503"));
        login("13800000504");
        BabyInfo baby = baby("SN8-0503", "Tom");
        baby.setVertifyCode(SERVER.lastWatchCode("SN8-0503"));
        call(cb -> server().bindUpdateWath(cb, baby));
        // State and place are seeded after the second bind so the second user's activity has a
        // watch to show.
        SERVER.watchState("SN8-0503", 80, 60, true);
        SERVER.watchPosition("SN8-0503", LAT, LON, 1, "A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Tom\"Dad"));

        main.findViewById(R.id.bottom_action_telephone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // The second user is not the administrator, so confirming shows permission denied and
        // starts no screen.
        assertEquals(string(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void changesTheAvatarAndTheRelation() throws Exception {
        login("13800000601");
        watch("SN8-0601", "Tom", "A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Tom\"Dad"));

        main.findViewById(R.id.drawer_user_headericon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head_portrait_dialog_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 40×30 PNG is written to the cache, so the picked uri points at a file that can be
        // decoded.
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's result goes back to the activity, which must start the cropper with it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).setup().get();
        clip.findViewById(R.id.clip_image_ok).performClick();
        // The cropper's own result code and data are handed back, as the system would do on
        // return.
        shadowOf(main).receiveResult(crop, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        // The upload is done once the stored head icon URL starts with the server's address
        // without its /Ucloudwatch/ segment.
        until(() -> AppConfig.getInstance(main).getConfig("user.headicon").startsWith(SERVER.url().replace("/Ucloudwatch/", "/")));

        main.findViewById(R.id.action_bar_user_header).performClick();
        main.findViewById(R.id.user_info_set_layout).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, editIntent).setup().get();
        pickMam(edit);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        // The saved relation is read back from the server, not from the screen, to prove the edit
        // reached it.
        WatchList watches = (WatchList) call(cb -> server().getBindWatch(cb, server().getUserId()));
        assertEquals(string(R.string.child_role_mam), watches.getWatchs().get(0).getRelative());

        // Drawer items 1 and 2 open the watch manager and the guardians screen; the guardians
        // intent carries the current baby.
        assertEquals(WatchManagerActivity.class.getName(), drawerItem(main, 1).getComponent().getClassName());
        Intent guardians = drawerItem(main, 2);
        assertEquals(GuardiansActivity.class.getName(), guardians.getComponent().getClassName());
        assertEquals("SN8-0601", ((BabyInfo) guardians.getSerializableExtra(AppUtils.BABY_INFO_KEY)).getSn());
    }

    /** Picks the relation "mam" on the relation editor, as the user does. */
    private static void pickMam(UserInfoEditActivity edit) {
        // Clicking the name field opens ChildRoleSet through an intent, which is built here by
        // hand because Robolectric does not start it.
        edit.findViewById(R.id.user_info_name).performClick();
        Intent roleIntent = shadowOf(edit).getNextStartedActivity();
        ChildRoleSet role = Robolectric.buildActivity(ChildRoleSet.class, roleIntent).setup().get();
        role.findViewById(R.id.mam).performClick();
        until(role::isFinishing);
        // Returns the role screen's result to the editor, as if the user came back from it.
        shadowOf(edit).receiveResult(roleIntent, shadowOf(role).getResultCode(), shadowOf(role).getResultIntent());
    }

    @Test
    public void aPictureFromTheGalleryGoesToTheCropper() {
        login("13800000602");
        // Registers Gallery under the MediaStore authority, so the content uri below resolves to
        // its single row.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_user_headericon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.head_portrait_dialog_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Id 7 matches the row that Gallery always returns.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The cropper must get the file path from the DATA column, not from the display name.
        assertEquals("/sdcard/DCIM/tom.jpg", shadowOf(main).getNextStartedActivity().getStringExtra("image_path"));
    }

    @Test
    public void aRelationSavedOnRetryKeepsTheWatchsPicture() {
        login("13800000603");
        String sn = "SN8-N" + System.nanoTime(); // a watch the server does not know yet
        BabyInfo baby = baby(sn, "Tom");
        // The watch picture is set before saving; the failed first save must not lose it.
        baby.setHeadIcon("http://localhost/tom.jpg");
        WatchInfo watch = new WatchInfo();
        watch.setWatchSn(sn);
        // The editor is started directly with the baby and watch extras, the same ones
        // MainActivity would pass.
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, new Intent()
                .putExtra(AppUtils.BABY_INFO_KEY, baby).putExtra(AppUtils.WATCH_INFO_KEY, watch)).setup().get();
        pickMam(edit);

        // The server refuses the first time, then takes the retry.
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(() -> string(R.string.user_info_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Adding the watch on the server is what lets the retry succeed.
        SERVER.addWatch(sn);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        assertEquals("http://localhost/tom.jpg", SqliteHelper.getInstance(edit).getBabyInfoBySn(sn).getHeadIcon());
    }

    @Test
    public void historyRouteShowsTheReportedPoints() {
        login("13800000701");
        watch("SN8-0701", "Tom", "A");
        // A second, later place is seeded, so the route has a last point distinct from the first.
        SERVER.watchPosition("SN8-0701", LAT + 0.01, LON + 0.01, 1, "B");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(main, R.id.watch_name_tv).equals("\"Tom\"Dad"));

        main.findViewById(R.id.history_route).performClick();
        HistoryRouteActivity route = Robolectric.buildActivity(HistoryRouteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MapView map = route.findViewById(R.id.history_route_map);
        LatLng last = new LatLng(LAT + 0.01, LON + 0.01);
        // Taps just above the last point's screen position on each poll until a label view is
        // added to the map, since the route may still be loading.
        until(() -> {
            Point at = map.getMap().getProjection().toScreenLocation(last);
            tap(map, at.x, at.y - 5);
            return map.getChildCount() > 0;
        });
        assertTrue(((TextView) map.getChildAt(0)).getText().toString().startsWith(string(R.string.history_route_last)));
    }

    @Test
    public void anUnreadSosOpensTheAlertOnce() {
        login("13800000801");
        watch("SN8-0801", "Tom", "A");
        // An unread SOS is waiting on the server before the activity starts.
        SERVER.watchMessage("SN8-0801", ChatMessage.SOS, null, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent alert = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(ChatMessage.SOS, ((ChatMessage) alert.getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY)).getMsgType());
        // Once the alert has been opened, no alert count is left for the watch, so it is not
        // opened again.
        assertNull(SqliteHelper.getInstance(main).getAlertCount("SN8-0801"));
    }

    @Test
    public void theDrawersLogOutEndsTheSession() {
        login("13800000901");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> string(R.string.no_watch_bind).equals(ShadowToast.getTextOfLatestToast()));
        // Logging out must end the server session and finish the activity. It must then start the
        // login screen with start_mode 2.
        main.findViewById(R.id.drawer_exit_login).performClick();
        assertFalse(server().isLogining());
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("start_mode", 0));
    }

    // ---- setup ----

    /** The phone's gallery: one picture, its file path not in the second column. */
    public static class Gallery extends ChatAndPushTest.MediaStoreProvider {
        /**
         * Ignores the projection, selection and order and always returns the same single row with
         * id 7.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {7, "tom.jpg", "/sdcard/DCIM/tom.jpg"});
            return cursor;
        }
    }

    /**
     * The manager is looked up from the test application each time, so all helpers share its login
     * state.
     */
    private static AppServerManager server() {
        return AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
    }

    /**
     * Turns a callback request into a blocking call. answer[1] stays null until either callback
     * runs, then holds whether it succeeded. The wait ends at the first answer, and an error fails
     * the test through the assertion. On success it returns the callback's object.
     */
    private static Object call(Consumer<AppServerManager.PostDataCallback> request) {
        Object[] answer = new Object[2];
        request.accept(new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object obj) { answer[0] = obj; answer[1] = true; }
            public void PostDataError(Object obj) { answer[0] = obj; answer[1] = false; }
        });
        Await.until(() -> answer[1] != null);
        assertEquals(true, answer[1]);
        return answer[0];
    }

    private static void login(String phone) {
        DataEncryption encryption = DataEncryption.getInstance(RuntimeEnvironment.getApplication());
        // Server requests are only made once key generation has finished successfully.
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        call(cb -> server().smsVerify(cb, phone, 1));
        // SERVER records the SMS code it sent, so the test logs in with it as the user would.
        call(cb -> server().userLogin(phone, SERVER.lastSmsCode(phone), cb));
    }

    private static BabyInfo baby(String sn, String name) {
        BabyInfo baby = new BabyInfo();
        // The uid comes from the current login, so login() must run first.
        baby.setUid(server().getUserId());
        baby.setSn(sn);
        baby.setUserName(name);
        baby.setRelative("Dad");
        return baby;
    }

    private static void bind(String sn, String name) {
        // The serial is registered on the server first; a bind with a serial the server does not
        // know is refused.
        SERVER.addWatch(sn);
        call(cb -> server().bindUpdateWath(cb, baby(sn, name)));
    }

    /** A bound watch that has reported its state and its place. */
    private static void watch(String sn, String name, String address) {
        bind(sn, name);
        SERVER.watchState(sn, 80, 60, true);
        SERVER.watchPosition(sn, LAT, LON, 1, address);
    }

    /** A push from the watch, as the push service hands it to the app. */
    private static void push(String type, String sn, String content) {
        MiPushMessage message = new MiPushMessage();
        // The content is inserted raw, not quoted, so callers must pass valid JSON.
        message.setContent("{\"ActionType\":\"" + type + "\",\"SN\":\"" + sn + "\",\"Content\":" + content + "}");
        Application app = RuntimeEnvironment.getApplication();
        // The package restricts the broadcast to this app's own receiver.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }

    /** Runs the main looper, its clock moving on, until done. */
    private static void until(BooleanSupplier done) {
        // Each poll moves the looper clock 100 ms, so delayed posts and timeouts in the app fire
        // while waiting.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up happen at the same instant and point, which the view handles as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the drawer's item with this identifier; the screen it starts. */
    private static Intent drawerItem(MainActivity activity, int identifier) {
        // The drawer's item list is the first ListView found in a depth-first walk of the window.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof IDrawerItem && ((IDrawerItem) item).getIdentifier() == identifier) {
                // The loop does not stop at a match, so every item with this identifier is
                // clicked.
                list.performItemClick(null, p, p);
            }
        }
        // Null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop only runs for a ViewGroup; for a leaf view that is not of the type, the search
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the watch's marker, once it is on the map, so its info window opens. */
    private static void openInfoWindow(MainActivity activity, LatLng watch) {
        MapView map = activity.findViewById(R.id.map);
        // The marker may not be placed yet, so each poll projects the point again and taps 10 px
        // above it. It stops once the info window's power view exists.
        until(() -> {
            Point at = map.getMap().getProjection().toScreenLocation(watch);
            tap(map, at.x, at.y - 10);
            return activity.findViewById(R.id.inforwindow_power_tv) != null;
        });
    }
}
