/*
 * Holds recognized text as a tree: textBlocks holds blocks, each block holds lines, each line
 * words and each word symbols, and every level shares TextElement's text, bounding box and
 * language. One set of constructors builds each level from an ML Kit internal object and converts
 * its children with zzbw.zza and a BlockLineMapper or ElementSymbolMapper built with the matrix
 * that level received. The other set takes ready-built fields and child lists. When a Matrix is
 * given, boxes and corner points are mapped through it and truncated to integer pixels.
 */
package textrecognition;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.mlkit_vision_text_common.zzbm;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbw;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpa;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpe;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpg;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpi;

import java.util.ArrayList;
import java.util.List;

import recognition.BlockLineMapper;
import recognition.ElementSymbolMapper;

public final class TextRecognitionResult {
    /**
     * Top-level blocks in a raw list, filled once by a constructor.
     */
    public final ArrayList textBlocks = new ArrayList();

    public TextRecognitionResult(@NonNull zzpg extendedData) {
        extendedData.zza();

        // The mapper here is built with a null matrix, unlike the per-level mappers below.
        textBlocks.addAll(zzbw.zza(extendedData.zzb(), new BlockLineMapper(null, 1)));
    }

    public TextRecognitionResult(@NonNull zzbm text) {
        textBlocks.addAll(text);
    }

    public static class TextElement {
        public final Rect boundingBox;
        public final String language;
        public final String text;

        public TextElement(String text, Rect boundingBox, List cornerPoints, String language, @Nullable Matrix transformationMatrix) {
            this.text = text;
            // Copied so the caller's Rect is not changed by the mapping; e.g. a mapped left edge
            // of 10.7 is stored as 10.
            Rect rect = new Rect(boundingBox);
            if (transformationMatrix != null) {
                RectF rectF = new RectF(rect);
                transformationMatrix.mapRect(rectF);
                rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            }
            this.boundingBox = rect;
            // Corner points are copied into new Point objects before any mapping.
            Point[] pointArray = new Point[cornerPoints.size()];
            for (int i = 0; i < cornerPoints.size(); i++) {
                pointArray[i] = new Point((Point) cornerPoints.get(i));
            } // Iterate over corner points
            if (transformationMatrix != null) {
                // Points are flattened into x,y pairs for Matrix.mapPoints: point i sits at
                // indices 2i and 2i+1, e.g. point 1 at indices 2 and 3.
                float[] cornerPointPositions = new float[cornerPoints.size() * 2];
                for (int i = 0; i < pointArray.length; i++) {
                    int j = i * 2;
                    cornerPointPositions[j] = (float) pointArray[i].x;
                    cornerPointPositions[j + 1] = (float) pointArray[i].y;
                } // Iterate over corner point positions
                transformationMatrix.mapPoints(cornerPointPositions);
                for (int i = 0; i < pointArray.length; i++) {
                    int j = i * 2;
                    pointArray[i].set((int) cornerPointPositions[j], (int) cornerPointPositions[j + 1]);
                }
            }

            this.language = language;
        }

        @NonNull
        public final String getText() {
            // Null text reads as an empty string.
            String str = text;
            return str == null ? "" : str;
        }
    }

    public static final class TextBlock extends TextElement {
        @GuardedBy("this")
        public final List lines;

        public TextBlock(@NonNull zzpe line, @Nullable Matrix transformationMatrix) {
            super(line.zze(), line.zzc(), line.zzf(), line.zzd(), transformationMatrix);
            List lineList = line.zzg();
            // Child lines are converted through a mapper that holds this block's matrix.
            BlockLineMapper diff = new BlockLineMapper(transformationMatrix, 2);
            // Transform all lines
            lines = zzbw.zza(lineList, diff);
        }

        /**
         * Takes the lines as given; the matrix affects only this block's own box and corners.
         */
        public TextBlock(@Nullable Matrix transformationMatrix, @NonNull Rect boundingBox, @NonNull String text, @NonNull String language, @NonNull List cornerPoints, @NonNull List lines) {
            super(text, boundingBox, cornerPoints, language, transformationMatrix);
            this.lines = lines;
        }
    }

    public static final class TextLine extends TextElement {
        @GuardedBy("this")
        public final List elements;

        public TextLine(@NonNull zzpc word, @Nullable Matrix transformationMatrix) {
            super(word.zze(), word.zzc(), word.zzf(), word.zzd(), transformationMatrix);
            word.zzb();
            word.zza();
            List words = word.zzg();
            ElementSymbolMapper diff = new ElementSymbolMapper(transformationMatrix, 1);
            // Transform all words
            elements = zzbw.zza(words == null ? new ArrayList() : words, diff);
        }

        public TextLine(@Nullable Matrix transformationMatrix, @NonNull Rect boundingBox, @NonNull String text, @NonNull String language, @NonNull List cornerPoints, @NonNull zzbm elements) {
            super(text, boundingBox, cornerPoints, language, transformationMatrix);
            this.elements = elements;
        }
    }

    public static final class TextWord extends TextElement {
        @GuardedBy("this")
        public final List symbols;

        public TextWord(@NonNull zzpa symbol, @Nullable Matrix transformationMatrix) {
            super(symbol.zzc(), symbol.zza(), symbol.zzd(), symbol.zzb(), transformationMatrix);
            ElementSymbolMapper diff = new ElementSymbolMapper(transformationMatrix, 2);
            symbols = zzbw.zza(symbol.zze(), diff);
        }

        /**
         * No matrix is passed, so the box and corners keep their given coordinates, though the box
         * is still copied.
         */
        public TextWord(@NonNull String text, @NonNull Rect boundingBox, @NonNull List cornerPoints, @NonNull String language, @NonNull List symbols) {
            super(text, boundingBox, cornerPoints, language, null);
            this.symbols = symbols;
        }
    }

    public static final class TextSymbol extends TextElement {
        public TextSymbol(@NonNull zzpi symbol, @Nullable Matrix transformationMatrix) {
            // Symbols always carry an empty language.
            super(symbol.zzd(), symbol.zzc(), symbol.zze(), "", transformationMatrix);
            symbol.zzb();
            symbol.zza();
        }
    }
}
