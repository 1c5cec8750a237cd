/*
 * Shows a page for when the bonded glasses are not connected. It displays the bonded device name,
 * sizes the glasses image to the screen width, and runs a connect tap through a series of checks
 * before opening ConnectFragment: first the sync service, then Bluetooth, then location. When
 * Bluetooth or location is off, it shows a confirm dialog and registers a receiver that restarts
 * MainActivity with an auto-connect extra once that setting turns on; a confirmed dialog opens the
 * matching system settings screen. onBecomeVisible re-enables the button, refreshes the name, asks
 * for a reconnect, and consumes the auto-connect extra so that ConnectFragment opens once.
 */
package app.glass.manage;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.MainActivity;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import dialog.ConfirmDialogFragment;

import app.common.AppProperties;
import app.common.AppUtil;
import app.eventbus.EventBus;
import app.holder.QuickStartEvent;
import app.hotspot.BasePageFragment;

import glass.GlassLog;
import glass.GlassUtils;

public class GlassDisconnectedFragment extends BasePageFragment {
    private Button connectButton;
    private TextView glassNameView;
    private TextView disconnectedManagerView;

    /**
     * Fires on location provider changes. Once location reports enabled, the receiver unregisters
     * itself so it acts a single time, then restarts MainActivity. A broadcast that arrives after
     * the fragment has left its activity is ignored.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            if (GlassUtils.isGpsEnabled(context)) {
                context.unregisterReceiver(this);
                startMainActivity();
            }
        }
    };

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            // Missing extras default to STATE_OFF. Only a move from OFF or TURNING_ON to ON
            // counts, so TURNING_OFF to OFF, or an ON broadcast whose previous state was already
            // ON, does nothing.
            int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            GlassLog.verboseFormat("GlassDisconnectedFragment", "previousState: %d, currentState: %d", previousState,
                    currentState);
            if ((previousState == BluetoothAdapter.STATE_OFF || previousState == BluetoothAdapter.STATE_TURNING_ON)
                    && currentState == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(this);
                startMainActivity();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_glass_disconnected, container,
                false);
        bindViews(contentView);

        // Sizing needs the measured width and height, which stay zero until a layout pass has run.
        // The listener waits for a non-zero height, then removes itself so the margin changes,
        // which cause another layout, are applied only once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView.getHeight() == 0) {
                    return;
                }
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutGlassView(contentView);
            }
        });

        glassNameView.setText(DefaultSyncManager.getInstance().getBondDeviceName());
        return contentView;
    }

    /**
     * Adds to the existing bottom margin rather than replacing it, so calling it twice on one view
     * stacks the margins. The view must sit in a RelativeLayout or the cast throws.
     */
    private void addBottomMargin(View contentView, int viewId, int value) {
        View view = contentView.findViewById(viewId);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin += value;
        view.setLayoutParams(params);
    }

    /**
     * Returns the vertical space a view takes up: its measured height plus its top and bottom
     * margins. For example, a view 120 px tall with margins of 20 and 40 gives 180.
     */
    private int getViewSpace(View contentView, int viewId) {
        View view = contentView.findViewById(viewId);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return view.getHeight() + params.bottomMargin + params.topMargin;
    }

    /**
     * Sets the glasses image to the full content width with an 800:1500 height ratio. For example,
     * a width of 1000 gives 800000 / 1500 = 533 px, because integer division truncates.
     */
    private void layoutGlassView(View contentView) {
        View glassView = contentView.findViewById(R.id.iv_glass_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) glassView.getLayoutParams();
        int width = contentView.getWidth();
        params.width = width;
        params.height = width * 800 / 1500;
        glassView.setLayoutParams(params);

        // Space left below the top of the manager link after a fixed 160 dp reserve, the image and
        // the tips and button rows. For example, top 1800, reserve 480, image 533, tips 100 and
        // button 200 give 487, so both margins grow by (int)(487 × 0.25) = 121. A negative result
        // shrinks both margins.
        float freeHeight = disconnectedManagerView.getTop() - AppUtil.dpToPx(160.0F) -
                params.height - getViewSpace(contentView, R.id.tv_connect_tips) -
                getViewSpace(contentView, R.id.btn_connect_quick);

        int extraMargin = (int) (freeHeight * 0.25);
        addBottomMargin(contentView, R.id.btn_connect_quick, extraMargin);
        addBottomMargin(contentView, R.id.iv_glass_view, extraMargin);
    }

