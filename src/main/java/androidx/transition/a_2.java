/*
 * Static wrappers around two platform calls: one sets a view's transition visibility, the other
 * binds a service through the Executor overload of bindService and returns whether the bind was
 * accepted.
 */
package androidx.transition;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;

import java.util.concurrent.Executor;

public final class a_2 {
  public static void a(int visibility, View view) {
    view.setTransitionVisibility(visibility);
  }

  public static boolean c(
      Context context, Intent serviceIntent, ServiceConnection serviceConnection, int flags,
      Executor executor) {
    return context.bindService(serviceIntent, flags, executor, serviceConnection);
  }
}
