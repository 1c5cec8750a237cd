/*
 * Lets a plain support fragment nested inside an AppFragment ask that host to open screens and to
 * say whether it already shows a child. On attach it takes its parent fragment as the host, but
 * only if that parent implements AppChildFragmentReq. Each request method then forwards to the
 * host, and it throws a RuntimeException when there is no host, so requests are only valid after
 * onAttach with such a parent. Results come back through onFragmentFinish, which here only logs
 * and which subclasses can override to act on a result.
 */
package app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.log.Logger;
import app.navigation.Route;

public class AppChildFragment extends Fragment implements AppChildFragmentReq {

    /**
     * Set only in onAttach; stays null when there is no parent fragment or the parent does not
     * implement AppChildFragmentReq.
     */
    private AppChildFragmentReq host;

    @Override
    public boolean isParentHaveChildren() {
        if (host != null) {
            return host.isParentHaveChildren();
        }
        throw new RuntimeException("Host not implements IAppChildFragmentReq");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment parent = getParentFragment();
        // A fragment attached straight to an activity has no parent fragment, so host stays null
        // and every later request throws.
        if (parent != null && parent instanceof AppChildFragmentReq) {
            this.host = (AppChildFragmentReq) parent;
        }
    }

    @Override
    public void startFragment(AppChildFragment appChildFragment, Fragment fragment) {
        if (host != null) {
            host.startFragment(appChildFragment, fragment);
            return;
        }
        throw new RuntimeException("Host not implements IAppChildFragmentReq");
    }

    /**
     * Passes this fragment along so the host can register it under reqCode and hand it the result
     * later.
     */
    @Override
    public void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Class<? extends AppFragment> fragClass, Bundle params) {
        if (host != null) {
            host.startFragmentForResult(appChildFragment, reqCode, fragClass, params);
            return;
        }
        throw new RuntimeException("Host not implements IAppChildFragmentReq");
    }

    @Override
    public void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Route route) {
        if (host != null) {
            host.startFragmentForResult(appChildFragment, reqCode, route);
            return;
        }
        throw new RuntimeException("Host not implements IAppChildFragmentReq");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Default result hook, only logging; AppFragment.onFragmentFinish calls it for the reqCode
     * this child registered, once per result.
     */
    public void onFragmentFinish(int reqCode, int result, Bundle params, Bundle data) {
        Logger.debug("AppChildFragment", "onFragmentFinish, reqCode: " + reqCode);
    }
}
