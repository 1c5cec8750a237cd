/*
 * Base for modal prompts that share one shell layout: onCreateView inflates it, binds its views,
 * forwards clicks and check changes to abstract hooks, fills title, buttons and checkbox from the
 * argument bundle, then inflates subclass content into the frame and may play enter animations.
 * finish plays matching exit animations first and calls itself again once they end. The fragment
 * stays on the event bus from its first visible pass until destroyed, so a posted IntHolder can
 * close it with a result.
 */
package app.prompt;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eventbus.EventDispatcher;
import app.eventbus.EventHandler;
import app.fragment.AppFragment;
import app.holder.IntHolder;
import app.promptres.AnimRes;
import app.promptres.ColorRes;
import app.promptres.IdRes;
import app.promptres.LayoutRes;
import app.util.ColorHelper;
import app.util.MiscUtils;

import org.greenrobot.eventbus.ThreadMode;

public abstract class PromptFragment extends AppFragment {
	// Whether the prompt animates in and out.
	private boolean animateExit = false;
	protected boolean keepAlive = false;
	/**
	 * View references are null until onCreateView binds them; the setters below assume it has run.
	 */
	RelativeLayout rootLayout;
	TextView titleView;
	TextView subtitleView;
	FrameLayout contentFrame;
	Button negativeButton;
	Button positiveButton;
	CheckBox checkBox;
	protected LinearLayout dialogLayout;
	/**
	 * Each listener only forwards to an abstract hook, so subclasses react without touching the
	 * views.
	 */
	View.OnClickListener negativeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onNegativeClick();
		}
	};

	View.OnClickListener positiveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onPositiveClick();
		}
	};

	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			onCheckChanged(checked);
		}
	};

	// Swallows touches so views behind the prompt can't be reached.
	View.OnTouchListener touchBlocker = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Attribute values come back in the order of the array: index 0 is the text size in pixels, 14
	 * if the style lacks it, and indices 1 and 2 are resource ids, 0 when missing. The array is
	 * recycled after use.
	 */
	private void styleButton(Button button, int style) {
		TypedArray typedArray = getContext()
				.obtainStyledAttributes(
						style,
						new int[]{android.R.attr.textSize,
								android.R.attr.textColor,
								android.R.attr.background});

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				typedArray.getDimensionPixelSize(0, 14));
		button.setTextColor(ColorHelper.getColor(getContext(), typedArray.getResourceId(1, 0)));
		button.setBackground(ColorHelper.getDrawable(getContext(), typedArray.getResourceId(2, 0)));
		typedArray.recycle();
	}

	/**
	 * Same scheme as styleButton, with a 13 pixel fallback size and the checkbox drawable at index
	 * 2.
	 */
	private void styleCheckBox(CheckBox checkBox, int style) {
		TypedArray typedArray = getContext()
				.obtainStyledAttributes(
						style,
						new int[]{android.R.attr.textSize,
								android.R.attr.textColor, android.R.attr.button});

		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				typedArray.getDimensionPixelSize(0, 13));
		checkBox.setTextColor(ColorHelper.getColor(getContext(), typedArray.getResourceId(1, 0)));
		checkBox.setButtonDrawable(ColorHelper.getDrawable(getContext(), typedArray.getResourceId(2, 0)));
		typedArray.recycle();
	}

	/**
	 * Subscribes to the event bus from its first visible pass until it finishes, so forceCancel
	 * reaches the prompt whether it is on screen or covered.
	 */
	@Override
	protected void dispatchInvisible(AppFragment fragment) {
		super.dispatchInvisible(fragment);
		// A prompt that is merely covered keeps its subscription; only a destroyed one leaves the
		// bus.
		if (isDestroyed()) EventDispatcher.getDefault().unregister(this);
	}

	@Override
	protected void dispatchVisible() {
		super.dispatchVisible();
		// Visible passes can repeat, so the check keeps a single registration.
		if (!EventDispatcher.getDefault().isRegistered(this)) EventDispatcher.getDefault().register(this);
	}

	public void applyTheme(boolean isDark) {
		if (isDark) {
			rootLayout.setBackgroundColor(getResources().getColor(ColorRes.themeDark));
		} else {
			rootLayout.setBackgroundColor(getResources().getColor(ColorRes.themeLight));
		}
	}

	protected void setNegativeButton(String s, int style) {
		if ((negativeButton != null) && !TextUtils.isEmpty(s)) {
			negativeButton.setText(s);
			styleButton(negativeButton, style);
		}

		// Visibility follows the label alone: a label for which MiscUtils.isEmptyString holds
		// hides the button, and its text and style are then left unchanged.
		negativeButton.setVisibility(MiscUtils.isEmptyString(s)?View.GONE:View.VISIBLE);
	}

	protected void setCheckBox(String s, int style, boolean ischeck) {
		if ((checkBox != null) && !TextUtils.isEmpty(s)) {
			checkBox.setText(s);
			// The change listener is attached before the arguments are applied, so checking the
			// box here already calls onCheckChanged(true) during onCreateView.
			checkBox.setChecked(ischeck);
			styleCheckBox(checkBox, style);
		}

		checkBox.setVisibility(MiscUtils.isEmptyString(s)?View.GONE:View.VISIBLE);
	}

	protected void setCheckBoxUnchecked(String s, int style) {
		setCheckBox(s, style, false);
	}

	protected void setPositiveButton(String s, int style) {
		if ((positiveButton != null) && (!TextUtils.isEmpty(s))) {
			positiveButton.setText(s);
			styleButton(positiveButton, style);
		}

		positiveButton.setVisibility(MiscUtils.isEmptyString(s)?View.GONE:View.VISIBLE);
	}

	protected void setTitles(String title, String subtitle) {
		if (titleView != null && subtitleView != null) {
			titleView.setText(title);
			subtitleView.setText(subtitle);
			// The title is set even when empty; only the subtitle hides.
			subtitleView.setVisibility(MiscUtils.isEmptyString(subtitle)?View.GONE:View.VISIBLE);
		}
	}

	protected abstract int getLayoutRes();

	protected abstract void onCheckChanged(boolean isCheck);

	protected abstract void onInflateContent(FrameLayout layout);

	protected abstract void onNegativeClick();

	protected abstract void onPositiveClick();

	@Override
	public void finish(final boolean immediate) {
		if (animateExit) {
			// Clearing the flag first makes the delayed call skip this branch and reach
			// super.finish. The delay is the longer of the two exit animations, so with durations
			// of 200 and 300 ms the fragment closes after 300 ms.
			animateExit = false;
			Context context = dialogLayout.getContext();
			Animation exitAnim = AnimationUtils.loadAnimation(context,
					AnimRes.containerExitAnim);
			dialogLayout.startAnimation(exitAnim);
			Animation rootAnim = AnimationUtils.loadAnimation(context,
					AnimRes.rootExitAnim);
			rootLayout.startAnimation(rootAnim);
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish(immediate);
				}
			}, Math.max(exitAnim.getDuration(), rootAnim.getDuration()));
		} else
			super.finish(immediate);
	}

	@EventHandler(threadMode = ThreadMode.MAIN)
	public void forceCancel(IntHolder action) {
		// Runs on the main thread; the held int becomes the result before the usual, possibly
		// animated, finish.
		setResult(action.value);
		finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// attachToRoot is false, so the container attaches the returned view.
		View root = inflater.inflate(LayoutRes.promptFragment, container, false);

		rootLayout    = root.findViewById(IdRes.rootLayout);
		titleView     = root.findViewById(IdRes.titleView);
		subtitleView  = root.findViewById(IdRes.subtitleView);
		contentFrame  = root.findViewById(IdRes.contentFrame);
		negativeButton= root.findViewById(IdRes.negativeButton);
		positiveButton= root.findViewById(IdRes.positiveButton);
        checkBox      = root.findViewById(IdRes.checkBox);
		dialogLayout  = root.findViewById(IdRes.dialogLayout);

		rootLayout.setOnTouchListener(touchBlocker);
		negativeButton.setOnClickListener(negativeClickListener);
		positiveButton.setOnClickListener(positiveClickListener);
		checkBox.setOnCheckedChangeListener(checkChangeListener);

		// Arguments are read with these exact keys; a missing style int reads as 0 and a missing
		// string hides its control.
		Bundle args = getArguments();
		if (args != null) {
			setTitles(args.getString("prompfragment:title"),
					args.getString("prompfragment:sub_title"));

			setNegativeButton(args.getString("promptfragment:negative"),
					args.getInt("prompfragment:cancel_button_style"));

			setPositiveButton(args.getString("promptfragment:positive"),
					args.getInt("prompfragment:ok_button_style"));

			setCheckBox(args.getString("promptfragment:checkbox_text"),
					args.getInt("promptfragment:checkbox_style"),
					args.getBoolean("promptfragment:checkbox_is_check", false));

			// With arguments present, animation defaults to on; with no arguments it stays off.
			animateExit = args.getBoolean("promptfragment:needanim", true);
		}

		// A layout id of 0 or less skips inflation and leaves onInflateContent to fill the frame
		// itself; the hook runs either way.
		if (getLayoutRes() > 0) {
			inflater.inflate(getLayoutRes(), contentFrame, true);
		}

		onInflateContent(contentFrame);
		if (animateExit) {
			Animation containerEnterAnim = AnimationUtils.loadAnimation(root.getContext(), AnimRes.containerEnterAnim);
			dialogLayout.setAnimation(containerEnterAnim);

			Animation rootEnterAnim = AnimationUtils.loadAnimation(rootLayout.getContext(),  AnimRes.rootEnterAnim);
			rootLayout.startAnimation(rootEnterAnim);
		}

		return root;
	}

	@Override
	protected boolean isTranslucent() {
		return true;
	}

	public void setPositiveEnabled(boolean enabled) {
		// Only valid after onCreateView has bound the button.
		positiveButton.setEnabled(enabled);
	}
}
