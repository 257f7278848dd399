/*
 * Value object holding an exception type and a remote exception. OnDeviceTextDetector builds it
 * with type 0 and zbqd.zbd() on success, and with type 1 and a wrapped RemoteException on failure.
 */
package text.recognition;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqd;

/**
 * Status of a recognition call with its exception type and optional remote exception.
 */
public final class ResultStatus extends ResultStatusBase {

  /** Internal usage exception type. */
  public final int exceptionType;
  /** Optional remote exception attached with the status. */
  public final zbqd remoteException;

  public ResultStatus(int exceptionType, zbqd remoteException) {
    this.exceptionType = exceptionType;
    this.remoteException = remoteException;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ResultStatusBase with the same type and an equal remote exception is equal.
    // remoteException must be non-null here and in hashCode and toString.
    if (o instanceof ResultStatusBase) {
      ResultStatusBase that = (ResultStatusBase) o;
      return exceptionType == that.getExceptionType() &&
          remoteException.equals(that.getRemoteException());
    }
    return false;
  }

  @Override
  public int getExceptionType() {
    return exceptionType;
  }

  @Override
  public zbqd getRemoteException() {
    return remoteException;
  }

  @Override
  public int hashCode() {
    // The hash multiplies and xors in the same way as RecognitionResult, so equal statuses hash
    // alike.
    int h = 1;
    h *= 1000003;
    h ^= exceptionType;
    h *= 1000003;
    h ^= remoteException.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "VkpStatus{" +
        "exceptionType=" + exceptionType + ", " +
        "remoteException=" + remoteException.toString() +
        "}";
  }
}
