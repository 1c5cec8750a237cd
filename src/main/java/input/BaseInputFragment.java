/*
 * A base prompt for screens that collect one line of text. The PromptFragment inflates the
 * content, and onInflateContent binds the field and the tips line before handing off to
 * setupContent. Subclasses shape the screen through the hooks hasInputField, isCancelVisible and
 * shouldShowKeyboard, and through the setters that wrap the prompt's title, checkbox and button
 * calls. Because the fragment registers itself as the field's TextWatcher, a subclass reacts to
 * typing by overriding the three empty watcher methods.
 */
package input;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.common.AppUtil;
import app.prompt.PromptFragment;

import com.zenvevio.glass.R;

/**
 * Prompt with one text field and a tips line under it. Confirm calls onConfirm; cancel finishes
 * with RESULT_CANCELED.
 */
public abstract class BaseInputFragment extends PromptFragment implements TextWatcher {

    /**
     * Always bound, even when hidden through hasInputField, so getInputText still works on a
     * screen with no visible field.
     */
    protected EditText inputView;
    protected boolean isSaving = false;
    /**
     * Null until onInflateContent runs, so the tip setters must not be called before the content
     * is inflated.
     */
    private TextView tipsView;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_base_input;
    }

    @Override
    protected void onInflateContent(FrameLayout layout) {
        inputView = layout.findViewById(R.id.et_input);
        tipsView = layout.findViewById(R.id.tv_input_tips);
        // GONE takes the field out of the layout entirely, so a message-only prompt leaves no
        // blank gap where the field would be.
        inputView.setVisibility(hasInputField() ? View.VISIBLE : View.GONE);
        // Registers this fragment as the watcher, so subclass overrides of the watcher methods
        // below see every edit.
        inputView.addTextChangedListener(this);
        // Back finishes the screen only when a cancel button is shown, so a prompt with no cancel
        // button cannot be left with the back key.
        setFinishOnKeyBack(isCancelVisible());
        // Runs last, after both views are bound, so a subclass can call the tip and input helpers
        // from it.
        setupContent(layout);
    }

    protected void setupContent(FrameLayout layout) {
    }

    protected abstract void onConfirm();

    protected boolean hasInputField() {
        return true;
    }

    protected boolean isCancelVisible() {
        return true;
    }

    protected boolean shouldShowKeyboard() {
        return false;
    }

    @Override
    protected void dispatchVisible() {
        // Focus and the keyboard toggle come only after the prompt is visible; the field has to be
        // on screen before it can take focus and receive the keyboard.
        super.dispatchVisible();
        if (shouldShowKeyboard()) {
            inputView.requestFocus();
            AppUtil.toggleSoftKeyboard(getActivity(), inputView);
        }
    }

    @Override
    protected void onPositiveClick() {
        // The confirm button does not finish the screen on its own; onConfirm decides whether and
        // how to finish.
        onConfirm();
    }

    @Override
    protected void onNegativeClick() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCheckChanged(boolean isCheck) {
    }

    protected void setTitle(String title, String subtitle) {
        setTitles(title, subtitle);
    }

    protected void setInputConfig(String checkBoxText, int style) {
        // Shows the prompt's checkbox unchecked with this text; onCheckChanged ignores toggles
        // unless a subclass overrides it.
        setCheckBoxUnchecked(checkBoxText, style);
    }

    protected void setTipText(String text, int colorRes) {
        tipsView.setText(text);
        tipsView.setTextColor(getResources().getColor(colorRes));
        // An empty or null text hides the line as INVISIBLE rather than GONE, so it keeps its
        // space and the layout does not jump when a tip appears.
        tipsView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
    }

    protected void setFormattedTips(String html) {
        // Parses the string as HTML and always shows the line, even when the result is empty.
        tipsView.setText(Html.fromHtml(html));
        tipsView.setVisibility(View.VISIBLE);
    }

    protected void setTipsClickListener(View.OnClickListener listener) {
        tipsView.setOnClickListener(listener);
        // Passing null removes the listener and also turns off clickability, so the tips line no
        // longer takes touches.
        tipsView.setClickable(listener != null);
    }

    protected void setConfirmButton(String text, int style) {
        setPositiveButton(text, style);
    }

    protected void setCancelButton(String text, int style) {
        setNegativeButton(text, style);
    }

    protected void setConfirmEnabled(boolean enabled) {
        setPositiveEnabled(enabled);
    }

    protected String getInputText() {
        // Returns the raw text as typed, without trimming; the result is empty rather than null
        // when nothing was entered.
        return inputView.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
