/*
 * Moves the availability window forward by two weeks, with the activity's fromCalendar as the
 * current end, and reloads availability for the selected car make and model.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityAgenda;

import app.util.AppUtils;

import java.util.Calendar;

public final class AgendaSecondDateClickListener implements View.OnClickListener {
    public final ActivityAgenda activity;

    public AgendaSecondDateClickListener(ActivityAgenda parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {

		Calendar startDate = Calendar.getInstance();
		// Copied before fromCalendar advances: with fromCalendar at day D, the new span runs from
		// the start of day D+1 to the end of day D+14, and fromCalendar is left holding that new
		// end.
		startDate.setTime(activity.fromCalendar.getTime());
		startDate.add(Calendar.DAY_OF_YEAR, 1);
		activity.fromCalendar.add(Calendar.WEEK_OF_YEAR, 2);
		AppUtils.setStartOfDay(startDate);
		AppUtils.setEndOfDay(activity.fromCalendar);
		activity.loadAvailability(activity.carMake, activity.carModel, startDate, activity.fromCalendar);
    }
}
