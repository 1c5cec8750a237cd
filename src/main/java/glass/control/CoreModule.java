/*
 * Holds one lazily created sequenced sync module bound to the "core" service.
 */
package glass.control;

import android.annotation.SuppressLint;
import android.content.Context;

public class CoreModule extends SequenceSyncModule {
  @SuppressLint("StaticFieldLeak")
  private static CoreModule instance = null;

  public static CoreModule getInstance(Context context) {
    // The context from the first call is kept; later calls ignore their argument and return the
    // same instance.
    if (instance == null) instance = new CoreModule(context);
    return instance;
  }

  public CoreModule(Context context) {
    super("core", context);
  }
}
