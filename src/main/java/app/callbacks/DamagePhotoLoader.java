/*
 * API callback that fetches one damage report photo. onResponse decodes the HTTP response into a
 * bitmap. onComplete then stores it at the given position in the screen's bitmap array and in the
 * gallery adapter's item list, and refreshes the adapter. The position must be valid for both
 * lists.
 */
package app.callbacks;

import android.graphics.Bitmap;

import app.gallery.PhotoGallery;
import app.network.ApiRequest;
import au.com.telvito.presentation.activities.ActivityDamageReportPhotos;
import cz.msebera.android.httpclient.HttpResponse;

/**
 * Loads the photo from the server and adds it to the photo gallery.
 */
public final class DamagePhotoLoader extends ApiRequest.ApiCallback2 {

    public final ActivityDamageReportPhotos photos;
    public final int position;
    public Bitmap bitmap = null;

    public DamagePhotoLoader(ActivityDamageReportPhotos photos, int position) {
        this.photos = photos;
        this.position = position;
    }

    @Override
    public final boolean onComplete() {
        // A failed decode leaves the bitmap null, so the gallery keeps its current item at this
        // position.
        if (bitmap == null) {
            return false;
        }
        photos.photoBitmaps[position] = bitmap;
        PhotoGallery photoManager = photos.photoManager;
        photoManager.adapter.items.set(position, bitmap);
        photoManager.adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        bitmap = decodeBitmap(response);
    }
}
