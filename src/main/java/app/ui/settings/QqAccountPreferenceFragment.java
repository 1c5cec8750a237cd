/*
 * Shows the Qq account entry as a preference whose summary is the bound nickname or an unbound
 * label. refreshQqSummary posts a QqUserInfoRequest and reads its fields right after posting. It
 * runs on creation, start, resume and on every QqSessionInfoEvent. Clicks go to the parent
 * AccountManageFragment, which chooses between login and unbinding. The event bus registration
 * lasts from onAttach to onDetach.
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;

import com.zenvevio.glass.R;
import com.zenvevio.glass.uibase.preference.TextPreference;

import org.greenrobot.eventbus.ThreadMode;

import qq.QqSessionInfoEvent;
import qq.QqUserInfoRequest;

public class QqAccountPreferenceFragment extends PreferenceFragmentCompat {

    private TextPreference qqPreference;
    private Preference.OnPreferenceClickListener parentClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent instanceof AccountManageFragment) {
            // The listener is set only for an AccountManageFragment parent; any other parent
            // leaves it null.
            parentClickListener = (Preference.OnPreferenceClickListener) parent;
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preference_account_manage);
        bindQqPreference();
        // bindQqPreference must run first, since refreshQqSummary writes to the qqPreference it
        // looks up.
        refreshQqSummary();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshQqSummary();
    }

    @Override
    public void onStart() {
        super.onStart();
        setDivider(null);
        getListView().setPadding(0, 0, 0, 0);
        refreshQqSummary();
    }

    private void refreshQqSummary() {
        QqUserInfoRequest request = new QqUserInfoRequest();
        EventBus.getDefault().post(request);
        // hasUserInfo and nickname are read as soon as post returns, so only values set while the
        // request was being delivered are seen.
        if (request.hasUserInfo) {
            qqPreference.setSummary(request.nickname);
        } else {
            qqPreference.setSummary(getString(R.string.str_account_unbind));
        }
    }

    private void bindQqPreference() {
        qqPreference = (TextPreference) findPreference(getString(R.string.key_account_manage_QQ));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return parentClickListener.onPreferenceClick(preference);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQQSessionInfoUpdated(QqSessionInfoEvent event){
        refreshQqSummary();
    }
}
