/*
 * Edit screen for the bonded glasses' remark name, prefilled with the current name. The trimmed
 * text must be 1 to 16 characters before it can be confirmed. Confirming stores the text in the
 * settings store, sets RESULT_OK and closes the screen.
 */
package app.glass.manage;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.common.AppUtil;
import app.glass.core.GlassSdk;

import input.BaseInputFragment;

public class RemarkEditFragment extends BaseInputFragment {
    private String remarkText;

    @Override
    protected void setupContent(FrameLayout targetView) {
        super.setupContent(targetView);
        setTitle(getString(R.string.str_modify_remark), "");
        inputView.setHint(R.string.str_input_hint);

        remarkText = DefaultSyncManager.getInstance().getBondDeviceName();
        // With no current name the field starts empty, so confirm stays disabled until
        // onTextChanged accepts some text.
        if (!TextUtils.isEmpty(remarkText)) {
            inputView.setText(remarkText);
        } else {
            setConfirmEnabled(false);
        }

        setupEditor();
        // Places the cursor after the prefilled name.
        inputView.setSelection(inputView.getText().length());
        AppUtil.toggleSoftKeyboard(getActivity(), inputView);

        setInputConfig("", 0);
        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
    }

    private void setupEditor() {
        inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key confirms only when the trimmed text has 1 to 16
                // characters. Otherwise the method returns false, leaving the key to its default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int wordNum = inputView.getText().toString().trim().length();
                    if (wordNum >= 1 && wordNum <= 16) {
                        onConfirm();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onConfirm() {
        // Stores the text exactly as typed, surrounding spaces included, even though the length
        // checks measure the trimmed text.
        GlassSdk.getSettingsStore()
                .putString("bond_device_name", inputView.getText().toString(), true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text disables confirm without a warning. Text of spaces only (trimmed length 0) or
        // of more than 16 trimmed characters, for example 17, disables confirm and shows the
        // length warning.
        if (TextUtils.isEmpty(s)) {
            setConfirmEnabled(false);
            setTipText("", R.color.app_text);
        } else if (s.toString().trim().length() < 1 || s.toString().trim().length() > 16) {
            setConfirmEnabled(false);
            setTipText(getString(R.string.str_remark_length_limit), R.color.color_warning);
        } else {
            setConfirmEnabled(true);
            setTipText("", R.color.app_text);
        }
    }
}
