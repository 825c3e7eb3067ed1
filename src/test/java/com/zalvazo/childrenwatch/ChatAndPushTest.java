/*
 * Tests the chat with a watch and the app's handling of pushes. A recorder shadow writes CLIP into
 * each recording's file, and a media-player info provider logs every source played. start logs in
 * through the shared server, binds each watch with a position and opens MainActivity, then waits
 * until the app has stored the first watch and its coordinates. Pushes arrive as the push
 * service's receiver broadcast, after the server has stored the message they name. Which screen is
 * on top, as set through the ActivityManager shadow, decides whether a push opens a screen,
 * updates an open chat or only notifies.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.AppTestRunner.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zalvazo.childrenwatch.adapter.MessageListAdapter;
import com.zalvazo.childrenwatch.bitmapCache.DiskLruCache;
import com.zalvazo.childrenwatch.db.SqliteHelper;
import com.zalvazo.childrenwatch.media.picker.WatchMessagePictureActivity;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The chat with a watch (RichMessageActivity, opened from MainActivity) and the pushes from the watch. */
@RunWith(AppTestRunner.class)
@Config(shadows = ChatAndPushTest.Microphone.class)
public class ChatAndPushTest {
    /**
     * Every recording and every clip a watch uploads carries these bytes, so cached and picked
     * files are compared against them.
     */
    private static final byte[] CLIP = "#!AMR\n clip".getBytes();
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
    private final AppServerManager manager = AppServerManager.getInstance(app);
    private final SqliteHelper db = SqliteHelper.getInstance(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ActivityController<MainActivity> main;
    private RichMessageActivity chat;
    /**
     * One entry per source given to a media player, in order; synchronized because the provider
     * appends while the test reads.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());

    /**
     * Null payloads become ok or error, so the wait ends on either outcome; the payload itself is
     * returned.
     */
    private Object call(Consumer<AppServerManager.PostDataCallback> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new AppServerManager.PostDataCallback() {
            public void PostDataSucc(Object o) { result.set(o == null ? "ok" : o); }
            public void PostDataError(Object o) { result.set(o == null ? "error" : o); }
        });
        Await.until(() -> result.get() != null);
        return result.get();
    }

    private void bind(String sn) {
        BabyInfo baby = new BabyInfo();
        baby.setUid(manager.getUserId());
        baby.setSn(sn);
        baby.setRelative("Mum");
        baby.setUserName("Kid " + sn);
        baby.setBornDate("2016");
        // Binds under the logged-in user's id, so login must come first.
        call(cb -> manager.bindUpdateWath(cb, baby));
    }

    private void login(String phone) {
        DataEncryption encryption = DataEncryption.getInstance(app);
        Await.until(() -> encryption.getGenKeyStatus() == DataEncryption.GEN_KEY_SUCCESS);
        call(cb -> manager.smsVerify(cb, phone, 1));
        // Runs after smsVerify has answered, so the server already holds the code for this phone.
        call(cb -> manager.userLogin(phone, SERVER.lastSmsCode(phone), cb));
    }

