/*
 * A ResLoader.Loader that treats String sources as file paths for BitmapFactory.decodeFile; a
 * non-string returns null and passes to the next loader.
 */
package respath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import resloader.ResLoader;

/**
 * Loads a file path.
 */
public class ResPathLoader implements ResLoader.Loader {

    @Override
    public Bitmap load(Context context, Object source) {
        return source instanceof String ? BitmapFactory.decodeFile((String) source) : null;
    }
}
