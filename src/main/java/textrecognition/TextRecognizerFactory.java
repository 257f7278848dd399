/*
 * Builds a TextRecognizerImpl for the given options. It gets the RecognizerTaskRegistry from the
 * shared ComponentContext and looks up the task registered for these options. It takes the
 * options' executor, or the registry's default when none is set, and adds a logger named by the
 * options.
 */
package textrecognition;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.mlkit_vision_text_common.zzog;
import com.google.android.gms.internal.mlkit_vision_text_common.zzor;
import com.google.mlkit.vision.text.internal.TextRecognizerImpl;

import java.util.concurrent.Executor;

import components.ComponentContext;
import components.ExecutorSelector;

import recognition.RecognizerTask;
import recognition.RecognizerTaskRegistry;

import textoptions.ImageRecognizerOptions;

public final class TextRecognizerFactory {
    @NonNull
    public static TextRecognizerImpl create(@NonNull ImageRecognizerOptions options) {
        RecognizerTaskRegistry registry = ComponentContext.getInstance().get(RecognizerTaskRegistry.class);
        RecognizerTask loader = (RecognizerTask) registry.tasks.get(options);
        ExecutorSelector selector = registry.executorSelector;
        Executor executor = options.executor;
        // Fall back to the default executor when the options provide none
        if (executor == null) {
            executor = (Executor) selector.executorProvider.get();
        }

        zzog externalLogger = zzor.zzb(options.getLoggerName());
        return new TextRecognizerImpl(loader, executor, externalLogger, options);
    }
}
