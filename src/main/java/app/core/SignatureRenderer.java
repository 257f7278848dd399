/*
 * Turns a recorded signature path into a bitmap of the given size on a white background. The path
 * is drawn with DrawPad's paint, and the result is then rotated by 270 degrees through
 * AppUtils.rotateBitmap.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.draw.RecordingPath;
import app.util.AppUtils;

import au.com.telvito.presentation.widgets.DrawPad;

public final class SignatureRenderer {
    public RecordingPath path = null;
    public int width;
    public int height;

    public SignatureRenderer (RecordingPath path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public final Bitmap render () {
        // A null path gives null rather than a blank image. Width and height must both be
        // positive, or Bitmap.createBitmap throws IllegalArgumentException.
        if (path == null) return null;
        Bitmap bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas ();
        canvas.setBitmap (bitmap);
        canvas.drawColor (Color.WHITE);
        canvas.drawPath (path, DrawPad.createPaint());
        return AppUtils.rotateBitmap(bitmap, 270f);
    }
}
