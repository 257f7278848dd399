/*
 * Saves photos into a Bundle across state loss and restores them. savePhotos writes each bitmap as
 * a JPEG temp file in the private "ddstatetemp" directory. It stores the file names, joined with
 * "|", and the photo timestamps under keys prefixed by backupId. restorePhotos reads those keys,
 * decodes each file, deletes it and rebuilds the entries, so a saved set can be restored only
 * once.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import app.core.ImageCacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class PhotoStateStore
{
	public static void savePhotos(Context c, Bundle outState, String backupId, ArrayList<ImageCacheEntry> photos)
	{
		if(outState == null || photos == null) return;

		ArrayList<String> fileNames = new ArrayList<>();
		ArrayList<String> fileIds = new ArrayList<>();
		String fileName;

		for(ImageCacheEntry photo : photos)
		{
			fileName = saveBitmapToFile(c, photo.bitmap);
			if(fileName != null)
			{
				fileNames.add(fileName);
				fileIds.add(String.valueOf(photo.timestamp));
			}
		}

		// With backupId "photos" the keys are "photos_filenames" and "photos_ids"; nothing is
		// stored when no bitmap was written.
		if(fileNames.size() > 0) {
			outState.putString(backupId + "_filenames", TextUtils.join("|", fileNames));
			outState.putStringArrayList(backupId + "_ids", fileIds);
		}
	}

	public static ArrayList restorePhotos(Context c, String backupId, Bundle outState)
	{
		ArrayList<ImageCacheEntry> photos = new ArrayList<>();
		String foldername = outState.getString(backupId + "_filenames", null);
		ArrayList<String> photoIds = outState.getStringArrayList(backupId + "_ids");

		if(foldername != null && foldername != "")
		{
			// split takes a regular expression, so the pipe is bracketed to match it literally.
			String[] filenames = TextUtils.split(foldername, "[|]");

			int i = 0;
			for (String filename : filenames)
			{
				Bitmap photoBitmap = loadBitmap(c, filename);
				File fileToDelete = new File(c.getDir("ddstatetemp", Context.MODE_PRIVATE), filename);
				try { fileToDelete.delete(); } catch(Exception e){
					NewRelic.recordHandledException(e);
				}
				if (photoBitmap != null)
				{
					ImageCacheEntry cacheEntry = new ImageCacheEntry(photoBitmap);
					// A missing or unparsable id, including a null id list, leaves the timestamp
					// at -1.
					try{ cacheEntry.timestamp = Long.parseLong(photoIds.get(i)); } catch(Exception e){ cacheEntry.timestamp = -1; }
					photos.add(cacheEntry);
					i++;
				}
			}
		}

		return photos;
	}

	public static String saveBitmapToFile(Context c, Bitmap photoBitmap)
	{
		if(photoBitmap == null) return null;

		try
		{
			File file = File.createTempFile("ddstate", "tmp", c.getDir("ddstatetemp", Context.MODE_PRIVATE));
			FileOutputStream out = new FileOutputStream(file);
			boolean compressed = photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			// Only the name is returned, and loadBitmap rebuilds the path from the same directory;
			// a failed compress or write returns null.
			if(compressed) return file.getName();
		}
		catch(Exception e)
		{
			NewRelic.recordHandledException(e);
		}

		return null;
	}

	public static Bitmap loadBitmap(Context c, String filename)
	{
		Bitmap photoBitmap = null;
		// A null or empty name, or a file that cannot be decoded, yields null.
		if(	filename != null && !filename.equalsIgnoreCase("") ) {
			try {
				File file = new File(c.getDir("ddstatetemp", Context.MODE_PRIVATE), filename);
				photoBitmap = BitmapFactoryInstrumentation.decodeFile(file.getPath());
			} catch (Exception e) {
				NewRelic.recordHandledException(e);
			}
		}

		return photoBitmap;
	}
}