    private void bindViews(View contentView) {
        connectButton = contentView.findViewById(R.id.btn_connect_quick);
        glassNameView = contentView.findViewById(R.id.tv_glass_name);
        disconnectedManagerView = contentView.findViewById(R.id.tv_go_disconnected_manager);

        connectButton.setOnClickListener(v -> onConnectClick(v));
        disconnectedManagerView.setOnClickListener(v -> onManagerClick(v));
        contentView.findViewById(R.id.iv_quick_start_enter).setOnClickListener(v -> onQuickStartClick(v));
    }

    /**
     * Does nothing while the sync service is connected. Bluetooth is checked before location, so
     * with both off only the Bluetooth prompt appears. The button is disabled before
     * ConnectFragment opens so a second tap cannot launch it again; onBecomeVisible enables it
     * again.
     */
    private void onConnectClick(View v) {
        if(DefaultSyncManager.getInstance().isServiceConnected()) {
            return;
        }

        if (!GlassUtils.isBluetoothEnabled()) {
            openBluetoothPrompt();
        } else {
            if (!GlassUtils.isGpsEnabled(getContext())) {
                openGpsPrompt();
            } else {
                connectButton.setEnabled(false);
                startFragmentForResult(GlassDisconnectedFragment.this,
                        R.id.request_code_connect_class, ConnectFragment.class, null);
            }
        }
    }

    private void onManagerClick(View v) {
        startFragment(this, new GlassManageFragment());
    }

    /**
     * The receiver is registered as soon as the dialog is shown. It therefore catches Bluetooth
     * turning on whether the user confirms and enables it in settings or turns it on some other
     * way.
     */
    private void openBluetoothPrompt() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_open_bluetooth_tips_for_connect));
        dialog.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_open_bluetooth, dialog);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothReceiver, filter);
    }

    private void openGpsPrompt() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_open_gps_tips_for_connect));
        dialog.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_open_gps, dialog);

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(gpsReceiver, filter);
    }

    /**
     * Only a confirmed dialog (RESULT_OK) opens a system settings screen; a cancelled one just
     * goes on to the base handling. The base handling runs for every request code.
     */
    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle resultData) {
        if(requestCode == R.id.request_code_confirm_open_bluetooth && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } else if(requestCode == R.id.request_code_confirm_open_gps && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        super.onFragmentFinish(requestCode, resultCode, args, resultData);
    }

    /**
     * CLEAR_TOP clears any activities above an existing MainActivity in the task. The extra uses
     * the same key that onBecomeVisible reads to start connecting automatically.
     */
    private void startMainActivity() {
        Intent intent = new Intent(AppProperties.getInstance().getContext(), MainActivity.class);
        intent.putExtra("start_connect_if_bl_opened", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();

        if(connectButton != null) {
            connectButton.setEnabled(true);
        }

        if(glassNameView != null) {
            glassNameView.setText(DefaultSyncManager.getInstance().getBondDeviceName());
        }

        // Each time the page becomes visible with Bluetooth on and no connected service, a
        // reconnect to the bonded device is requested.
        if(GlassUtils.isBluetoothEnabled() && !DefaultSyncManager.getInstance().isServiceConnected()) {
            DefaultSyncManager.getInstance().connectBondedDevice();
        }

        // The auto-connect extra is reset to false in the host activity's intent before
        // ConnectFragment opens, so later visibility changes do not open it again.
        boolean isAutoConnect = getActivity().getIntent().getBooleanExtra("start_connect_if_bl_opened", false);
        if(isAutoConnect && GlassUtils.isBluetoothEnabled()) {
            getActivity().getIntent().putExtra("start_connect_if_bl_opened", false);
            startFragmentForResult(this, R.id.request_code_connect_class, ConnectFragment.class, null);
        }
    }

    /**
     * Posts a QuickStartEvent on the app event bus instead of handling the tap in this fragment.
     */
    private void onQuickStartClick(View v) {
        EventBus.getDefault().post(new QuickStartEvent());
    }
}
