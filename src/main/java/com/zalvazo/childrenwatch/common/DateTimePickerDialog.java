/*
 * Shows a DatePicker stacked above a TimePicker in an AlertDialog and hands the result to a
 * listener. A shared Calendar carries the value through every step. setDate seeds it, and
 * showDialog reads it to preset the pickers. The OK button writes the picked fields back into it,
 * then notifySet copies it and splits it into parts. Call setDate and set24HourFormat before
 * showDialog, because the pickers read those values only while they are being built.
 */
package com.zalvazo.childrenwatch.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and a time in one dialog and reports the choice, split into its parts, to the
 * listener; cancelling or dismissing calls onCancel.
 */
public class DateTimePickerDialog {

    public interface ICustomDateTimeListener {
        /** monthNumber is 0-based (Calendar.MONTH); hour12 is 1..12; sec is always 0. */
        void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
                   String monthShortName, int monthNumber, int date, String weekDayFullName,
                   String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM);

        /**
         * Called from the dismiss listener whenever the dialog closes without OK, for example
         * through the cancel button or the back key.
         */
        void onCancel();
    }

    private final Activity mActivity;
    private final ICustomDateTimeListener mListener;
    /**
     * Lives across dialogs: after an OK it holds the picked value, so the next showDialog opens on
     * that value.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private boolean mIs24Hour;

    public DateTimePickerDialog(Activity activity, ICustomDateTimeListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** Preselects this date and time. */
    public void setDate(Date date) {
        mCalendar.setTime(date);
    }

    public void set24HourFormat(boolean is24Hour) {
        mIs24Hour = is24Hour;
    }

    public void showDialog() {
        final DatePicker datePicker = new DatePicker(mActivity);
        // No change listener is passed, so the picker's values are read only when OK is pressed.
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker timePicker = new TimePicker(mActivity);
        timePicker.setIs24HourView(mIs24Hour);
        timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        // A one-element array because anonymous classes can only capture effectively final locals.
        // The OK handler sets it and the dismiss handler reads it.
        final boolean[] set = {false};
        new AlertDialog.Builder(mActivity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must be set here: the dialog dismisses itself after this click, and
                        // onDismiss would otherwise also report a cancel.
                        set[0] = true;
                        mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        // Calendar.set with six fields leaves milliseconds alone, so this clears
                        // whatever getInstance or setDate left there.
                        mCalendar.set(Calendar.MILLISECOND, 0);
                        notifySet();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!set[0]) {
                            mListener.onCancel();
                        }
                    }
                })
                .show();
    }

    private void notifySet() {
        // A copy, so the listener can change its Calendar without moving the value the next dialog
        // opens on.
        Calendar c = (Calendar) mCalendar.clone();
        Date date = c.getTime();
        // Calendar.HOUR runs 0..11. For example, 00:30 gives HOUR 0, so hour12 is 12 and AM_PM is
        // AM; 13:05 gives hour12 1 and PM. Month and weekday names use the default locale, but
        // AM_PM is always the literal "AM" or "PM".
        int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
        mListener.onSet(c, date, c.get(Calendar.YEAR),
                new SimpleDateFormat("MMMM", Locale.getDefault()).format(date),
                new SimpleDateFormat("MMM", Locale.getDefault()).format(date),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                new SimpleDateFormat("EEEE", Locale.getDefault()).format(date),
                new SimpleDateFormat("EEE", Locale.getDefault()).format(date),
                c.get(Calendar.HOUR_OF_DAY), hour12, c.get(Calendar.MINUTE), 0,
                c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
    }
}
