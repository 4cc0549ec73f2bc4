package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

import org.joda.time.DateTime;

/**
 * Picks the pickup time, not before the minimal date. "Continue" goes on to the destination
 * (mfinishOrder false), "order without destination" finishes the order (true); closing it
 * otherwise leaves mfinishOrder null.
 */
public class PickTimeDialog extends Dialog {

    public Boolean mfinishOrder;
    /** The picked time for the time row. */
    public String selectedDate;
    /** The picked time for the ride. */
    public String requestedDate;

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;
    private DateTime mMinimalDate = new DateTime();

    public PickTimeDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_pick_time);
        setTitle(R.string.pick_time_title);
        mDatePicker = findViewById(R.id.pick_date);
        mTimePicker = findViewById(R.id.pick_time);
        mTimePicker.setIs24HourView(true);
        findViewById(R.id.pick_time_continue).setOnClickListener(view -> choose(false));
        findViewById(R.id.pick_time_finish).setOnClickListener(view -> choose(true));
    }

    public void setmMinimalDate(DateTime minimalDate) {
        mMinimalDate = minimalDate;
        mDatePicker.setMinDate(minimalDate.withTimeAtStartOfDay().getMillis());
        mDatePicker.updateDate(minimalDate.getYear(), minimalDate.getMonthOfYear() - 1, minimalDate.getDayOfMonth());
        mTimePicker.setHour(minimalDate.getHourOfDay());
        mTimePicker.setMinute(minimalDate.getMinuteOfHour());
    }

    private void choose(boolean finishOrder) {
        DateTime picked = new DateTime(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                mTimePicker.getHour(), mTimePicker.getMinute());
        if (picked.isBefore(mMinimalDate)) {
            picked = mMinimalDate;
        }
        selectedDate = picked.toString(BaseFragment.sDateFormat);
        requestedDate = picked.toString(BaseFragment.sReadFormat);
        mfinishOrder = finishOrder;
        dismiss();
    }
}
