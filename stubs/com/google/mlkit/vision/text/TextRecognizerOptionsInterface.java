package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's recognizer options interface (see TextRecognition). */
public interface TextRecognizerOptionsInterface {
}
