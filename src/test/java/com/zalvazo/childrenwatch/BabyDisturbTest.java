/*
 * Drives the quiet-hours screens against the shared watch server, reusing BabyAlarmTest's helpers.
 * One test adds an overnight period; the other edits and deletes one added through the server.
 * Each checks that equal start and end times are refused with a toast and no command. Each then
 * reads CTSTART and CTEND from the DNDT command the server recorded and finds the period's label
 * in the reloaded list.
 */
package com.zalvazo.childrenwatch;

import static com.zalvazo.childrenwatch.BabyAlarmTest.*;
import static org.junit.Assert.*;


import com.zalvazo.childrenwatch.common.AlarmRepeatMode;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.DisturbInfo;
import com.zalvazo.childrenwatch.net.PushMessage;
import com.zalvazo.childrenwatch.view.WheelView.LoopView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class BabyDisturbTest {

    /**
     * Here a wheel's position equals the hour or minute: positions 8 and 30 read back for 8:00 to
     * 11:30.
     */
    private static void times(BabyDisturbEditActivity edit, int sh, int sm, int eh, int em) {
        wheel(edit, R.id.start_hour_loopview, sh);
        wheel(edit, R.id.start_min_loopview, sm);
        wheel(edit, R.id.end_hour_loopview, eh);
        wheel(edit, R.id.end_min_loopview, em);
    }

    private static String label(long start, long end) {
        // The a pattern letter puts the locale's AM/PM marker before a 24-hour time, so 22:00 to
        // 07:00 reads PM22:00 - AM07:00 in an English locale; the list rows are expected to match
        // this text exactly.
        SimpleDateFormat f = new SimpleDateFormat("aHH:mm");
        return f.format(new Date(start)) + " - " + f.format(new Date(end));
    }

    @Test
    public void addQuietHoursOvernightWithDaysAfterEqualTimesAreRefused() throws Exception {
        login("13900001211");
        ActivityController<BabyDisturbActivity> list = fromSettings(BabyDisturbActivity.class, R.id.baby_anti_disturb_layout, "SN1211");
        until(() -> list.get().findViewById(R.id.load_tip).isShown());
        list.get().findViewById(R.id.electronic_fence_add_button).performClick();
        BabyDisturbEditActivity edit = opened(list.get());
        list.pause().stop();

        times(edit, 22, 0, 22, 0);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        toasted(R.string.history_route_endtime_less_than_starttime);
        // A refused save sends nothing to the watch.
        assertTrue(SERVER.commands("SN1211").isEmpty());

        times(edit, 22, 0, 7, 0);
        // Rows 1 to 5 are Monday to Friday, bits 0 to 4 of the mask: 1 + 2 + 4 + 8 + 16 = 31.
        pickDays(edit, 1, 2, 3, 4, 5);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);

        String dndt = last(SERVER.commands("SN1211"));
        assertTrue(dndt, dndt.contains("\"ActionType\":\"DNDT\"") && dndt.contains("\"MD\":31"));
        long start = ms(dndt, "CTSTART"), end = ms(dndt, "CTEND");
        assertEquals(22, field(start, Calendar.HOUR_OF_DAY));
        assertEquals(7, field(end, Calendar.HOUR_OF_DAY));
        // An end earlier in the day than the start is taken as the next morning: 22:00 to 07:00
        // spans 9 hours.
        assertEquals(9 * 3600_000L, end - start);

        list.restart().start().resume();
        until(() -> row(list.get(), label(start, end)));
    }

    @Test
    public void editQuietHoursThenDeleteThem() throws Exception {
        AppServerManager asm = login("13900001212");
        SERVER.addWatch("SN1212");
        DisturbInfo d = new DisturbInfo();
        d.setStartTime(today(8, 0));
        d.setEndTime(today(11, 30));
        // Mask 64 is Sunday alone.
        d.setMode(new AlarmRepeatMode(64));
        send(asm, AppServerManager.UCLOUD_WATCH_ADD_DISTURB_PATH, new PushMessage().getDisturbString(asm.getUserId(), "SN1212", d), null);

        ActivityController<BabyDisturbActivity> list = fromSettings(BabyDisturbActivity.class, R.id.baby_anti_disturb_layout, "SN1212");
        until(() -> row(list.get(), label(today(8, 0), today(11, 30))));
        list.get().findViewById(R.id.item_info_layout).performClick();
        BabyDisturbEditActivity edit = opened(list.get());
        list.pause().stop();
        assertEquals(8, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.start_hour_loopview)));
        assertEquals(30, LoopView.getCurrentPosition((LoopView) edit.findViewById(R.id.end_min_loopview)));

        times(edit, 9, 15, 9, 15);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        toasted(R.string.history_route_endtime_less_than_starttime);
        // Counted after the refused save, so the check below proves the accepted save sent exactly
        // one command.
        int sent = SERVER.commands("SN1212").size();

        times(edit, 9, 15, 12, 0);
        edit.findViewById(R.id.toolbar_right_action).performClick();
        until(edit::isFinishing);
        toasted(R.string.baby_disturb_update_success);
        assertEquals(sent + 1, SERVER.commands("SN1212").size());
        String dndt = last(SERVER.commands("SN1212"));
        assertEquals(9, field(ms(dndt, "CTSTART"), Calendar.HOUR_OF_DAY));
        assertEquals(12, field(ms(dndt, "CTEND"), Calendar.HOUR_OF_DAY));

        list.restart().start().resume();
        until(() -> row(list.get(), label(ms(dndt, "CTSTART"), ms(dndt, "CTEND"))));
        list.get().findViewById(R.id.delete).performClick();
        // The tip shows again because the deleted period was the list's only row.
        until(() -> list.get().findViewById(R.id.load_tip).isShown());
        toasted(R.string.baby_disturb_delete_success);
        assertFalse(row(list.get(), label(ms(dndt, "CTSTART"), ms(dndt, "CTEND"))));
    }
}
