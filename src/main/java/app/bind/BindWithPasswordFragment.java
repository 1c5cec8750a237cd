/*
 * Asks for a password to rebind the device whose address arrives in the "device_address" argument,
 * and reports the outcome to the fragment that started it. Input of 4 to 16 characters enables
 * confirm. onConfirm encodes the text, sends the bind request and sets isSaving, so typing cannot
 * re-enable the button until a result arrives. Results come over the event bus while visible:
 * success finishes with RESULT_OK, and a confirmation request finishes with RESULT_OK plus a flag.
 * Failures update the tip text, and Bluetooth turning off finishes with code 273.
 */
package app.bind;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import app.util.ColorHelper;
import app.common.AppUtil;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppFragment;
import app.holder.UserConfirmEvent;
import input.BaseInputFragment;
import app.log.Logger;
import events.BindResult;
import app.util.PasswordEncoder;

import com.zenvevio.glass.R;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import glass.GlassLog;

import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

public class BindWithPasswordFragment extends BaseInputFragment {

  private static final String TAG = "BindWithPasswordFragment";

  private BroadcastReceiver bluetoothReceiver;

  /**
   * Counts failures over the whole life of the fragment and is never reset, so once it reaches 5
   * every later failure shows the help tip.
   */
  private int failedAttempts;
  /**
   * Built once in the constructor, so the same listener instance is handed to setTipsClickListener
   * each time.
   */
  private View.OnClickListener helpClickListener;

  public BindWithPasswordFragment() {
    super();
    failedAttempts = 0;

    helpClickListener = this::onHelpClicked;
  }

  /**
   * Code 273 makes the parent show its failure screen with the Bluetooth flag.
   */
  private void finishWithRebind() {
    setResult(273);
    finish();
  }

  private void onHelpClicked(View view) {
    // report error to callback
    Bundle callbackData = new Bundle();
    // The parent checks this flag and opens its password-error help page.
    callbackData.putBoolean("need_show_binding_help", true);

    setResult(Activity.RESULT_CANCELED, callbackData);
    finish();
  }

