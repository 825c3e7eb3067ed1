/*
 * Opens the date and time dialog on a fixed moment, presses its buttons and records what the
 * listener receives. Positive and then negative are pressed on two fresh dialogs in one activity.
 */
package com.zalvazo.childrenwatch.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalvazo.childrenwatch.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class DateTimePickerDialogTest {
    private final StringBuilder got = new StringBuilder();
    private final DateTimePickerDialog.ICustomDateTimeListener listener = new DateTimePickerDialog.ICustomDateTimeListener() {
        public void onSet(Calendar c, Date d, int year, String mf, String ms, int month, int date, String wf, String ws,
                          int h24, int h12, int min, int sec, String ampm) {
            // The last field is the picked time modulo one minute, so 0 means the reported Date
            // kept no seconds or milliseconds.
            got.append(year + "-" + month + "-" + date + " " + h24 + "/" + h12 + ":" + min + ":" + sec + ampm + " " + d.getTime() % 60000);
        }
        public void onCancel() { got.append("cancel"); }
    };

    private AlertDialog show(Activity activity) {
        DateTimePickerDialog dialog = new DateTimePickerDialog(activity, listener);
        // Calendar months start at 0, so 4 is May; the 42 seconds in 13:05:42 are expected to be
        // dropped by the dialog.
        dialog.setDate(new GregorianCalendar(2024, 4, 6, 13, 5, 42).getTime());
        dialog.set24HourFormat(true);
        dialog.showDialog();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void okReportsThePreselectedTimeOnAWholeMinute() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        show(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper before the result is read.
        ShadowLooper.idleMainLooper();
        // The month comes back as the same zero-based 4, hour 13 appears as 1 PM in the
        // twelve-hour field, and the seconds as 0.
        assertEquals("2024-4-6 13/1:5:0PM 0", got.toString());
        got.setLength(0);
        show(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", got.toString());
    }
}
