package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Stand-in for ML Kit's Latin-script recognizer options (see TextRecognition): Tesseract's English data. */
public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {
	public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

	public final String tesseractLanguage;

	private TextRecognizerOptions(String tesseractLanguage) {
		this.tesseractLanguage = tesseractLanguage;
	}
}
