/*
 * Applies a vehicle chosen from a dialog to the agenda: it stores the make and model, reloads
 * availability from the start of today to the end of the agenda's from date, and updates the
 * vehicle type label.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityAgenda;

import app.core.Car;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class VehicleTypeClickListener implements DialogInterface.OnClickListener
{
    public final List options;
    public final AgendaDialogCallback owner;

    public VehicleTypeClickListener(final AgendaDialogCallback owner, final ArrayList options)
    {
        this.owner = owner;
        this.options = options;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // which indexes the options list directly, so the list must match the order of the dialog
        // items.
        final Car car = (Car) options.get(which);
        final ActivityAgenda agenda = owner.activity;

        agenda.carMake = car.make;
        agenda.carModel = car.model;

        final Calendar dtstart = Calendar.getInstance();
        AppUtils.setStartOfDay(dtstart);
        // dtend is the agenda's fromCalendar object itself, so whatever setEndOfDay does to it
        // also shows through that field.
        final Calendar dtend = agenda.fromCalendar;
        AppUtils.setEndOfDay(dtend);

        agenda.loadAvailability(agenda.carMake, agenda.carModel, dtstart, dtend);

        // update car label
        AppUtils.setTextViewText(agenda, R.id.vehicle_type, car.displayName());
    }
}
