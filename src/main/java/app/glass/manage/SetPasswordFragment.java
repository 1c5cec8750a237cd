/*
 * Password entry screen for the connected glasses. Confirm is allowed for 4 to 16 characters, and
 * confirming sends the text through SetPasswordScene on an IO thread while the input is locked. A
 * zero result shows a success toast and closes the screen; any other result, or an error, restores
 * the button and shows a failure tip. The screen closes if the service is not connected when it
 * becomes visible, or if a GATT disconnect arrives while it is visible.
 */
package app.glass.manage;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.fragment.AppFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.common.AppUtil;
import app.device.GattSyncManager;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.glass.core.GlassSdk;

import input.BaseInputFragment;

import control.SetPasswordScene;

import events.GattStateEvent;

public class SetPasswordFragment extends BaseInputFragment {
    @Override
    protected boolean isCancelVisible() {
        return true;
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();

        // The screen closes at once if the service is not connected. GATT events are received only
        // while the screen is visible, because dispatchInvisible unregisters.
        if(!DefaultSyncManager.getInstance().isServiceConnected()) {
            finish();
            return;
        }

        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void dispatchInvisible(AppFragment next) {
        super.dispatchInvisible(next);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean shouldShowKeyboard() {
        return true;
    }

    @Override
    protected void setupContent(FrameLayout targetView) {
        super.setupContent(targetView);
        setTitle(getString(R.string.str_set_password_frag_title),
                getString(R.string.str_set_password_subtitle));
        setInputConfig("", R.style.normal_checkbox);
        setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.color_warning);
        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onConfirm() {
        AppUtil.hideSoftKeyboard(getContext(), inputView);
        setConfirmButton(getString(R.string.str_set_password_processing),
                R.style.first_choice_no_shadow);
        setConfirmEnabled(false);
        // isSaving makes afterTextChanged ignore edits, so changing the text cannot re-enable
        // confirm while the request is running.
        isSaving = true;
        Observable.fromCallable(new SetPasswordScene(getInputText()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onPasswordSet, this::onPasswordError);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(isSaving) {
            return;
        }

        // Length is counted without trimming. For example, "abc" (3 characters) disables confirm
        // and colours the tip as a warning, while 4 to 16 characters enable it and use the hint
        // colour.
        int count = s.toString().length();
        boolean hasValidLength = count >= 4 && count <= 16;
        setConfirmEnabled(hasValidLength);
        if(hasValidLength) {
            setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.app_text_hint);
        } else {
            setTipText(getString(R.string.str_set_password_frag_input_tips), R.color.color_warning);
        }
    }

    private void onPasswordError(Throwable throwable) {
        // Errors are mapped to -1 so they take the same failure path as any non-zero result.
        onPasswordSet(-1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        if(GattSyncManager.isDisconnectTransition(event.oldState, event.newState)) {
            finish();
        }
    }

    /**
     * The success toast uses the application context from GlassSdk, so it shows even if the
     * fragment has left its activity. On failure a detached fragment does nothing. Otherwise the
     * button text, confirm state and isSaving are restored so the user can try again.
     */
    private void onPasswordSet(Integer result) {
        if(result == 0) {
            String message = GlassSdk.getContext().getString(R.string.str_set_password_success);
            Toast.makeText(GlassSdk.getContext(), message, Toast.LENGTH_LONG).show();
            finish();
        } else if(getActivity() == null){
            return;
        } else {
            setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
            setConfirmEnabled(true);
            isSaving = false;
            setTipText(getString(R.string.str_set_password_failed), R.color.color_warning);
        }
    }
}
