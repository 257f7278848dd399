/*
 * Handles the licence image reply: onResponse decodes the HTTP response into a bitmap and keeps
 * it, and onComplete then puts that bitmap in the image view and hides the progress bar.
 */
package au.com.telvito.presentation.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cz.msebera.android.httpclient.HttpResponse;

import app.network.ApiRequest;

public final class LicenceImageCallback extends ApiRequest.ApiCallback2 {

    private final ImageView imageView;

    private Bitmap bitmap = null;

    private final ProgressBar progressBar;

    @Override
    public void onResponse(HttpResponse response) {
        bitmap = decodeBitmap(response);
    }

    public LicenceImageCallback(ImageView imageView, ProgressBar pb) {
        this.imageView = imageView;
        this.progressBar = pb;
    }

    @Override
    public boolean onComplete() {
        // Without a bitmap nothing changes, so the progress bar stays visible.
        if (bitmap == null)
            return false;

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        return false;
    }
}
