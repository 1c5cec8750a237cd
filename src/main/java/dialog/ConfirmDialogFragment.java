/*
 * The setters may run before the fragment has views, so each value is written into the arguments.
 * When views already exist, the setters also forward to PromptFragment so the screen updates at
 * once. onCreateView marks the views as created and restores the checkbox state from the
 * arguments. Either button ends the fragment through finishWith(), which returns the current
 * checkbox state with the result code.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.fragment.AppFragment;
import app.navigation.Route;
import app.prompt.PromptFragment;

/**
 * Confirm dialog. The setters run before the views exist, so every value is kept in the arguments
 * under PromptFragment's keys; as a Route it is started anew from those arguments. Positive gives
 * RESULT_OK, negative RESULT_CANCELED or the code set, both with "checkbox_is_checked".
 */
public class ConfirmDialogFragment extends PromptFragment implements Route {

    /**
     * Holds an optional result code for the negative button. Without it, RESULT_CANCELED is
     * returned.
     */
    private static final String KEY_NEGATIVE_RESULT = "confirmdialog:negative_result";

    /**
     * Stays false until onCreateView. Until then the setters only store into the arguments and do
     * not touch PromptFragment's views.
     */
    private boolean viewCreated = false;
    private boolean checked = false;

    public ConfirmDialogFragment() {
        // Arguments are set in the constructor, so getParams() never returns null for the setters,
        // even before the fragment is attached.
        setArguments(new Bundle());
    }

    @Override
    public Class<? extends AppFragment> getTarget() {
        // Returns the runtime class, so a subclass used as a Route navigates to itself.
        return getClass();
    }

    @Override
    public Bundle getParams() {
        return getArguments();
    }

    public void setTitle(String title) {
        // The key strings, including their "prompfragment" and "promptfragment" prefixes, are used
        // exactly as they stand. Changing one stores the value under a different key.
        getParams().putString("prompfragment:title", title);
    }

    public void setMessage(String message) {
        getParams().putString("prompfragment:sub_title", message);
    }

    public void setContent(String content) {
        setMessage(content);
    }

    public void setNegativeResultCode(int code) {
        getParams().putInt(KEY_NEGATIVE_RESULT, code);
    }

    @Override
    public void setPositiveButton(String text, int style) {
        getParams().putString("promptfragment:positive", text);
        getParams().putInt("prompfragment:ok_button_style", style);
        if (viewCreated) {
            super.setPositiveButton(text, style);
        }
    }

    @Override
    public void setNegativeButton(String text, int style) {
        getParams().putString("promptfragment:negative", text);
        getParams().putInt("prompfragment:cancel_button_style", style);
        if (viewCreated) {
            super.setNegativeButton(text, style);
        }
    }

    @Override
    public void setCheckBox(String text, int style, boolean isChecked) {
        getParams().putString("promptfragment:checkbox_text", text);
        getParams().putInt("promptfragment:checkbox_style", style);
        getParams().putBoolean("promptfragment:checkbox_is_check", isChecked);
        // Keeps the field in step with the arguments, so finishWith() reports this value if the
        // user never touches the checkbox.
        checked = isChecked;
        if (viewCreated) {
            super.setCheckBox(text, style, isChecked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        viewCreated = true;
        // Restored from the arguments. onCheckChanged() updates only the field, not the arguments,
        // so a recreated fragment goes back to the initial checked state.
        checked = getParams().getBoolean("promptfragment:checkbox_is_check", false);
        return super.onCreateView(inflater, container, bundle);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void onInflateContent(FrameLayout layout) {
    }

    @Override
    protected void onCheckChanged(boolean isCheck) {
        checked = isCheck;
    }

    @Override
    protected void onNegativeClick() {
        // The negative button returns the stored code, for example 3 after
        // setNegativeResultCode(3), or RESULT_CANCELED when none was set.
        finishWith(getParams().getInt(KEY_NEGATIVE_RESULT, RESULT_CANCELED));
    }

    @Override
    protected void onPositiveClick() {
        finishWith(RESULT_OK);
    }

    private void finishWith(int resultCode) {
        Bundle data = new Bundle();
        // Both buttons return the checkbox state under the same key, so the caller can read it
        // whichever result code arrives.
        data.putBoolean("checkbox_is_checked", checked);
        setResult(resultCode, data);
        finish();
    }
}
