/*
 * Extends the agenda forward by two weeks past its current end date and loads the agenda for that
 * new span.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityAgenda;

import app.util.AppUtils;

import java.util.Calendar;

public final class AgendaForwardClickListener implements View.OnClickListener {
    public final ActivityAgenda activity;

    public AgendaForwardClickListener(ActivityAgenda parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
		Calendar startDate = Calendar.getInstance();
		// startDate is copied before toCalendar moves, so the order matters: with toCalendar at
		// day D, the new span runs from the start of day D+1 to the end of day D+14, and
		// toCalendar keeps that new end.
		startDate.setTime(activity.toCalendar.getTime());
		startDate.add(Calendar.DAY_OF_YEAR, 1);
		activity.toCalendar.add(Calendar.WEEK_OF_YEAR, 2);
		AppUtils.setStartOfDay(startDate);
		AppUtils.setEndOfDay(activity.toCalendar);
		activity.loadAgenda(startDate, activity.toCalendar, true);
    }
}
