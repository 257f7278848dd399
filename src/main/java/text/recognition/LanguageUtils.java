package text.recognition;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbags;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqb;

import java.util.List;

/**
 * Provides utilities for processing recognized languages.
 */
public final class LanguageUtils {

  /**
   * Return the language label of the highest confidence language.
   */
  public static String pickDominantLanguage(List<zbags> detectedLanguages) {
    float dominantConfidence = 0.0f;     // max confidence among all detected languages
    String dominantCode = "und";  // an unknown language by default

    for (zbags detectedLanguage: detectedLanguages) {
      // Only a strictly higher confidence replaces the pick, so ties keep the earlier entry. An
      // empty list or all-zero confidences give "und". E.g. en 0.4, fr 0.7, de 0.7 gives "fr".
      if (!(dominantConfidence >= detectedLanguage.zbc())) {
        dominantConfidence = detectedLanguage.zbc();
        dominantCode = detectedLanguage.zbf();
      }
    }
    return dominantCode;
  }

  @VisibleForTesting public static final zbqb NEWLINE_SPLITTER = zbqb.zba("\n");
}