    /** Logs in, binds the watches (the first one becomes the concerned one) and opens MainActivity. */
    private void start(String phone, String... sns) {
        // External storage reports as mounted for every test that starts the app's screens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each source played gets a 2000 ms duration, which the playback test idles past.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        login(phone);
        for (String sn : sns) {
            SERVER.addWatch(sn);
            SERVER.watchPosition(sn, 22.54, 113.95, 1, "School");
            bind(sn);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        top(MainActivity.class);
        // Only the first serial is awaited, since it becomes the concerned watch the chat opens
        // with.
        Await.until(() -> db.getBabyInfoBySn(sns[0]) != null && db.getCoordinateInfoBySn(sns[0]) != null);
    }

    /** The screen on top of the app's task, as ActivityManager.getRunningTasks reports it. */
    private void top(Class<? extends Activity> screen) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // Replaces the task list with a single task whose top activity is screen.
        task.topActivity = new ComponentName(app, screen);
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** MainActivity's voice button opens the chat with the concerned watch. */
    private void openChat() {
        main.get().findViewById(R.id.bottom_action_voice).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RichMessageActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused before the chat is created and stopped after it, in the order Android
        // uses when one screen starts another.
        main.pause();
        chat = Robolectric.buildActivity(RichMessageActivity.class, intent).setup().get();
        main.stop();
        top(RichMessageActivity.class);
        // Runs the chat's delayed start-up work.
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MessageListAdapter adapter() { return adapter(chat); }

    private static MessageListAdapter adapter(Activity screen) {
        ListAdapter a = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView().getAdapter();
        // The pull-to-refresh list may wrap the adapter in a HeaderViewListAdapter; either way the
        // MessageListAdapter is returned.
        return (MessageListAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private ChatMessage item(int i) { return (ChatMessage) adapter().getItem(i); }

    /**
     * Builds a fresh row view for item i instead of reading the one on screen.
     */
    private View row(int i) { return adapter().getView(i, null, null); }

    private Button badge() { return chat.findViewById(R.id.toolbar_right_action); }

    /** The phone's microphone: a started recorder fills its file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            try {
                // getOutputPath is the file the app gave the recorder, so the app finds CLIP there
                // once recording has started.
                Files.write(new File(getOutputPath()).toPath(), CLIP);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The phone's media store, which a file:// camera output is handed to; it has no content URI for it. */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Holds the talk button for ms. */
    private void talk(long ms) {
        View button = chat.findViewById(R.id.audio_recode_single_button);
        // Event times stay 0; the hold length comes only from advancing the system clock between
        // down and up.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs whatever the release posted to the main looper.
        idle(0);
    }

    /** Hands a pass-through push to the app as the push service does. */
    private void push(String type, String sn, String content) {
        // content goes in as raw JSON, so it must already be a JSON object.
        push("{\"ActionType\":\"" + type + "\",\"SN\":\"" + sn + "\",\"Content\":" + content + "}");
    }

    private void push(String json) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(json);
        // Marked pass-through and sent only to this app's package.
        message.setPassThrough(1);
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        idle(0);
    }

    /** The watch sends a message (4 audio, 6 SOS) to the server, which pushes it on; returns its clip URL. */
    private String fromWatch(String sn, int type) {
        // 3 is the clip's length in seconds, repeated as TimeLong in the push.
        String id = SERVER.watchMessage(sn, type, CLIP, 3);
        Map<String, Object> m = SERVER.message(sn, id);
        String common = "\"ID\":\"" + id + "\",\"TimeLong\":3,\"UpTime\":\"" + m.get("upTime") + "\",\"VIDEO\":\"" + m.get("video") + "\"";
        // Type 6 goes out as an SOS push carrying the stored latitude and longitude; any other
        // type goes out as TALK with its msgType.
        if (type == 6) push("SOS", sn, "{" + common + ",\"LATITUDE\":\"" + m.get("latitude") + "\",\"LONGITUDE\":\"" + m.get("longitude") + "\"}");
        else push("TALK", sn, "{" + common + ",\"msgType\":" + type + "}");
        return (String) m.get("video");
    }

    private void zoneAlert(String sn) {
        push("MSG", sn, "{\"FID\":\"f1\",\"lATITUDE\":\"22.5\",\"lONGITUDE\":\"113.9\",\"MESAGE\":\"Left the school zone\"}");
    }

    private void balance(String sn) {
        push("MsgUpLoad", sn, "{\"type\":1,\"value\":\"12.50\",\"time\":" + System.currentTimeMillis() + "}");
    }

    private List<String> rebroadcast() {
        // Lists, in order, the push types the app re-sent on its internal action.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.zalvazo.childrenwatch.cmdpush.action".equals(i.getAction()))
                .map(i -> ((PushMessage) i.getSerializableExtra("push")).getCmdType()).collect(Collectors.toList());
    }

    @Test
    public void chatShowsTheStoredHistoryAndMarksAllRead() {
        start("13800009001", "W9A001");
        fromWatch("W9A001", 4);
        fromWatch("W9A001", 4);
        // The main screen's new-message mark shows before the chat opens.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.action_bar_watch_new).getVisibility());
        openChat();
        assertEquals("Kid W9A001", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(2, adapter().getCount());
        // The badge counts the two unread clips; confirming the dialog marks them all read.
        assertEquals("2", badge().getText().toString());
        badge().performClick();
        chat.findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(View.GONE, badge().getVisibility());
        assertEquals(0, db.getNewMessagesCount("W9A001"));
        assertEquals(0, item(1).getIsNew());
    }

    @Test
    public void pressToTalkStoresAndUploadsTheClipAndRefusesATooShortOne() throws Exception {
        start("13800009002", "W9A002");
        openChat();
        // 1400 ms is refused as too short and stores nothing; the 3000 ms hold below is kept as 3
        // seconds.
        talk(1400);
        assertEquals(chat.getString(R.string.message_audio_record_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getMessagesCount("W9A002"));
        talk(3000);
        ChatMessage sent = item(0);
        // Type 5 is the phone's own clip, against 4 for a clip from the watch.
        assertEquals(5, sent.getMsgType());
        assertEquals(3, sent.getEventContinueTime());
        // Local becomes 0 once the upload has been answered, as the server record below confirms.
        Await.until(() -> sent.getLocal() == 0);
        Map<String, Object> onServer = SERVER.message("W9A002", sent.getId());
        assertEquals(3, onServer.get("talkTime"));
        assertEquals("1", onServer.get("latitude")); // chatType: the single-talk button
        assertEquals(sent.getId(), db.getMessages("W9A002", 0).get(0).getId());
    }

    @Test
    public void aClipTheServerRefusesIsMarkedFailedAndSentAgainFromItsIcon() throws Exception {
        start("13800009003", "W9A003");
        openChat();
        call(cb -> manager.unbindWatch(cb, "W9A003")); // elsewhere: the server no longer takes this user's clips
        talk(2000);
        ChatMessage sent = item(0);
        // Local 2 is the failed state, shown by the row's send-status icon.
        Await.until(() -> sent.getLocal() == 2);
        assertEquals(2, db.getMessages("W9A003", 0).get(0).getLocal());
        View status = row(0).findViewById(R.id.send_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        File clip = new File(sent.getSourceUrl());
        assertTrue(clip.delete()); // a clip gone from storage fails again when sent again
        status.performClick();
        Await.until(() -> sent.getLocal() == 2);
        // With the file back and the watch bound again, the third try succeeds.
        Files.write(clip.toPath(), CLIP);
        bind("W9A003");
        status.performClick();
        Await.until(() -> sent.getLocal() == 0);
        assertEquals(5, SERVER.message("W9A003", sent.getId()).get("msgType"));
    }

    @Test
    public void ownClipPlaysAndTheWatchsClipIsStreamedCachedAndMarkedRead() throws Exception {
        start("13800009004", "W9A004");
        openChat();
        talk(3000);
        View own = row(0);
        own.findViewById(R.id.iv_voice_layout).performClick();
        idle(0);
        ImageView icon = own.findViewById(R.id.iv_voice);
        // The icon animates while the clip plays.
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertEquals(DataSource.toDataSource(item(0).getSourceUrl()), played.get(played.size() - 1));
        // After the 2000 ms duration the icon returns to its still drawable.
        idle(2500);
        assertEquals(R.drawable.chatto_voice_playing, shadowOf(icon.getDrawable()).getCreatedFromResId());

        String url = fromWatch("W9A004", 4);
        // The watch's new clip raises the badge to 1, and playing it clears the badge.
        assertEquals("1", badge().getText().toString());
        View watch = row(1);
        watch.findViewById(R.id.iv_voice_layout).performClick();
        idle(0);
        assertEquals(DataSource.toDataSource(url), played.get(played.size() - 1));
        assertEquals(0, item(1).getIsNew());
        assertEquals(0, db.getNewMessagesCount("W9A004"));
        assertEquals(View.GONE, badge().getVisibility());
        File cache = DiskLruCache.getDiskCacheDir(app, "AudioCache");
        AtomicReference<File> copy = new AtomicReference<>();
        Await.until(() -> {
            // .tmp names are skipped, so only a finished cache file counts.
            File[] files = cache.listFiles((d, name) -> !name.endsWith(".tmp"));
            copy.set(files == null || files.length == 0 ? null : files[0]);
            return copy.get() != null;
        });
        ImageView watchIcon = watch.findViewById(R.id.iv_voice);
        watch.findViewById(R.id.iv_voice_layout).performClick(); // tapped again while it plays: stops
        assertEquals(R.drawable.chatfrom_voice_playing, shadowOf(watchIcon.getDrawable()).getCreatedFromResId());
        int plays = played.size();
        watch.findViewById(R.id.iv_voice_layout).performClick();
        idle(0);
        // This time the clip plays from the cached copy: exactly one new source, the copy's path,
        // holding CLIP's bytes.
        assertEquals(plays + 1, played.size());
        assertEquals(DataSource.toDataSource(copy.get().getPath()), played.get(plays));
        assertArrayEquals(CLIP, Files.readAllBytes(copy.get().toPath()));
    }

    @Test
    public void aPictureFromTheActionPanelIsSentAndOpens() throws Exception {
        start("13800009005", "W9A005");
        // Registered before the chat opens, so the media store's authority resolves for the app.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        openChat();
        chat.findViewById(R.id.buttonMoreFuntionInText).performClick();
        idle(300);
        ViewGroup panel = chat.findViewById(R.id.actionsLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's first action starts the picture picker for a result.
        panel.getChildAt(0).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The chosen picture's content URI yields CLIP's bytes, which the app copies into a local
        // file.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(CLIP));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ChatMessage sent = item(0);
        // Type 11 is a picture message.
        assertEquals(11, sent.getMsgType());
        assertArrayEquals(CLIP, Files.readAllBytes(new File(sent.getSourceUrl()).toPath()));
        Await.until(() -> sent.getLocal() == 0);
        assertEquals(11, SERVER.message("W9A005", sent.getId()).get("msgType"));
        // Tapping the picture row opens the picture viewer with it.
        row(0).findViewById(R.id.iv_voice_layout).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(WatchMessagePictureActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(WatchMessagePictureActivity.class, open).setup().get().isFinishing());
    }

    @Test
    public void aTalkPushShowsOnlyInThatWatchsOpenChat() {
        start("13800009006", "W9A006", "W9B006");
        openChat();
        // A second chat screen on the same intent gets the same pushes.
        Activity plain = Robolectric.buildActivity(MessageActivity.class, chat.getIntent()).setup().get(); // the plainer chat screen
        // A clip from the other watch is stored as new but is not shown in this chat.
        fromWatch("W9B006", 4);
        assertEquals(1, db.getNewMessagesCount("W9B006"));
        assertTrue(adapter().isFirstItemHide());
        assertTrue(adapter(plain).isFirstItemHide());
        fromWatch("W9A006", 4);
        assertFalse(adapter().isFirstItemHide());
        assertEquals("W9A006", ((ChatMessage) adapter(plain).getItem(0)).getSn());
        assertEquals("W9A006", item(0).getSn());
        assertEquals("1", badge().getText().toString());
        // With the chat on top, a clip for its own watch gives no notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void theChildsSpaceOpensTheChatOfItsOwnWatch() {
        start("13800009010", "W9A010", "W9B010");
        main.get().findViewById(R.id.action_bar_watch).performClick();
        // The child's space is built from the intent that the main screen's watch button started.
        Activity space = Robolectric.buildActivity(BabySpaceActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        space.findViewById(R.id.message_layout).performClick();
        Intent intent = shadowOf(space).getNextStartedActivity();
        assertEquals(RichMessageActivity.class.getName(), intent.getComponent().getClassName());
        chat = Robolectric.buildActivity(RichMessageActivity.class, intent).setup().get();
        top(RichMessageActivity.class);
        idle(300);
        fromWatch("W9B010", 4);
        assertTrue(adapter().isFirstItemHide());
        fromWatch("W9A010", 4);
        assertEquals("W9A010", item(0).getSn());
    }

    @Test
    public void inTheBackgroundPushesAreStoredAndNotifiedAndTheMuteActionStopsTheTone() throws Exception {
        start("13800009007", "W9A007");
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // Backgrounded, so the pushes below are stored and notified instead of opening screens.
        main.pause().stop();
        fromWatch("W9A007", 4);
        fromWatch("W9A007", 6);
        zoneAlert("W9A007");
        balance("W9A007");
        // Only the talk push is re-sent while the app is in the background.
        assertEquals(List.of("TALK"), rebroadcast());
        // The talk, SOS and zone-alert pushes are stored as messages; the balance push only
        // updates the watch's balance.
        assertEquals(3, db.getMessagesCount("W9A007"));
        assertEquals("12.50", db.getWatchBalance("W9A007").getBalanceValue());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(4, shown.size());
        // An alert raises the ring volume to its maximum while its tone plays.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)); // the phone's ringtone stays
        Notification sos = shown.stream().filter(n -> n.actions != null).findFirst().get();
        // The SOS notification's first action mutes the tone and puts the volume back to the level
        // set before.
        sos.actions[0].actionIntent.send();
        idle(0);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        fromWatch("W9A007", 6); // the next alert's tone ends by itself before the mute
        // Three seconds let the second tone finish; muting afterwards still leaves the volume at
        // 2.
        idle(3000);
        sos.actions[0].actionIntent.send();
        idle(0);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void inFrontSosAndZoneAlertsOpenAlertActivityAndTheSosPlaceOpensOnTheMap() {
        start("13800009008", "W9A008");
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        fromWatch("W9A008", 6);
        // In front, an SOS opens AlertActivity with the type 6 message.
        Intent alert = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(6, ((ChatMessage) alert.getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY)).getMsgType());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        zoneAlert("W9A008");
        // A zone alert opens it too, with type 7.
        assertEquals(7, ((ChatMessage) shadowOf(main.get()).getNextStartedActivity().getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY)).getMsgType());
        assertEquals(List.of("SOS", "MSG"), rebroadcast());

        openChat();
        // The two rows' order is not fixed, so the SOS row is found by its type.
        int sosRow = item(0).getMsgType() == 6 ? 0 : 1;
        row(sosRow).findViewById(R.id.iv_view_location_layout).performClick();
        Intent place = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationViewActivity.class.getName(), place.getComponent().getClassName());
        // The SOS place is the watch position given in start, 22.54.
        assertEquals(22.54, ((ChatMessage) place.getSerializableExtra(AppUtils.CHAT_MESSAGE_KEY)).getLatitude(), 1e-4);
        assertFalse(Robolectric.buildActivity(LocationViewActivity.class, place).setup().get().isFinishing());
    }

    @Test
    public void inFrontLocationListenCommandAndBalancePushesGoOnToMainActivity() {
        start("13800009009", "W9A009");
        push("RTLS", "W9A009", "{\"BASE\":{\"POWER\":60},\"GPS\":{\"latitude\":\"23.1\",\"longitude\":\"113.3\",\"gpsTime\":\"" + System.currentTimeMillis() + "\",\"type\":1}}");
        // The location push updates the stored coordinates.
        assertEquals(23.1, db.getCoordinateInfoBySn("W9A009").getLatitude(), 1e-5);
        push("Listen", "W9A009", "{\"code\":0,\"Message\":\"ok\"}");
        push("MQTTCMD", "W9A009", "{\"code\":-1,\"action\":\"RTLS\"}");
        balance("W9A009");
        // In front, all four pushes are re-sent in arrival order.
        assertEquals(List.of("RTLS", "Listen", "MQTTCMD", "MsgUpLoad"), rebroadcast());
        // They went to this app alone, and its receiver takes them only from holders of its signature permission.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.zalvazo.childrenwatch.cmdpush.action".equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        assertEquals(List.of(Manifest.permission.MIPUSH_RECEIVE), shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.zalvazo.childrenwatch.cmdpush.action")).map(w -> w.broadcastPermission).collect(Collectors.toList()));
        // A balance push in front shows a toast ending in the balance.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.watch_balance) + "12.50"));
        assertEquals("12.50", db.getWatchBalance("W9A009").getBalanceValue());
        // None of these pushes is stored as a chat message.
        assertEquals(0, db.getMessagesCount("W9A009"));
    }

    @Test
    public void theRegistrationResultBindsThePushIdBeforeAndAfterLogin() {
        // Runs the push registration made when the app started.
        idle(0); // the registration at start, before any login
        String regId = manager.mXiaoMiRegId;
        assertNotNull(regId);
        login("13800009010");
        Await.until(() -> regId.equals(SERVER.xiaomiToken(manager.getUserId())));
        Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName());
        app.sendBroadcast(result.putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, List.of("failed-id"), 70000001L, "timeout")));
        app.sendBroadcast(new Intent(result).putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, List.of("new-id"), 0L, null)));
        idle(0);
        Await.until(() -> "new-id".equals(SERVER.xiaomiToken(manager.getUserId())));
    }

    @Test
    public void aPushWhoseContentComesBeforeItsTypeIsRead() {
        start("13800009011", "W9A011");
        // Content, SN and ActionType arrive in reverse order, yet the stored message still has
        // TimeLong 3.
        push("{\"Content\":{\"ID\":\"m1\",\"TimeLong\":3,\"UpTime\":\"" + System.currentTimeMillis() + "\",\"msgType\":4},\"SN\":\"W9A011\",\"ActionType\":\"TALK\"}");
        assertEquals(3, db.getMessages("W9A011", 0).get(0).getEventContinueTime());
    }

    /** Another guardian's picture of width x height, on the server. */
    private static ChatMessage picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded as PNG and uploaded as the other watch's picture message; the server's URL for
        // it becomes the source.
        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, png);
        ChatMessage m = new ChatMessage();
        m.setSn("W9X012");
        m.setUid("other");
        m.setMsgType(11);
        m.setSourceUrl((String) SERVER.message("W9X012", SERVER.watchMessage("W9X012", 11, png.toByteArray(), 0)).get("video"));
        return m;
    }

    @Test
    public void aRecycledPictureRowIsNotDrawnWithThePictureItShowedBefore() throws Exception {
        start("13800009012", "W9A012");
        openChat();
        SERVER.addWatch("W9X012");
        MessageListAdapter list = new MessageListAdapter(chat, List.of(picture(400, 100), picture(100, 400)), null);
        View row = list.getView(0, null, null);
        View thumb = row.findViewById(R.id.message_item_thumb_thumbnail);
        // At most 750 polls of 20 ms, 15 s in all, while the main looper stays idle.
        for (int i = 0; i < 750 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20); // until the wide one is in
        // The row is reused for the tall picture before the wide picture's result has run.
        list.getView(1, row, null); // scrolled: the row now shows the tall one
        int height = thumb.getLayoutParams().height;
        idle(0);
        // Running the wide picture's late result leaves the reused row's thumbnail size unchanged.
        assertEquals(height, thumb.getLayoutParams().height);
        // In the end the thumbnail takes the tall picture's shape.
        Await.until(() -> thumb.getLayoutParams().width < thumb.getLayoutParams().height);
    }

    @Test
    public void chatRowsOfTheWatchDrawWithoutItsProfile() {
        ChatMessage fromWatch = new ChatMessage();
        fromWatch.setSn("W9X000");
        for (int type : new int[] {4, 6, 7}) {
            fromWatch.setMsgType(type);
            // Types 4, 6 and 7 from a watch each draw a row with no profile set.
            assertNotNull(new MessageListAdapter(app, List.of(fromWatch), null).getView(0, null, null));
        }
    }
}
