/*
 * Settings page for the connected glasses, built from a preference XML. Each option change puts
 * its preference into a loading state, runs a matching device scene on an IO thread and handles
 * the result on the main thread: success selects the option, and failure shows a toast while the
 * service is still connected. onResume reads the device's current settings into the preferences.
 * refreshState registers for GATT events, fills the firmware summary from either a version check
 * or a direct version read, and hides the device-only preferences when the service is not
 * connected. Preference clicks are forwarded to the parent fragment.
 */
package app.glass.manage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.uibase.preference.MultiOptionsPreference;
import com.zenvevio.glass.uibase.preference.SwitchPreference;
import com.zenvevio.glass.uibase.preference.TextPreference;

import java.util.ArrayList;
import java.util.List;

import fotamodel.FotaUpgradeInfo;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import app.common.AppUtil;
import app.device.GattSyncManager;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppFragment;
import app.ble.exception.BleException;
import app.glass.core.GlassSdk;
import app.update.CurrentVersionTask;
import app.update.UpdateModule;
import app.update.VersionCheckTask;

import web.WebFragment;

import glass.control.AdvanceDeviceInfo;
import glass.control.AdvanceDeviceInfoScene;
import glass.control.SetCameraIndicatorScene;
import glass.control.SetSystemVolumeScene;
import glass.control.SetVideoQualityScene;
import glass.control.ShootModeScene;

import events.GattStateEvent;

import log.Logger;

public class ManageSettingFragment extends PreferenceFragmentCompat {
    private TextPreference remarkPreference;
    private TextPreference firmwarePreference;
    private MultiOptionsPreference shootingModePreference;
    private MultiOptionsPreference voiceVolumePreference;
    private MultiOptionsPreference resolutionPreference;
    private SwitchPreference cameraIndicatorPreference;
    private Preference.OnPreferenceClickListener clickListener;
    private AppFragment fragmentHost;
    private String romVersion;

    /**
     * The parent fragment must implement OnPreferenceClickListener, because every preference click
     * is forwarded to it; a non-null parent of another type makes the cast throw. fragmentHost is
     * set only when the parent is a GlassManageFragment and is otherwise null, which turns off the
     * shooting-mode help link.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();

        if(parent instanceof GlassManageFragment) {
            fragmentHost = (GlassManageFragment) parent;
        }

        clickListener = (Preference.OnPreferenceClickListener) parent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated here before bindPreferences looks them up by key.
        addPreferencesFromResource(R.xml.preference_manage_setting);
        bindPreferences();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResume() {
        super.onResume();

        // Reads the device's current settings off the main thread. Any error is swallowed by
        // Actions.empty(), so the preferences keep their previous values.
        Observable
                .fromCallable(new AdvanceDeviceInfoScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::applyStatus, Actions.empty());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes the list divider and padding each time the page starts.
        setDivider(null);
        getListView().setPadding(0, 0, 0, 0);
    }

    /**
     * Hides the device-dependent preferences and leaves remarkPreference untouched. It runs when
     * the service is not connected, and on a GATT drop from connected to idle.
     */
    private void hidePreferences() {
        firmwarePreference.setVisible(false);
        shootingModePreference.setVisible(false);
        voiceVolumePreference.setVisible(false);
        resolutionPreference.setVisible(false);
        findPreference(getString(R.string.key_set_glass_password)).setVisible(false);
        cameraIndicatorPreference.setVisible(false);
    }

    /**
     * setupVolume, setupShootingMode and setupResolution each look up their own preference, so
     * they must run after the XML is inflated. The camera-indicator switch is hidden when
     * GlassSdk.getFlag(2) returns false.
     */
    private void bindPreferences() {
        remarkPreference = (TextPreference) findPreference(getString(R.string.key_glass_remark));
        firmwarePreference = (TextPreference) findPreference(getString(R.string.key_firmware_update));
        setupVolume();
        setupShootingMode();
        setupResolution();
        cameraIndicatorPreference = (SwitchPreference) findPreference(getString(R.string.key_camera_indicator));
        cameraIndicatorPreference.setCheckListener(this::onCameraIndicatorChanged);
        if (!GlassSdk.getInstance().getFlag(2)) {
            cameraIndicatorPreference.setVisible(false);
        }
    }

