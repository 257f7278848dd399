/*
 * Recognizer contract that can be closed and observes a lifecycle: close is bound to ON_DESTROY,
 * so an observed lifecycle calls it when destroyed.
 */
package textrecognition;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.io.Closeable;

public interface TextRecognizer extends Closeable, LifecycleObserver, OptionalModuleApi {
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
