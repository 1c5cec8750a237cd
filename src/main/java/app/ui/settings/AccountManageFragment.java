/*
 * Hosts the account management page by embedding a QqAccountPreferenceFragment as a child, and
 * serves as that child's preference click listener. A click on the Qq key posts a QqSessionRequest
 * on the event bus. With a session present, the page asks for confirmation through a
 * ConfirmDialogFragment; otherwise it posts a QqLoginRequest. The confirmed dialog comes back
 * through onFragmentFinish under the logout request code, which posts a QqLogoutRequest and shows
 * a toast.
 */
package app.ui.settings;

import dialog.ConfirmDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.eventbus.EventBus;
import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;

import qq.QqLoginRequest;
import qq.QqLogoutRequest;
import qq.QqSessionRequest;

public class AccountManageFragment extends AppContentFragment implements Preference.OnPreferenceClickListener {

    private TextView titleView;

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        view.findViewById(R.id.iv_back).setOnClickListener(this::closePage);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        titleView.setText(R.string.str_account_manage);
        // The child is added through the child fragment manager, so its getParentFragment()
        // returns this page, which it casts to its click listener.
        Fragment qqAccountPreferenceFragment = new QqAccountPreferenceFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.rl_setting_fragment, qqAccountPreferenceFragment);
        transaction.commit();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_account_manege;
    }

    private void closePage(View v) {
        finish();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle returnData) {
        // Only the logout confirmation code with RESULT_OK acts; a cancelled dialog or any other
        // request code goes straight to the super call.
        if (requestCode == R.id.request_code_qq_logout_confirm && resultCode == Activity.RESULT_OK) {
            QqLogoutRequest request = new QqLogoutRequest();
            EventBus.getDefault().post(request);
            Toast.makeText(getActivity(), getString(R.string.str_qq_unbind_success), Toast.LENGTH_SHORT).show();
        }
        super.onFragmentFinish(requestCode, resultCode, args, returnData);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(getString(R.string.key_account_manage_QQ))) {
            unbindQq();
        }
        // Returning false reports the click as not consumed, and the child passes this value back
        // from onPreferenceTreeClick.
        return false;
    }

    private void unbindQq() {
        QqSessionRequest request = new QqSessionRequest();
        EventBus.getDefault().post(request);
        // hasSession is read as soon as post returns, so only a value set while the request was
        // being delivered is seen.
        if (request.hasSession) {
            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setMessage(getString(R.string.str_qq_unbind_tips));
            confirmDialog.setPositiveButton(getString(R.string.str_ok), R.style.another_choice_no_shadow);
            confirmDialog.setNegativeButton(getString(R.string.str_cancel), R.style.first_choice_no_shadow);
            startFragmentForResult(R.id.request_code_qq_logout_confirm, confirmDialog);
        } else {
            EventBus.getDefault().post(new QqLoginRequest(getActivity(),true,null));
        }
    }
}
