/*
 * Scans for nearby BLE glasses while the page is visible and lists each device once per address;
 * tapping a row opens BindGlassFragment. dispatchVisible clears the list, subscribes to
 * BleScanner, starts a 15 second no-device timeout and starts a one-second timer that prunes stale
 * devices. dispatchInvisible stops all three. If no device is reported before the timeout, the
 * page opens OperateResultFragment with the search-failed flag. A Bluetooth state receiver shows a
 * dialog when Bluetooth switches off, and any answer to that dialog closes the page.
 */
package app.bind;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.scan.BleScanner;
import app.ble.scan.ScanCallback;

import app.common.AppProperties;
import app.common.AppUtil;

import app.download.TimeoutHandler;

import app.fragment.AppContentFragment;
import app.fragment.AppFragment;

import app.glass.core.GlassSdk;

import com.zenvevio.glass.R;
import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.uibase.widget.WaveView;

import dialog.ConfirmDialogFragment;

import web.WebFragment;

import glass.GlassUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import log.Logger;

public class SearchGlassFragment extends AppContentFragment implements ScanCallback, TimeoutHandler.TimeoutListener {

    private ImageView backButton;
    private ImageView statusIcon;
    private WaveView waveView;
    private LinearLayout tipsLayout;
    private RecyclerView deviceList;

    private DeviceListAdapter adapter;
    /**
     * The list the adapter reads from. It holds one entry per device address.
     */
    private List<BluetoothLeDevice> devices = new ArrayList<>();

    /**
     * Calls onTimeout on the main looper. dispatchVisible starts it with no delay and a 1000 ms
     * period.
     */
    private TimeoutHandler refreshTimer = new TimeoutHandler(Looper.getMainLooper(), this);

    /**
     * Non-null while the no-device timeout is pending. It is cleared by the first device report or
     * by hiding the page.
     */
    private Subscription timeoutSubscription = null;
    /**
     * Non-null exactly while registered, so repeated register and unregister calls do nothing
     * extra.
     */
    private BroadcastReceiver stateReceiver;

