/*
 * Builds a class name from the package and plug-in name, loads and initializes it with the
 * context's class loader, creates it through its no-argument constructor and calls init.
 */
package share;

import android.content.Context;
import android.util.Log;

import lifecycle.Initializable;

/**
 * Starts the optional plug-in &lt;package&gt;.plugin.&lt;name&gt;.Plugin, if the build holds it.
 */
public class ShareLauncher {

    public static void launch(Context context, String packageName, String name) {
        // For example, package a.b and name x give a.b.plugin.x.Plugin.
        String className = packageName + ".plugin." + name + ".Plugin";
        try {
            Class<?> pluginClass = Class.forName(className, true, context.getClassLoader());
            ((Initializable) pluginClass.newInstance()).init();
        } catch (ClassNotFoundException e) {
            // A missing class is only logged at info level; other reflection or cast failures are
            // logged as warnings and go no further.
            Log.i("ShareLauncher", "no plugin " + className);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w("ShareLauncher", "can't start plugin " + className, e);
        }
    }
}
