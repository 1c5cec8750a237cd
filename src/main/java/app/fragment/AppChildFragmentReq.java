/*
 * Contract between a nested child fragment and the host that opens screens for it; the child
 * passes itself so the host can return results keyed by request code.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.navigation.Route;

public interface AppChildFragmentReq {

    boolean isParentHaveChildren();

    void startFragment(AppChildFragment appChildFragment, Fragment fragment);

    void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Class<? extends AppFragment> fragClass, Bundle params);
    void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Route route);
}
