/*
 * Settings page of the home pager: a child AppSettingsFragment supplies the preference list, and
 * this fragment handles its clicks by preference key. Account, about and log-upload screens open
 * as AppFragments that close on back, and the suggestion and usage-guide pages open a WebFragment
 * with a string-resource URL. Log upload during a sync first asks for confirmation. A positive
 * answer comes back through onFragmentFinish, which posts RegularCancelSyncEvent before opening
 * the log page.
 */
package app.hotspot;

import dialog.ConfirmDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.AppFragment;
import app.glass.core.GlassSdk;
import app.ui.settings.AboutFragment;
import app.ui.settings.AccountManageFragment;
import app.ui.settings.AppSettingsFragment;
import app.ui.settings.LogUploadFragment;

import app.eventbus.EventBus;

import com.zenvevio.glass.R;

import web.WebFragment;

import sync.RegularCancelSyncEvent;

public class SettingFragment extends BasePageFragment implements Preference.OnPreferenceClickListener {

    private void openAboutPage() {
        AppFragment aboutFragment = new AboutFragment();
        aboutFragment.setFinishOnKeyBack(true);
        startFragment(this, aboutFragment);
    }
    private void openAccountPage() {
        AppFragment accountManageFragment = new AccountManageFragment();
        accountManageFragment.setFinishOnKeyBack(true);
        startFragment(this, accountManageFragment);
    }

    private void openLogUpload() {
        // A sync running in GlassSdk leads to the confirmation dialog first; otherwise the log
        // page opens directly.
        if (GlassSdk.getInstance().isSyncing()) {
            showCancelSyncDialog();
        } else {
            openLogPage();
        }
    }

    private void openSuggestionPage() {
        Bundle arguments = new Bundle();
        // WebFragment reads the page address from the web_url argument; suggestion and usage guide
        // differ only in the URL resource.
        arguments.putString("web_url", getString(R.string.url_glass_suggestion_feedback));
        Fragment webFragment = new WebFragment();
        webFragment.setArguments(arguments);
        startFragment(this, webFragment);
    }

    private void openUsageGuide() {
        Bundle arguments = new Bundle();
        arguments.putString("web_url", getString(R.string.url_help_center));
        Fragment webFragment = new WebFragment();
        webFragment.setArguments(arguments);
        startFragment(this, webFragment);
    }

    private void openLogPage() {
        AppFragment logUploadFragment = new LogUploadFragment();
        logUploadFragment.setFinishOnKeyBack(true);
        startFragment(this, logUploadFragment);
    }

    private void showCancelSyncDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_log_upload_sync_cancel_tips));
        dialog.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // Started with this fragment as the result target, so the answer returns to
        // onFragmentFinish under request_code_log_upload_cancel_sync.
        startFragmentForResult(this, R.id.request_code_log_upload_cancel_sync, dialog);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle extras, Bundle result) {
        if (requestCode == R.id.request_code_log_upload_cancel_sync && resultCode == Activity.RESULT_OK) {
            // The cancel event is posted before the log page opens; a negative answer does
            // neither.
            EventBus.getDefault().post(new RegularCancelSyncEvent());
            openLogPage();
        }

        super.onFragmentFinish(requestCode, resultCode, extras, result);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each key is compared with its string resource; a match opens its screen and returns true
        // to consume the click, and any other key returns false.
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_account_manage))) {
            openAccountPage();
            return true;
        } else if (key.equals(getString(R.string.key_user_suggest))) {
            openSuggestionPage();
            return true;
        } else if (key.equals(getString(R.string.key_glass_usage))) {
            openUsageGuide();
            return true;
        } else if (key.equals(getString(R.string.key_glass_log_upload))) {
            openLogUpload();
            return true;
        } else if (key.equals(getString(R.string.key_glass_about))) {
            openAboutPage();
            return true;
        }

        return false;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the settings child unless the child fragment manager still holds one (restored
        // after a rotation). The container is rl_setting_fragment in fragment_setting_page.
        if (getChildFragmentManager().findFragmentById(R.id.rl_setting_fragment) != null) {
            return;
        }
        // The child is added only on first creation; rl_setting_fragment must exist in
        // fragment_setting_page.
        AppSettingsFragment appSettingsFragment = new AppSettingsFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.rl_setting_fragment,appSettingsFragment);
        fragmentTransaction.commit();
    }
}
