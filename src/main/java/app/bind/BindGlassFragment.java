/*
 * Drives binding to the device passed in the fragment arguments: it starts a wave animation, sends
 * the bind request and waits for the outcome. While visible it listens on the event bus for bind
 * results and user-confirmation requests, and it also listens for the Bluetooth adapter turning
 * off. Depending on the outcome it hands off to a password, user-confirm, help or failure screen.
 * onFragmentFinish then turns those screens' results into this fragment's own result before
 * finishing. The Bluetooth receiver is dropped whenever another screen takes over or the fragment
 * stops.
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
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import app.common.AppUtil;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import app.holder.UserConfirmEvent;
import app.log.Logger;
import events.BindResult;
import web.WebFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.uibase.widget.WaveView;

import glass.GlassLog;
import glass.GlassUtils;

import org.greenrobot.eventbus.ThreadMode;

public class BindGlassFragment extends AppContentFragment {

  private static final String TAG = "BindGlassFragment";
  /**
   * Read from the "device_parcel" argument in onContentReady; its address is handed to the
   * password screen.
   */
  private BluetoothLeDevice device;
  private WaveView waveView;
  /**
   * Non-null only while registered. Register and unregister both check it, so either can be called
   * repeatedly.
   */
  private BroadcastReceiver bluetoothReceiver;

  /**
   * A RemoteException is turned into a failed BindResult with reason -1 and fed to onBindFinished,
   * so it takes the same path as a failure from the bus. Reason -1 is not -4, so
   * showFailure(false) runs.
   */
  private void bindDevice(BluetoothLeDevice device) {
    try {
      DefaultSyncManager.getInstance().bindDevice(device);
    } catch (RemoteException e) {
      GlassLog.warnWithStack(TAG, "bind failed", e);
      onBindFinished(new BindResult(false, -1, false));
    }
  }

  /**
   * The view is never read, so onKeyDown and onStop call this with null. It disconnects the sync
   * manager and finishes without setting a result here.
   */
  private void onCancelClicked(View view) {
    Logger.debug(TAG, "onClickCancel");

    DefaultSyncManager.getInstance().disconnect();

    finish();
  }

  private void onTipsClicked(View view) {
    Bundle params = new Bundle();
    params.putString("web_url", getString(R.string.glass_connect_interrupt));

    WebFragment webFragment = new WebFragment();
    webFragment.setArguments(params);

    startFragment(webFragment);
  }

  private void registerBluetoothReceiver() {
    if (bluetoothReceiver != null) {
      return;
    }

    bluetoothReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Missing extras default to STATE_ON, so a broadcast without them never matches the off
        // test below.
        int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        int previousState =
            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);
        Logger.debugFormat(TAG, "previousState: %d, currentState: %d", previousState, currentState);
        // Only a change from on or turning-off to off counts. For example, a previous
        // STATE_TURNING_OFF with a current STATE_OFF opens the failure screen with the Bluetooth
        // flag, while turning on does nothing.
        if ((previousState == BluetoothAdapter.STATE_ON || previousState == BluetoothAdapter.STATE_TURNING_OFF)
            && currentState == BluetoothAdapter.STATE_OFF) {

          unregisterBluetoothReceiver();

          showFailure(true);
        }
      }
    };

    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    getContext().registerReceiver(bluetoothReceiver, filter);
  }

  private void showFailure(boolean enableBluetooth) {
    // The result ends as 3 when the Bluetooth flag is set, else RESULT_CANCELED, because the
    // second setResult overrides the first.
    setResult(Activity.RESULT_CANCELED);

    if (enableBluetooth) {
      setResult(3);
    }

    // binding failed
    Bundle fragmentParams = new Bundle();
    fragmentParams.putInt("state flag", 1);
    // When this screen returns, the binding-failed branch of onFragmentFinish finishes this
    // fragment.
    startFragmentForResult(R.id.request_code_binding_failed, OperateResultFragment.class, fragmentParams);

    unregisterBluetoothReceiver();
  }

  private void showPasswordError() {
    Bundle params = new Bundle();
    params.putString("web_url", getString(R.string.glass_password_error));

    startFragmentForResult(R.id.request_code_binding_help, WebFragment.class, params);
    unregisterBluetoothReceiver();
  }

  private void startRebindWithPassword() {
    Bundle params = new Bundle();
    params.putString("device_address", device.getAddress());
    // Passes the device address under "device_address", which BindWithPasswordFragment reads in
    // onConfirm.
    startFragmentForResult(R.id.request_code_rebind_with_password, BindWithPasswordFragment.class, params);

    unregisterBluetoothReceiver();
  }

  private void unregisterBluetoothReceiver() {
    if (bluetoothReceiver == null) {
      return;
    }

    getContext().unregisterReceiver(bluetoothReceiver);
    // Nulling the field lets registerBluetoothReceiver create a fresh receiver on the next
    // dispatchVisible.
    bluetoothReceiver = null;
  }

  /**
   * Only the bus subscription ends here. The Bluetooth receiver stays until a handoff screen opens
   * or onStop runs.
   */
  @Override
  protected void dispatchInvisible(AppFragment fromFragment) {
    super.dispatchInvisible(fromFragment);

    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void dispatchVisible() {
    super.dispatchVisible();

    // dispatchVisible may run while this fragment is already registered; the check keeps it to a
    // single subscription.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    registerBluetoothReceiver();
  }

  @Override
  protected int getContentLayoutId() {
    return R.layout.fragment_bind_glass;
  }

  @Override
  protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
    waveView = (WaveView) contentView.findViewById(R.id.layout_waveview);

    contentView.findViewById(R.id.tv_connect_tips).setOnClickListener(this::onTipsClicked);

    contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
  }

  @Override
  protected void onContentReady() {
    super.onContentReady();

    // Without the "device_parcel" argument nothing is animated or bound, and the screen waits for
    // a cancel.
    device = getArguments().getParcelable("device_parcel");
    if (device == null) {
      return;
    }

    // The ring grows from 80 dp to 150 dp every 1500 ms, drawn as a 3 dp stroke.
    waveView.setInitialRadius(AppUtil.dpToPx(80.0F));
    waveView.setMaxRadius(AppUtil.dpToPx(150.0F));
    waveView.setDuration(1500L);
    waveView.setStyle(Paint.Style.STROKE);
    waveView.setStrokeWidth(AppUtil.dpToPx(3.0F));
    waveView.start();

    bindDevice(device);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBindFinished(BindResult result) {
    // ignore this event received after the activity been destroyed(irregular path)
    if (getActivity() == null) {
      return;
    }

    GlassLog.debugFormat(TAG, "bind result: %b, reason: %d", result.success, result.reason);
    // Reason -4 sends the user to the password screen; every other failure shows the failure
    // screen without the Bluetooth flag.
    if (!result.success) {
      if (result.reason == -4) {
        startRebindWithPassword();
      } else {
        showFailure(false);
      }
      return;
    }

    // Key 277 is set to 1 only for a new binding, not when the device was already bound.
    if (!result.alreadyBound) {
      DataCenter.getOperator().putInt(277, 1);
    }
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * Collects the results of the child screens this fragment started.
   */
  @Override
  public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle data) {
    if (requestCode == R.id.request_code_rebind_with_password) {
      // Flags in the returned data are checked before the result code, so a user-confirm request
      // wins over help, and help wins over code 273.
      if (data != null && data.getBoolean("need_show_user_confirm")) {
        startFragmentForResult(R.id.request_code_need_user_confirm, NeedUserConfirmFragment.class, null);
      } else if (data != null && data.getBoolean("need_show_binding_help")) {
        showPasswordError();
      } else if (resultCode == 273) {
        showFailure(true);
        return;
      } else {
        // Any other code from the password screen is passed on unchanged, such as RESULT_OK after
        // a successful rebind or RESULT_CANCELED from its cancel button.
        setResult(resultCode);
        finish();
      }
    } else if (requestCode == R.id.request_code_binding_help) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    } else if (requestCode == R.id.request_code_binding_failed) {
      finish();
    } else if (requestCode == R.id.request_code_need_user_confirm) {
      if (resultCode == Activity.RESULT_OK) {
        setResult(Activity.RESULT_OK);
        finish();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      } else {
        // Other codes, such as the 272 that NeedUserConfirmFragment sends on a failed bind, show
        // the failure screen. It is flagged for Bluetooth only when Bluetooth is currently off.
        showFailure(!GlassUtils.isBluetoothEnabled());
      }
    }

    super.onFragmentFinish(requestCode, resultCode, args, data);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back acts as cancel, and the key event is consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onCancelClicked(null);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNeedUserConfirm(UserConfirmEvent ignored) {
    // ignore this event received after the activity been destroyed(irregular path)
    if (getActivity() == null) {
      return;
    }
    // Opens the same confirm screen as the password path; its result lands in the
    // need-user-confirm branch of onFragmentFinish.
    startFragmentForResult(R.id.request_code_need_user_confirm, NeedUserConfirmFragment.class, null);

    unregisterBluetoothReceiver();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Cancels when the app has gone to the background and no child screen is open, so an open
    // child screen keeps the flow alive.
    if (!DataCenter.getInstance().isForeground() && !hasChildFragment()) {
      onCancelClicked(null);
    }

    // Runs on every stop, whether or not the flow was cancelled.
    unregisterBluetoothReceiver();
  }

}
