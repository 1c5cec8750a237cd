/*
 * A ResLoader.Loader that decodes Integer sources as drawable resource ids; any other source
 * yields null, so ResLoader tries its next loader.
 */
package resid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import resloader.ResLoader;

/**
 * Loads a drawable resource id.
 */
public class ResIdLoader implements ResLoader.Loader {

    @Override
    public Bitmap load(Context context, Object source) {
        return source instanceof Integer ? BitmapFactory.decodeResource(context.getResources(), (Integer) source) : null;
    }
}
