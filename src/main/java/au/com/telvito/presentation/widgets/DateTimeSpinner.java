/*
 * A button drawn in spinner style that opens a date picker, a time picker or both, keeps the
 * picked value in calendar and shows it as text through dateFormat. The dialogs call back into
 * this view through onDateSet and onTimeSet, which update calendar and text and then report to the
 * OnDateChangedListener, while clearing empties the text and reports onDateCleared. pickerShowing
 * blocks a second tap from opening another dialog while one is opening. The calendar's instant
 * and, through setFreezesText, the text survive state saving.
 */
package au.com.telvito.presentation.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import au.com.telvito.R;

import app.draw.CalendarSetClickListener;
import app.draw.DateTimeSetClickListener;
import app.draw.DialogShowListener;
import app.draw.DismissClickListener;
import app.draw.TimeSetClickListener;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeSpinner extends Button implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    /**
     * Passed as year, month and day when the Clear button resets the date picker.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * 1 opens the date picker, 2 the time picker, 3 both; any other value makes showPicker open
     * nothing.
     */
    public int pickerMode;
    // Set while a picker is being opened
    public boolean pickerShowing = false;
    //Localised date format
    public DateFormat dateFormat;
    //Member variables available to other methods on the class, and methods in classes, which
    //implement controlling events for the picker dialogues
    public Calendar calendar = Calendar.getInstance();
    public OnDateChangedListener dateChangedListener;
    public DialogInterface.OnCancelListener datePickerCancelListener;
    public DialogInterface.OnCancelListener timePickerCancelListener;
    // Limits the date picker to today onwards
    public boolean minDateIsToday = false;
    // Earliest selectable date, if set
    public Date minDate = null;

    /**
     * spinnerStyle gives the button a spinner's look; the starting mode 1 opens the date picker
     * only.
     */
    public DateTimeSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle);
        setPickerMode(1);
        // The text is saved with the state, so an empty (cleared) field stays empty when restored.
        setFreezesText(true);
    }

    /**
     * Only the text is emptied; calendar keeps its last value.
     */
    public final void clearValue() {
        this.setText("");
        if (dateChangedListener != null) dateChangedListener.onDateCleared(this);
    }

    /**
     * Keeps the given Calendar object itself, so later changes to it show here; with updateText
     * false the old text stays.
     */
    public final void setCalendar(final Calendar calendar, final boolean updateText) {
        if (updateText && dateFormat != null) {
            this.setText(dateFormat.format(calendar.getTime()));
        }
        this.calendar = calendar;
    }

    public final void setDate(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (dateFormat != null) {
            setText(dateFormat.format(calendar.getTime()));
        }
        this.calendar = calendar;
    }

    /**
     * Modes other than 3 get a MEDIUM date-only format; mode 3 adds a SHORT time.
     */
    public final void setPickerMode(final int pickerMode) {
        this.pickerMode = pickerMode;
        if (pickerMode != 3) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            return;
        }
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
    }

    public final DatePickerDialog showDatePicker() {
        // Calendar fields 1, 2 and 5 are YEAR, MONTH (0-based) and DAY_OF_MONTH, in the order the
        // DatePickerDialog constructor takes them.
        final int n = calendar.get(1);
        final int n2 = calendar.get(2);
        final int n3 = calendar.get(5);
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (DatePickerDialog.OnDateSetListener) this, n, n2, n3);

        if (minDateIsToday) {
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
        }
        // When both limits are set, minDate wins because it is applied second.
        if (minDate != null) {
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }

        // Clear resets the picker to zeros and empties the field through clearValue, leaving
        // calendar as it was.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                DatePickerDialog datePickerDialog = (DatePickerDialog) dialogInterface;
                datePickerDialog.updateDate(DEFAULT_VALUE, DEFAULT_VALUE, DEFAULT_VALUE);
                clearValue();
            }
        });
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                pickerShowing = false;
            }
        });
        if (datePickerCancelListener != null) {
            datePickerDialog.setOnCancelListener(datePickerCancelListener);
        }
        // The shown dialog is returned so showPicker can replace its buttons afterwards.
        datePickerDialog.show();
        return datePickerDialog;
    }

    public final void showPicker() {
        if (pickerShowing) {
            return;
        }
        // The flag is set before any dialog opens; the date dialog's show listener clears it once
        // that dialog is on screen.
        pickerShowing = true;
        switch (pickerMode) {
            // Mode 3 opens the time dialog and then the date dialog, and rebinds the date dialog's
            // Cancel and Clear and the time dialog's Cancel to app.draw listeners that get the
            // other dialog or the captured calendar.
            case 3: {
                //Display both time and date pickers
                final TimePickerDialog showTimePicker = showTimePicker();
                final DatePickerDialog showDatePicker = showDatePicker();
                // Captures the current Calendar object; a later setCalendar, or a clear in
                // onDateSet that replaces the field, leaves the listener holding this one.
                final Calendar calendar = this.calendar;
                //Buttons - Cancel, Clear
                showDatePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(R.string.cancel), (DialogInterface.OnClickListener) new DismissClickListener(showTimePicker));
                showDatePicker.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), (DialogInterface.OnClickListener) new DateTimeSetClickListener(this, showDatePicker, showTimePicker));
                showTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(R.string.cancel), (DialogInterface.OnClickListener) new CalendarSetClickListener(this, calendar));
                break;
            }
            case 2: {
                showTimePicker();
                break;
            }
            case 1: {
                showDatePicker();
                break;
            }
        }
    }

    public final TimePickerDialog showTimePicker() {
        final int n = calendar.get(11);
        final int n2 = calendar.get(12);
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the false argument asks for a 12-hour
        // clock.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (TimePickerDialog.OnTimeSetListener) this, n, n2, false);
        timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), (DialogInterface.OnClickListener) new TimeSetClickListener(this));
        timePickerDialog.setOnShowListener(new DialogShowListener(this));
        if (timePickerCancelListener != null) {
            timePickerDialog.setOnCancelListener(timePickerCancelListener);
        }
        timePickerDialog.show();
        return timePickerDialog;
    }

    @Override
    public final void onDateSet(final DatePicker datePicker, final int n, final int n2, final int n3) {
        // 1 January 1900 (month 0 is January) counts as a cleared value: calendar goes back to now
        // and the text is emptied, with no onDateChanged call.
        if (n == 1900 && n2 == 0 && n3 == 1) {
            calendar = Calendar.getInstance();
            this.clearValue();
            return;
        }
        // Only year, month and day change, so a time set earlier is kept.
        calendar.set(n, n2, n3);
        // Rebuilds a missing format from the current mode before the text is written.
        if (this.dateFormat == null) {
            this.setPickerMode(this.pickerMode);
        }
        if (this.dateFormat != null) {
            this.setText(this.dateFormat.format(this.calendar.getTime()));
        }
        if (this.dateChangedListener != null) {
            this.dateChangedListener.onDateChanged(this, this.calendar.getTime());
        }
    }

    @Override
    public final void onRestoreInstanceState(final Parcelable parcelable) {
        // The cast holds only for a state produced by onSaveInstanceState below.
        final DateTimeSpinnerSavedState dateTimeSpinnerSavedState = (DateTimeSpinnerSavedState) parcelable;
        super.onRestoreInstanceState(dateTimeSpinnerSavedState.getSuperState());
        this.calendar.setTimeInMillis(dateTimeSpinnerSavedState.savedTimeMillis);
        // The superclass restores the frozen text first; non-empty text is reformatted from the
        // saved millis, while a cleared field stays empty.
        if (this.dateFormat != null && this.getText().length() > 0) {
            this.setText(this.dateFormat.format(this.calendar.getTime()));
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        final Parcelable onSaveInstanceState = super.onSaveInstanceState();
        final DateTimeSpinnerSavedState dateTimeSpinnerSavedState = new DateTimeSpinnerSavedState(onSaveInstanceState);
        // Only the instant is saved; mode, format, limits and listeners are not part of the saved
        // state.
        dateTimeSpinnerSavedState.savedTimeMillis = this.calendar.getTimeInMillis();
        return (Parcelable) dateTimeSpinnerSavedState;
    }

    @Override
    public final void onTimeSet(final TimePicker timePicker, final int n, final int n2) {
        // Sets HOUR_OF_DAY and MINUTE (fields 11 and 12) on the existing date, leaving the day
        // unchanged.
        calendar.set(11, n);
        calendar.set(12, n2);
        if (this.dateFormat != null) {
            this.setText(this.dateFormat.format(this.calendar.getTime()));
        }
        if (this.dateChangedListener != null) {
            this.dateChangedListener.onDateChanged(this, this.calendar.getTime());
        }
    }

    @Override
    public final boolean performClick() {
        // super.performClick returns true when an OnClickListener ran, so the picker opens only
        // when none is set; the click counts as handled either way.
        if (!super.performClick()) {
            this.showPicker();
        }
        return true;
    }

    /**
     * Still returns the last calendar value after clearValue, so an empty field shows only in the
     * text.
     */
    public Date getTime() {
        return calendar.getTime();
    }

    @Override
    public final boolean onKeyUp(final int n, final KeyEvent keyEvent) {
        // Key code 23 is KEYCODE_DPAD_CENTER, so a D-pad centre press opens the picker; any other
        // key returns false.
        if (n == 23) {
            this.showPicker();
            return true;
        }
        return false;
    }

    public void setOnDateChangedListener(final OnDateChangedListener dateChangedListener) {
        this.dateChangedListener = dateChangedListener;
    }

    public void setOnDatePickerSkipListener(final DialogInterface.OnCancelListener datePickerCancelListener) {
        this.datePickerCancelListener = datePickerCancelListener;
    }

    public void setOnTimePickerSkipListener(final DialogInterface.OnCancelListener timePickerCancelListener) {
        this.timePickerCancelListener = timePickerCancelListener;
    }

    /**
     * Adds the calendar millis to the view's saved state; writeToParcel writes the long after the
     * superclass data, and the Parcel constructor must read it back in the same order.
     */
    public static class DateTimeSpinnerSavedState extends BaseSavedState {
        public static final Parcelable.Creator<DateTimeSpinnerSavedState> CREATOR = (Parcelable.Creator) new Parcelable.Creator<DateTimeSpinnerSavedState>() {
            @Override
            public DateTimeSpinnerSavedState createFromParcel(final Parcel parcel) {
                return new DateTimeSpinnerSavedState(parcel);
            }

            @Override
            public DateTimeSpinnerSavedState[] newArray(final int n) {
                return new DateTimeSpinnerSavedState[n];
            }
        };
        public long savedTimeMillis;

        public DateTimeSpinnerSavedState(final Parcel parcel) {
            super(parcel);
            this.savedTimeMillis = parcel.readLong();
        }

        /**
         * Used when saving; onSaveInstanceState fills in savedTimeMillis afterwards.
         */
        public DateTimeSpinnerSavedState(final Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public final void writeToParcel(final Parcel parcel, final int n) {
            super.writeToParcel(parcel, n);
            parcel.writeLong(this.savedTimeMillis);
        }
    }

    /**
     * onDateChanged follows each date or time set; onDateCleared follows each clearValue.
     */
    public interface OnDateChangedListener {
        void onDateChanged(final DateTimeSpinner p0, final Date p1);

        void onDateCleared(final DateTimeSpinner p0);
    }
}
