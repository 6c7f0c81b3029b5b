// Stands in for the pickerview library's TimePickerView (com.bigkoo.pickerview): a dialog with a date and a time picker.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * show() opens an AlertDialog holding a DatePicker and a 24-hour TimePicker; "确定" hands the
 * picked minute (seconds 0) to the listener, clamped to the range given, and the next show()
 * starts from it.
 */
public class TimePickerView {

    public enum Type {
        YEAR_MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Context context;
    private final OnTimeSelectListener listener;
    // Both pickers are always shown; the type is kept as given.
    private final Type type;
    private final Calendar startDate;
    private final Calendar endDate;
    private Calendar date = Calendar.getInstance();

    private TimePickerView(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.type = builder.type;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
    }

    /** The time the dialog opens on. */
    public void setDate(Calendar date) {
        this.date = (Calendar) date.clone();
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        if (startDate != null) {
            datePicker.setMinDate(startDate.getTimeInMillis());
        }
        if (endDate != null) {
            datePicker.setMaxDate(endDate.getTimeInMillis());
        }
        Calendar shown = clamp((Calendar) date.clone());
        datePicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(shown.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(shown.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);
        final View content = layout;
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute(), 0);
                        date = clamp(picked);
                        // The library passes the view that was given to show(View) here; this
                        // stub's show() takes no view, so the listener receives the dialog's
                        // layout.
                        listener.onTimeSelect(date.getTime(), content);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private Calendar clamp(Calendar c) {
        if (startDate != null && c.before(startDate)) {
            return (Calendar) startDate.clone();
        }
        if (endDate != null && c.after(endDate)) {
            return (Calendar) endDate.clone();
        }
        return c;
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Type type;
        private Calendar startDate;
        private Calendar endDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /** Only times from startDate to endDate can be picked. */
        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