  private void registerBluetoothReceiver() {
    if (bluetoothReceiver != null) {
      return;
    }

    bluetoothReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        int previousState =
            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);
        Logger.debugFormat(TAG, "previousState: %d, currentState: %d", previousState, currentState);
        // Same on-to-off rule as the parent screen; missing extras default to STATE_ON and never
        // match.
        if ((previousState == BluetoothAdapter.STATE_ON || previousState == BluetoothAdapter.STATE_TURNING_OFF)
            && currentState == BluetoothAdapter.STATE_OFF) {

          unregisterBluetoothReceiver();

          finishWithRebind();
        }
      }
    };

    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    getContext().registerReceiver(bluetoothReceiver, filter);
  }

  /**
   * Example: the fifth failure makes failedAttempts 5, so the tip switches to the too-many-times
   * text whatever the reason. With fewer failures, reason -3 shows the wrong-password text and any
   * other reason shows the generic failure text.
   */
  private void onBindError(int reason) {
    GlassLog.warn(TAG, "bind failed");

    failedAttempts++;
    if (failedAttempts >= 5) {
      String fmtStr = getString(R.string.str_bind_too_many_times);
      int warningColor = ColorHelper.getColor(getContext(), R.color.color_warning);
      int appColor = ColorHelper.getColor(getContext(), R.color.app_color);
      // Masking with 0xffffff keeps only the RGB bits, so 0xFFFF0000 becomes 0xFF0000 before
      // formatting; Locale.ENGLISH keeps the digits ASCII.
      String result = String.format(Locale.ENGLISH, fmtStr, warningColor & 0xffffff, appColor & 0xffffff);
      setFormattedTips(result);
      setTipsClickListener(helpClickListener);
    } else if (reason == -3) {
      setTipText(getString(R.string.str_rebind_password_wrong_password), R.color.color_warning);
      setTipsClickListener(null);
    } else {
      setTipText(getString(R.string.str_rebind_failed), R.color.color_warning);
      setTipsClickListener(null);
    }

    // Restores the button that onConfirm changed and clears isSaving, so edits are validated
    // again.
    setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
    setConfirmEnabled(true);
    isSaving = false;
  }

  private void unregisterBluetoothReceiver() {
    if (bluetoothReceiver == null) {
      return;
    }

    getContext().unregisterReceiver(bluetoothReceiver);
    bluetoothReceiver = null;
  }

  /**
   * Unlike the parent screen, this one also drops the Bluetooth receiver when it is hidden.
   */
  @Override
  protected void dispatchInvisible(AppFragment fromFragment) {
    super.dispatchInvisible(fromFragment);

    EventBus.getDefault().unregister(this);
    unregisterBluetoothReceiver();
  }

  @Override
  protected void dispatchVisible() {
    super.dispatchVisible();

    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    registerBluetoothReceiver();
  }

  @Override
  protected void setupContent(FrameLayout contentView) {
    super.setupContent(contentView);

    setTitle(getString(R.string.str_rebind_password_title), null);

    setInputConfig(null, R.style.normal_checkbox);

    setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.color_warning);

    setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
    setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.layout_bind_with_password_fragment;
  }

  @Override
  protected boolean isCancelVisible() {
    return true;
  }

  @Override
  protected boolean hasInputField() {
    return true;
  }

  @Override
  protected void onNegativeClick() {
    Logger.debug(TAG, "onClkCancelBtn");

    DefaultSyncManager.getInstance().disconnect();

    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  /**
   * An empty or missing address returns silently and leaves the button and tip as they were.
   */
  @Override
  protected void onConfirm() {
    String address = getArguments().getString("device_address");
    if (TextUtils.isEmpty(address)) {
      return;
    }

    AppUtil.hideSoftKeyboard(getContext(), inputView);

    setConfirmButton(getString(R.string.str_confirming), R.style.first_choice_no_shadow);

    // Disabling confirm and setting isSaving before the request keeps afterTextChanged from
    // re-enabling the button while the bind runs.
    setConfirmEnabled(false);
    isSaving = true;

    setTipText(null, R.color.color_warning);
    setTipsClickListener(null);

    // The typed text is sent only after PasswordEncoder.encode has processed it.
    String password = PasswordEncoder.encode(getInputText());

    try {
      DefaultSyncManager.getInstance().bindDeviceWithPassword(address, password);
    } catch (RemoteException e) {
      onBindError(-1);
    }
  }

  /**
   * While isSaving is set, edits change nothing. Otherwise a length of 3 gives a disabled button
   * with a warning tip, 4 through 16 give an enabled button with a hint-coloured tip, and 17
   * disables it again. Length counts UTF-16 chars.
   */
  @Override
  public void afterTextChanged(Editable s) {
    if (isSaving) {
      return;
    }

    int length = s.toString().length();
    boolean isValidEnable = 4 <= length && length <= 16;
    setConfirmEnabled(isValidEnable);
    if (isValidEnable) {
      setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.app_text_hint);
    } else {
      setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.color_warning);
    }

    setTipsClickListener(null);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBindFinished(BindResult result) {
    // ignore this event received after the activity been destroyed(irregular path)
    if (getActivity() == null) {
      return;
    }

    GlassLog.debugFormat(TAG, "bind result: %b, reason: %d", result.success, result.reason);
    if (!result.success) {
      onBindError(result.reason);
      return;
    }

    // As in the parent screen, key 277 is set to 1 only for a new binding.
    if (!result.alreadyBound) {
      DataCenter.getOperator().putInt(277, 1);
    }

    setResult(Activity.RESULT_OK);
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNeedUserConfirm(UserConfirmEvent e) {
    // ignore this event received after the activity been destroyed(irregular path)
    if (getActivity() == null) {
      return;
    }

    Bundle callbackData = new Bundle();
    callbackData.putBoolean("need_show_user_confirm", true);

    // The parent looks at need_show_user_confirm before the result code and opens its own confirm
    // screen.
    setResult(Activity.RESULT_OK, callbackData);
    finish();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Going to the background with no child screen open counts as cancel: it disconnects and
    // finishes with RESULT_CANCELED.
    if (!DataCenter.getInstance().isForeground() && !hasChildFragment()) {
      onNegativeClick();
    }
  }

}
