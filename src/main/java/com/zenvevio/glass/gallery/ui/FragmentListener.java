/*
 * Pair of callbacks reporting that a given fragment was shown or hidden.
 */
package com.zenvevio.glass.gallery.ui;

import android.support.v4.app.Fragment;

public interface FragmentListener {
    void onFragmentShown(Fragment fragment);

    void onFragmentHidden(Fragment fragment);
}
