/*
 * Enumerates five ML Kit feature kinds as constants, in fixed order.
 */
package app.mlkit;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public enum MlKitFeature {
    FACE_DETECTION,
    SMART_REPLY,
    TRANSLATE,
    ENTITY_EXTRACTION,
    TOXICITY_DETECTION
}
