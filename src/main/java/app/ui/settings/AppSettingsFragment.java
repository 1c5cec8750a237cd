/*
 * Builds the app settings list from R.xml.preference_app_setting and forwards each preference tree
 * click to the listener taken from a SettingFragment parent. The account manage entry is hidden
 * when the show_china_social_app string resource reads "false".
 */
package app.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import app.hotspot.SettingFragment;

import com.zenvevio.glass.R;

public class AppSettingsFragment extends PreferenceFragmentCompat{

    private Preference.OnPreferenceClickListener parentClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // The cast is made only for a SettingFragment parent; with any other parent the listener
        // stays null.
        if (parent instanceof SettingFragment) {
            parentClickListener = (Preference.OnPreferenceClickListener) parent;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preference_app_setting);
        if ("false".equals(getString(R.string.show_china_social_app))) {
            Preference accountManage = findPreference(getString(R.string.key_account_manage));
            accountManage.setVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Divider and list padding are cleared in onStart, once the list view exists.
        setDivider(null);
        getListView().setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return parentClickListener.onPreferenceClick(preference);
    }
}
