package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.ResultIterator;
import org.bytedeco.tesseract.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.bytedeco.tesseract.global.tesseract.PSM_SPARSE_TEXT;
import static org.bytedeco.tesseract.global.tesseract.RIL_TEXTLINE;
import static org.bytedeco.tesseract.global.tesseract.RIL_WORD;

/**
 * Stand-in for ML Kit text recognition (16.0.1 resolves, but its recognizer is native Android code that can't
 * run on the JVM). Recognition is handed on to Tesseract (org.bytedeco:tesseract, natives for linux-x86_64 and
 * linux-arm64) with Debian's English data (tesseract-ocr-eng; TESSDATA_PREFIX overrides where it is looked
 * for). Tesseract finds the lines and words; lines lying under one another, overlapping sideways and no
 * further apart than a line's height, are gathered into one block, as ML Kit's blocks are. process() runs
 * at once and hands back a completed task.
 */
public final class TextRecognition {

	public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
		final String language = ((TextRecognizerOptions) options).tesseractLanguage;
		return new TextRecognizer() {
			@Override
			public Task<Text> process(InputImage image) {
				try {
					return Tasks.forResult(recognize(image.getBitmapInternal(), language));
				} catch (Exception e) {
					return Tasks.forException(e);
				}
			}

			@Override
			public void close() {
			}
		};
	}

	static Text recognize(Bitmap bitmap, String language) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		for (int i = 0; i < argb.length; i++) {
			rgb[3 * i] = (byte) (argb[i] >> 16);
			rgb[3 * i + 1] = (byte) (argb[i] >> 8);
			rgb[3 * i + 2] = (byte) argb[i];
		}
		List<Text.Line> lines = new ArrayList<>();
		TessBaseAPI api = new TessBaseAPI();
		try {
			String dataPath = tessdata(language);
			if (api.Init(dataPath, language) != 0) {
				throw new IllegalStateException("Tesseract cannot load '" + language + "' from " + dataPath);
			}
			api.SetPageSegMode(PSM_SPARSE_TEXT);
			api.SetImage(rgb, w, h, 3, w * 3);
			if (api.Recognize(null) != 0) {
				throw new IllegalStateException("Tesseract recognition failed");
			}
			ResultIterator it = api.GetIterator();
			List<String> words = null;
			Rect lineBox = null;
			if (it != null) {
				do {
					if (words == null || it.IsAtBeginningOf(RIL_TEXTLINE)) {
						addLine(lines, lineBox, words);
						words = new ArrayList<>();
						lineBox = box(it, RIL_TEXTLINE);
					}
					BytePointer word = it.GetUTF8Text(RIL_WORD);
					if (word != null) {
						String s = word.getString().trim();
						word.deallocate();
						if (!s.isEmpty()) {
							words.add(s);
						}
					}
				} while (it.Next(RIL_WORD));
				addLine(lines, lineBox, words);
			}
		} finally {
			api.End();
		}
		return group(lines);
	}

	private static void addLine(List<Text.Line> lines, Rect box, List<String> words) {
		if (words == null || words.isEmpty()) {
			return;
		}
		lines.add(new Text.Line(String.join(" ", words), box));
	}

	private static Rect box(ResultIterator it, int level) {
		int[] l = new int[1], t = new int[1], r = new int[1], b = new int[1];
		it.BoundingBox(level, l, t, r, b);
		return new Rect(l[0], t[0], r[0], b[0]);
	}

	// Lines, top first, each joining the first block whose last line it overlaps sideways and lies under by no
	// more than that line's height.
	private static Text group(List<Text.Line> lines) {
		lines.sort((a, b) -> a.getBoundingBox().top - b.getBoundingBox().top);
		List<List<Text.Line>> groups = new ArrayList<>();
		for (Text.Line line : lines) {
			Rect r = line.getBoundingBox();
			List<Text.Line> into = null;
			for (List<Text.Line> g : groups) {
				Rect last = g.get(g.size() - 1).getBoundingBox();
				if (r.left < last.right && r.right > last.left && r.top - last.bottom <= last.height()) {
					into = g;
					break;
				}
			}
			if (into == null) {
				into = new ArrayList<>();
				groups.add(into);
			}
			into.add(line);
		}
		List<Text.TextBlock> blocks = new ArrayList<>();
		StringBuilder all = new StringBuilder();
		for (List<Text.Line> g : groups) {
			Rect box = new Rect(g.get(0).getBoundingBox());
			StringBuilder s = new StringBuilder();
			for (Text.Line line : g) {
				box.union(line.getBoundingBox());
				s.append(s.length() == 0 ? "" : "\n").append(line.getText());
			}
			blocks.add(new Text.TextBlock(s.toString(), box, g));
			all.append(all.length() == 0 ? "" : "\n").append(s);
		}
		return new Text(all.toString(), blocks);
	}

	private static String tessdata(String language) {
		String prefix = System.getenv("TESSDATA_PREFIX");
		if (prefix != null) {
			return prefix;
		}
		File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
		if (versions != null) {
			for (File version : versions) {
				if (new File(version, "tessdata/" + language + ".traineddata").isFile()) {
					return new File(version, "tessdata").getPath();
				}
			}
		}
		throw new IllegalStateException("No Tesseract '" + language + "' data: install tesseract-ocr-" + language);
	}
}
