/*
 * Relays date changes from a spinner to the drive details screen. State is shared with its creator
 * through single-element arrays that act as mutable holders: the latest date goes into dates[0],
 * and the flags decide whether the end timestamp is updated.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityDriveDetails;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import java.util.Date;

public final class DateSpinnerListener implements DateTimeSpinner.OnDateChangedListener
{
    public final ActivityDriveDetails details;
    public final Date[] dates;
    public final boolean[] firstFlags;
    public final boolean[] secondFlags;

    public DateSpinnerListener(final ActivityDriveDetails details, final Date[] dates,
                               final boolean[] firstFlags, final boolean[] secondFlags)
    {
        this.details = details;
        this.dates = dates;
        this.firstFlags = firstFlags;
        this.secondFlags = secondFlags;
    }

    @Override
    public void onDateChanged(final DateTimeSpinner picker, final Date date)
    {
        dates[0] = date;

        // When both flags are false, the first change only stores the date and sets firstFlags[0];
        // every later change also updates the end timestamp.
        if (firstFlags[0])
            details.updateEndTimestamp(date);
        else if (secondFlags[0])
            details.updateEndTimestamp(date);
        else {
            // skip on the first event
            firstFlags[0] = true;
        }
    }

    @Override
    public void onDateCleared(final DateTimeSpinner picker) {}
}
