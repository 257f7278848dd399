package com.zynksoftware.documentscanner;

import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity;

/**
 * Stand-in for the document scanner library's activity base (com.zynksoftware.documentscanner is not served
 * here). The app's scanner activity extends it, puts the content frame (id "zdcContent") in its layout and
 * shows the camera screen with showFragment; the scan then comes back through onSuccess, onError or onClose.
 * The stand-in's scan is the plainest one: the camera app's picture (ACTION_IMAGE_CAPTURE) and a four-corner
 * crop with perspective correction.
 */
public abstract class ScanActivity extends InternalScanActivity {
}
