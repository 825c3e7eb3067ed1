/*
 * Walks the app's main user jobs from the home screen against the shared AppTestRunner.SERVER:
 * binding watches, the child's space and its reminders, the watch manager, the profile editor, the
 * steps chart, the watch settings and the upgrade. Each test logs in by SMS and binds a watch
 * through AppServerManager as the app's screens do, opens MainActivity and waits for its sync into
 * SqliteHelper. It then presses through the screens, building each started activity from the
 * intent Robolectric recorded. Results are checked in the views, the local database and what the
 * server stores or received, with call() and until() keeping the main looper's clock moving while
 * they poll.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.AppTestRunner.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.github.mikephil.charting.charts.BarChart;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.obrino.library.zxing.android.CaptureActivity;
import com.zalvazo.childrenwatch.common.*;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.net.*;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.utils.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The jobs of issue 10, each from its start on the home screen, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class WatchJobsTest {
    /**
     * Set before each test; every helper reads the application through it.
     */
    private AppApplication app;
    /**
     * The app's local database; tests read it to see what screens saved after syncing or
     * submitting.
     */
    private SqliteHelper db;
    /**
     * JUnit makes a new instance for each test, so each test gets its own watch serial and user
     * number, and records that other tests left on the shared server do not collide with them.
     */
    private final String sn = "SN" + System.nanoTime(), phone = number("139");

    @Before
    public void app() {
        app = (AppApplication) RuntimeEnvironment.getApplication();
        db = SqliteHelper.getInstance(app);
    }

    /** The home screen's upgrade check runs 8 s after it opens: in this test. */
    private static String number(String prefix) {
        // Microseconds modulo 10^8 give up to eight digits after the prefix: a remainder of
        // 12345678 with "139" yields 13912345678, while a smaller remainder gives a shorter
        // number.
        return prefix + (System.nanoTime() / 1000 % 100000000L);
    }

    static class Cb implements AppServerManager.PostDataCallback {
        /**
         * The callback's last success or error object; call() waits until either one is set.
         */
        Object ok, err;
        public void PostDataSucc(Object o) { ok = o; }
        public void PostDataError(Object o) { err = o; }
    }

    private AppServerManager server() {
        return AppServerManager.getInstance(app);
    }

    private Cb call(Consumer<Cb> request) {
        Cb cb = new Cb();
        request.accept(cb);
        // One of the two fields must be set for the wait to end.
        until(() -> cb.ok != null || cb.err != null);
        return cb;
    }

    private static int code(Cb cb) {
        // Only for successful calls: ok is null after an error, and getResultCode on it then
        // throws NullPointerException.
        return ((ServerResultInfo) cb.ok).getResultCode();
    }

    /** Waits for the server while the phone's clock runs on (animations, delayed messages). */
    private static void until(BooleanSupplier done) {
        Await.until(() -> {
            // Each poll advances the main looper by 100 ms so delayed messages and animations run;
            // a screen waiting on a posted callback would otherwise never update.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    private String string(int id) {
        return app.getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in by SMS code, as the login screen does. */
    private void login(String who) {
        DataEncryption key = DataEncryption.getInstance(app);
        Await.until(() -> key.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        // Verify type 1 makes the server send a code to the number, which the login then reads
        // back from SERVER.
        call(cb -> server().smsVerify(cb, who, 1));
        assertNotNull(call(cb -> server().userLogin(who, SERVER.lastSmsCode(who), cb)).ok);
    }

    /** Binds a watch as the add-watch wizard does, with the watch's code when it has an administrator. */
    private void bind(String watch) {
        SERVER.addWatch(watch);
        BabyInfo baby = new BabyInfo();
        if (code(call(cb -> server().deviceCheck(cb, watch))) == 1) baby.setVertifyCode(SERVER.lastWatchCode(watch));
        baby.setUid(server().getUserId());
        baby.setSn(watch);
        baby.setRelative("dad");
        baby.setUserName("Tom");
        baby.setBornDate("2018");
        baby.setHeight(1.17f);
        baby.setWeight(21);
        baby.setSex(BabyInfo.SEX_BOY);
        // The profile values set here are what later checks read back, for example height 1.17
        // shown as 117 with its unit; result code 0 means bound.
        assertEquals(0, code(call(cb -> server().bindUpdateWath(cb, baby))));
    }

    /** The user `who` with sn, which has reported, on the home screen once it has synced. */
    private MainActivity home(String who) {
        login(who);
        bind(sn);
        // A reported position gives the watch a state record, which the home screen's sync must
        // store before the wait below ends.
        SERVER.watchPosition(sn, 39.9, 116.4, 1, "School");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> db.getBabyInfoBySn(sn) != null && db.getWatchStatesBySn(sn) != null);
        return main;
    }

    private WatchSettingActivity settings() throws Exception {
        // Home, then the child's space, then its settings screen.
        return open(open(home(phone), R.id.action_bar_watch), R.id.setting_layout);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> build(Intent intent) throws Exception {
        // The class comes from the intent's component name; the unchecked cast leaves it to the
        // caller to name the right activity type.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        // Consumes the intent the click started and sets that activity up through resume; a click
        // that starts nothing makes this throw.
        return WatchJobsTest.<T>build(shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each click is matched with
        // the screen it started.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void opens(Activity from, int[] buttons, Class<?>... screens) {
        // Buttons and screens are paired by index, and each click must start its own screen before
        // the next click.
        for (int i = 0; i < buttons.length; i++) {
            from.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(from));
        }
    }

    /** Runs the screen `from` started for a result through `act`, and hands its result back. */
    private static void forResult(Activity from, Consumer<Activity> act) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity screen = build(request.intent).setup().get();
        act.accept(screen);
        // act must close the screen itself, for example with the toolbar's left view;
        // receiveResult then delivers its result code and data to from's onActivityResult.
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void drag(View ruler) {
        for (int i = 0; i <= 5; i++) {
            // Six events 20 ms apart (down, four moves, up) with x going 100, 88, 76, 64, 52, 40:
            // a 60 px drag to the left.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ruler.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 100 - i * 12, 20, 0));
        }
    }

    private static ListView list(View v) {
        // Depth-first, returning the first ListView found; on a window's decor view that is
        // whichever list comes first in the tree.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static int rows(ListView list) {
        // Counts only data rows: 12 adapter items with one header and one footer give 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    private static <T> T row(ListView list, int i) {
        // Positions count from the first data row; the unchecked cast fails at the caller if the
        // item is of another type.
        return (T) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
    }

    private static View rowView(ListView list, int i, int id) {
        // A fresh row view built with nothing to reuse, so it is not the one on screen, though
        // clicks on it reach the listeners the adapter binds for that position.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(id);
    }

    private void addRemind(String des, File audio) {
        RemindData remind = new RemindData();
        remind.setDes(des);
        remind.setMode("study");
        // One hour ahead and repeating daily, so each reminder stays current while the test runs.
        remind.setTime(System.currentTimeMillis() + 3600000);
        remind.setRepeatMode(new RemindRepeatMode(RemindRepeatMode.EVERY_DAY));
        String json = new PushMessage().getRemindString(server().getUserId(), sn, remind);
        assertNotNull(call(cb -> server().sendPushMessage(cb, AppServerManager.UCLOUD_WATCH_SET_REMIND_PATH, json,
                audio == null ? null : audio.getPath())).ok);
    }

    @Test
    public void babySpaceShowsTheProfileAndPagesPlaysAndDeletesReminds() throws Exception {
        MainActivity main = home(phone);
        File audio = new File(app.getCacheDir(), "r.amr");
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        // Eleven reminders in all, one of them with a voice, which fills more than the first page
        // of ten rows.
        addRemind("Piano", audio);
        for (int i = 0; i < 10; i++) addRemind("Swim", null);
        main.findViewById(R.id.action_bar_watch).performClick();
        ActivityController<BabySpaceActivity> c = build(shadowOf(main).getNextStartedActivity());
        BabySpaceActivity space = c.setup().get();
        assertEquals("Tom", text(space, R.id.watch_relative_tv));
        assertEquals("117" + string(R.string.baby_space_info_height_unit), text(space, R.id.baby_height_tv));
        ListView list = list(space.findViewById(R.id.pull_refresh_list));
        until(() -> rows(list) == 10);
        ((PullToRefreshListView) space.findViewById(R.id.pull_refresh_list)).setRefreshing(); // pulled at the end
        // The pull loads the next page, bringing in the eleventh reminder.
        until(() -> rows(list) == 11);
        RemindData piano = row(list, 0);
        assertEquals("Piano", piano.getDes());
        // The row's audio URL needs media info before the shadow player can play it; a playing
        // voice shows as an animation in the row's icon.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(piano.getAudio()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView voice = (ImageView) rowView(list, 0, R.id.iv_voice);
        voice.performClick();
        until(() -> voice.getDrawable() instanceof AnimationDrawable);
        // Coming back to the screen reloads from the first page, so the rows drop back to ten,
        // each with a server id.
        c.pause().stop().restart().start().resume(); // back on the screen: from the first page again
        until(() -> rows(list) == 10 && ((RemindData) row(list, 0)).getId() != null);
        rowView(list, 1, R.id.delete).performClick();
        until(() -> ShadowToast.showedToast(string(R.string.remind_setting_delete_success)));
        // The row leaves the list and the server, which now holds ten of the eleven.
        assertEquals(9, rows(list));
        assertEquals(10, ((RemindDatasList) call(cb -> server().getReminds(AppServerManager.UCLOUD_WATCH_GET_REMINDS_PATH, cb, sn)).ok).getReminds().size());
        opens(space, new int[] {R.id.message_layout, R.id.bluetooth_layout, R.id.setting_layout, R.id.baby_info_set_layout, R.id.remind_add_button},
                RichMessageActivity.class, SecurityZonesActivity.class, WatchSettingActivity.class, BabyInfoEditActivity.class, RemindActivity.class);
    }

    @Test
    public void babySpaceChangesTheChildsPicture() throws Exception {
        BabySpaceActivity space = open(home(phone), R.id.action_bar_watch);
        space.findViewById(R.id.drawer_user_headericon).performClick();
        space.findViewById(R.id.head_portrait_dialog_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(space).getNextStartedActivityForResult();
        // The album choice asks the system for content with ACTION_GET_CONTENT; the test answers
        // with the file URI of a small PNG it wrote.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(space).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo goes to a clip screen that returns a result; its OK button uploads the
        // picture.
        forResult(space, clip -> clip.findViewById(R.id.clip_image_ok).performClick());
        // The stored icon becomes an http URL once the upload returns, and the concerned watch
        // then shows the same picture.
        until(() -> String.valueOf(db.getBabyInfoBySn(sn).getHeadIcon()).startsWith("http"));
        assertEquals(db.getBabyInfoBySn(sn).getHeadIcon(), db.getConcernedWatchBySn(sn).getBabyIcon());
    }

    /** The watch manager, as the home screen's drawer opens it. */
    private ActivityController<WatchManagerActivity> manager(MainActivity main) throws Exception {
        ListView drawer = list(main.getWindow().getDecorView());
        // The drawer's list holds IDrawerItem entries, and the one with identifier 1 opens the
        // watch manager; the controller is returned before setup so the test can drive its
        // lifecycle.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (drawer.getAdapter().getItem(i) instanceof IDrawerItem && ((IDrawerItem) drawer.getAdapter().getItem(i)).getIdentifier() == 1)
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        return build(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void watchManagerSelectsHandsOnUnbindsAndAdds() throws Exception {
        String other = "SN" + System.nanoTime(), guardian = number("138");
        // phone binds sn first and so administers it, guardian binds the same watch second, and
        // phone also binds other.
        login(phone);
        bind(sn);
        login(guardian);
        bind(sn);
        login(phone);
        bind(other);
        ActivityController<WatchManagerActivity> c = manager(home(phone));
        WatchManagerActivity manager = c.setup().get();
        ListView list = list(manager.findViewById(R.id.pull_refresh_list));
        until(() -> rows(list) == 2);
        // The two rows come in no fixed order, so the index of sn is found first.
        int mine = sn.equals(((WatchInfo) row(list, 0)).getWatchSn()) ? 0 : 1;
        rowView(list, 1 - mine, R.id.item_info_layout).performClick();
        // Tapping the other watch's row makes it the concerned watch.
        assertEquals(other, db.getConcernedWatchByUid().getWatchSn());
        c.pause().stop(); // the list keeps its hidden first row, which a scroll later recycles
        View hidden = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        c.restart().start().resume();
        until(() -> rows(list) == 2);
        // Building row 1 into the saved view of row 0 must leave it visible, whatever state the
        // reused view was in.
        assertEquals(View.VISIBLE, list.getAdapter().getView(list.getHeaderViewsCount() + 1, hidden, list).getVisibility());
        rowView(list, mine, R.id.delete).performClick(); // its administrator, with another guardian
        until(() -> manager.findViewById(R.id.guardian_laout) != null);
        // As administrator with another guardian, unbinding first asks who takes over and lists
        // that guardian's number.
        assertEquals(guardian, text(manager, R.id.guardian_telephone));
        manager.findViewById(R.id.guardian_laout).performClick();
        manager.findViewById(R.id.dialog_confirm_button).performClick();
        until(() -> ShadowToast.showedToast(string(R.string.watch_device_manager_unbind_succ)));
        assertTrue(db.getWatchByUid().getWatchs().stream().noneMatch(w -> sn.equals(w.getWatchSn())));
        List<GuardianInfo> left = ((GuardianList) call(cb -> server().getGuardians(cb, sn, "2")).ok).getGuardians();
        // One guardian is left on the server, now with role 1.
        assertEquals(1, left.size());
        assertEquals(1, left.get(0).getRole());
        until(() -> rows(list) == 1);
        manager.findViewById(R.id.toolbar_right_action).performClick();
        Intent add = shadowOf(manager).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), add.getComponent().getClassName());
        // The toolbar action opens the scanner in add mode 2.
        assertEquals(2, add.getIntExtra("watch_add_mode", 0));
    }

    @Test
    public void aRowTappedRightAfterAnUnbindIsAlreadyGone() throws Exception {
        String other = "SN" + System.nanoTime();
        login(phone);
        bind(sn);
        bind(other);
        WatchManagerActivity manager = manager(home(phone)).setup().get();
        ListView list = list(manager.findViewById(R.id.pull_refresh_list));
        until(() -> rows(list) == 2);
        // getChildAt counts only visible children, so the first visible position is subtracted;
        // the tap height is one pixel below the second row's top, taken before the unbind.
        int y = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition()).getTop() + 1;
        rowView(list, other.equals(((WatchInfo) row(list, 0)).getWatchSn()) ? 0 : 1, R.id.delete).performClick(); // its only guardian
        until(() -> ShadowToast.showedToast(string(R.string.watch_device_manager_unbind_succ)));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap before the list reloads
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        until(() -> rows(list) == 1);
    }

    @Test
    public void babyProfileEditorsAndSubmitUpdateServerAndWatch() throws Exception {
        // The profile editor is reached from the child's space.
        BabyInfoEditActivity edit = open(open(home(phone), R.id.action_bar_watch), R.id.baby_info_set_layout);
        assertEquals("117" + string(R.string.baby_space_info_height_unit), text(edit, R.id.baby_info_height_value));
        edit.findViewById(R.id.baby_info_name).performClick();
        // Each editor hands its value back as a result, and the toolbar's left view closes it.
        forResult(edit, name -> {
            ((EditText) name.findViewById(R.id.telephone_edit)).setText("Max");
            name.findViewById(R.id.toolbar_left_view).performClick();
        });
        edit.findViewById(R.id.baby_info_sex).performClick();
        forResult(edit, sex -> {
            sex.findViewById(R.id.girl).performClick();
            sex.findViewById(R.id.toolbar_left_view).performClick();
        });
        int[] rows = {R.id.baby_info_born_date, R.id.baby_info_height, R.id.baby_info_weight};
        int[] values = {R.id.child_birth_date_value_tv, R.id.child_height_value_tv, R.id.child_weight_value_tv};
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            edit.findViewById(rows[i]).performClick();
            forResult(edit, ruler -> {
                // Only the year and weight rulers are dragged, so the height ruler must still show
                // the bound 1.17 and the year must move off 2018.
                if (n != 1) drag(ruler.findViewById(R.id.child_weight_scrollview)); // the year and weight rulers
                shown[n] = text(ruler, values[n]);
                ruler.findViewById(R.id.toolbar_left_view).performClick();
            });
        }
        assertEquals("1.17", shown[1]);
        assertNotEquals("2018", shown[0]);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        assertTrue(ShadowToast.showedToast(string(R.string.baby_info_update_success)));
        for (BabyInfo b : new BabyInfo[] {db.getBabyInfoBySn(sn), (BabyInfo) call(cb -> server().getWatchBasicInfo(cb, sn)).ok}) {
            assertEquals("Max", b.getUserName());
            assertEquals(BabyInfo.SEX_GIRL, b.getSex());
            assertEquals(shown[0], b.getBornDate());
            // Height is compared in hundredths, so "1.17" and 1.17f both round to 117; weight is
            // compared as a whole number.
            assertEquals(Math.round(Float.parseFloat(shown[1]) * 100), Math.round(b.getHeight() * 100));
            assertEquals(Integer.parseInt(shown[2]), (int) b.getWeight());
        }
        // The new name also becomes the watch's name in the concerned-watch record.
        assertEquals("Max", db.getConcernedWatchBySn(sn).getWatchName());
    }

    @Test
    public void aProfileSubmittedAgainAfterAFailureKeepsTheChildsPicture() throws Exception {
        login(phone);
        WatchInfo watch = new WatchInfo();
        watch.setWatchSn(sn);
        watch.setRole(1);
        // The watch is stored locally with role 1 but is not yet on the server, so the first
        // submit ends with the fail toast.
        db.insertWatch(watch);
        BabyInfo baby = new BabyInfo();
        baby.setSn(sn);
        baby.setUid(server().getUserId());
        baby.setUserName("Tom");
        baby.setBornDate("2018");
        baby.setHeadIcon("http://pictures/tom.png");
        BabyInfoEditActivity edit = Robolectric.buildActivity(BabyInfoEditActivity.class, new Intent()
                .putExtra(AppUtils.BABY_INFO_KEY, baby).putExtra(AppUtils.WATCH_INFO_KEY, watch)).setup().get();
        edit.findViewById(R.id.baby_info_name).performClick();
        forResult(edit, name -> {
            ((EditText) name.findViewById(R.id.telephone_edit)).setText("Max");
            name.findViewById(R.id.toolbar_left_view).performClick();
        });
        edit.findViewById(R.id.toolbar_right_action).performClick(); // the server does not know the watch yet
        until(() -> ShadowToast.showedToast(string(R.string.baby_info_update_fail)));
        SERVER.addWatch(sn);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        assertEquals("Max", db.getBabyInfoBySn(sn).getUserName());
        // The retry keeps the head icon the profile arrived with.
        assertEquals("http://pictures/tom.png", db.getBabyInfoBySn(sn).getHeadIcon());
    }

    @Test
    public void aGuardianMayNotEditTheProfile() throws Exception {
        login(phone);
        bind(sn);
        // A second user binds sn after phone, so that user is not its administrator.
        BabyInfoEditActivity edit = open(open(home(number("137")), R.id.action_bar_watch), R.id.baby_info_set_layout);
        for (int id : new int[] {R.id.baby_info_name, R.id.baby_info_sex, R.id.baby_info_height}) {
            edit.findViewById(id).performClick();
            assertEquals(string(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
            // Each guarded row only shows the denial toast and starts no editor.
            assertNull(shadowOf(edit).getNextStartedActivity());
        }
    }

    @Test
    public void stepsOfTwoWeeksAsBarsWithTodaysRank() throws Exception {
        String other = "SN" + System.nanoTime();
        SERVER.addWatch(sn);
        SERVER.addWatch(other);
        // sn logs 5000 steps a day for 14 days, except 2 three days ago and 9999999 today; other
        // logs 10 today and 9000 three days ago, so sn ranks first today and last three days ago.
        for (int day = 13; day >= 0; day--) SERVER.watchSteps(sn, TimeUtils.getLastDays(day, "yyyy-MM-dd"), day == 0 ? 9999999 : day == 3 ? 2 : 5000, 3, 150);
        for (int day : new int[] {0, 3}) SERVER.watchSteps(other, TimeUtils.getLastDays(day, "yyyy-MM-dd"), day == 0 ? 10 : 9000, 0, 0);
        BabySportActivity sport = open(home(phone), R.id.bottom_action_step);
        BarChart chart = sport.findViewById(R.id.step_bar_chart);
        ImageView medal = sport.findViewById(R.id.title);
        until(() -> chart.getData() != null);
        // Fourteen bars, one for each day.
        assertEquals(14, chart.getData().getXVals().size());
        assertEquals("9999999", text(sport, R.id.tv_total_steps));
        assertEquals(String.format(string(R.string.baby_sport_today_steps_rank), "100%"), text(sport, R.id.tv_rank));
        assertEquals(R.drawable.icon_baby_jin, shadowOf(medal.getDrawable()).getCreatedFromResId());
        // 10.5 / 14 of the width is the middle of the eleventh of fourteen equal slots; an
        // ACTION_UP there selects that bar.
        float x = chart.getWidth() * 10.5f / 14; // the bar of three days ago
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        assertEquals("2", text(sport, R.id.tv_total_steps));
        // The selected day's total, rank and medal replace today's, and the time line gets the
        // prefix for a chosen day.
        assertEquals(String.format(string(R.string.baby_sport_today_steps_rank), "0%"), text(sport, R.id.tv_rank));
        assertTrue(text(sport, R.id.tv_time).startsWith(string(R.string.baby_sport_time_steps_prefix)));
        assertEquals(R.drawable.icon_baby_tong, shadowOf(medal.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watchSettingsSendModesQueryTheBalanceAndOpenTheirScreens() throws Exception {
        WatchSettingActivity set = settings();
        set.findViewById(R.id.gps_mode_tracking).performClick();
        until(() -> db.getWatchStatesBySn(sn).getGpsWorkMode() == 2);
        set.findViewById(R.id.work_mode_voice).performClick();
        until(() -> db.getWatchStatesBySn(sn).getWorkMode() == 1);
        set.findViewById(R.id.sport_toggle_button).performClick();
        until(() -> db.getWatchStatesBySn(sn).getSportSensor() == 1);
        List<String> sent = SERVER.commands(sn);
        // The sport toggle's command also carries the modes set before it, RUNMODE 2 and CALLMODEL
        // 1.
        assertTrue(sent.get(sent.size() - 1).contains("\"RUNMODE\":2,\"CALLMODEL\":1"));
        assertTrue(ShadowToast.showedToast(string(R.string.watch_update_commit_success)));
        set.findViewById(R.id.recharge_button).performClick();
        until(() -> ShadowToast.showedToast(string(R.string.watch_balance_enquiry_success)));
        // The balance query reaches the watch as this SMS command.
        assertTrue(SERVER.commands(sn).contains("doSMSCMD 1"));
        opens(set, new int[] {R.id.baby_alarm_set_layout, R.id.baby_anti_disturb_layout, R.id.app_help_layout, R.id.feedback_layout, R.id.bind_watch_layout},
                BabyAlarmActivity.class, BabyDisturbActivity.class, HelpActivity.class, FeedbackActivity.class, CaptureActivity.class);
    }

    @Test
    public void aRefusedModeIsUndoneAndNotSentAgain() throws Exception {
        WatchSettingActivity set = settings();
        // Unbinding this user on the server makes the server refuse the next mode change.
        call(cb -> server().unbindWatch(cb, sn)); // unbound on another phone: the server refuses this user
        set.findViewById(R.id.gps_mode_tracking).performClick();
        // The refused mode reverts to normal in the view, and the server's refusal text is shown
        // as a toast.
        until(() -> ((RadioGroup) set.findViewById(R.id.gps_mode_group)).getCheckedRadioButtonId() == R.id.gps_mode_normal);
        assertEquals("not bound to this watch", ShadowToast.getTextOfLatestToast());
        bind(sn);
        set.findViewById(R.id.sport_toggle_button).performClick();
        until(() -> db.getWatchStatesBySn(sn).getSportSensor() == 1);
        // After rebinding, the stored GPS mode is still 0 and the next command carries RUNMODE 0,
        // not the refused mode.
        assertEquals(0, db.getWatchStatesBySn(sn).getGpsWorkMode());
        List<String> sent = SERVER.commands(sn);
        assertTrue(sent.get(sent.size() - 1).contains("\"RUNMODE\":0"));
    }

    @Test
    public void simNumberIsSavedForTheWatchAndItsContactButABadOneIsNotOffered() throws Exception {
        // Registers the contacts provider class from ContactsManagerTest so saving can add the
        // contact.
        Robolectric.setupContentProvider(ContactsManagerTest.Contacts.class, android.provider.ContactsContract.AUTHORITY);
        WatchSimSetActivity sim = open(settings(), R.id.watch_sim_view);
        EditText number = sim.findViewById(R.id.telephone_edit);
        View save = sim.findViewById(R.id.toolbar_right_action);
        number.setText("1381234");
        // A seven-digit number hides the save action; eleven digits show it.
        assertEquals(View.GONE, save.getVisibility());
        number.setText("13812345678");
        save.performClick();
        until(sim::isFinishing);
        assertEquals("13812345678", db.getConcernedWatchBySn(sn).getWatchTelephone());
        assertEquals("13812345678", db.getBabyInfoBySn(sn).getPhone());
        assertEquals("13812345678", ((BabyInfo) call(cb -> server().getWatchBasicInfo(cb, sn)).ok).getPhone());
        try (Cursor contact = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID}, null,
                new String[] {Phone.CONTENT_ITEM_TYPE, "13812345678"}, null)) {
            // The saved number appears in exactly one contact data row.
            assertEquals(1, contact.getCount());
        }
    }

    @Test
    public void feedbackIsSentButEmptyTextAndABadNumberAreRefused() throws Exception {
        FeedbackActivity feedback = open(settings(), R.id.feedback_layout);
        EditText message = feedback.findViewById(R.id.feedback_edit), contact = feedback.findViewById(R.id.feedback_edit_contact);
        View send = feedback.findViewById(R.id.toolbar_right_action);
        send.performClick();
        assertEquals(string(R.string.feedback_commit_noinfo), ShadowToast.getTextOfLatestToast());
        message.setText("Battery lasts " + sn);
        contact.setText("12345");
        send.performClick();
        // The checks run in order: an empty message first, then a contact that is not a phone
        // number.
        assertEquals(string(R.string.feedback_commit_nophone), ShadowToast.getTextOfLatestToast());
        contact.setText("13812345678");
        send.performClick();
        until(() -> ShadowToast.showedToast(string(R.string.feedback_ok)));
        // The shared server keeps feedback from other tests, so this one is found by the serial at
        // the end of its message.
        Map<String, String> got = SERVER.feedback().stream().filter(m -> m.get("Message").endsWith(sn)).findFirst().get();
        assertEquals("13812345678", got.get("ContactWay"));
        assertEquals(sn, got.get("sn"));
    }

    @Test
    public void helpShowsTheBundledPageWhenTheSiteCannotBeReached() throws Exception {
        WebView web = ((HelpActivity) open(settings(), R.id.app_help_layout)).findViewById(R.id.help_webview);
        String site = shadowOf(web).getLastLoadedUrl();
        // A host lookup error on the site's URL must make the view load the bundled help page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", site);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        // open throws if the asset is missing, so this confirms that the fallback page exists.
        app.getAssets().open("help.html").close(); // it is there
    }

    /** A newer release, its dialog answered and its package downloaded. */
    private File upgrade(WatchSettingActivity set, boolean signedLikeTheApp) throws Exception {
        byte[] apk = ("package " + sn).getBytes();
        // Version code 2 is above the code 1 that the app treats as newest, so the version row
        // offers the upgrade through GlobalDialog.
        SERVER.publishRelease(2, "V1.0.2", "Faster maps", apk);
        set.findViewById(R.id.version_layout).performClick();
        // peek leaves the intent queued for the getNextStartedActivity below.
        until(() -> shadowOf(set).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(set).getNextStartedActivity();
        assertEquals(GlobalDialog.class.getName(), dialog.getComponent().getClassName());
        build(dialog).setup();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) upgrade.findViewById(R.id.text_title)).getText().toString().endsWith("V1.0.2"));
        File file = new File(AppUtils.getFixedExternalCacheDir(app, "Upgrade"), "V1.0.2.apk");
        PackageInfo archive = new PackageInfo(), installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature("a1b2")};
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signedLikeTheApp ? "a1b2" : "c3d4")};
        // The installed app and the archive get signatures; only matching ones let the downloaded
        // package go on to install, as the two tests below show.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's card
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        upgrade.findViewById(R.id.button_left).performClick();
        // The loop sleeps without idling the main looper, so the notification is seen before the
        // looper runs the end of the download; until() then lets the download finish and the
        // notification clear.
        long end = System.currentTimeMillis() + 15000; // shown until the download ends on the main thread
        while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(string(R.string.upgrading), shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
        until(() -> shadowOf(notifications).size() == 0);
        // The downloaded file holds exactly the published bytes.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void aNewerVersionIsDownloadedWithItsNotificationAndInstalled() throws Exception {
        WatchSettingActivity set = settings();
        try {
            File file = upgrade(set, true);
            Intent install = shadowOf(set).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(file), install.getData());
        } finally {
            // Restores version code 1 on the shared server so later tests see no newer release.
            SERVER.publishRelease(1, "V1.0.1", "", new byte[0]);
        }
    }

    @Test
    public void theSameVersionIsTheNewestAndAPackageSignedByOthersIsNotInstalled() throws Exception {
        WatchSettingActivity set = settings();
        try {
            SERVER.publishRelease(1, "V1.0.1", "", new byte[0]);
            set.findViewById(R.id.version_layout).performClick();
            // With the app's own version published, the version row only reports that it is the
            // newest and starts nothing.
            until(() -> ShadowToast.showedToast(string(R.string.upgrade_newest)));
            assertNull(shadowOf(set).getNextStartedActivity());
            upgrade(set, false);
            // A package signed differently is downloaded but not installed: a download-fail toast
            // and no install screen.
            until(() -> ShadowToast.showedToast(string(R.string.upgrade_download_fail)));
            assertNull(shadowOf(set).getNextStartedActivity());
        } finally {
            SERVER.publishRelease(1, "V1.0.1", "", new byte[0]);
        }
    }
}
