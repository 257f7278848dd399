/*
 * Manages a text detection pipeline held in one static field, so every detector instance shares
 * it, while each instance tracks its own initialized flag. initializeDetector releases a pipeline
 * built for another config label, builds a new one from the options when none exists, then starts
 * it and waits until it is idle. It returns status 0 on success, or status 1 with a
 * RemoteException on failure. release stops and closes the shared pipeline and clears the static
 * field, so the next initializeDetector builds a fresh one.
 */
package text.recognition;

import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbas;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbav;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbiq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbir;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbka;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbkd;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zblq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zblr;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboo;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbor;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqd;
import com.google.android.libraries.vision.visionkit.pipeline.alt.PipelineException;
import com.google.android.libraries.vision.visionkit.pipeline.alt.c_2;

@WorkerThread
public final class OnDeviceTextDetector {
  /** Options used for initializing the detector pipeline. */
  public final RecognizerOptionsBase options;
  /** Whether the corresponding pipeline is initialized or not. */
  public boolean initialized;
  /** The singleton pipeline used by this detector. */
  @Nullable public static DetectorPipeline pipeline =  null;
  /** True if pipeline has not been initialized. */
  public boolean needsInit = true;

    public OnDeviceTextDetector(TextRecognizerOptions options) {
        this.options = options;
    }

  public final ResultStatus initializeDetector() {
    // A pipeline built for another config label is released first
    if (pipeline != null && !zbqc.zba(pipeline.configKey, options.getConfigLabel())) {
      release();
    }
    // If another instance has released the shared pipeline, this flag can still be true while
    // pipeline is null, so control falls through and rebuilds the pipeline.
    if (initialized && pipeline != null) {
      zbqd empty = zbqd.zbd();
      return new ResultStatus(0, empty);
    }
    if (pipeline == null) {
      RecognizerOptionsBase opt = options;
      String configLabel = opt.getConfigLabel();
      String modelDirectory = opt.getModelDir();

      // The config holds the model directory and label, two enabled flags, a pass-through coarse
      // classifier and a thread option of 2. The pipeline is tagged with the same label that is
      // checked above.
      zbiq pipelineOptions = zbir.zbc();
      zbka detectionOptions = zbkd.zba();
      zbas settingsOptions = zbav.zba();
      settingsOptions.zbc(modelDirectory);
      settingsOptions.zba(configLabel);
      settingsOptions.zbd(true);
      settingsOptions.zbb(true);
      zbav params = (zbav) settingsOptions.zbl();
      detectionOptions.zbb(params);
      zboo coarseParams = zbor.zba();
      coarseParams.zba("PassThroughCoarseClassifier");
      detectionOptions.zba(coarseParams);
      pipelineOptions.zba(detectionOptions);
      zblq threadOptions = zblr.zba();
      threadOptions.zba(2);
      pipelineOptions.zbb(threadOptions);
      zbir pipelineConfig = (zbir) pipelineOptions.zbl();
      String tagKey = options.getConfigLabel();
      pipeline = new DetectorPipeline(pipelineConfig, tagKey);
    }
    try {
      c_2 pipe = pipeline;
      long handle = pipe.c;
      // A zero value in c becomes a PipelineException with code 9, which the outer catch reports
      // as a failure status.
      if (handle == 0L) {
        throw new PipelineException(9, "Pipeline has been closed or was not initialized");
      }
      // Start the pipeline and wait until it is idle; stop it again on failure
      try {
        pipe.b.start(handle);
        pipe.b.waitUntilIdle(pipe.c);
      } catch (PipelineException e) {
        // stop is issued before the exception reaches the outer catch.
        pipe.b.stop(pipe.c);
        throw e;
      }
    } catch (PipelineException e) {
      // The message is "Failed to initialize detector. " followed by the root cause text taken
      // from the exception.
      zbqd remoteException = zbqd.zbe(
              new RemoteException(
                      (new StringBuilder().append("Failed to initialize detector. ").append(
                              e.getRootCauseMessage()
                              .zbb(""))).toString()));
      return new ResultStatus(1, remoteException);
    }
    // The flag is set only after a successful start, so after a failure the next call skips the
    // build and starts the same pipeline again.
    initialized = true;
    zbqd zbd = zbqd.zbd();
    return new ResultStatus(0, zbd);
  }

  /** Stops and closes the shared pipeline, if any. */
  public final void release() {
    c_2 current = pipeline;
    if (current != null) {
      // The stop check runs only if this instance initialized the pipeline. An
      // IllegalStateException here leaves the pipeline set and both flags unchanged.
      if (initialized) {
        long handle = current.c;
        if (handle == 0L) {
          throw new IllegalStateException("Pipeline has been closed or was not initialized");
        }
        if (!current.b.stop(handle)) {
          throw new IllegalStateException("Pipeline did not stop successfully.");
        }
      }
      c_2 toClose = pipeline;
      // The close is done while locked on the pipeline object, and c is zeroed after close so that
      // a second close is skipped.
      synchronized (toClose) {
        long handle = toClose.c;
        if (handle != 0L) {
          toClose.b.stop(handle);
          toClose.b.close(toClose.c, toClose.d, toClose.e, toClose.f);
          toClose.c = 0L;
          toClose.b.zba();
        }
      }
      pipeline = null;
    }
    // The flags are reset even when there was no pipeline.
    initialized = false;
    needsInit = true;
  }
}
