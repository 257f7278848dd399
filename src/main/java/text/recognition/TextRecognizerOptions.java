/*
 * Immutable pair of a config label and a model directory. OnDeviceTextDetector writes both into
 * the pipeline config and tags the shared pipeline with the label, releasing that pipeline when
 * the label differs.
 */
package text.recognition;

public final class TextRecognizerOptions extends RecognizerOptionsBase {

  /** The label of the recognizer configuration. */
  public final String configLabel;
  /**
   * The model root directory for current configLabel to find model entrypoints and
   * relevant resources.
   */
  public final String modelDir;

  public TextRecognizerOptions(String configLabel, String modelDir) {
    this.configLabel = configLabel;
    this.modelDir = modelDir;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality goes through the RecognizerOptionsBase getters, so any options subclass with the
    // same label and directory matches; both fields must be non-null.
    if (o instanceof RecognizerOptionsBase) {
      RecognizerOptionsBase that = (RecognizerOptionsBase) o;
      return configLabel.equals(that.getConfigLabel()) &&
          modelDir.equals(that.getModelDir());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= configLabel.hashCode();
    h *= 1000003;
    h ^= modelDir.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "VkpTextRecognizerOptions{" +
        "configLabel=" + configLabel + ", " +
        "modelDir=" + modelDir +
        "}";
  }

  @Override
  public String getConfigLabel() {
    return configLabel;
  }

  @Override
  public String getModelDir() {
    return modelDir;
  }
}
