/*
 * Base for AppFragments that show an inflated content layout inside a shared root layout, with a
 * front container kept on top and an extra full-size child area. onCreateView builds that tree and
 * then calls the onContentViewCreated and onContentReady hooks in that order. Visibility callbacks
 * from AppFragment drive the content view: when a non-translucent fragment covers this one, the
 * content is hidden 300 ms later, and becoming visible again cancels any pending hide and shows
 * it. Arguments get the standard enter and exit animations unless disabled.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.res.AnimRes;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;

import app.util.ColorHelper;

public abstract class AppContentFragment extends AppFragment {

    private FrameLayout container;
    protected View contentView;

    /**
     * Runs 300 ms after this fragment is covered; the null check matters because onDestroyView may
     * clear contentView before the task runs.
     */
    private Runnable hideContentTask = new Runnable() {
        @Override
        public void run() {
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
        }
    };

    protected abstract int getContentLayoutId();

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();

        // Cancels a hide still queued from dispatchInvisible; without this it could fire after
        // this call and hide content that is now meant to show. contentView must already be set by
        // onCreateView here.
        mainHandler.removeCallbacks(hideContentTask);

        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void dispatchInvisible(AppFragment next) {
        super.dispatchInvisible(next);

        // next is null when this fragment itself is finishing or pausing, and a translucent next
        // fragment lets this content show through, so in both cases the content stays visible.
        if (next == null || next.isTranslucent()) {
            return;
        }

        mainHandler.postDelayed(hideContentTask, 300L);
    }

    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container here is the method parameter, not the field; only non-translucent fragments
        // paint it with the fragment background color.
        if (!isTranslucent()) {
            container.setBackgroundColor(ColorHelper.getColor(getContext(), ColorRes.fragmentBackground));
        }
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(LayoutRes.appFragmentRoot, container, false);
        // Inflated against rootView only for layout params; it is added explicitly below with
        // full-size params.
        contentView = inflater.inflate(getContentLayoutId(), rootView, false);
        this.container = rootView.findViewById(IdRes.frontContainer);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        rootView.addView(contentView, lp);

        RelativeLayout.LayoutParams fragContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout childFragContainer = new RelativeLayout(inflater.getContext());

        // Gives the root the id that AppFragment.startFragment uses as the transaction container,
        // so child fragments are added into this root.
        rootView.setId(IdRes.fragmentContainer);
        rootView.addView(childFragContainer, fragContainerParams);

        // Keeps the front container above both the content view and the child area added after it.
        this.container.bringToFront();

        this.onContentViewCreated(contentView, savedInstanceState);
        this.onContentReady();

        return rootView;
    }

    protected void onContentReady() {

    }

    @Override
    public void onDestroyView() {
        // Cleared so a delayed hideContentTask that still runs finds null and does nothing.
        contentView = null;
        super.onDestroyView();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Runs on every setArguments and writes into the caller's Bundle; enter and pop-enter
        // share one animation, exit and pop-exit the other. Passing FRAGMENT_DISABLE_TRANSIT_ANIM
        // as true skips this, so startFragment sets no custom animations unless other keys carry
        // them.
        if (args != null && !args.getBoolean(FRAGMENT_DISABLE_TRANSIT_ANIM, false)) {
            int transitAnimEnter = AnimRes.fragmentEnter;
            int transitAnimExit = AnimRes.fragmentExit;

            args.putInt(FRAGMENT_TRANSIT_ANIM_ENTER, transitAnimEnter);
            args.putInt(FRAGMENT_TRANSIT_ANIM_EXIT, transitAnimExit);
            args.putInt(FRAGMENT_TRANSIT_ANIM_POP_ENTER, transitAnimEnter);
            args.putInt(FRAGMENT_TRANSIT_ANIM_POP_EXIT, transitAnimExit);
        }
    }
}
