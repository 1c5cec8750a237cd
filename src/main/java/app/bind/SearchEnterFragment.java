/*
 * Entry page for adding glasses. proceedToSearch checks, in this order, that Bluetooth is on, that
 * GPS is on and that coarse location is granted, and opens SearchGlassFragment only when all three
 * pass. A radio that is off brings up a confirm dialog whose OK opens system settings; a broadcast
 * receiver registered at the same time waits for the radio to come on. When it does, the receiver
 * unregisters itself and relaunches MainActivity with "start_search_if_bl_opened". onBecomeVisible
 * reads that extra and runs the checks again. A granted permission request also reruns the checks.
 */
package app.bind;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import dialog.ConfirmDialogFragment;

import app.eventbus.AppEventBus;

import app.holder.QuickStartEvent;

import app.hotspot.BasePageFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.MainActivity;

import glass.GlassLog;
import glass.GlassUtils;

public class SearchEnterFragment extends BasePageFragment {

    /**
     * Kept so the layout listener can reach the view tree observer.
     */
    private View rootView;
    private TextView tipsText;
    private ImageView brandImage;
    // Set while the prompt's receiver is registered, so onDestroy can remove one still waiting.
    private boolean bluetoothReceiverRegistered;
    private boolean locationReceiverRegistered;

    // Scales the brand image to the view width and pins it to the bottom
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed on first call, so the scaling runs for one layout pass only.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            float srcWidth = brandImage.getDrawable().getIntrinsicWidth();
            float srcHeight = brandImage.getDrawable().getIntrinsicHeight();
            float dstWidth = brandImage.getWidth();
            // Example: a 400×200 drawable in a 1080 px wide view gives a scaled height of 540 and
            // sx = sy = 2.7.
            int dstHeight = (int) (dstWidth * srcHeight / srcWidth);

            float sx = dstWidth / srcWidth;
            float sy = dstHeight / srcHeight;

            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy);
            // Continuing the example, a view 800 px tall gives dstY = 260, which moves the image
            // down so its bottom edge meets the view's bottom. A view shorter than the scaled
            // image gives a negative offset and cuts off the top.
            float dstY = brandImage.getHeight() - dstHeight;
            matrix.postTranslate(0, dstY);
            brandImage.setImageMatrix(matrix);
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The providers-changed broadcast fires on any provider change. The receiver acts only
            // once GPS is on and stays registered otherwise.
            if (GlassUtils.isGpsEnabled(context)) {
                context.unregisterReceiver(this);
                locationReceiverRegistered = false;
                goToMainWithSearch();
            }
        }
    };

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            GlassLog.verboseFormat("SearchEnterFragment", "previousState: %d, currentState: %d", previousState, currentState);
            // Only a change into STATE_ON from OFF or TURNING_ON counts. Missing extras read as
            // OFF.
            if ((previousState == BluetoothAdapter.STATE_OFF || previousState == BluetoothAdapter.STATE_TURNING_ON)
                    && currentState == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(this);
                bluetoothReceiverRegistered = false;
                goToMainWithSearch();
            }
        }
    };

    private void proceedToSearch() {
        // The permission state is read up front but is consulted only after both radios pass.
        int permissionState = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!GlassUtils.isBluetoothEnabled()) {
            promptEnableBluetooth();
        } else if (!GlassUtils.isGpsEnabled(getContext())) {
            promptEnableGps();
        } else if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // 321 is the request code matched in onRequestPermissionsResult. The fragment's
            // requestPermissions sends the result back to this fragment.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 321);
        } else {
            // Reached only with Bluetooth on, GPS on and coarse location granted.
            startFragment(this, new SearchGlassFragment());
        }
    }

    private void promptEnableBluetooth() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setMessage(getString(R.string.str_open_bluetooth_tips));
        fragment.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        // The dialog's answer arrives in onFragmentFinish under this request code.
        startFragmentForResult(this, R.id.request_code_confirm_open_bluetooth, fragment);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered whatever the dialog answer, so turning Bluetooth on by any route still
        // resumes the search while this page exists.
        getContext().registerReceiver(bluetoothReceiver, filter);
        bluetoothReceiverRegistered = true;
    }

    private void promptEnableGps() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setMessage(getString(R.string.str_open_gps_tips));
        fragment.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_open_gps, fragment);

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(locationReceiver, filter);
        locationReceiverRegistered = true;
    }

    private void goToMainWithSearch() {
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above MainActivity. onBecomeVisible reads
        // the extra back from the activity's intent.
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("start_search_if_bl_opened", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        // A missing extra reads as false, so an ordinary visit does nothing here.
        if (getActivity().getIntent().getBooleanExtra("start_search_if_bl_opened", false)) {
            if (GlassUtils.isBluetoothEnabled() && GlassUtils.isGpsEnabled(getContext())) {
                // Cleared first so becoming visible again does not reopen the search. The
                // permission is still checked before the search opens.
                getActivity().getIntent().putExtra("start_search_if_bl_opened", false);
                proceedToSearch();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_enter, container, false);

        tipsText = rootView.findViewById(R.id.tv_main_tips);
        brandImage = rootView.findViewById(R.id.iv_brand);

        // The string resource holds HTML markup, which is rendered as styled text.
        tipsText.setText(Html.fromHtml(getString(R.string.str_glass_page_main_tips)));

        rootView.findViewById(R.id.iv_quick_start_enter).setOnClickListener(this::onQuickStartClicked);
        rootView.findViewById(R.id.btn_add_glass).setOnClickListener(this::onAddGlassClicked);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A prompt whose radio was never turned on leaves its receiver registered until this
        // point.
        if (bluetoothReceiverRegistered) {
            getContext().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiverRegistered = false;
        }
        if (locationReceiverRegistered) {
            getContext().unregisterReceiver(locationReceiver);
            locationReceiverRegistered = false;
        }
    }

    @Override
    public void onFragmentFinish(int srcRequestCode, int resultCode, Bundle args, Bundle data) {
        if (srcRequestCode == R.id.request_code_confirm_open_bluetooth && resultCode == Activity.RESULT_OK) {
            // OK only opens the system settings screen. The receiver registered with the prompt
            // notices the change. A cancel leaves that receiver waiting.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } else if (srcRequestCode == R.id.request_code_confirm_open_gps && resultCode == Activity.RESULT_OK) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        super.onFragmentFinish(srcRequestCode, resultCode, args, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results
        if (requestCode == 321 && grantResults.length > 0) {
            // A grant reruns the full chain, so Bluetooth and GPS are checked again. A denial
            // leaves the page as it is.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedToSearch();
            }
        }
    }

    private void onAddGlassClicked(View v) {
        proceedToSearch();
    }

    public void onQuickStartClicked(View v) {
        // What the quick-start entry opens is left to whichever subscriber handles QuickStartEvent
        // on the bus.
        AppEventBus.getInstance().post(new QuickStartEvent());
    }

}
