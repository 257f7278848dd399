/*
 * Handles a dialog button or list click with four untyped slots whose meaning depends on kind.
 * Kind 0 removes a photo from its list and its view from the container. Any other kind treats the
 * slots as a booking activity, a map of filter keys to labels, a label prefix and a further
 * string. It then applies the chosen filter, clears the items and reloads from page 0.
 */
package app.util;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import au.com.telvito.presentation.activities.ActivityExternalBooking;

import app.core.ImageCacheEntry;

import java.util.ArrayList;
import java.util.HashMap;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;
	public final Object target, payload, container, view;

    public DialogClickListener(Object target, Object payload, Object container, Object view, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.container = container;
        this.view = view;
    }

	@Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ArrayList photos = (ArrayList) this.target;
                ImageCacheEntry photo = (ImageCacheEntry) this.payload;
                ViewGroup container = (ViewGroup) this.container;
                View view = (View) this.view;
                photos.remove(photo);
                container.removeView(view);
                return;
            default:
                ActivityExternalBooking activity = (ActivityExternalBooking) this.target;
                HashMap<String, String> catGroups = (HashMap<String, String>) this.payload;
                String filterString = (String) this.container;
                String catGroup = (String) this.view;
                // Maps the clicked position to a key by the map's key-set order, so the dialog
                // items must be listed in that same order.
                activity.selectedFilter = (String) catGroups.keySet().toArray()[which];
                activity.filterButton.setText(filterString + " : " + catGroups.get(activity.selectedFilter));
                activity.adapter.items.clear();
                activity.currentPage = 0;
                activity.loadBookings(activity.selectedFilter);
        }
    }
}