    private void openHelp(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.glass_connect_tips));
        final Fragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    private void startTimeout() {
        // Emits once after 15 s. observeOn moves the emission to the main thread before the result
        // page starts.
        timeoutSubscription = Observable.timer(15, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSearchTimeout);
    }

    private void onSearchTimeout(Long tick) {
        AppContentFragment fragment = new OperateResultFragment();
        Bundle bundle = new Bundle();
        // 3 selects the search-failed texts in OperateResultFragment.
        bundle.putInt("state flag", 3);
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    private void registerStateReceiver() {
        // dispatchVisible calls this on every show, and this guard stops a second registration.
        if (stateReceiver != null) {
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to ON, so an incomplete broadcast never looks like a
                // switch-off.
                final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);
                Logger.logFormat("SearchGlassFragment", "previousState: %d, currentState: %d", previousState, currentState);
                // Only a change into STATE_OFF from ON or TURNING_OFF counts. Unregistering first
                // means one switch-off shows one dialog.
                if ((previousState == BluetoothAdapter.STATE_ON || previousState == BluetoothAdapter.STATE_TURNING_OFF)
                        && currentState == BluetoothAdapter.STATE_OFF) {
                    unregisterStateReceiver();
                    showBluetoothOffDialog();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(stateReceiver, filter);
    }

    private void showBindSucceeded() {
        // The application context is used, so the toast does not depend on this fragment, which
        // finishes right after.
        Toast.makeText(AppProperties.getInstance().getContext(), R.string.str_bind_succeed_title, Toast.LENGTH_SHORT).show();
    }

    private void showBluetoothOffDialog() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setMessage(getString(R.string.str_bluetooth_disconnected_tips));
        fragment.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_bluetooth_off_confirm, fragment);
    }

    private void unregisterStateReceiver() {
        if (stateReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(stateReceiver);
        stateReceiver = null;
    }

    @Override
    protected void dispatchInvisible(AppFragment appFragment) {
        // Stops pruning, scan updates and the search timeout while hidden; dispatchVisible starts
        // them anew. The Bluetooth receiver stays registered.
        refreshTimer.stopTimer();
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        BleScanner.getInstance().removeCallback(this);
        super.dispatchInvisible(appFragment);
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        if (GlassUtils.isBluetoothEnabled()) {
            // The previous visit's results are dropped. With Bluetooth off, no scan and no timers
            // start, and only the receiver below is registered.
            devices.clear();
            adapter.notifyDataSetChanged();
            statusIcon.setImageResource(R.drawable.icon_glass_searching);
            BleScanner.getInstance().addCallback(this);
            startTimeout();
            refreshTimer.startTimer(0, 1000);
        }
        // Registered whatever the Bluetooth state, including after a bind attempt unregistered it.
        registerStateReceiver();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_search_glass;
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        backButton = contentView.findViewById(R.id.iv_back);
        statusIcon = contentView.findViewById(R.id.iv_search_status);
        waveView = contentView.findViewById(R.id.layout_waveview);
        tipsLayout = contentView.findViewById(R.id.ll_searching_tips);
        deviceList = contentView.findViewById(R.id.rv_device_list);

        backButton.setOnClickListener(this::onBackClicked);
        contentView.findViewById(R.id.tv_search_failed_tips).setOnClickListener(this::openHelp);
    }

    @Override
    protected void onContentReady() {
        // dispatchVisible calls notifyDataSetChanged, so the adapter must exist before the page is
        // first shown.
        adapter = new DeviceListAdapter(getActivity());
        deviceList.setAdapter(adapter);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Waves grow from 80 dp to 150 dp over 1800 ms.
        waveView.setInitialRadius(AppUtil.dpToPx(80.0F));
        waveView.setMaxRadius(AppUtil.dpToPx(150.0F));
        waveView.setDuration(1800);
        waveView.setStyle(Paint.Style.FILL);
        waveView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver may already be gone after a switch-off or a row tap;
        // unregisterStateReceiver returns early in that case.
        unregisterStateReceiver();
    }

    @Override
    public void onFragmentFinish(int srcRequestCode, int resultCode, Bundle args, Bundle data) {
        // A bind result of 3 also closes this page. Other unsuccessful results keep the page open
        // and go on to super.
        if (srcRequestCode == R.id.request_code_bind_glass) {
            if (resultCode == Activity.RESULT_OK) {
                showBindSucceeded();
                finish();
                // Returns before super, so the base handler is skipped after a successful bind.
                return;
            } else if (resultCode == 3) {
                finish();
            }
        } else if (srcRequestCode == R.id.request_code_bluetooth_off_confirm) {
            // Any answer to the Bluetooth-off dialog closes the page.
            finish();
        }
        super.onFragmentFinish(srcRequestCode, resultCode, args, data);
    }

    @Override
    public void onDeviceFound(BluetoothLeDevice device) {
        // Any report, even a repeat of a known device, cancels the no-device timeout.
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }

        // After the fragment is detached, the device is not recorded.
        if (getActivity() == null) {
            return;
        }

        // A known address has its entry replaced, which refreshes its timestamp for pruning
        // without redrawing. Example: the same address seen again 10 s later stays listed for
        // another 15 s.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress())) {
                devices.set(i, device);
                return;
            }
        }

        // The first new device swaps the searching tips for the list.
        if (tipsLayout.getVisibility() == View.VISIBLE) {
            tipsLayout.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        }

        devices.add(device);
        adapter.notifyDataSetChanged();
        statusIcon.setImageResource(R.drawable.icon_glass_search_succeed);
    }

    @Override
    public void onTimeout() {
        // Drop devices that have not been seen for 15 seconds
        boolean timeout;
        boolean removed = false;
        // i advances only when nothing is removed, because remove shifts the next device into slot
        // i.
        for (int i = 0; i < devices.size(); ) {
            // Example: a device last seen at 100000 ms is removed at 115001 ms (15001 > 15000) but
            // kept at exactly 115000 ms.
            timeout = System.currentTimeMillis() - devices.get(i).getTimestamp() > 15000;
            if (timeout) {
                devices.remove(i);
                removed = true;
            } else {
                i++;
            }
        }
        if (removed) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements View.OnClickListener {

        private LayoutInflater inflater;

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // The name saved for a bonded address takes precedence over the advertised name, which
            // is used when the saved name is empty.
            BluetoothLeDevice device = devices.get(position);
            String boundedName = GlassSdk.getSettingsStore().getBondDeviceName(device.getAddress());
            if (TextUtils.isEmpty(boundedName)) {
                boundedName = device.getName();
            }
            // The displayed name shows "ZENVEVIO" in place of "TONOT".
            boundedName = boundedName.replaceAll("TONOT", "ZENVEVIO");
            holder.titleView.setText(boundedName);
            // The row's tag is the device that onClick reads back. The connect button carries the
            // holder under R.id.holder.
            holder.connectButton.setTag(R.id.holder, holder);
            holder.itemView.setTag(device);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.layout_bind_item_content, parent, false);
            // The same listener is set again in onBindViewHolder, so rebinding does not change
            // click behavior.
            rootView.setOnClickListener(this);
            return new DeviceViewHolder(rootView);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onClick(View v) {
            // With Bluetooth off, the dialog appears instead of the bind page, and its answer
            // finishes this page.
            if (!GlassUtils.isBluetoothEnabled()) {
                showBluetoothOffDialog();
                return;
            }
            // The tag is set in onBindViewHolder, so a row that was never bound yields null and is
            // ignored.
            BluetoothLeDevice device = (BluetoothLeDevice) v.getTag();
            if (device != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("device_parcel", device);
                final BindGlassFragment fragment = new BindGlassFragment();
                fragment.setArguments(bundle);
                // The bundle carries the device as a parcel, and the result returns under
                // request_code_bind_glass.
                startFragmentForResult(R.id.request_code_bind_glass, BindGlassFragment.class, bundle);
                // Dropped so that a switch-off during binding does not raise this page's dialog.
                // dispatchVisible registers it again when the page is shown.
                unregisterStateReceiver();
            }
        }

        private DeviceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private Button connectButton;

        private DeviceViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textview_title);
            connectButton = itemView.findViewById(R.id.button_connect);
        }
    }
}
