/*
 * Shows the glass management screen. It hosts ManageSettingFragment as a child and handles that
 * child's preference clicks, which open the remark editor, the removal confirmation, the firmware
 * upgrade or the password setup; a separate view opens the help page. Child screens report back
 * through onFragmentFinish, keyed by request code, and a confirmed removal resets the sync manager
 * and closes the screen. When the screen becomes visible it refreshes the child and runs a system
 * status query on an IO thread; when it becomes invisible it unregisters the child from the event
 * bus.
 */
package app.glass.manage;

import dialog.ConfirmDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.TextView;

import app.fragment.AppFragment;
import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.uibase.preference.TextPreference;

import upgrade.FirmwareUpgradeFragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import glass.control.SystemStatusScene;

import event.GlassRemovedEvent;

import app.eventbus.EventDispatcher;

import web.WebFragment;

/**
 * Glass manage fragment
 */
public class GlassManageFragment extends AppContentFragment implements Preference.OnPreferenceClickListener {

    private TextView titleView;
    /**
     * Created once and kept when the view is recreated, so it is added to the child fragment
     * manager only the first time.
     */
    private ManageSettingFragment settingsFragment;
    /**
     * Set when the remark preference is clicked, so that a successful edit can update its summary;
     * it stays null until then.
     */
    private TextPreference remarkPreference;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_glass_manage;
    }

    @Override
    protected void dispatchInvisible(AppFragment to) {
        super.dispatchInvisible(to);

        if (settingsFragment != null) {
            settingsFragment.unregisterEventBus();
        }
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();

        if (settingsFragment != null) {
            settingsFragment.refreshState();
        }

        // Both subscriber actions are empty, so the callable's result and any error it raises are
        // ignored; the call itself runs on the IO scheduler.
        Observable.fromCallable(new SystemStatusScene()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(Actions.empty(), Actions
                .empty());
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        super.onContentViewCreated(contentView, savedInstanceState);

        titleView = contentView.findViewById(R.id.tv_title);
        contentView.findViewById(R.id.iv_back).setOnClickListener(v -> onBackClick(v));
        contentView.findViewById(R.id.tv_use_tips).setOnClickListener(v -> openHelpCenter(v));
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();

        titleView.setText(R.string.str_manage_glass);

        if (settingsFragment == null) {
            settingsFragment = new ManageSettingFragment();
        }
        // Once added, the child stays added, and its fragment manager gives it the new view.
        if (settingsFragment.isAdded()) {
            return;
        }

        if (getArguments() != null) {
            // The child gets a clone of this fragment's arguments, so the two fragments don't
            // share one Bundle instance.
            settingsFragment.setArguments((Bundle) getArguments().clone());
        }

        final FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.rl_setting_fragment, settingsFragment);
        transaction.commit();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle
            resultData) {

        // Only RESULT_OK acts: the sync manager is reset before this screen finishes, and the
        // removal event is posted after.
        if (requestCode == R.id.request_code_remove_glass) {
            if (resultCode == Activity.RESULT_OK) {
                DefaultSyncManager.getInstance().reset();
                finish();
                EventDispatcher.getDefault().post(new GlassRemovedEvent());
            }
        } else if (requestCode == R.id.request_code_remark_modify) {
            if (resultCode == Activity.RESULT_OK) {
                if (remarkPreference != null) {
                    // The summary is read fresh from the sync manager's bond device name, not from
                    // the result bundle.
                    remarkPreference.setSummary(DefaultSyncManager.getInstance().getBondDeviceName());
                }
            }
        } else if (requestCode == R.id.request_code_manage_to_upgrade) {
            // Only result code 3 closes this screen; any other upgrade result leaves it open.
            if (resultCode == 3) {
                finish();
            }
        }

        // The superclass is called for every request code, after the handling above.
        super.onFragmentFinish(requestCode, resultCode, args, resultData);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key_remark = getString(R.string.key_glass_remark);
        String key_remove = getString(R.string.key_remove_glass);
        String key_firmware = getString(R.string.key_firmware_update);
        String key_set_password = getString(R.string.key_set_glass_password);

        String key = preference.getKey();

        // Every recognized key except the remark key returns true; the remark branch falls through
        // to the final return false.
        if (key.equals(key_remark)) {
            remarkPreference = (TextPreference) preference;
            openRemarkEditor();
        } else if (key.equals(key_remove)) {
            showRemoveConfirm();
            return true;
        } else if (key.equals(key_firmware)) {
            startFirmwareUpgrade();
            return true;
        } else if (key.equals(key_set_password)) {
            startFragment(new SetPasswordFragment());
            return true;
        } else {
            return false;
        }

        return false;
    }

    private void onBackClick(View v) {
        finish();
    }

    private void openRemarkEditor() {
        startFragmentForResult(R.id.request_code_remark_modify, RemarkEditFragment.class, null);
    }

    private void showRemoveConfirm() {
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.setTitle(getString(R.string.str_remove_device_confirm_title));
        confirmDialog.setContent(getString(R.string.str_remove_device_confirm_content));
        confirmDialog.setPositiveButton(getString(R.string.str_confirm), R.style.another_choice_no_shadow);
        confirmDialog.setNegativeButton(getString(R.string.str_cancel), R.style.first_choice_no_shadow);

        // The dialog's answer comes back to onFragmentFinish under request_code_remove_glass.
        startFragmentForResult(R.id.request_code_remove_glass, confirmDialog);
    }

    private void startFirmwareUpgrade() {
        Bundle args = new Bundle();
        startFragmentForResult(R.id.request_code_manage_to_upgrade, FirmwareUpgradeFragment.class, args);
    }

    private void openHelpCenter(View view) {
        Bundle param = new Bundle();
        // WebFragment receives the help center address under the "web_url" argument key.
        param.putString("web_url", getString(R.string.url_help_center));
        Fragment fragment = new WebFragment();
        fragment.setArguments(param);
        startFragment(fragment);
    }
}
