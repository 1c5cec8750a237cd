/*
 * Keeps one process-wide instance holding an ordered list of loaders. load asks each loader in the
 * order it was added and returns the first non-null bitmap, or null when none handles the source.
 * Loaders must therefore be added before loading.
 */
package resloader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an image from a source (a file path, a resource id) with the first loader that can.
 */
public class ResLoader {

    public interface Loader {
        /**
         * Returns null when this loader does not handle the source.
         */
        Bitmap load(Context context, Object source);
    }

    private static ResLoader instance;

    private final Context context;
    private final List<Loader> loaders = new ArrayList<>();

    private ResLoader(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context creates the instance; contexts passed by later callers are
     * ignored.
     */
    public static synchronized ResLoader with(Context context) {
        if (instance == null) {
            instance = new ResLoader(context);
        }
        return instance;
    }

    /**
     * Returns this so calls can be chained; adding the same loader twice makes it run twice.
     */
    public ResLoader addLoader(Loader loader) {
        loaders.add(loader);
        return this;
    }

    public Bitmap load(Object source) {
        for (Loader loader : loaders) {
            Bitmap bitmap = loader.load(context, source);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }
}
