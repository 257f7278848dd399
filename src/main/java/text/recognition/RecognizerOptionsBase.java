package text.recognition;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Options for the text recognizer.
 */
@KeepForSdk
public abstract class RecognizerOptionsBase {

  /**
   * Gets the recognizer config label.
   */
  public abstract String getConfigLabel();

  /**
   * Gets the model root directory for the detector to find model entrypoints and relevant
   * resources.
   */
  public abstract String getModelDir();
}