    /**
     * Option values 0 and 1 label short and long video. Unlike volume and resolution, this
     * preference keeps its icon, which opens a help page.
     */
    private void setupShootingMode() {
        List<MultiOptionsPreference.Option> options = new ArrayList<>();
        options.add(new MultiOptionsPreference.Option(0, getString(R.string.str_short_video)));
        options.add(new MultiOptionsPreference.Option(1, getString(R.string.str_long_video)));
        shootingModePreference = (MultiOptionsPreference) findPreference(getString(R.string.key_shooting_mode));
        shootingModePreference.setOptions(options);
        shootingModePreference.setListener(shootingModeListener);
    }

    private void setupResolution() {
        List<MultiOptionsPreference.Option> options = new ArrayList<>();
        options.add(new MultiOptionsPreference.Option(0, getString(R.string.str_video_resolution_720P)));
        options.add(new MultiOptionsPreference.Option(1, getString(R.string.str_video_resolution_1080P)));
        resolutionPreference = (MultiOptionsPreference) findPreference(getString(R.string.key_video_resolution));
        resolutionPreference.setOptions(options);
        resolutionPreference.hideIcon();
        resolutionPreference.setListener(resolutionListener);
    }

    /**
     * Volume options carry the values 0, 50, 70 and 100. applyStatus passes the device's raw
     * systemVolume to selectClosest against these options.
     */
    private void setupVolume() {
        List<MultiOptionsPreference.Option> options = new ArrayList<>();
        options.add(new MultiOptionsPreference.Option(0, getString(R.string.str_volume_mute)));
        options.add(new MultiOptionsPreference.Option(50, getString(R.string.str_volume_low)));
        options.add(new MultiOptionsPreference.Option(70, getString(R.string.str_volume_middle)));
        options.add(new MultiOptionsPreference.Option(100, getString(R.string.str_volume_high)));
        voiceVolumePreference = (MultiOptionsPreference) findPreference(getString(R.string.key_voice_volume));
        voiceVolumePreference.setOptions(options);
        voiceVolumePreference.hideIcon();
        voiceVolumePreference.setListener(voiceVolumeListener);
    }

    /**
     * Runs on the main thread with the values read in onResume. Resolution arrives as a string, so
     * it is mapped to an option before it is applied.
     */
    private void applyStatus(AdvanceDeviceInfo info) {
        shootingModePreference.selectClosest(info.videoMode);
        voiceVolumePreference.selectClosest(info.systemVolume);
        applyResolution(info.videoQuality);
        cameraIndicatorPreference.setChecked(info.cameraIndicatorOn);
    }

    private void applyResolution(String quality) {
        // Only an exact "1080p" maps to option 1; any other string, including "1080P" or "720p",
        // maps to 0. A null quality throws.
        int index = quality.equals("1080p") ? 1 : 0;
        resolutionPreference.selectClosest(index);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return clickListener.onPreferenceClick(preference);
    }

    /**
     * Registers for GATT events at most once, however often this runs. When connected, it first
     * shows the ROM summary from what is known now. It then refreshes that summary by a full
     * version check if VersionCheckTask says one is due, or else by reading the current version.
     * When not connected, it hides the device-only preferences. The remark summary is set in both
     * cases.
     */
    protected void refreshState() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            updateRomSummary();

