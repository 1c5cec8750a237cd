/*
 * Plays a show or hide Animation on one view, tracks whether either is running, and forwards their
 * start and end events to an optional listener. Both animations keep their final state after
 * ending, so the view stays hidden or shown. A call to show or hide made while an animation runs
 * is ignored unless it is forced. Otherwise both animations are cancelled and reset before the
 * chosen one starts on the view.
 */
package com.zenvevio.glass.gallery.ui;

import android.view.View;
import android.view.animation.Animation;

public class ShowHideAnimator {

    /** 显示布局 */
    View target;

    /** 显示动画 */
    Animation showAnimation;

    /** 隐藏动画 */
    Animation hideAnimation;

    /**
     * Set true when either animation starts and false when either ends; show and hide read it to
     * drop unforced calls while animating.
     */
    boolean animating = false;

    public interface AnimationStateListener {
        void onShowStart();

        void onShowEnd();

        void onHideStart();

        void onHideEnd();
    }

    AnimationStateListener listener;

    public ShowHideAnimator(
            View target, Animation showAni, Animation hideAni) {
        this.target = target;
        this.showAnimation = showAni;
        this.hideAnimation = hideAni;
        // Fill-after holds the view at its last frame, for example fully faded out, instead of
        // snapping back to its start state.
        this.showAnimation.setFillAfter(true);
        this.hideAnimation.setFillAfter(true);
        // The listener field is read at callback time, so setListener may be called before or
        // after construction.
        Animation.AnimationListener showAniListener =
                new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onShowStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onShowEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        showAnimation.setAnimationListener(showAniListener);
        Animation.AnimationListener hideAniListener =
                new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onHideStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onHideEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        hideAnimation.setAnimationListener(hideAniListener);
    }

    /**
     * 隐藏动画
     * @param force
     */
    public void hide(boolean force) {
        // With force the running animation is cut off; without it the call does nothing while
        // animating.
        if (animating && !force) {
            return;
        }
        // Clearing the view and resetting both animations lets the same Animation object restart
        // from its first frame, even if it was played before or is still running.
        target.clearAnimation();
        showAnimation.cancel();
        hideAnimation.cancel();
        showAnimation.reset();
        hideAnimation.reset();
        target.startAnimation(hideAnimation);
    }

    /**
     * 显示动画
     * @param force
     */
    public void show(boolean force) {
        if (animating && !force) {
            return;
        }
        target.clearAnimation();
        showAnimation.cancel();
        hideAnimation.cancel();
        showAnimation.reset();
        hideAnimation.reset();
        target.startAnimation(showAnimation);
    }

    public void setListener(AnimationStateListener listener) {
        this.listener = listener;
    }
}
