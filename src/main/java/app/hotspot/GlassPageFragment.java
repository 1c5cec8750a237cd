/*
 * Hosts one of three child pages in a single container, chosen from the sync manager's bond
 * address and service connection state. No bond address shows the search page. A bond with a
 * connected service shows the function page, and a bond without one shows the disconnected page.
 * onViewCreated picks up whichever child the fragment manager restored. onBecomeVisible picks the
 * page, registers for GATT state events and may start one automatic connection; each event then
 * re-picks the page until onBecomeInvisible hides the children and unregisters.
 */
package app.hotspot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.bind.SearchEnterFragment;

import app.glass.manage.GlassDisconnectedFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.greenrobot.eventbus.ThreadMode;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import events.GattStateEvent;
import app.glass.manage.GlassFunctionFragment;
import glass.GlassUtils;

/**
 * 眼镜页
 */

public class GlassPageFragment extends BasePageFragment {
    /**
     * Child pages are created lazily by showCurrentPage and then reused, so switching back and
     * forth puts the same instance into the container instead of building a new one.
     */
    private SearchEnterFragment defaultPage;
    private GlassFunctionFragment connectedPage;
    private GlassDisconnectedFragment connectingPage;
    /**
     * Cleared after the first automatic connection attempt, so later visibility changes of this
     * fragment instance do not try again.
     */
    private boolean pendingAutoConnect = true;

    /**
     * True only when all of these hold: no attempt has been made yet, Bluetooth is on, a bonded
     * address is stored and the service is not already connected.
     */
    private boolean shouldAutoConnect() {
        return pendingAutoConnect
                && GlassUtils.isBluetoothEnabled()
                && !TextUtils.isEmpty(DefaultSyncManager.getInstance().getBondAddress())
                && !DefaultSyncManager.getInstance().isServiceConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_glass_page, parent, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //恢复之前已存在的子页面
        Fragment glassFragment = getChildFragmentManager().findFragmentById(R.id.rl_glass_page_container);
        // After recreation the child manager may already hold a page in the container, and keeping
        // a reference to it stops showCurrentPage from building a second one. When nothing is
        // found, the null falls to the last branch and the cast leaves connectingPage null.
        if (glassFragment instanceof SearchEnterFragment) {
            defaultPage = (SearchEnterFragment) glassFragment;
        } else if (glassFragment instanceof GlassFunctionFragment) {
            connectedPage = (GlassFunctionFragment) glassFragment;
        } else {
            connectingPage = (GlassDisconnectedFragment) glassFragment;
        }
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        showCurrentPage();
        // Guarded because onBecomeVisible can run again while this fragment is still registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (shouldAutoConnect()) {
            DefaultSyncManager.getInstance().connectBondedDevice();
            pendingAutoConnect = false;
        }
    }

    @Override
    public void onBecomeInvisible() {
        // Each child that was marked visible is marked invisible, so the children's visibility
        // callbacks follow this page's own.
        if (connectedPage != null && connectedPage.isFragmentVisible()) {
            connectedPage.setFragmentInvisible();
        }
        if (defaultPage != null && defaultPage.isFragmentVisible()) {
            defaultPage.setFragmentInvisible();
        }
        if (connectingPage != null && connectingPage.isFragmentVisible()) {
            connectingPage.setFragmentInvisible();
        }
        EventBus.getDefault().unregister(this);
        super.onBecomeInvisible();
    }

    /**
     * Delivered on the main thread, so the fragment transaction in showCurrentPage runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        showCurrentPage();
    }

    private void showCurrentPage() {
        // Events can arrive after the fragment has detached; without an activity the page switch
        // is skipped.
        if (getActivity() == null) {
            return;
        }
        BasePageFragment targetPage;
        if (!TextUtils.isEmpty(DefaultSyncManager.getInstance().getBondAddress())) {
            if (DefaultSyncManager.getInstance().isServiceConnected()) {
                if (connectedPage == null) {
                    connectedPage = new GlassFunctionFragment();
                }
                targetPage = connectedPage;
            } else {
                if (connectingPage == null) {
                    connectingPage = new GlassDisconnectedFragment();
                }
                targetPage = connectingPage;
            }
        } else {
            if (defaultPage == null) {
                defaultPage = new SearchEnterFragment();
            }
            targetPage = defaultPage;
        }
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.rl_glass_page_container, targetPage);
        beginTransaction.commit();
        // The chosen child is told it is visible only when this page is visible itself; while this
        // page is hidden, the child is left for the next onBecomeVisible to mark.
        if (isFragmentVisible()) {
            if (!targetPage.isFragmentVisible()){
                targetPage.setFragmentVisible();
            }
        }
    }
}
