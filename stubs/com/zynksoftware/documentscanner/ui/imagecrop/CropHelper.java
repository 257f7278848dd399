package com.zynksoftware.documentscanner.ui.imagecrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the crop screen's picture work, in plain android.graphics.
 */
public final class CropHelper {

	/** The bitmap decoded from file, turned upright by the file's EXIF orientation. */
	public static Bitmap upright(File file, Bitmap decoded) {
		int degrees = 0;
		try {
			degrees = new ExifInterface(file.getPath()).getRotationDegrees();
		} catch (Exception ignored) {
		}
		if (degrees == 0) {
			return decoded;
		}
		Matrix turn = new Matrix();
		turn.postRotate(degrees);
		return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), turn, true);
	}

	/** The corners (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) of the picture as the view shows it. */
	public static Map<Integer, PointF> imageCorners(ImageView view) {
		RectF shown = new RectF(view.getDrawable().getBounds());
		view.getImageMatrix().mapRect(shown);
		Map<Integer, PointF> corners = new HashMap<>();
		corners.put(0, new PointF(shown.left, shown.top));
		corners.put(1, new PointF(shown.right, shown.top));
		corners.put(2, new PointF(shown.left, shown.bottom));
		corners.put(3, new PointF(shown.right, shown.bottom));
		return corners;
	}

	/**
	 * The quadrilateral with the corners top-left (x0, y0), top-right (x1, y1), bottom-left (x2, y2) and
	 * bottom-right (x3, y3), in the source's pixels, straightened into a rectangle (perspective correction).
	 */
	public static Bitmap warpPerspective(Bitmap source, float x0, float y0, float x1, float y1,
										 float x2, float y2, float x3, float y3) {
		int width = (int) Math.max(Math.hypot(x1 - x0, y1 - y0), Math.hypot(x3 - x2, y3 - y2));
		int height = (int) Math.max(Math.hypot(x2 - x0, y2 - y0), Math.hypot(x3 - x1, y3 - y1));
		Matrix warp = new Matrix();
		warp.setPolyToPoly(new float[]{x0, y0, x1, y1, x2, y2, x3, y3}, 0,
				new float[]{0, 0, width, 0, 0, height, width, height}, 0, 4);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(source, warp, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
