// Stand-in for the skin-support library's SkinCompatSeekBar (skin switching is not used here).
package skin.support.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * Only this constructor exists here; the library class also has (Context) and (Context,
 * AttributeSet, int) constructors.
 */
public class SkinCompatSeekBar extends AppCompatSeekBar {

    public SkinCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
