/*
 * Opens the booking update screen when a booking row in the agenda's expandable list is tapped,
 * passing a bundle with the tapped entry's duration, distance and drive id.
 */
package app.callbacks;

import android.view.View;
import android.widget.ExpandableListView;

import au.com.telvito.presentation.activities.ActivityAgenda;
import au.com.telvito.presentation.activities.ActivityBookingUpdate;

import app.adapters.AgendaListAdapter;
import app.core.ActivityEntry;
import app.util.AppUtils;
import app.util.DriveBundles;

public final class AgendaBookingClickListener implements ExpandableListView.OnChildClickListener {
    public final ActivityAgenda activity;

    public AgendaBookingClickListener(ActivityAgenda parent) {
        this.activity = parent;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The casts assume the list is backed by an AgendaListAdapter whose children are
		// ActivityEntry objects; any other adapter or child type throws ClassCastException.
		ActivityEntry bookingEntry = (ActivityEntry)((AgendaListAdapter)parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
		AppUtils.startActivitySafe(activity, ActivityBookingUpdate.class, DriveBundles.buildDriveBundle(true, activity.getName(), bookingEntry.durationMillis, bookingEntry.distanceKm, null, null, 0L, bookingEntry.driveId));
		// Returning true tells the list the click is handled.
		return true;
    }
}
