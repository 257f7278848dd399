package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's recognition result (see TextRecognition): blocks of lines of elements (words), each
 * with its box in the image's pixels and its four corners (top-left, top-right, bottom-right, bottom-left).
 */
public final class Text {
	private final String text;
	private final List<TextBlock> textBlocks;

	Text(String text, List<TextBlock> textBlocks) {
		this.text = text;
		this.textBlocks = Collections.unmodifiableList(textBlocks);
	}

	public String getText() { return text; }

	public List<TextBlock> getTextBlocks() { return textBlocks; }

	static Point[] corners(Rect r) {
		return new Point[]{new Point(r.left, r.top), new Point(r.right, r.top), new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
	}

	public static class TextBlock {
		private final String text;
		private final Rect boundingBox;
		private final List<Line> lines;

		TextBlock(String text, Rect boundingBox, List<Line> lines) {
			this.text = text;
			this.boundingBox = boundingBox;
			this.lines = Collections.unmodifiableList(lines);
		}

		public String getText() { return text; }

		public Rect getBoundingBox() { return boundingBox; }

		public Point[] getCornerPoints() { return corners(boundingBox); }

		public List<Line> getLines() { return lines; }
	}

	public static class Line {
		private final String text;
		private final Rect boundingBox;
		private final List<Element> elements;

		Line(String text, Rect boundingBox, List<Element> elements) {
			this.text = text;
			this.boundingBox = boundingBox;
			this.elements = Collections.unmodifiableList(elements);
		}

		public String getText() { return text; }

		public Rect getBoundingBox() { return boundingBox; }

		public Point[] getCornerPoints() { return corners(boundingBox); }

		public List<Element> getElements() { return elements; }
	}

	public static class Element {
		private final String text;
		private final Rect boundingBox;

		Element(String text, Rect boundingBox) {
			this.text = text;
			this.boundingBox = boundingBox;
		}

		public String getText() { return text; }

		public Rect getBoundingBox() { return boundingBox; }

		public Point[] getCornerPoints() { return corners(boundingBox); }
	}
}
