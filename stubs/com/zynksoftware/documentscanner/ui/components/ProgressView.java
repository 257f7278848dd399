package com.zynksoftware.documentscanner.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): a dimmed overlay with a spinning progress bar in its middle.
 */
public class ProgressView extends FrameLayout {
	public ProgressView(Context context) {
		super(context);
		setBackgroundColor(Color.argb(128, 0, 0, 0));
		setClickable(true);
		addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
