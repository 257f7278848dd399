package text.recognition;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqd;

/**
 * Status of a recognition call.
 */
public abstract class ResultStatusBase {

  /** Internal usage exception type. */
  public abstract int getExceptionType();

  /** Optional remote exception attached with the status. */
  public abstract zbqd getRemoteException();
}
