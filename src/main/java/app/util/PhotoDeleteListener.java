/*
 * Asks for confirmation on a long press of a photo view. The dialog gets a kind-0
 * DialogClickListener, which removes the photo from the list and the pressed view from the
 * container.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.core.ImageCacheEntry;

import java.util.ArrayList;

public final class PhotoDeleteListener implements View.OnLongClickListener
{
	public final Activity activity;
	public final ArrayList photos;
	public final ImageCacheEntry photo;
	public final ViewGroup container;

	@Override public boolean onLongClick(View view)
	{
		AppUtils.createYesNoDialog(activity, "Delete photo", "Are you sure you want to delete the photo?",
			new DialogClickListener(photos, photo, container, view, 0),
			null
		).show();
		// Returning true consumes the long press.
		return true;
	}

	public PhotoDeleteListener(Activity a, ArrayList ps, ImageCacheEntry p, ViewGroup c) { activity = a; photos = ps; photo = p; container = c; }
}
