package com.zynksoftware.documentscanner.ui.imageprocessing;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the step after the crop. The stand-in applies no filters: it saves the scan activity's
 * croppedImage and hands the result over.
 */
public class ImageProcessingFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InternalScanActivity activity = (InternalScanActivity) requireActivity();
		activity.onImageCropped(activity.croppedImage);
	}
}
