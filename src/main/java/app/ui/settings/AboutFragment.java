/*
 * Shows the app's About page: once the content view exists it fills in the version label and wires
 * the back, agreement and privacy controls. Each license control opens a WebFragment whose
 * "web_url" argument comes from a string resource, and the back control ends the page through
 * finish().
 */
package app.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.fragment.AppContentFragment;
import app.util.MiscUtils;
import web.WebFragment;

import com.zenvevio.glass.R;

public class AboutFragment extends AppContentFragment {

    private TextView versionView;

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);
        versionView = (TextView) view.findViewById(R.id.tv_app_version);
        // The formatted version text is set only when a version name is available; otherwise the
        // label keeps the text from the layout.
        if (!TextUtils.isEmpty(MiscUtils.getVersionName())) {
            versionView.setText(getString(R.string.str_app_version, MiscUtils.getVersionName()));
        }
        view.findViewById(R.id.iv_back).setOnClickListener(this::closePage);
        view.findViewById(R.id.tv_agreement_license).setOnClickListener(this::openAgreementPage);
        view.findViewById(R.id.tv_privacy_license).setOnClickListener(this::openPrivacyPage);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_about_glass;
    }

    private void closePage(View v) {
        finish();
    }

    private void openPrivacyPage(View v) {
        Bundle args = new Bundle();
        // openPrivacyPage and openAgreementPage differ only in which string resource becomes the
        // "web_url" argument read by WebFragment.
        args.putString("web_url", getString(R.string.glass_privacy_license));
        Fragment privacyFragment = new WebFragment();
        privacyFragment.setArguments(args);
        startFragment(privacyFragment);
    }

    private void openAgreementPage(View v) {
        Bundle args = new Bundle();
        args.putString("web_url", getString(R.string.glass_agreement_license));
        Fragment agreementFragment = new WebFragment();
        agreementFragment.setArguments(args);
        startFragment(agreementFragment);
    }
}
