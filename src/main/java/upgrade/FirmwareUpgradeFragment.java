/*
 * Drives a firmware update. onContentReady starts a version check, and onSuccess adds
 * UpgradeRomFragment with the offer's size, version and MD5 and whether a cached ROM exists. The
 * child then calls downloadRom, prepareTransfer and onRomUploaded in that order. prepareTransfer
 * asks the headless GlassApConnectFragment to join the glasses' hotspot, and onStartTransfer hands
 * the glasses' ip to RomTransferManager before the child uploads. finishUpgrade closes the page.
 */
package upgrade;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import app.ble.exception.BleException;
import app.connect.GlassApConnectFragment;
import app.download.DownloadListener;
import app.download.MediaDownloader;
import app.fragment.AppContentFragment;
import app.storage.StoragePaths;
import app.update.UpdateModule;
import app.update.VersionCheckTask;
import fotamodel.FotaUpgradeInfo;
import glass.GlassUtils;

import com.zenvevio.glass.R;

/**
 * The firmware update page. It asks for the newest firmware offer, then hosts UpgradeRomFragment,
 * downloads the ROM for it, joins the glasses' hotspot for the transfer and asks the glasses to
 * install the uploaded ROM. Result 3 tells the opener that the update ended.
 */
public class FirmwareUpgradeFragment extends AppContentFragment
        implements VersionCheckTask.VersionCheckCallback, GlassApConnectFragment.ApConnectListener {

    private static final String ROM_FILE_NAME = "glass_rom.bin";
    /**
     * The ROM lives in the volatile cache directory under a fixed name, so a file left by an
     * earlier attempt can be found again and checked.
     */
    public static final String ROM_FILE_PATH = GlassUtils.joinPath(StoragePaths.volatileCacheDir, ROM_FILE_NAME);

    private TextView mainTips;
    /**
     * Set in onSuccess before the child is created, and read by downloadRom, onRomUploaded and
     * onStartTransfer, which run only through that child.
     */
    private FotaUpgradeInfo upgradeInfo;
    private UpgradeRomFragment romFragment;
    private GlassApConnectFragment apConnectFragment;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_firmware_upgrade;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);
        mainTips = view.findViewById(R.id.tv_main_tips);
        view.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        apConnectFragment = new GlassApConnectFragment();
        // Added by tag without a container, so it works as a headless fragment.
        getChildFragmentManager().beginTransaction().add(apConnectFragment, "glass_ap_connect").commit();
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        UpdateModule.getInstance().checkVersion(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (romFragment != null) {
            // Lets the child carry on with its upgrade steps when the page returns to the
            // foreground.
            romFragment.resumeUpgrade();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in case the version check is still pending when the page goes away.
        UpdateModule.getInstance().removeVersionCheckCallback(this);
    }

    @Override
    public void onVersion(String version) {
    }

    @Override
    public void onSuccess(FotaUpgradeInfo info) {
        UpdateModule.getInstance().removeVersionCheckCallback(this);
        // Ignores a result that arrives before the view is created or after the child already
        // exists, so a repeated callback never adds a second child.
        if (mainTips == null || romFragment != null) {
            return;
        }
        // A null offer means there is no newer firmware.
        if (info == null) {
            mainTips.setText(R.string.str_rom_version_newest);
            return;
        }
        upgradeInfo = info;
        mainTips.setVisibility(View.GONE);
        Bundle args = new Bundle();
        args.putLong("rom_size", info.size);
        args.putString("new_version", info.versionName);
        args.putString("rom_MD5_sum", info.md5);
        args.putBoolean("rom_file_exist", new File(ROM_FILE_PATH).exists());
        romFragment = new UpgradeRomFragment();
        romFragment.setArguments(args);
        // commitNow attaches the child synchronously, so checkRomMd5 runs on a fragment that is
        // already added.
        getChildFragmentManager().beginTransaction().add(R.id.fl_upgrade_rom, romFragment).commitNow();
        // A ROM left from an earlier download counts only if its MD5 matches this offer.
        romFragment.checkRomMd5();
    }

    @Override
    public void onFailure(@Nullable BleException exception) {
        UpdateModule.getInstance().removeVersionCheckCallback(this);
        if (mainTips != null && romFragment == null) {
            mainTips.setText(R.string.str_rom_version_check_failed);
        }
    }

    public void downloadRom(DownloadListener listener) {
        // Any earlier file is deleted first, so the new download does not meet a stale ROM under
        // the same name.
        new File(ROM_FILE_PATH).delete();
        new MediaDownloader(StoragePaths.volatileCacheDir).downloadTo(upgradeInfo.url, ROM_FILE_NAME, listener);
    }

    public void prepareTransfer() {
        apConnectFragment.connect();
    }

    public void onRomUploaded(UpgradeRomFragment child) {
        // Runs on the transfer thread; the request waits for the glasses' answer.
        UpdateModule.getInstance().requestDeviceUpgrade(upgradeInfo, child);
    }

    public void onChildViewDestroyed() {
        // Cleared so that later connect callbacks and onResume skip the child, and a new version
        // result can add a fresh one.
        romFragment = null;
    }

    public void finishUpgrade() {
        setResult(3);
        finish();
    }

    @Override
    public void onStartTransfer(String ssid, String ip, int port) {
        if (romFragment == null) {
            return;
        }
        // The address must be set before startTransfer, because the upload thread reads it to
        // build its URL.
        RomTransferManager.setGlassAddress(ip);
        romFragment.startTransfer(ssid, upgradeInfo.md5);
    }

    @Override
    public void onConnectCancelled(boolean force) {
        if (romFragment != null) {
            // A cancelled hotspot join sends the child back to its ready-to-transfer state.
            romFragment.resetToTransferReady();
        }
    }

    @Override
    public void onSwitchToMobileAp() {
        // Switching to the phone's hotspot is handled as a non-forced cancel.
        onConnectCancelled(false);
    }

    @Override
    public void onWifiEnabled(boolean auto) {
    }

    @Override
    public void onSsidChanged(String newSsid) {
    }

    @Override
    public void onApReady() {
    }
}
