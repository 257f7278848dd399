/*
 * Maps a tap in an agenda filter dialog to a numeric filter on the agenda, reading the tapped
 * entry's text from the string array resource given at construction.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityAgenda;

public final class AgendaChoiceListener implements DialogInterface.OnClickListener
{
    public final ActivityAgenda agenda;
    public final int index;

    public AgendaChoiceListener(final ActivityAgenda agenda, final int index)
    {
        this.agenda = agenda;
        this.index = index;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i)
    {
        final String[] driveFilters = agenda.getResources().getStringArray(index);

        // Matching is on the exact label text, so "Assigned" gives filter 2, and any label not
        // listed, including a reworded or translated one, falls back to filter 1.
        switch (driveFilters[i]) {
            case "Unassigned":
                agenda.applyFilter(3);
                break;
            case "Assigned":
                agenda.applyFilter(2);
                break;
            case "Vehicle Loan":
                agenda.applyFilter(4);
                break;
            case "Return Vehicles":
                agenda.applyFilter(5);
                break;
            case "Available":
                agenda.applyFilter(6);
                break;
            default:
                agenda.applyFilter(1);
                break;
        }
    }
}
