/*
 * Receives a finished fragment's request code, result code, start arguments and result data.
 */
package app.fragment;

import android.os.Bundle;

public interface FragmentFinishListener {
    void onFragmentFinish(int reqCode, int result, Bundle params, Bundle data);
}
