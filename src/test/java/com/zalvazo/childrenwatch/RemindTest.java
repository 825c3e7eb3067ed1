/*
 * Drives the reminder screen and the reminder alarms from start to finish against the shared
 * SERVER, using helpers statically imported from BabyAlarmTest for login, sending, toasts and
 * waiting. Screen tests open RemindActivity with a watch extra and, when editing, a stored
 * RemindData. They then press its views and read back the commands the server recorded and the
 * audio it stores. A recording is made by holding the voice button while the system clock is
 * advanced, then writing known text into the recorder's file, so the downloaded audio can be
 * compared as a string. Alarm tests send reminders directly, let AlarmTaskManager arm them and
 * inspect the shadow AlarmManager.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.BabyAlarmTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import co.mobiwise.library.MusicPlayerView;

import com.zalvazo.childrenwatch.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.childrenwatch.common.RemindRepeatMode;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.net.RemindData;
import com.zalvazo.childrenwatch.net.RemindDatasList;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.service.AlarmTaskManager;
import com.zalvazo.childrenwatch.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class RemindTest {

    /** The reminder screen as the child's space opens it: a new one, or a row's reminder to edit. */
    private static RemindActivity remindScreen(String sn, RemindData edit) {
        Intent intent = new Intent().putExtra(AppUtils.WATCH_INFO_KEY, baby(sn));
        // Without the reminder extra the screen starts empty, as for a new reminder; with it the
        // screen fills its fields from that reminder, as the edit test checks.
        if (edit != null) intent.putExtra(AppUtils.REMIND_INFO_KEY, edit);
        // setup() runs the activity through create, start and resume, so its views exist and can
        // be clicked at once.
        return Robolectric.buildActivity(RemindActivity.class, intent).setup().get();
    }

    private static HandleAudioPlayerRecorder recorder(RemindActivity a) throws Exception {
        // Reads the private mRecorder field by reflection; renaming that field in RemindActivity
        // makes every test that records or plays throw NoSuchFieldException here.
        Field f = RemindActivity.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        return (HandleAudioPlayerRecorder) f.get(a);
    }

    /** Holds the voice button for the given seconds; what the microphone heard lands in the recorder's file. */
    private static void hold(RemindActivity a, int seconds, String voice) throws Exception {
        View mic = a.findViewById(R.id.remind_audio);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The press length is measured on the system clock, so advancing it between down and up is
        // what makes a one-second hold count as too short and a three-second hold as long enough.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // When the press left no file name, nothing is written; otherwise the file's contents are
        // replaced by the text, which voice() later compares with what the server serves.
        String file = recorder(a).getFileName();
        if (file != null) Files.write(new File(file).toPath(), voice.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, parent before children: the view itself is tested first, then each child
        // subtree in order, and the first match wins; null when nothing in the tree is of the
        // type.
        if (type.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The watch's first reminder on the server. */
    private static RemindData stored(AppServerManager asm, String sn) {
        // A one-element array lets the anonymous callback, which may only capture effectively
        // final locals, hand its result back to this method.
        RemindData[] got = new RemindData[1];
        asm.getReminds(AppServerManager.UCLOUD_WATCH_GET_REMINDS_PATH, new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object o) { got[0] = ((RemindDatasList) o).getReminds().get(0); }
            // An error leaves got[0] null, so the wait below ends only on a successful fetch.
            public void PostDataError(Object o) { }
        }, sn);
        Await.until(() -> got[0] != null);
        return got[0];
    }

    private static String voice(AppServerManager asm, String sn) throws Exception {
        // Downloads the stored reminder's audio URL and decodes the bytes as UTF-8, giving back
        // the text hold() wrote into the recorded file.
        return new String(new URL(stored(asm, sn).getAudio()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends a reminder for the watch as the reminder screen does. */
    private static void remind(AppServerManager asm, String sn, long time, int repeat, String des) {
        RemindData r = new RemindData();
        r.setTime(time);
        r.setRepeatMode(new RemindRepeatMode(repeat));
        r.setDes(des);
        // The mode is always the travel type string here, and the audio path passed to send is
        // null, so reminders made this way carry no voice.
        r.setMode(app().getString(R.string.remind_setting_type_travell));
        send(asm, AppServerManager.UCLOUD_WATCH_SET_REMIND_PATH, new PushMessage().getRemindString(asm.getUserId(), sn, r), null);
    }

    @Test
    public void newWeeklyReminderWithVoiceIsSentAfterEmptyTextAndTimeAreRefused() throws Exception {
        AppServerManager asm = login("13900001221");
        SERVER.addWatch("SN1221");
        RemindActivity remind = remindScreen("SN1221", null);
        View submit = remind.findViewById(R.id.toolbar_right_action);
        // Pressing submit with an empty title must only toast; the checks run title first, then
        // time, as the second toast shows.
        submit.performClick();
        toasted(R.string.remind_setting_des_empty);
        ((EditText) remind.findViewById(R.id.remind_title_et)).setText("piano lesson");
        submit.performClick();
        toasted(R.string.remind_setting_time_empty);

        // Chooses the study type, which the sent command's MODEL must carry later.
        remind.findViewById(R.id.study).performClick();
        remind.findViewById(R.id.remindtime_layout).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Tomorrow, so the picked time 07:15 lies in the future whatever the current hour.
        day.add(Calendar.DAY_OF_YEAR, 1);
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(7);
        time.setMinute(15);
        // The picker is an AlertDialog holding a DatePicker and a TimePicker, found by type in its
        // decor view; OK applies both, and settle() lets the result reach the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        remind.findViewById(R.id.remind_repeat_mode_layout).performClick();
        // Item index 2 of the repeat dialog is sent as MD 2, the weekly mode in the numbering the
        // alarm test below uses.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);

        // External storage starts unmounted, so this first hold is refused with the no-card toast
        // before any recording counts.
        hold(remind, 3, "no card");
        toasted(R.string.message_audio_record_no_sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hold(remind, 1, "too short");
        toasted(R.string.message_audio_record_too_short);
        assertFalse(remind.findViewById(R.id.remind_layout_play_layout).isShown());
        hold(remind, 3, "voice one");
        assertTrue(remind.findViewById(R.id.remind_layout_play_layout).isShown());
        // Recording only prepares the voice locally: no command may reach the watch before submit.
        assertTrue(SERVER.commands("SN1221").isEmpty());

        submit.performClick();
        until(remind::isFinishing);
        String cmd = last(SERVER.commands("SN1221"));
        assertTrue(cmd, cmd.contains("\"ActionType\":\"Remind\"") && cmd.contains("\"MD\":2") && cmd.contains("\"EV\":\"piano lesson\"")
                && cmd.contains("\"MODEL\":\"" + app().getString(R.string.remind_setting_type_study) + "\""));
        // CT is the reminder time in the command; tomorrow's day of the year with hour 7 and
        // minute 15 shows that both pickers were applied.
        long ct = ms(cmd, "CT");
        assertEquals(day.get(Calendar.DAY_OF_YEAR), field(ct, Calendar.DAY_OF_YEAR));
        assertEquals(7, field(ct, Calendar.HOUR_OF_DAY));
        assertEquals(15, field(ct, Calendar.MINUTE));
        // Only the last, accepted recording is uploaded.
        assertEquals("voice one", voice(asm, "SN1221"));
    }

    @Test
    public void editAReminderPlaysItsVoiceAndANewRecordingAloneIsSaved() throws Exception {
        AppServerManager asm = login("13900001222");
        SERVER.addWatch("SN1222");
        RemindData r = new RemindData();
        r.setTime(System.currentTimeMillis() + 86400_000L);
        r.setRepeatMode(new RemindRepeatMode(0));
        r.setDes("dentist");
        r.setMode(app().getString(R.string.remind_setting_type_travell));
        // The old voice is uploaded with the reminder so the stored copy has an audio URL to play.
        File voice = new File(app().getFilesDir(), "old.amr");
        Files.write(voice.toPath(), "old voice".getBytes(StandardCharsets.UTF_8));
        send(asm, AppServerManager.UCLOUD_WATCH_SET_REMIND_PATH, new PushMessage().getRemindString(asm.getUserId(), "SN1222", r), voice.getPath());
        RemindData stored = stored(asm, "SN1222");
        String oldUrl = stored.getAudio();
        // Registers a 3000 ms clip for that URL so the shadow MediaPlayer can prepare and play it;
        // a source without media info cannot be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(oldUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));

        RemindActivity remind = remindScreen("SN1222", stored);
        assertEquals("dentist", ((EditText) remind.findViewById(R.id.remind_title_et)).getText().toString());
        assertTrue(remind.findViewById(R.id.remind_layout_play_layout).isShown());
        HandleAudioPlayerRecorder player = recorder(remind);
        // Playback starts asynchronously, so the test waits for isPlaying, then checks that the
        // source was the server copy and that the player view spins.
        remind.findViewById(R.id.mpv).performClick();
        until(player::isPlaying);
        assertEquals(oldUrl, player.getPreUrl());
        assertTrue(((MusicPlayerView) remind.findViewById(R.id.mpv)).isRotating());

        // Re-record is pressed before storage is mounted; the mount only has to be in place for
        // the hold itself.
        remind.findViewById(R.id.rerecord_button).performClick();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        hold(remind, 4, "new voice");
        // The new local file also needs media info, 4000 ms here, before the player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder(remind).getFileName()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        remind.findViewById(R.id.mpv).performClick();
        until(player::isPlaying);
        // After re-recording, the play button plays the local file instead of the old URL.
        assertEquals(recorder(remind).getFileName(), player.getPreUrl());
        int sent = SERVER.commands("SN1222").size();
        remind.findViewById(R.id.toolbar_right_action).performClick();
        until(remind::isFinishing);
        toasted(R.string.remind_setting_update_success);
        // Exactly one command for the edit, and the stored voice is the new recording, not the old
        // one.
        assertEquals(sent + 1, SERVER.commands("SN1222").size());
        assertEquals("new voice", voice(asm, "SN1222"));
    }

    @Test
    public void onceOnlyRemindersNextYearAreArmedForTheirOwnDates() {
        AppServerManager asm = login("13900001223");
        WatchInfo watch = watch("SN1223");
        Calendar trip = Calendar.getInstance();
        // 1 January of next year at 23:59:00.000, a once-only time plainly in the future.
        trip.set(trip.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 23, 59, 0);
        trip.set(Calendar.MILLISECOND, 0);
        // Today's date next year at the start of this hour: the same day of the year, at an hour not later than now.
        Calendar sameDay = Calendar.getInstance();
        sameDay.add(Calendar.YEAR, 1);
        sameDay.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        sameDay.set(Calendar.MINUTE, 0);
        sameDay.set(Calendar.SECOND, 0);
        sameDay.set(Calendar.MILLISECOND, 0);
        remind(asm, "SN1223", trip.getTimeInMillis(), 0, "Trip to the zoo");
        remind(asm, "SN1223", sameDay.getTimeInMillis(), 0, "Birthday party");
        // Arming reads the watch's reminders from the server asynchronously, hence the wait for
        // two alarms.
        new AlarmTaskManager(app()).insertOrUpdateRemindItems(watch); // as the main screen does
        until(() -> alarms().getScheduledAlarms().size() == 2);
        Set<Long> at = new HashSet<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) at.add(a.getTriggerAtMs());
        // Once-only reminders must trigger at exactly their own times, milliseconds included.
        assertEquals(Set.of(trip.getTimeInMillis(), sameDay.getTimeInMillis()), at);
    }

    @Test
    public void repeatingRemindersSetInEarlierPeriodsAreArmedForTheirNextTurn() {
        AppServerManager asm = login("13900001224");
        WatchInfo watch = watch("SN1224");
        long now = System.currentTimeMillis(), day = 86400_000L;
        // Daily and yearly ones set last year, a weekly one three weeks ago, a monthly one ten weeks ago.
        long[] ago = {400, 21, 70, 400};
        // Repeat codes 1 to 4 take ago[0..3], each set one hour earlier still; for repeat 2 the
        // time is now minus 21 days minus one hour.
        for (int repeat = 1; repeat <= 4; repeat++) remind(asm, "SN1224", now - ago[repeat - 1] * day - 3600_000L, repeat, "turn " + repeat);
        new AlarmTaskManager(app()).insertOrUpdateRemindItems(watch);
        until(() -> alarms().getScheduledAlarms().size() == 4);
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Each repeating reminder must move to an occurrence after now and within 366 days, a
            // leap year, whatever its period.
            assertTrue(a.getTriggerAtMs() > now && a.getTriggerAtMs() < now + 366 * day);
        }
    }

    @Test
    public void aSaveAfterAFailedUpdateSendsTheEditAgain() throws Exception {
        AppServerManager asm = login("13900001225");
        SERVER.addWatch("SN1225");
        remind(asm, "SN1225", System.currentTimeMillis() + 86400_000L, 0, "dentist");
        RemindData stored = stored(asm, "SN1225");
        List<Object> got = new ArrayList<>();
        // Deleting it on the server makes the screen's later update of this reminder fail.
        asm.deleteReminds(callback(got), "SN1225", stored.getId()); // another guardian deletes it meanwhile
        Await.until(() -> got.contains("ok"));

        RemindActivity remind = remindScreen("SN1225", stored);
        ((EditText) remind.findViewById(R.id.remind_title_et)).setText("dentist at ten");
        int sent = SERVER.commands("SN1225").size();
        remind.findViewById(R.id.toolbar_right_action).performClick();
        // The first save ends with the update-fail toast and leaves the screen open.
        until(() -> app().getString(R.string.remind_setting_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        remind.findViewById(R.id.toolbar_right_action).performClick();
        // A second press must send again instead of being ignored, and the screen still stays
        // open.
        assertFalse(remind.isFinishing());
        // Two more commands than before: one for each press.
        until(() -> SERVER.commands("SN1225").size() == sent + 2);
    }
}
