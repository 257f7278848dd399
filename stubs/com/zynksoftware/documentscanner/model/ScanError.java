package com.zynksoftware.documentscanner.model;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here): what went
 * wrong, handed to the scan activity's onError.
 */
public final class ScanError {
	public static final int INVALID_IMAGE = 5;
	public static final int CROPPING_FAILED = 10;

	public final int code;
	public final Throwable cause;

	public ScanError(int code) {
		this(code, null);
	}

	public ScanError(int code, Throwable cause) {
		this.code = code;
		this.cause = cause;
	}
}
