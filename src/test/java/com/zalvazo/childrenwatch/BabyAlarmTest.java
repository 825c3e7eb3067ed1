/*
 * Drives the baby alarm screens end to end against the shared watch server and supplies the static
 * helpers that BabyDisturbTest imports. The helpers log in through the same SMS-code flow as the
 * login screen and open screens from the watch settings screen. They also wait on server answers
 * while advancing the main looper's clock. Each test checks both the JSON command the server
 * recorded for the watch and the phone alarms that Robolectric's AlarmManager shadow holds. Repeat
 * days form a seven-bit mask, as the tests' numbers show: bit 0 is Monday and bit 6 is Sunday, so
 * 127 means every day.
 */
package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.net.AlarmInfo;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.zalvazo.childrenwatch.view.WheelView.LoopView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import watchserver.WatchServer;

@RunWith(AppTestRunner.class)
public class BabyAlarmTest {
    static final WatchServer SERVER = AppTestRunner.SERVER;

    static AppApplication app() {
        return (AppApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in as the login screen does, with the code the server "sent by SMS". The phone's
     * alarm-task workers then run at once, so that none outlives its test.
     */
    static AppServerManager login(String phone) {
        // Applies to every AsyncTask the app starts after this point.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppApplication app = app();
        // Key generation runs in the background; login waits for its success status before the
        // first request.
        Await.until(() -> DataEncryption.getInstance(app).getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        AppServerManager asm = AppServerManager.getInstance(app);
        // No callback is given, so the code's arrival is detected by polling the server's record
        // of codes sent to this phone.
        asm.smsVerify(null, phone, 1);
        Await.until(() -> SERVER.lastSmsCode(phone) != null);
        // The callback's answers are not read; the login counts as done once the manager holds a
        // non-empty user id.
        asm.userLogin(phone, SERVER.lastSmsCode(phone), callback(new ArrayList<>()));
        Await.until(() -> !StringUtils.isEmpty(asm.getUserId()));
        return asm;
    }

    /**
     * Payloads are ignored; only the outcome is recorded, as the string ok or error.
     */
    static AppServerManager.PostDataCallback callback(List<Object> answers) {
        return new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object o) { answers.add("ok"); }
            public void PostDataError(Object o) { answers.add("error"); }
        };
    }

    /**
     * Registers the serial on the server as well as building the app-side WatchInfo.
     */
    static WatchInfo watch(String sn) {
        SERVER.addWatch(sn);
        WatchInfo watch = new WatchInfo();
        watch.setWatchSn(sn);
        watch.setWatchName("Lily");
        watch.setRole(1);
        return watch;
    }

    static BabyInfo baby(String sn) {
        BabyInfo baby = new BabyInfo();
        baby.setSn(sn);
        return baby;
    }

    /** Opens a row of the watch settings screen (as the child's space opens it) and the screen it starts. */
    static <T extends Activity> ActivityController<T> fromSettings(Class<T> screen, int row, String sn) {
        // The settings screen is given both the baby and the watch extras.
        Intent intent = new Intent().putExtra(AppUtils.BABY_INFO_KEY, baby(sn)).putExtra(AppUtils.WATCH_INFO_KEY, watch(sn));
        WatchSettingActivity settings = Robolectric.buildActivity(WatchSettingActivity.class, intent).setup().get();
        settings.findViewById(row).performClick();
        // The row click only records an intent; the target screen is built from it here, as the
        // system would start it.
        ActivityController<T> c = Robolectric.buildActivity(screen, next(settings)).setup();
        settle();
        return c;
    }

    /**
     * Removes the intent from the shadow's queue, so a second call returns the next one, or null
     * when none is left.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Lets the screens' delayed messages (the list load 500 ms after resume) run. */
    static void settle() {
        // Advances the looper's clock by one second, running every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the server's answers while the screens' clock runs. */
    static void until(BooleanSupplier done) {
        Await.until(() -> {
            // Moving the clock 50 ms per poll lets delayed messages fire while the server's
            // threads answer in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** Whether a shown row of the screen's list has a text view with this text. */
    static boolean row(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the query, ignoring case; the check
        // below narrows this to an exact match on a shown view.
        a.findViewById(R.id.pull_refresh_list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(v -> v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    static String last(List<String> l) {
        return l.get(l.size() - 1);
    }

    /**
     * The greedy patterns pick the last "key": followed by digits. For {"MD":65,"CT":45000} and
     * key CT the result is 45000. The quote after the key keeps CT from matching CTSTART. A
     * missing key leaves the JSON unchanged, and parseLong then throws.
     */
    static long ms(String json, String key) {
        return Long.parseLong(json.replaceAll(".*\"" + key + "\":(\\d+).*", "$1"));
    }

    /**
     * Uses the default time zone.
     */
    static int field(long time, int f) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(f);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** Today at hh:mm. */
    static long today(int h, int m) {
        // Seconds and milliseconds keep their current values, so two calls made at different
        // moments can differ below the minute.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTimeInMillis();
    }

    static void addAlarm(AppServerManager asm, String sn, long time, int days, String name) {
        AlarmInfo a = new AlarmInfo();
        a.setTime(time);
        a.setMode(new AlarmRepeatMode(days));
        a.setAlarmName(name);
        // Sends the add command straight through the manager, bypassing the editor; days is the
        // repeat mask, 127 for every day or 0 for a one-off.
        send(asm, AppServerManager.UCLOUD_WATCH_ADD_ALARM_PATH, new PushMessage().getAlarmString(asm.getUserId(), sn, a), null);
    }

    static void send(AppServerManager asm, String path, String json, String file) {
        List<Object> got = new ArrayList<>();
        asm.sendPushMessage(callback(got), path, json, file);
        // Only an ok answer ends the wait; an error answer leaves it running until Await's 15
        // second timeout.
        Await.until(() -> got.contains("ok"));
    }

    /** The screen that a started, set up. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T opened(Activity a) throws Exception {
        Intent i = next(a);
        // Consumes the started intent and builds a screen of whatever class it names.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Picks the repeat days (rows of RepeatModeActivity, 0 Sunday) from an editor and comes back. */
    static void pickDays(Activity edit, int... rows) throws Exception {
        edit.findViewById(R.id.alarm_repeat_mode_layout).performClick();
        // Peeked rather than taken, so opened can still consume it and receiveResult gets the same
        // request intent back.
        Intent i = shadowOf(edit).peekNextStartedActivity();
        RepeatModeActivity repeat = opened(edit);
        // Row 0 is Sunday, so with the mask above rows 0 and 1 give 64 + 1 = 65.
        for (int row : rows) ((ListView) repeat.findViewById(R.id.list)).setItemChecked(row, true);
        repeat.onBackPressed();
        // Hands back whatever result RepeatModeActivity set when going back, as the system would
        // deliver it to the editor.
        shadowOf(edit).receiveResult(i, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
    }

    /**
     * The position is the wheel's index, not its shown value: in the first test, positions 1, 11
     * and 30 on the day, hour and minute wheels give a 12:30 clock.
     */
    static void wheel(Activity a, int id, int position) {
        ((LoopView) a.findViewById(id)).setPosition(position);
    }

    static void toasted(int text) {
        // Only the latest toast is compared.
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAnAlarmAtNoonWithDaysAndRemarkSendsClockAndSchedulesIt() throws Exception {
        login("13900001201");
        ActivityController<BabyAlarmActivity> list = fromSettings(BabyAlarmActivity.class, R.id.baby_alarm_set_layout, "SN1201");
        // The empty-list tip shows once the first load finds no alarms.
        until(() -> list.get().findViewById(R.id.load_tip).isShown());
        list.get().findViewById(R.id.electronic_fence_add_button).performClick();
        BabyAlarmEditActivity edit = opened(list.get());
        // Paused and stopped as when the editor covers the list; the restart below makes it load
        // again.
        list.pause().stop();
        wheel(edit, R.id.day_loopview, 1);
        wheel(edit, R.id.hour_loopview, 11);
        wheel(edit, R.id.min_loopview, 30);
        pickDays(edit, 0, 1);
        edit.findViewById(R.id.alarm_remark_layout).performClick();
        Intent remarkIntent = shadowOf(edit).peekNextStartedActivity();
        AlarmRemarkSetActivity remark = opened(edit);
        ((EditText) remark.findViewById(R.id.telephone_edit)).setText("lunch");
        remark.findViewById(R.id.toolbar_left_view).performClick();
        shadowOf(edit).receiveResult(remarkIntent, shadowOf(remark).getResultCode(), shadowOf(remark).getResultIntent());

        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        String clock = last(SERVER.commands("SN1201"));
        // MD 65 is Sunday (64) plus Monday (1); EV carries the remark.
        assertTrue(clock, clock.contains("\"ActionType\":\"Clock\"") && clock.contains("\"MD\":65") && clock.contains("\"EV\":\"lunch\""));
        long ct = ms(clock, "CT");
        assertEquals(12, field(ct, Calendar.HOUR_OF_DAY));
        assertEquals(30, field(ct, Calendar.MINUTE));

        list.restart().start().resume();
        until(() -> row(list.get(), "lunch"));
        // Exactly one phone alarm exists, for the new clock, and it lies in the future.
        until(() -> alarms().getScheduledAlarms().size() == 1);
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertEquals(12, field(at, Calendar.HOUR_OF_DAY));
        assertEquals(30, field(at, Calendar.MINUTE));
        assertTrue(at > System.currentTimeMillis());
    }

    @Test
    public void editAnUnnamedNoonAlarmThenDeleteIt() throws Exception {
        AppServerManager asm = login("13900001202");
        SERVER.addWatch("SN1202");
        // Added through the server, for every day and with no name, before the list first loads.
        addAlarm(asm, "SN1202", today(12, 5), 127, null);
        ActivityController<BabyAlarmActivity> list = fromSettings(BabyAlarmActivity.class, R.id.baby_alarm_set_layout, "SN1202");
        until(() -> alarms().getScheduledAlarms().size() == 1 && list.get().findViewById(R.id.load_tip).getVisibility() != View.VISIBLE);
        list.get().findViewById(R.id.item_info_layout).performClick();
        BabyAlarmEditActivity edit = opened(list.get());
        list.pause().stop();
        // For 12:05 the editor shows hour position 11 and day position 1, the same as the first
        // test's 12:30.
        assertEquals(11, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.hour_loopview)));
        assertEquals(1, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.day_loopview)));
        wheel(edit, R.id.min_loopview, 45);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        toasted(R.string.baby_alarm_update_success);
        long ct = ms(last(SERVER.commands("SN1202")), "CT");
        assertEquals(12, field(ct, Calendar.HOUR_OF_DAY));
        assertEquals(45, field(ct, Calendar.MINUTE));

        // The list reloads and the phone's alarm moves to the new time (the stored alarm has no name).
        list.restart().start().resume();
        until(() -> !alarms().getScheduledAlarms().isEmpty() && field(alarms().peekNextScheduledAlarm().getTriggerAtMs(), Calendar.MINUTE) == 45);
        assertEquals(1, alarms().getScheduledAlarms().size());

        list.get().findViewById(R.id.delete).performClick();
        // Deleting the only row also cancels its phone alarm.
        until(() -> alarms().getScheduledAlarms().isEmpty());
        toasted(R.string.baby_alarm_delete_success);
        assertTrue(list.get().findViewById(R.id.load_tip).isShown());
    }

    @Test
    public void alarmsAndRemindersRingRearmAndAreArmedAgainAfterReboot() {
        AppServerManager asm = login("13900001203");
        WatchInfo watch = watch("SN1203");
        // Today's bit in the mask. On a Wednesday DAY_OF_WEEK is 4 and (4 + 5) % 7 = 2, giving
        // value 4. On a Sunday (1 + 5) % 7 = 6 gives 64.
        int today = 1 << ((field(System.currentTimeMillis(), Calendar.DAY_OF_WEEK) + 5) % 7);
        // One hour ahead, so every first ring is still to come when scheduled.
        long soon = System.currentTimeMillis() + 3600_000;
        addAlarm(asm, "SN1203", soon, 127, "school");
        // Its phone alarm is still armed for today's time, but, as the checks below show, firing
        // it gives no notification.
        addAlarm(asm, "SN1203", soon, 127 & ~today, "weekend");
        // Mask 0: rings once and is not armed again after it rings.
        addAlarm(asm, "SN1203", soon, 0, "once");
        RemindData r = new RemindData();
        r.setTime(soon);
        r.setRepeatMode(new RemindRepeatMode(2));
        r.setDes("piano");
        r.setMode(app().getString(R.string.remind_setting_type_study));
        send(asm, AppServerManager.UCLOUD_WATCH_SET_REMIND_PATH, new PushMessage().getRemindString(asm.getUserId(), "SN1203", r), null);

        new AlarmTaskManager(app()).insertOrUpdateRemindItems(watch);
        // Three alarms plus the reminder make four phone alarms.
        until(() -> alarms().getScheduledAlarms().size() == 4);
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Copied because firing changes the shadow's list of scheduled alarms.
        for (ScheduledAlarm a : new ArrayList<>(alarms().getScheduledAlarms())) alarms().fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) texts.add(shadowOf(n).getContentText().toString());
        // Three notifications: the every-day-but-today alarm fires without one.
        assertEquals(texts.toString(), 3, texts.size());
        for (String name : new String[] {"school", "once", "piano"}) {
            assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("\"Lily\"") && t.contains("\"" + name + "\"")));
        }
        // The repeating alarms (the silent one too) ring again tomorrow, the reminder in a week.
        List<Integer> days = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) days.add(field(a.getTriggerAtMs(), Calendar.DAY_OF_YEAR));
        int tomorrow = field(System.currentTimeMillis() + 86400_000L, Calendar.DAY_OF_YEAR);
        List<Integer> want = new ArrayList<>(List.of(tomorrow, tomorrow, field(System.currentTimeMillis() + 7 * 86400_000L, Calendar.DAY_OF_YEAR)));
        want.sort(null);
        // Days are compared sorted, so the shadow's order of alarms does not matter.
        days.sort(null);
        assertEquals(want, days);

        // A reboot drops the phone's alarms; BOOT_COMPLETED arms them again.
        AlarmManager am = app().getSystemService(AlarmManager.class);
        for (ScheduledAlarm a : new ArrayList<>(alarms().getScheduledAlarms())) {
            // Both the alarm and its PendingIntent are cancelled, so the shadow holds none of them
            // before the broadcast.
            am.cancel(a.operation);
            a.operation.cancel();
        }
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Three again: the one-off alarm has already rung and is not armed again.
        until(() -> alarms().getScheduledAlarms().size() == 3);
    }
}
