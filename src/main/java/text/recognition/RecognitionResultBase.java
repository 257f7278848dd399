package text.recognition;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqs;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbue;

public abstract class RecognitionResultBase {

  /** Creates a result with the given status and an empty text parcel. */
  public static RecognitionResult ofStatus(ResultStatus status) {
    return new RecognitionResult(
        status, new zbue("", zbqs.zbi()), /* fromColdCall */ false);
  }

  /**
   * RecognitionResult.equals compares through these getters, so other subclasses can equal it.
   */
  public abstract zbue getTextParcel();

  public abstract ResultStatusBase getStatus();

  /**
   * Returns whether the result was returned by a cold call.
   */
  public abstract boolean isFromColdCall();
}
