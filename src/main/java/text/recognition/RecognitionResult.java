/*
 * Value object pairing a status with a text parcel and a cold-call flag. equals accepts any
 * RecognitionResultBase and compares through its getters, so a different subclass with equal
 * values counts as equal.
 */
package text.recognition;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbue;

/**
 * Recognized text bundled with its status.
 */
public final class RecognitionResult extends RecognitionResultBase {

  /** Status with code/message. */
  public final ResultStatusBase status;
  /** Text encapsulated in a parcel. */
  public final zbue textParcel;
  /** True if the result is returned by a cold call, otherwise false. */
  public final boolean fromColdCall;

  /**
   * status and textParcel are dereferenced by equals, hashCode and toString, so both must be
   * non-null.
   */
  public RecognitionResult(ResultStatus status,
      zbue textParcel, boolean fromColdCall) {
    this.status = status;
    this.textParcel = textParcel;
    this.fromColdCall = fromColdCall;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RecognitionResultBase) {
      RecognitionResultBase that = (RecognitionResultBase) o;
      return status.equals(that.getStatus()) &&
          textParcel.equals(that.getTextParcel()) &&
          fromColdCall == that.isFromColdCall();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash multiplies and xors over the three fields with wrapping int arithmetic; 1231 and
    // 1237 are the values Boolean.hashCode gives for true and false.
    int h = 1;
    h *= 1000003;
    h ^= status.hashCode();
    h *= 1000003;
    h ^= textParcel.hashCode();
    h *= 1000003;
    h ^= fromColdCall ? 1231 : 1237;
    return h;
  }

  @Override
  public String toString() {
    return "VkpResults{" +
        "status=" + status.toString() + ", " +
        "textParcel=" + textParcel.toString() + ", " +
        "fromColdCall=" + fromColdCall +
        "}";
  }

  @Override
  public zbue getTextParcel() {
    return textParcel;
  }

  @Override
  public ResultStatusBase getStatus() {
    return status;
  }

  @Override
  public boolean isFromColdCall() {
    return fromColdCall;
  }
}
