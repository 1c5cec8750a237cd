/*
 * Collects a hotspot SSID and password, validates them and asks the linked device to join the
 * phone's hotspot, returning the outcome through setResult. The UI state comes from the sync
 * service's connection, the hotspot's enabled state and the connecting flag. updateButtons
 * recomputes it whenever one of these may change: on start, after GATT events, after hotspot
 * broadcasts and after text edits. A connect attempt runs WifiConnectStateScene on an IO thread
 * and delivers its event on the main thread to onConnectResult. The receiver and both buses are
 * registered in onAttach and released in onDestroyView, which also cancels any running attempt.
 */
package app.hotspot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fragment.AppContentFragment;
import app.fragment.AppFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.common.events.media.WifiApConnectFragVisibilityRequest;
import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.common.AppProperties;
import app.common.AppUtil;
import app.common.WifiUtil;

import app.device.GattSyncManager;

import app.eventbus.AppEventBus;
import app.eventbus.EventSubscriber;

import app.holder.BooleanHolder;

import glass.control.WifiConnectStateScene;

import app.request.RequestBus;
import app.request.RequestListener;

import events.GattStateEvent;

import app.log.Logger;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements TextWatcher so both inputs share one listener that re-checks the positive button
 * after every edit.
 */
public class WifiApConnectFragment extends AppContentFragment implements TextWatcher {
    private static final String TAG = "WifiApConnectFragment";

    private LinearLayout inputArea;
    private LinearLayout openApTips;
    private LinearLayout closeWifiTips;
    private TextView tipsView;
    private Button positiveButton;
    private Button negativeButton;
    private EditText ssidInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    private TextView titleView;
    /**
     * Set by doConnect and cleared by a result or by cancelConnect; while it is set, text edits
     * and the negative button are ignored, and onConnectResult acts only while it is set, so a
     * result arriving after a cancel is dropped.
     */
    private boolean connecting = false;
    /**
     * Drives the fade-in on creation, and lets finish run the fade-out only once before handing
     * off to the superclass.
     */
    private boolean shouldAnimate = true;
    /**
     * The first matching hotspot broadcast after registration is ignored; only later ones refill
     * the SSID and refresh the buttons.
     */
    private boolean skipFirstWifiState = true;
    private boolean passwordShown = false;
    /**
     * Both panel flags are changed only by their toggle methods, which keep them matched to which
     * view replaces the input area.
     */
    private boolean openApTipsShown = false;
    private boolean closeWifiTipsShown = false;
    private WifiManager wifiManager;
    /**
     * Read from the inputs when connecting and copied into the success result bundle.
     */
    private String ssid, password;
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Unsubscribed by cancelConnect but never reset to null, so later cancels call unsubscribe on
     * it again.
     */
    private Subscription connectSubscription;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_ap_connect_fragment;
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        super.onContentViewCreated(contentView, savedInstanceState);
        titleView = contentView.findViewById(R.id.tv_title);

        inputArea = contentView.findViewById(R.id.ll_input_area);
        openApTips = contentView.findViewById(R.id.ll_open_ap_tips);
        closeWifiTips = contentView.findViewById(R.id.ll_close_wifi_tips);
        tipsView = contentView.findViewById(R.id.tv_tips);

        positiveButton = contentView.findViewById(R.id.btn_positive);
        positiveButton.setOnClickListener(this::onPositiveClick);

