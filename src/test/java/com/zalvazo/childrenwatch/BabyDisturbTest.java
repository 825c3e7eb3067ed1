package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.BabyAlarmTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.DisturbInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.view.WheelView.LoopView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BabyDisturbTest {

    private static void times(BabyDisturbEditActivity edit, int sh, int sm, int eh, int em) {
        ((LoopView) edit.findViewById(R.id.start_hour_loopview)).setPosition(sh);
        ((LoopView) edit.findViewById(R.id.start_min_loopview)).setPosition(sm);
        ((LoopView) edit.findViewById(R.id.end_hour_loopview)).setPosition(eh);
        ((LoopView) edit.findViewById(R.id.end_min_loopview)).setPosition(em);
    }

    private static String label(long start, long end) {
        SimpleDateFormat f = new SimpleDateFormat("aHH:mm");
        return f.format(new Date(start)) + " - " + f.format(new Date(end));
    }

    @Test
    public void addQuietHoursOvernightWithDaysAfterEqualTimesAreRefused() {
        login("13900001211");
        ActivityController<BabyDisturbActivity> list = fromSettings(BabyDisturbActivity.class, R.id.baby_anti_disturb_layout, "SN1211");
        until(() -> list.get().findViewById(R.id.load_tip).isShown());
        list.get().findViewById(R.id.electronic_fence_add_button).performClick();
        BabyDisturbEditActivity edit = Robolectric.buildActivity(BabyDisturbEditActivity.class, next(list.get())).setup().get();
        list.pause().stop();

        times(edit, 22, 0, 22, 0);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        assertEquals(app().getString(R.string.history_route_endtime_less_than_starttime), ShadowToast.getTextOfLatestToast());
        assertTrue(SERVER.commands("SN1211").isEmpty());

        times(edit, 22, 0, 7, 0);
        edit.findViewById(R.id.alarm_repeat_mode_layout).performClick();
        Intent repeatIntent = next(edit);
        RepeatModeActivity repeat = Robolectric.buildActivity(RepeatModeActivity.class, repeatIntent).setup().get();
        ListView days = repeat.findViewById(R.id.list);
        for (int i = 1; i <= 5; i++) days.setItemChecked(i, true);
        repeat.findViewById(R.id.toolbar_left_view).performClick();
        shadowOf(edit).receiveResult(repeatIntent, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);

        String dndt = last(SERVER.commands("SN1211"));
        assertTrue(dndt, dndt.contains("\"ActionType\":\"DNDT\"") && dndt.contains("\"MD\":31"));
        long start = ms(dndt, "CTSTART"), end = ms(dndt, "CTEND");
        assertEquals(22, field(start, Calendar.HOUR_OF_DAY));
        assertEquals(7, field(end, Calendar.HOUR_OF_DAY));
        assertEquals(9 * 3600_000L, end - start);

        list.restart().start().resume();
        until(() -> row(list.get(), label(start, end)) != null);
    }

    @Test
    public void editQuietHoursThenDeleteThem() {
        AppServerManager asm = login("13900001212");
        SERVER.addWatch("SN1212");
        DisturbInfo d = new DisturbInfo();
        d.setStartTime(today(8, 0));
        d.setEndTime(today(11, 30));
        d.setMode(new AlarmRepeatMode(64));
        List<Object> got = new ArrayList<>();
        asm.sendPushMessage(callback(got), AppServerManager.UCLOUD_WATCH_ADD_DISTURB_PATH, new PushMessage().getDisturbString(asm.getUserId(), "SN1212", d), null);
        Await.until(() -> got.contains("ok"));

        ActivityController<BabyDisturbActivity> list = fromSettings(BabyDisturbActivity.class, R.id.baby_anti_disturb_layout, "SN1212");
        until(() -> row(list.get(), label(today(8, 0), today(11, 30))) != null);
        list.get().findViewById(R.id.item_info_layout).performClick();
        BabyDisturbEditActivity edit = Robolectric.buildActivity(BabyDisturbEditActivity.class, next(list.get())).setup().get();
        list.pause().stop();
        assertEquals(8, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.start_hour_loopview)));
        assertEquals(30, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.end_min_loopview)));

        times(edit, 9, 15, 9, 15);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        assertEquals(app().getString(R.string.history_route_endtime_less_than_starttime), ShadowToast.getTextOfLatestToast());
        int sent = SERVER.commands("SN1212").size();

        times(edit, 9, 15, 12, 0);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        assertEquals(app().getString(R.string.baby_disturb_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 1, SERVER.commands("SN1212").size());
        String dndt = last(SERVER.commands("SN1212"));
        assertEquals(9, field(ms(dndt, "CTSTART"), Calendar.HOUR_OF_DAY));
        assertEquals(12, field(ms(dndt, "CTEND"), Calendar.HOUR_OF_DAY));

        list.restart().start().resume();
        until(() -> row(list.get(), label(ms(dndt, "CTSTART"), ms(dndt, "CTEND"))) != null);
        list.get().findViewById(R.id.delete).performClick();
        until(() -> list.get().findViewById(R.id.load_tip).isShown());
        assertEquals(app().getString(R.string.baby_disturb_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(row(list.get(), label(ms(dndt, "CTSTART"), ms(dndt, "CTEND"))));
    }
}
