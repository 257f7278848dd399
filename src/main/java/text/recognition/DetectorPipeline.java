package text.recognition;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbir;
import com.google.android.libraries.vision.visionkit.pipeline.alt.c_2;

/** Detection pipeline together with the config label it was built for. */
public final class DetectorPipeline extends c_2 {
  /** The config label of the options this pipeline was built from. */
  public final String configKey;

  /** Constructor of DetectorPipeline. */
  public DetectorPipeline(zbir pipelineConfig, String configKey) {
    // configKey lets OnDeviceTextDetector tell whether the shared pipeline was built for its
    // options' label.
    super(pipelineConfig);
    this.configKey = configKey;
  }
}