        negativeButton = contentView.findViewById(R.id.btn_negative);
        negativeButton.setOnClickListener(this::onNegativeClick);

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClick);
        contentView.findViewById(R.id.btn_open_ap_setting).setOnClickListener(this::onOpenApSettingClick);
        contentView.findViewById(R.id.btn_open_wifi_setting).setOnClickListener(this::openWifiSettings);
        contentView.findViewById(R.id.btn_cancel_close_wifi).setOnClickListener(this::onCloseWifiConfirmClick);

        ssidInput = contentView.findViewById(R.id.first_input_edittext);
        passwordInput = contentView.findViewById(R.id.second_input_edittext);
        passwordToggle = contentView.findViewById(R.id.password_visibility_switcher);

        if (shouldAnimate) {
            Animation fadeInAnim = AnimationUtils.loadAnimation(contentView.getContext(), R.anim.fast_faded_in);
            this.contentView.startAnimation(fadeInAnim);
        }
        // Kept for the hotspot SSID lookups in fillSsidFromWifi and the connected-network lookup
        // in onPositiveClick.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onContentReady() {
        setTitleFromArguments();
        updateButtons();
        // Starts with the same input type that setPasswordVisible uses for the hidden state.
        passwordInput.setInputType(0x81);
        // The tag must be set before the toggle listener can fire, because the listener unboxes it
        // as a Boolean.
        passwordInput.setTag(R.id.is_password_showed, passwordShown);
        passwordToggle.setOnClickListener(passwordToggleListener);
        setPasswordVisible(passwordShown);
        setupEditorActions();
        // Watchers are added before initFromArguments, so the setText calls there already trigger
        // validation through onTextChanged.
        ssidInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        initFromArguments();
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Override
    public void finish(boolean isKeyBack) {
        if (shouldAnimate) {
            shouldAnimate = false;
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fast_faded_out);
            contentView.startAnimation(fadeOut);
            mainHandler.postDelayed(() -> finishAfterAnimation(isKeyBack), fadeOut.getDuration());
        } else {
            super.finish(isKeyBack);
        }
    }

    private void finishAfterAnimation(boolean isKeyBack) {
        finish(isKeyBack);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // registerWifiReceiver returns early if a receiver already exists, so a repeated attach
        // does not register twice.
        registerWifiReceiver();
        RequestBus.getInstance().register("WifiApConnectFragVisibilityRequest", visibilityRequestListener);
        AppEventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hotspot or service state may have changed while the fragment was stopped.
        updateButtons();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first drops the connecting flag, so a late result cannot change the views
        // being torn down.
        cancelConnect();
        RequestBus.getInstance().unregister("WifiApConnectFragVisibilityRequest", visibilityRequestListener);
        AppEventBus.getDefault().unregister(this);
        unregisterWifiReceiver();
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        // Only an idle-to-connected transition refreshes the buttons; every other state change is
        // ignored.
        if (event.newState == GattSyncManager.State.STATE_CONNECTED) {
            if (event.oldState == GattSyncManager.State.STATE_IDLE) {
                updateButtons();
            }
        }
    }

    private void registerWifiReceiver() {
        if (wifiStateReceiver != null) return;

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing, the default 0 matches neither checked value and the
                // broadcast is ignored.
                int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // 11 = hotspot disabled, 13 = hotspot enabled
                if (status == 11 || status == 13) {
                    if (skipFirstWifiState) {
                        skipFirstWifiState = false;
                        return;
                    }
                    fillSsidFromWifi();
                    focusEmptyInput();
                    updateButtons();
                    // Posts the current hotspot state, read fresh rather than taken from the
                    // broadcast, as a BooleanHolder on the app event bus.
                    AppEventBus.getInstance().post(new BooleanHolder(WifiUtil.isWifiApEnabled(getContext())));
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        getContext().registerReceiver(wifiStateReceiver, filter);
    }

    private void unregisterWifiReceiver() {
        // The field is cleared after unregistering, so repeated calls do nothing and a later
        // register can succeed.
        if (wifiStateReceiver == null) return;
        getContext().unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open-AP tips panel first, then the close-Wi-Fi panel, and otherwise
        // cancels like the Cancel link; this key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openApTipsShown) {
                toggleOpenApTips();
                return true;
            }
            if (closeWifiTipsShown) {
                toggleCloseWifiTips();
                return true;
            }
            onCancelClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        // The SSID is refilled from the hotspot every time the fragment becomes visible.
        fillSsidFromWifi();
        focusEmptyInput();
    }

    @Override
    protected void dispatchInvisible(AppFragment targetFragment) {
        super.dispatchInvisible(targetFragment);
        // Hides the keyboard when another fragment takes over the screen.
        AppUtil.hideSoftKeyboard(getContext(), getView());
    }

    private void initFromArguments() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = WifiUtil.getWifiApSsid(wifiManager);

        Bundle args = getArguments();
        // getArguments must be non-null here, because the "ssid" and "password" argument values
        // are read without a check.
        ssid = args.getString("ssid");
        password = args.getString("password");
        if (!TextUtils.isEmpty(ssid)) {
            ssidInput.setText(ssid);
        }
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
        focusEmptyInput();
        // When both values are supplied, the connection starts at once; onPositiveClick re-reads
        // the inputs, so it uses the text set above.
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
            onPositiveClick(null);
        } else {
            AppUtil.toggleSoftKeyboard(getActivity(), ssidInput);
        }
    }

    private void focusEmptyInput() {
        // Guards calls from the receiver or from dispatchVisible that come before the views are
        // bound.
        if (ssidInput == null || passwordInput == null) return;

        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The SSID field gets focus whenever it is empty, whatever the password holds; otherwise
        // the password field does.
        if (TextUtils.isEmpty(ssid) && TextUtils.isEmpty(password)) {
            ssidInput.requestFocus(ssid.length());
        } else if (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
            ssidInput.requestFocus(ssid.length());
        } else {
            passwordInput.requestFocus(password.length());
        }
    }

    private void fillSsidFromWifi() {
        // The input is overwritten only when the hotspot reports a non-empty SSID; setText then
        // fires onTextChanged and revalidation.
        if (!TextUtils.isEmpty(WifiUtil.getWifiApSsid(wifiManager))) {
            ssid = WifiUtil.getWifiApSsid(wifiManager);
            this.ssidInput.setText(ssid);
        }
    }

    private void setupEditorActions() {
        ssidInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ssidInput.setOnEditorActionListener(this::onSsidEditorAction);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(this::onPasswordEditorAction);
    }

    private boolean onSsidEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            passwordInput.requestFocus(passwordInput.getText().length());
            return true;
        }
        return false;
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key submits only while the positive button is enabled, so the keyboard cannot
        // send input that isInputValid rejects.
        if (actionId == EditorInfo.IME_ACTION_DONE && positiveButton.isEnabled()) {
            onPositiveClick(null);
            return true;
        }
        return false;
    }

    /**
     * Swaps the input type and icon only; the caller keeps the visibility tag in step.
     */
    private void setPasswordVisible(boolean show) {
        if (show) {
            passwordInput.setInputType(0x91);
            passwordToggle.setImageResource(R.drawable.show_password);
        } else {
            passwordInput.setInputType(0x81);
            passwordToggle.setImageResource(R.drawable.hide_password);
        }
    }

    private void openHotspotSettings(boolean jumpingFromOpenApTips) {
        Intent intent = new Intent("/");
        // Opens the platform Settings tethering screen by its explicit component.
        ComponentName cm = new ComponentName("com.android.settings",
                "com.android.settings.TetherSettings");
        intent.setComponent(cm);
        intent.setAction("android.intent.action.VIEW");
        startActivity(intent);
        // A false flag, passed only by the tips panel's settings button, flips the open-AP tips
        // panel; the negative button and the tip link pass true and leave it as it is.
        if (!jumpingFromOpenApTips) {
            toggleOpenApTips();
        }
    }

    private void openWifiSettings(View view) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
        // Flips the close-Wi-Fi panel after opening Wi-Fi settings.
        toggleCloseWifiTips();
    }

    private void onOpenApSettingClick(View view) {
        openHotspotSettings(false);
    }

    private void onCancelClick(View view) {
        cancelConnect();
        // Reports RESULT_CANCELED before finishing, so the caller can tell a cancel from a
        // success.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onCloseWifiConfirmClick(View view) {
        // Only hides the panel, so a repeated tap never shows it again.
        if (closeWifiTipsShown) {
            toggleCloseWifiTips();
        }
    }

    private void onPositiveClick(View view) {
        ssid = ssidInput.getText().toString();
        password = passwordInput.getText().toString();
        updateButtons();
        // The Wi-Fi check is skipped entirely unless AppUtil.shouldCloseWifiBeforeConnect allows
        // it.
        boolean connectedToWifi = AppUtil.shouldCloseWifiBeforeConnect()
                && WifiUtil.isWifiConnected(getContext());
        if (connectedToWifi) {
            String mobileSsid = WifiUtil.getConnectedWifiSsid(wifiManager);
            // A null SSID or one without this prefix is not matched, and the connect goes ahead.
            boolean isMobileWifi = mobileSsid != null && mobileSsid.startsWith("TONOT");

            // phone is still joined to such a network; ask the user to turn Wi-Fi off first
            if (isMobileWifi) {
                Logger.info(TAG, "mobile wifi is available，request close first!");
                toggleCloseWifiTips();
                return;
            }
        }
        doConnect(ssid, password);
    }

    private void onNegativeClick(View v) {
        // The button is ignored during an attempt; if the hotspot is off it opens settings,
        // otherwise it shows the open-AP tips panel. These match the two labels updateButtons
        // gives it.
        if (connecting) return;
        if (!WifiUtil.isWifiApEnabled(getContext())) {
            openHotspotSettings(true);
        } else {
            toggleOpenApTips();
            AppUtil.hideSoftKeyboard(getContext(), getView());
        }
    }

    private void cancelConnect() {
        // The flag is reset only if an attempt was ever started; the inputs are re-enabled in
        // every case once the views exist, while the positive button is left for the caller.
        if (connectSubscription != null) {
            connectSubscription.unsubscribe();
            connecting = false;
        }
        if (ssidInput == null || passwordInput == null) return;

        ssidInput.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    private void doConnect(String ssid, String password) {
        AppUtil.hideSoftKeyboard(getContext(), getView());

        // Returns silently when the hotspot is off; updateButtons already keeps the positive
        // button disabled in that state.
        if (!WifiUtil.isWifiApEnabled(getContext())) return;

        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            // With no sync service connection, the warning tip is shown instead and nothing is
            // sent.
            positiveButton.setEnabled(false);
            setTipsText(getString(R.string.str_bluetooth_disconnect_tips), R.color.color_warning);
            return;
        }
        // Locks both inputs and the buttons until onConnectResult or cancelConnect releases them.
        connecting = true;
        ssidInput.setEnabled(false);
        passwordInput.setEnabled(false);
        positiveButton.setEnabled(false);
        negativeButton.setVisibility(View.GONE);
        // A null text hides the tip line.
        setTipsText(null, R.color.app_text);
        setPositiveText(getString(R.string.tips_network_connecting));
        startConnect(ssid, password);
    }

    private void startConnect(String ssid, String password) {
        Logger.info(TAG, "start connect mobile hotspot");
        // The callable runs on an IO thread because of subscribeOn, and observeOn delivers its
        // result on the main thread; any error goes to onConnectError.
        connectSubscription = Observable
                .fromCallable(new WifiConnectStateScene(ssid, password))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onConnectResult, this::onConnectError);
    }

    private void onConnectError(Throwable throwable) {
        Logger.error(TAG, "glass connect mobile hotspot throws exception. ", throwable);
        // An error is handled exactly like a null event, which shows the generic failure tip.
        onConnectResult(null);
    }

    private void onConnectResult(GlassWifiConnectStateEvent event) {
        // Guards against a result arriving after the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        if (!connecting) return;

        connecting = false;
        // Success needs both a non-null event and a non-empty IP address; the result bundle
        // carries ssid, password, ip_address and tcp_channel_port.
        if (event != null && !TextUtils.isEmpty(event.ipAddress)) {
            Logger.info(TAG, "connect mobile hotspot succeed");
            Bundle bundle = new Bundle();
            bundle.putString("ssid", ssid);
            bundle.putString("password", password);
            bundle.putString("ip_address", event.ipAddress);
            bundle.putInt("tcp_channel_port", event.tcpChannelPort);
            setResult(Activity.RESULT_OK, bundle);
            finish();
        } else {
            if (event == null) {
                setTipsText(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                passwordInput.requestFocus(passwordInput.getText().length());
            } else {
                // Reason 2 shows the not-found tip and focuses the SSID field, reason 1 shows the
                // password tip and focuses the password field, and any other reason gets the
                // generic tip. Only the first two get a link.
                if (event.failReason == 2) {
                    setTipsText(getString(R.string.str_ap_no_found), R.color.color_warning);
                    linkifyTips();
                    ssidInput.requestFocus(ssidInput.getText().length());
                } else if (event.failReason == 1) {
                    setTipsText(getString(R.string.tips_ap_password_error), R.color.color_warning);
                    linkifyTips();
                    passwordInput.requestFocus(passwordInput.getText().length());
                } else {
                    setTipsText(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                    passwordInput.requestFocus(passwordInput.getText().length());
                }
            }
            // When no event arrived, -1 is logged as the reason.
            Logger.infoFormat(TAG, "connect mobile hotspot failed with reason: %s",
                    event != null ? event.failReason : -1);
            ssidInput.setEnabled(true);
            passwordInput.setEnabled(true);
            positiveButton.setEnabled(true);
            negativeButton.setVisibility(View.VISIBLE);
            setPositiveText(getString(R.string.str_network_connect));
        }
    }

    private void updateButtons() {
        // Guards calls from onStart and bus events that come before the views are bound.
        if (positiveButton == null ||
                negativeButton == null) {
            return;
        }
        // With no sync service connection, any attempt is cancelled and connecting is blocked,
        // whatever the hotspot state is.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            cancelConnect();
            positiveButton.setEnabled(false);
            negativeButton.setVisibility(View.VISIBLE);
            setPositiveText(getString(R.string.str_network_connect));
            setTipsText(getString(R.string.str_bluetooth_disconnect_tips), R.color.color_warning);
            return;
        }
        if (WifiUtil.isWifiApEnabled(getContext())) {
            if (connecting) {
                positiveButton.setEnabled(false);
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(R.string.str_check_ap_info);
                // When idle with the hotspot on, the positive button follows isInputValid.
                positiveButton.setEnabled(isInputValid());
            }
            setTipsText(null, R.color.app_text);
        } else {
            // Turning the hotspot off also cancels a running attempt and resets the positive
            // label.
            cancelConnect();
            positiveButton.setEnabled(false);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(R.string.str_open_ap_setting);
            setPositiveText(getString(R.string.str_network_connect));
            setTipsText(getString(R.string.str_ap_close_tips), R.color.color_warning);
        }
    }

    private void setPositiveText(String text) {
        if (positiveButton == null) return;
        // Empty text leaves the current label in place.
        if (!TextUtils.isEmpty(text)) {
            positiveButton.setText(text);
        }
    }

    private void setTipsText(String text, @ColorRes int color) {
        if (tipsView == null) return;
        // Color is applied only together with new text; empty text just hides the view and keeps
        // its old content.
        if (!TextUtils.isEmpty(text)) {
            tipsView.setText(text);
            tipsView.setTextColor(getResources().getColor(color));
        }
        tipsView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void linkifyTips() {
        if (tipsView == null) return;

        String tips = tipsView.getText().toString();
        // The link covers everything after the first full-width comma; a tip without one gets no
        // link.
        String key = "，";
        if (!tips.contains(key)) return;

        int start = tips.indexOf(key), end = tips.length();
        SpannableStringBuilder spannableTips = new SpannableStringBuilder(tips);
        // For the tip "abc，xyz" the comma is at index 3, so the span covers indexes 4 to 7, which
        // is "xyz".
        spannableTips.setSpan(new HotspotSettingSpan(), start + 1, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets taps reach the span's onClick.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsView.setText(spannableTips);
    }

    private boolean isInputValid() {
        // Valid means a non-empty SSID and a password that is either empty or 8 to 63 chars long.
        // Lengths 0, 8 and 63 pass, while 7 and 64 fail.
        boolean ssidEmpty = TextUtils.isEmpty(ssidInput.getText()),
                legalPassphraseLength = passwordInput.getText().toString().length() >= 8
                        && passwordInput.getText().toString().length() <= 63,
                openNetwork = passwordInput.getText().toString().length() == 0;
        return !ssidEmpty && (legalPassphraseLength || openNetwork);
    }

    private void setTitleFromArguments() {
        // Without a title argument, the title view is hidden.
        String title = getArguments().getString("title");
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void toggleOpenApTips() {
        // Flips between the input area and this panel, then flips the flag, so each call undoes
        // the one before it.
        if (openApTips == null || inputArea == null) return;

        if (openApTipsShown) {
            inputArea.setVisibility(View.VISIBLE);
            openApTips.setVisibility(View.GONE);
        } else {
            inputArea.setVisibility(View.GONE);
            openApTips.setVisibility(View.VISIBLE);
        }
        openApTipsShown = !openApTipsShown;
    }

    private void toggleCloseWifiTips() {
        if (closeWifiTips == null || inputArea == null) return;

        if (closeWifiTipsShown) {
            inputArea.setVisibility(View.VISIBLE);
            closeWifiTips.setVisibility(View.GONE);
        } else {
            inputArea.setVisibility(View.GONE);
            closeWifiTips.setVisibility(View.VISIBLE);
        }
        closeWifiTipsShown = !closeWifiTipsShown;
    }

    // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignored during an attempt; if the hotspot is off, updateButtons keeps everything
        // disabled, otherwise only the positive button is re-checked.
        if (connecting) return;
        if (!WifiUtil.isWifiApEnabled(getContext())) {
            updateButtons();
        } else {
            positiveButton.setEnabled(isInputValid());
        }
    }

    public void afterTextChanged(Editable s) {
    }

    private View.OnClickListener passwordToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Unboxes the tag set in onContentReady, flips it, applies it and stores it back.
            boolean passwordShowed = !(Boolean) passwordInput.getTag(R.id.is_password_showed);
            setPasswordVisible(passwordShowed);
            passwordInput.setTag(R.id.is_password_showed, passwordShowed);
            // Puts the cursor at the end of the text after the input type changes.
            passwordInput.setSelection(passwordInput.getText().toString().length());
        }
    };

    private RequestListener visibilityRequestListener = (request)->{
        ((WifiApConnectFragVisibilityRequest) request).visible = true;
        return false;
    };

    /**
     * Tapping the linked part of the tip opens hotspot settings and leaves the tips panel as it
     * is.
     */
    private class HotspotSettingSpan extends ClickableSpan {
        public void onClick(View widget) {
            openHotspotSettings(true);
        }

        public void updateDrawState(TextPaint ds) {
            // Sets only the link color; because the superclass method is not called,
            // ClickableSpan's default underline is not applied.
            ds.setColor(AppProperties.getInstance().getColor(R.color.app_color));
        }
    }
}
