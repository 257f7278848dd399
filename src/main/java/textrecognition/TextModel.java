/*
 * Describes a loadable text-recognition model: callers read its name, language, version and model
 * path, trigger load, and query isLoaded.
 */
package textrecognition;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;

public interface TextModel {
    @NonNull
    @KeepForSdk
    String getLanguage();

    @KeepForSdk
    void load();

    @NonNull
    @KeepForSdk
    String getModelPath();

    @KeepForSdk
    boolean isLoaded();

    @KeepForSdk
    int getVersion();

    @NonNull
    @KeepForSdk
    String getName();
}