            if(VersionCheckTask.isCheckDue()) {
                // The emitted string only carries the work onto an IO thread;
                // registerVersionListener ignores it.
                Observable.just("check")
                        .observeOn(Schedulers.io())
                        .subscribe(this::registerVersionListener);
            } else {
                loadRomVersion();
            }
        } else {
            hidePreferences();
        }

        remarkPreference.setSummary(DefaultSyncManager.getInstance().getBondDeviceName());
    }

    @SuppressLint("CheckResult")
    private void loadRomVersion() {
        // Reads the current firmware version on an IO thread and shows it on the main thread.
        // Failures are ignored, which keeps the previous summary.
        Observable.fromCallable(new CurrentVersionTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::showRomVersion, Actions.empty());
    }

    protected void unregisterEventBus() {
        // Undoes the registration made in refreshState.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        // Only a drop from connected to idle hides the device preferences; other transitions leave
        // them as they are.
        if (event.oldState == GattSyncManager.State.STATE_CONNECTED
                && event.newState == GattSyncManager.State.STATE_IDLE) {
            hidePreferences();
        }
    }

    /**
     * Pattern shared by the three option listeners: show loading, run the scene on IO, then send
     * both success and error through applyToggle on the main thread, with an error counting as
     * failure.
     */
    private MultiOptionsPreference.OptionListener shootingModeListener = new MultiOptionsPreference.OptionListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onOptionSelected(int index) {
            shootingModePreference.setLoading(true);
            Observable.fromCallable(new ShootModeScene(index))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> onLoadResult(index, result), throwable -> onLoadResult(index, false));
        }

        @Override
        public void onIconClick() {
            // Opens the shooting-mode help page through the parent. Without a GlassManageFragment
            // parent, the tap does nothing.
            if (fragmentHost != null) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", getString(R.string.glass_shooting_mode_explain));
                Fragment webFragment = new WebFragment();
                webFragment.setArguments(bundle);
                fragmentHost.startFragment(webFragment);
            }
        }

        // The scene's Boolean is unboxed when passed to applyToggle, so a null result would throw.
        private void onLoadResult(int index, Boolean isSuccess) {
            applyToggle(isSuccess, index);
        }

        // Loading is cleared first in every case. A failure while the service is disconnected
        // shows nothing. A failure while connected shows the toast and leaves the selection
        // unchanged. A success selects the requested option.
        private void applyToggle(boolean isSuccess, int index) {
            shootingModePreference.setLoading(false);

            if (!isSuccess && !DefaultSyncManager.getInstance().isServiceConnected()) {
                return;
            }

            if (!isSuccess) {
                showSyncFailedToast();
            } else {
                shootingModePreference.selectClosest(index);
            }
        }
    };

    /**
     * Same flow as the shooting-mode listener, sending the chosen index through
     * SetVideoQualityScene. Its icon click does nothing.
     */
    private MultiOptionsPreference.OptionListener resolutionListener = new MultiOptionsPreference.OptionListener() {
        @Override
        public void onOptionSelected(int index) {
            resolutionPreference.setLoading(true);
            Observable.fromCallable(new SetVideoQualityScene(index))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> onLoadResult(index, result), throwable -> onLoadResult(index, false));
        }

        private void onLoadResult(int index, Boolean isSuccess) {
            applyToggle(isSuccess, index);
        }

        private void applyToggle(boolean isSuccess, int index) {
            resolutionPreference.setLoading(false);

            if (!isSuccess && !DefaultSyncManager.getInstance().isServiceConnected()) {
                return;
            }

            if (!isSuccess) {
                showSyncFailedToast();
            } else {
                resolutionPreference.selectClosest(index);
            }
        }

        @Override
        public void onIconClick() {

        }
    };

    /**
     * Same flow as the shooting-mode listener, sending the chosen index through
     * SetSystemVolumeScene. Its icon click does nothing.
     */
    private MultiOptionsPreference.OptionListener voiceVolumeListener = new MultiOptionsPreference.OptionListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onOptionSelected(int index) {
            voiceVolumePreference.setLoading(true);
            Observable.fromCallable(new SetSystemVolumeScene(index))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> onLoadResult(index, result), throwable -> onLoadResult(index, false));
        }

        private void onLoadResult(int index, Boolean isSuccess) {
            applyToggle(isSuccess, index);
        }

        private void applyToggle(boolean isSuccess, int index) {
            voiceVolumePreference.setLoading(false);

            if (!isSuccess && !DefaultSyncManager.getInstance().isServiceConnected()) {
                return;
            }

            if (!isSuccess) {
                showSyncFailedToast();
            } else {
                voiceVolumePreference.selectClosest(index);
            }
        }

        @Override
        public void onIconClick() {

        }
    };

    /**
     * Runs when the user flips the switch, which shows loading until the scene returns. On success
     * the requested value is set again; on error the switch is reverted.
     */
    private void onCameraIndicatorChanged(CompoundButton button, boolean isOn) {
        cameraIndicatorPreference.showLoading();
        Observable.fromCallable(new SetCameraIndicatorScene(isOn))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(isSuccess -> onCameraIndicatorSet(isOn, isSuccess), throwable -> onCameraIndicatorError(isOn));
    }

    /**
     * SetCameraIndicatorScene yields no value, so reaching this callback is itself the success
     * signal.
     */
    private void onCameraIndicatorSet(boolean value, Void aVoid) {
        cameraIndicatorPreference.setChecked(value);
    }

    private void onCameraIndicatorError(boolean requested) {
        // Reverts the switch to the value before the change, without sending it to the device
        // again, then shows the sync-failed toast.
        cameraIndicatorPreference.setCheckListener(null);
        cameraIndicatorPreference.setChecked(!requested);
        cameraIndicatorPreference.setCheckListener(this::onCameraIndicatorChanged);
        showSyncFailedToast();
    }

    /**
     * Skipped when the fragment is detached or before the preferences are bound. getHasNewRom
     * returns a string parsed with Boolean.parseBoolean, so only "true", in any letter case,
     * counts; null or any other value is false. A pending new ROM takes priority over the version
     * text, and with neither the summary is left unchanged.
     */
    private void updateRomSummary() {
        if(getActivity() == null || firmwarePreference == null) {
            return;
        }

        boolean hasNewRom = Boolean.parseBoolean(DefaultSyncManager.getInstance().getHasNewRom());

        if (hasNewRom) {
            firmwarePreference.setSummary(Html.fromHtml(getString(R.string.str_rom_version_has_new)));
        } else if(!TextUtils.isEmpty(romVersion)) {
            firmwarePreference.setSummary(getString(R.string.str_rom_version_code, romVersion));
        }
    }

    /**
     * Callback for UpdateModule's version check. Success and failure both remove it from
     * UpdateModule; onVersion does not. Success also redraws the summary so the new-ROM flag
     * shows.
     */
    private VersionCheckTask.VersionCheckCallback versionListener = new VersionCheckTask.VersionCheckCallback() {
        @Override
        public void onSuccess(FotaUpgradeInfo fotaInfo) {
            UpdateModule.getInstance().removeVersionCheckCallback(this);
            updateRomSummary();
        }

        @Override
        public void onVersion(String result) {
            showRomVersion(result);
        }

        @Override
        public void onFailure(@Nullable BleException e) {
            UpdateModule.getInstance().removeVersionCheckCallback(this);
        }
    };

    private void registerVersionListener(String ticket) {
        UpdateModule.getInstance().checkVersion(versionListener);
    }

    private void showRomVersion(String version) {
        Logger.infoFormat("ManageSettingFragment", "receive version succeed: %s", version);
        // The simplified version replaces romVersion only when it is non-empty, so a blank reply
        // keeps the last known version. The summary is redrawn either way.
        version = AppUtil.simplifyVersion(version);

        if(!TextUtils.isEmpty(version)) {
            romVersion = version;
        }

        updateRomSummary();
    }

    private void showSyncFailedToast() {
        // No toast is shown once the fragment is detached, since there is no context to show it
        // with.
        if (getContext() == null) {
            return;
        }

        Toast.makeText(getContext(), R.string.str_bluetooth_sync_failed_tips, Toast.LENGTH_LONG)
                .show();
    }
}
