package com.zynksoftware.documentscanner.model;

import java.io.File;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here): the JPEG files
 * of one scan, handed to the scan activity's onSuccess. The stand-in applies no filters, so
 * transformedImageFile stays null.
 */
public final class ScanResult {
	public final File originalImageFile;
	public final File croppedImageFile;
	public final File transformedImageFile;

	public ScanResult(File originalImageFile, File croppedImageFile, File transformedImageFile) {
		this.originalImageFile = originalImageFile;
		this.croppedImageFile = croppedImageFile;
		this.transformedImageFile = transformedImageFile;
	}
}
