package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for ML Kit's InputImage (ML Kit's recognizer is native Android code that can't run on the JVM; see
 * TextRecognition): a bitmap and how far it must be turned, clockwise, to stand upright.
 */
public final class InputImage {
	private final Bitmap bitmap;
	private final int rotationDegrees;

	private InputImage(Bitmap bitmap, int rotationDegrees) {
		this.bitmap = bitmap;
		this.rotationDegrees = rotationDegrees;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
		if (rotationDegrees % 90 != 0) {
			throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported.");
		}
		return new InputImage(bitmap, rotationDegrees);
	}

	public int getWidth() { return bitmap.getWidth(); }

	public int getHeight() { return bitmap.getHeight(); }

	public int getRotationDegrees() { return rotationDegrees; }

	/** The bitmap turned upright. */
	public Bitmap getBitmapInternal() {
		if (rotationDegrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationDegrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
