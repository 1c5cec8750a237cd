/*
 * Makes a RelativeLayout that stays square by measuring with the width spec on both axes. It plays
 * a press animation on touch down and a release animation on up or cancel, while children still
 * receive every event first.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import app.resources.AnimResources;

public class FoursquareRelativeLayout extends RelativeLayout {

	private Animation pressAnimation;

	private Animation releaseAnimation;
	
	public FoursquareRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FoursquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Width spec is used for both dimensions to keep the layout square.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Children see the event first; their result is kept, except that DOWN is always claimed
		// below.
		boolean handled = super.dispatchTouchEvent(ev);

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:

			// Each animation is loaded once and reused, and fill-after keeps the pressed transform
			// after it ends, so the view stays pressed until release.
			if (pressAnimation == null) {
				pressAnimation = AnimationUtils.loadAnimation(getContext(), AnimResources.press);
				pressAnimation.setFillAfter(true);
			}
			startAnimation(pressAnimation);

			// Claiming DOWN makes the parent route the later UP or CANCEL here, so the release
			// animation always gets its trigger.
			handled = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			if (releaseAnimation == null) {
				releaseAnimation = AnimationUtils.loadAnimation(getContext(), AnimResources.release);
				releaseAnimation.setFillAfter(true);
			}
			// The held press transform is cleared so the release animation starts from it being
			// removed, not stacked on top.
			clearAnimation();
			startAnimation(releaseAnimation);

			break;
		}
		
		return handled;
	}
	
	
}
