/*
 * Keeps the booking's start and end times on ActivityExternalBookingDetails in step with its
 * pickup and return spinners. A changed date is formatted into startTime or endTime and logged to
 * analytics, and clearing a spinner blanks both the booking field and the spinner's text.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityExternalBookingDetails;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import app.util.Analytics;
import app.util.AppUtils;

import java.util.Date;

public final class DateRangeFilterListener implements DateTimeSpinner.OnDateChangedListener {
    public final ActivityExternalBookingDetails activity;

    public DateRangeFilterListener(ActivityExternalBookingDetails activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateChanged(DateTimeSpinner view, Date concreteDate) {
        // A date equal to the stored value returns early, so neither the field nor analytics is
        // touched. A view that is neither spinner skips both branches but still logs the analytics
        // event.
        if (view == activity.pickupSpinner) {
            final Date endTimeDate = AppUtils.parseDateTime(activity.booking.startTime);
            if (concreteDate.equals(endTimeDate)) return;
            else activity.booking.startTime = AppUtils.formatTimestamp(concreteDate);
        } else if (view == activity.returnSpinner) {
            final Date startTimeDate = AppUtils.parseDateTime(activity.booking.endTime);
            if (concreteDate.equals(startTimeDate)) return;
            else activity.booking.endTime = AppUtils.formatTimestamp(concreteDate);
        }

        Analytics.trackScreen(activity.screenName, "Date range filter used");
    }

    @Override
    public final void onDateCleared(DateTimeSpinner pickupSpinner) {
        if (pickupSpinner == activity.pickupSpinner) {
            activity.booking.startTime = "";
        } else if (pickupSpinner == activity.returnSpinner) {
            activity.booking.endTime = "";
        }

        pickupSpinner.setText("");
    }
}
