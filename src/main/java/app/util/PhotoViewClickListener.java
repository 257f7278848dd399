/*
 * Opens a photo full screen by writing its bitmap as a JPEG at quality 100 to one fixed private
 * file. It then starts the viewer activity with that file name under "FILE_NAME".
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import au.com.telvito.presentation.activities.ActivityFullScreenPhotoViewer;

import app.core.ImageCacheEntry;

import java.io.FileOutputStream;

public final class PhotoViewClickListener implements View.OnClickListener
{
	public final Activity activity;
	public final ImageCacheEntry photo;

	@Override public void onClick(View view)
	{
		String FullScreenPhotoViewer_FILE = "FullScreenPhotoViewer.jpg";
		Context c = activity; 
		Bitmap photoBitmap = photo.bitmap;
		try
		{
			// The same name is reused on every click, so each open overwrites the previous image;
			// any failure leaves the viewer unopened.
			FileOutputStream out = c.openFileOutput(FullScreenPhotoViewer_FILE, Context.MODE_PRIVATE); 
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			Bundle i = new Bundle();
			i.putString("FILE_NAME", FullScreenPhotoViewer_FILE ); 
			AppUtils.startActivitySafe(c, ActivityFullScreenPhotoViewer.class, i);
		}
		catch(Exception e){ }
	}

	public PhotoViewClickListener(Activity a, ImageCacheEntry p) { activity = a; photo = p; }
}
