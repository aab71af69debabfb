/*
 * Builds date and time wheels from one starting Date: its date is converted to Jalali for the
 * year, month and day wheels, and its clock time fills hour and minute. Each button formats only
 * its own wheels and calls its callback, so setCallbacks must run before either button is pressed.
 */
package com.garmeria.datepicker2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.map.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A Jalali date and a time picker opening at the Date argument "arg.initial.date.time". "Set time"
 * gives "HH:mm" to the time callback, "set date" gives "yyyy/MM/dd" (Jalali) to the date callback.
 */
public class DialogFragmentWindow extends DialogFragment {

    private TimeCallback timeCallback;
    private DateCallback dateCallback;

    public void setCallbacks(TimeCallback timeCallback, DateCallback dateCallback) {
        this.timeCallback = timeCallback;
        this.dateCallback = dateCallback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_date_time, container, false);
        // The argument must be present and hold a Date; the wheels start from it in the default
        // time zone.
        Date initial = (Date) getArguments().getSerializable("arg.initial.date.time");
        JalaliCalendar.YearMonthDate j = JalaliCalendar.gregorianToJalali(initial);
        Calendar cal = Calendar.getInstance();
        cal.setTime(initial);

        // Offers ten years on either side of the starting Jalali year.
        NumberPicker year = picker(root, R.id.year, j.getYear() - 10, j.getYear() + 10, j.getYear());
        NumberPicker month = picker(root, R.id.month, 1, 12, j.getMonth() + 1);
        // The stored month is zero-based, so months 0–5 get 31 days and the others 30.
        NumberPicker day = picker(root, R.id.day, 1, j.getMonth() < 6 ? 31 : 30, j.getDate());
        // The wheel's value is one-based, so months 1–6 keep 31 days.
        month.setOnValueChangedListener((p, old, value) -> day.setMaxValue(value < 7 ? 31 : 30));
        NumberPicker hour = picker(root, R.id.hour, 0, 23, cal.get(Calendar.HOUR_OF_DAY));
        NumberPicker minute = picker(root, R.id.minute, 0, 59, cal.get(Calendar.MINUTE));

        root.findViewById(R.id.set_time).setOnClickListener(v ->
                timeCallback.onTimeSet(String.format(Locale.US, "%02d:%02d", hour.getValue(), minute.getValue())));
        root.findViewById(R.id.set_date).setOnClickListener(v ->
                dateCallback.onDateSet(String.format(Locale.US, "%d/%02d/%02d", year.getValue(), month.getValue(), day.getValue())));
        return root;
    }

    private static NumberPicker picker(View root, int id, int min, int max, int value) {
        NumberPicker picker = root.findViewById(id);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    public interface TimeCallback {
        void onTimeSet(String time);
    }

    public interface DateCallback {
        void onDateSet(String jalaliDate);
    }
}
