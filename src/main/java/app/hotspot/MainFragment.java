/*
 * Hosts the app's three-page home screen (gallery, glass, settings) and keeps it in step with the
 * glasses connection. The pager is built only after the privacy dialog has been accepted, either
 * at once or after MainActivity handles the storage-permission answer. Its adapter records each
 * page in fragments[], which the tab and page listeners, key handling and visibility dispatch all
 * read through currentPage. While the screen is visible, a 5-second main-thread timer polls the
 * media count and toggles the new-media badge. EventBus handlers react to connection changes,
 * media resets and sync completion. Dialog results come back through onFragmentFinish keyed by
 * request code.
 */
package app.hotspot;

import dialog.ConfirmDialogFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.exception.BleException;
import app.bind.QuickStartFragment;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import app.glass.core.GlassSdk;
import app.glass.manage.SetPasswordFragment;
import app.holder.QuickStartEvent;
import app.storage.StoragePaths;
import app.update.UpdateModule;
import app.update.VersionCheckTask;
import app.device.GattSyncManager;
import fotamodel.FotaUpgradeInfo;

import com.zenvevio.glass.R;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.gallery.ui.FragmentListener;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.uibase.widget.CustomViewPager;

import glass.control.GetMediaCountScene;

import com.zenvevio.glass.app.prefs.AppPrefs;

import media.FileListResult;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import upgrade.FirmwareUpgradeFragment;

import events.GattStateEvent;
import events.MediaCountEvent;
import events.ResetMediaEvent;

import sync.SyncFinishedEvent;

import log.Logger;

import java.util.concurrent.TimeUnit;

public class MainFragment extends AppContentFragment implements FragmentListener {
    /**
     * Link span that replaces the privacy text's URLSpans: a tap opens the stored url with an
     * ACTION_VIEW intent started from the fragment, and the link is drawn blue on a white
     * background without an underline.
     */
    class UrlSpan extends ClickableSpan {
        private String url;

        UrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse(this.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            MainFragment.this.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.bgColor = Color.parseColor("#FFFFFF");//设置背景颜色
            ds.setColor(Color.parseColor("#4C97C1"));
            ds.setUnderlineText(false);//设置下划线
        }
    }
    /**
     * Overlay that onFragmentShown fills with a child fragment; it is hidden when content is
     * ready, on onFragmentHidden, and whenever a page other than 0 is selected.
     */
    private FrameLayout confirmContainer;
    private ConstraintLayout tabGallery;
    private RelativeLayout tabGlass;
    private RelativeLayout tabSettings;
    private ImageView newMediaRemindView;
    private CustomViewPager viewPager;
    /**
     * Indexed by pager position (0 gallery or placeholder, 1 glass, 2 settings) and filled by
     * MainPagerAdapter.instantiateItem, so an entry is null until that page has been instantiated.
     */
    private BasePageFragment[] fragments =new BasePageFragment[3];
    private int currentPage =0;
    /**
     * Tab index from the last tab click, read again when the switch confirmation returns; -1 means
     * no click has been recorded.
     */
    private int pendingPage =-1;
    /**
     * Non-null only while the polling timer runs; startTimer and stopTimer use it to keep at most
     * one subscription.
     */
    private Subscription timerSubscription = null;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in setupTabs gives the target page. The confirmation is shown only when
            // sync isn't ready, the user is leaving page 0 while the gallery syncs, and the
            // no-remind preference is unset. Otherwise the pager switches at once without
            // animation.
            MainFragment.this.pendingPage = ((Integer) v.getTag()).intValue();
            boolean showTips = !AppPrefs.getBoolean("switch_under_sync_tips_no_remind", false);
            if (!DefaultSyncManager.getInstance().isSyncReady() && canSwitchTo(MainFragment.this.pendingPage) && showTips) {
                MainFragment.this.showSwitchTabConfirm();
            } else {
                MainFragment.this.viewPager.setCurrentItem(MainFragment.this.pendingPage,false);
            }
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {//页面切换监听
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The outgoing page (still currentPage here) is marked off-screen and invisible before
            // currentPage moves, so at most one page is treated as visible.
            MainFragment.this.updateTabSelection(position);
            if (MainFragment.this.fragments[MainFragment.this.currentPage] != null) {
                MainFragment.this.fragments[MainFragment.this.currentPage].setRootFragInScreen(false);
                MainFragment.this.fragments[MainFragment.this.currentPage].setFragmentInvisible();
            }
            // Runs only when page 0 is a GalleryPageFragment (not the no-permission placeholder):
            // sync is marked active while another page is shown and inactive when the gallery is
            // selected.
            if (!(MainFragment.this.fragments[0] == null || !(MainFragment.this.fragments[0] instanceof GalleryPageFragment))) {
                if (position != 0) {
                    ((GalleryPageFragment) MainFragment.this.fragments[0]).setSyncActive(true);
                } else {
                    ((GalleryPageFragment) MainFragment.this.fragments[0]).setSyncActive(false);
                }
            }
            MainFragment.this.currentPage = position;
            // The new page is marked visible only if it exists and this fragment is visible
            // itself; otherwise dispatchVisible does it later.
            if (!(MainFragment.this.fragments[MainFragment.this.currentPage] == null || !MainFragment.this.isFragmentVisible())) {
                MainFragment.this.fragments[MainFragment.this.currentPage].setRootFragInScreen(true);
                MainFragment.this.fragments[MainFragment.this.currentPage].setFragmentVisible();
            }
            if (position != 0) {
                MainFragment.this.confirmContainer.setVisibility(View.GONE);
            }
        }
    };

    private void showUpgradePrompt() {
        // The prompt isn't shown when detached or when another screen sits on top. DataCenter key
        // 280 is then set to 1, and it is set back to 0 when the prompt does open.
        if (getActivity() == null || hasChildFragment()) {
            Logger.info("MainFragment", "show upgrade prompt failed!");
            DataCenter.getOperator().putInt(280, 1);
            return;
        }
        DataCenter.getOperator().putInt(280, 0);
        Logger.info("MainFragment", "show upgrade prompt succeed!");
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitle(getString(R.string.str_new_rom_download_tips));
        confirmDialogFragment.setPositiveButton(getString(R.string.str_go_upgrade_now), R.style.first_choice_no_shadow);
        confirmDialogFragment.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // The user's choice returns to onFragmentFinish under request_code_rom_upgrade; a positive
        // answer opens FirmwareUpgradeFragment.
        startFragmentForResult(R.id.request_code_rom_upgrade, confirmDialogFragment);
    }

    private VersionCheckTask.VersionCheckCallback romCheckCallback = new VersionCheckTask.VersionCheckCallback() {
        @Override
        public void onVersion(String version) {
            // When the reported version equals the sync manager's update ROM version, "false" is
            // written under update_has_new_rom. Empty or null versions and detached states are
            // skipped.
            if (MainFragment.this.getActivity() != null && !TextUtils.isEmpty(version) && version.equals(DefaultSyncManager.getInstance().getUpdateRomVersion())) {
                GlassSdk.getSettingsStore().putString("update_has_new_rom", Boolean.toString(false), true);
            }
        }

        @Override
        public void onSuccess(FotaUpgradeInfo info) {
            // Both onSuccess and onFailure deregister the callback, so each checkVersion call gets
            // at most one outcome. Only a non-null info leads to the prompt.
            UpdateModule.getInstance().removeVersionCheckCallback(this);
            if (info != null) {
                MainFragment.this.showUpgradePrompt();
            }
        }

        @Override
        public void onFailure(@Nullable BleException e) {
            UpdateModule.getInstance().removeVersionCheckCallback(this);
        }
    };

    private void startTimer() {
        if (this.timerSubscription == null) {
            // interval emits its first tick after one full period, so the first poll comes 5 s
            // after start, then every 5 s, each on the main thread.
            this.timerSubscription = Observable.interval(5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                public void call(Long tick) {
                    MainFragment.this.onTimerTick(tick);
                }
            });
        }
    }

    private void stopTimer() {
        if (this.timerSubscription != null) {
            this.timerSubscription.unsubscribe();
            this.timerSubscription = null;
        }
    }

    private void checkRomUpdate() {
        // registerRomListener runs on the io scheduler, and only when VersionCheckTask reports a
        // check is due; the string argument is unused there.
        if (VersionCheckTask.isCheckDue()) {
            Observable.just("check").observeOn(Schedulers.io()).subscribe(new Action1<String>() {
                public void call(String s) {
                    MainFragment.this.registerRomListener(s);
                }
            });
        }
    }

    private void updateMediaCount(FileListResult info) {
        int mediaCount = 0;
        // A null result (disconnected or failed request) posts a 0/0 count and hides the badge.
        // For example, 3 pictures and 2 videos post MediaCountEvent(3, 2) and give mediaCount 5,
        // which shows the badge.
        if (info == null) {
            EventBus.getDefault().post(new MediaCountEvent(0, 0));
        } else {
            mediaCount = info.pictureCount + info.videoCount;
            EventBus.getDefault().post(new MediaCountEvent(info.pictureCount, info.videoCount));
        }

        updateNewMediaRemind(mediaCount);
    }

    private boolean isGalleryBusy() {
        // False when page 0 is missing or is the no-permission placeholder; otherwise it is the
        // gallery's own syncing flag.
        return (this.fragments[0] == null || !(this.fragments[0] instanceof GalleryPageFragment)) ? false : ((GalleryPageFragment) this.fragments[0]).isSyncing();
    }

    private boolean canSwitchTo(int tab) {
        // True only when leaving page 0 while the gallery is busy. For example, current 0 and
        // target 2 with a syncing gallery gives true; current 1 and target 0 gives false; a tap on
        // the current tab always gives false.
        return this.currentPage == tab ? false : this.currentPage == 0 ? isGalleryBusy() : false;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaReset(ResetMediaEvent event) {
        requestMediaCount();
    }

    private void onMediaCountLoaded(FileListResult mediaCountInfo) {
        Logger.info("MainFragment", "receive MediaCountInfo succeed");
        updateMediaCount(mediaCountInfo);
    }

    private void onMediaCountError(Throwable throwable) {
        Logger.log("MainFragment", "receive MediaCountInfo failed: %s", throwable);
        updateMediaCount(null);
    }

    private void updateTabSelection(int page) {
        // Does nothing before the tab views are found; pages outside 0–2 change no selection.
        if (this.tabGallery != null && this.tabGlass != null && this.tabSettings != null) {
            switch (page) {
                case 0:
                    this.tabGallery.setSelected(true);
                    this.tabGlass.setSelected(false);
                    this.tabSettings.setSelected(false);
                    break;
                case 1:
                    this.tabGallery.setSelected(false);
                    this.tabGlass.setSelected(true);
                    this.tabSettings.setSelected(false);
                    break;
                case 2:
                    this.tabGallery.setSelected(false);
                    this.tabGlass.setSelected(false);
                    this.tabSettings.setSelected(true);
                    break;
            }
        }
    }

    private void updateNewMediaRemind(int mediaCount) {
        if (this.newMediaRemindView != null) {
            this.newMediaRemindView.setVisibility(mediaCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint({"CheckResult"})
    private void requestMediaCount() {
        // When disconnected, the count is cleared at once. While the gallery is syncing no request
        // is made and the badge keeps its state. Otherwise GetMediaCountScene runs on io and its
        // result or error is handled on the main thread.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            Logger.info("MainFragment", "glass is disConnected");
            updateMediaCount(null);
        } else if (!isGalleryBusy()) {
            Logger.info("MainFragment", "request media count");
            Observable.fromCallable(new GetMediaCountScene()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<FileListResult>() {
                public void call(FileListResult mediaCountInfo) {
                    MainFragment.this.onMediaCountLoaded(mediaCountInfo);
                }
            }, new Action1<Throwable>() {
                public void call(Throwable throwable) {
                    MainFragment.this.onMediaCountError(throwable);
                }
            });
        }
    }

    private void setupTabs() {
        // Tags are the page indices that tabClickListener reads back as the target page.
        this.tabGallery.setTag(0);
        this.tabGlass.setTag(1);
        this.tabSettings.setTag(2);
        this.tabGallery.setOnClickListener(this.tabClickListener);
        this.tabGlass.setOnClickListener(this.tabClickListener);
        this.tabSettings.setOnClickListener(this.tabClickListener);
    }

    private void registerRomListener(String str) {
        UpdateModule.getInstance().checkVersion(this.romCheckCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenQuickStart(QuickStartEvent event) {
        startFragment(new QuickStartFragment());
    }

    private void showQuickStartIfFirst() {
        // Shows the quick start only while DataCenter key 279 is below 1, then sets it to 1, so it
        // opens once. Passing null is fine because onOpenQuickStart ignores the event.
        if (getActivity() != null && DataCenter.getOperator().getInt(279, 0) < 1) {
            onOpenQuickStart(null);
            DataCenter.getOperator().putInt(279, 1);
        }
    }

    private void onTimerTick(Long tick) {
        requestMediaCount();
    }

    private void showSwitchTabConfirm() {
        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setTitle(getString(R.string.str_switch_confirm_title));
        confirmDialogFragment.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        confirmDialogFragment.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // The checkbox starts unchecked; its state comes back in the result bundle as
        // checkbox_is_checked.
        confirmDialogFragment.setCheckBox(getString(R.string.str_no_remind), R.style.normal_checkbox,false);
        startFragmentForResult(R.id.request_code_switch_tab_confirm, confirmDialogFragment);
    }

    @Override
    protected boolean handleCustomKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the current page only while it exists and is visible; otherwise the base
        // class handles them.
        if (this.fragments[this.currentPage] == null || !this.fragments[this.currentPage].isFragmentVisible()) {
            return super.handleCustomKeyDown(keyCode, event);
        }
        return this.fragments[this.currentPage].onKeyDown(keyCode, event);
    }

    @Override
    protected void dispatchInvisible(AppFragment topFragment) {
        super.dispatchInvisible(topFragment);
        // Stopping the timer here and starting it in dispatchVisible limits polling to the time
        // this screen is on top.
        stopTimer();
        if (this.fragments[this.currentPage] != null) {
            this.fragments[this.currentPage].setFragmentInvisible();
        }
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        // The order matters: the quick start and timer come first, and showPrivacyDialog may build
        // the pager before the current page is marked visible below. The connection check here
        // only logs.
        showQuickStartIfFirst();
        startTimer();
        showPrivacyDialog();
        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            Logger.info("MainFragment", "onFragmentVisible, check version");
        }

        // Skipped when the page hasn't been instantiated yet; instantiateItem then applies the
        // same visibility when it creates it.
        if (this.fragments[this.currentPage] != null && !this.fragments[this.currentPage].isFragmentVisible()) {
            this.fragments[this.currentPage].setRootFragInScreen(true);
            this.fragments[this.currentPage].setFragmentVisible();
        }

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void onContentReady() {
        this.confirmContainer.setVisibility(View.GONE);
    }
    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        // Back doesn't close this screen; key handling goes through handleCustomKeyDown instead.
        setFinishOnKeyBack(false);
        tabGallery = view.findViewById(R.id.tab_gallery);
        tabGlass = view.findViewById(R.id.tab_glass);
        tabSettings = view.findViewById(R.id.tab_settings);
        newMediaRemindView = view.findViewById(R.id.iv_new_media_remind);
        viewPager = view.findViewById(R.id.vp_three_pages);
        confirmContainer = view.findViewById(R.id.fl_confirm_container);
        // Paired with the unregister in onDestroyView, so a recreated view registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the register in onContentViewCreated, so handlers don't
        // run after the view is gone.
        EventBus.getDefault().unregister(this);

    }

    public void setupViewPager() {
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        // Swiping is disabled, so pages change only through tabs, dialog results and
        // onGattStateChanged.
        viewPager.setCanScroll(false);
        viewPager.setAdapter(adapter);
        // A limit of 3 covers all three pages, so none is destroyed when out of view and
        // fragments[] entries stay filled.
        viewPager.setOffscreenPageLimit(3);
        setupTabs();
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With a bond address stored, the start page is the gallery (0); otherwise it is the glass
        // page (1).
        if (!TextUtils.isEmpty(DefaultSyncManager.getInstance().getBondAddress())) {
            this.currentPage = 0;
        } else {
            this.currentPage = 1;
        }
        updateTabSelection(this.currentPage);
        viewPager.setCurrentItem(this.currentPage,false);
    }

    public void showPrivacyDialog() {

        // Once DataCenter key 289 is at least 1 the dialog is skipped, and the pager is built only
        // if it has no adapter yet.
        if (DataCenter.getOperator().getInt(289, 0) >= 1) {
            // Built once: a later visible pass (a child screen closing) keeps the pages and the tab.
            if (viewPager.getAdapter() == null) {
                setupViewPager();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        TextView textView = new TextView(getContext());
        textView.setText(R.string.str_privacy_title);
        textView.setTextSize(16.0F);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 40, 0, 20);
        builder.setCustomTitle(textView);
        TextView message = new TextView(getContext());
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setText(R.string.str_privacy_content);
        message.setTextSize(12.0F);
        message.setPadding(40, 40, 20, 40);
        builder.setView(message);
        builder.setPositiveButton(R.string.str_privacy_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The acceptance is stored first, so the next visible pass takes the early path
                // above.
                DataCenter.getOperator().putInt(289, 1);
                // With storage not yet allowed, MainActivity builds the pages on the answer;
                // otherwise nothing is asked and they are built now.
                if (ContextCompat.checkSelfPermission(MainFragment.this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainFragment.this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                } else {
                    MainFragment.this.setupViewPager();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.str_privacy_logout_refuse_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing ends the whole process.
                System.exit(0);
            }
        });
        AlertDialog dialog = builder.show();
        // Back and outside taps can't dismiss it, so one of the two buttons must be chosen.
        dialog.setCancelable(false);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // The buttons are cast to LinearLayout params, which assumes the button bar is a
        // LinearLayout. Width 0 with equal weights (500 each) splits the row into two equal
        // halves.
        android.widget.LinearLayout.LayoutParams positiveParams = (android.widget.LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveParams.gravity = Gravity.CENTER;
        positiveParams.setMargins(10, 10, 10, 20);
        positiveParams.width = 0;
        positiveParams.weight = 500.0f;
        android.widget.LinearLayout.LayoutParams negativeParams = (android.widget.LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        negativeParams.gravity = Gravity.CENTER;
        negativeParams.setMargins(10, 10, 10, 20);
        negativeParams.width = 0;
        negativeParams.weight = 500.0f;
        positiveButton.setLayoutParams(positiveParams);
        negativeButton.setLayoutParams(negativeParams);
        positiveButton.setBackgroundColor(Color.parseColor("#1F2E44"));
        positiveButton.setTextColor(Color.parseColor("#FFFFFF"));
        negativeButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
        negativeButton.setTextColor(Color.parseColor("#1F2E44"));
        CharSequence text = message.getText();
        // Only a Spannable message is rewritten. The copy drops every span, then each URLSpan's
        // range is given a UrlSpan with the same URL, so links keep their positions but get this
        // fragment's colours and tap handling.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) message.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                style.setSpan(new UrlSpan(url.getURL()), sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            message.setText(style);
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three tabs and the size of fragments[].
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    // Page 0 depends on storage permission at the time the adapter first asks for
                    // it; position 2 and any other value give SettingFragment.
                    fragment = createFirstFragment();
                    break;
                case 1:
                    fragment = new GlassPageFragment();
                    break;
                default:
                    fragment = new SettingFragment();
                    break;
            }
            return fragment;
        }

        public Fragment createFirstFragment() {
            // When storage access is granted, the media save path is set and a GalleryPageFragment
            // gets its query arguments; otherwise NoStoragePermissionFragment takes the slot.
            if (ContextCompat.checkSelfPermission(MainFragment.this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                GlassSdk.getInstance().setMediaSavePath(StoragePaths.glassMediaDir);
                Bundle arguments = new Bundle();
                arguments.putString("query_source_type", "gallery_source_glass");
                arguments.putInt("query_media_type", 3);
                Fragment fragment = new GalleryPageFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            return new NoStoragePermissionFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast assumes every page is a BasePageFragment. FragmentPagerAdapter reuses a
            // fragment already in the manager, so restored pages also pass through here and refill
            // fragments[]; only the current page of a visible screen is marked on-screen.
            BasePageFragment ret = (BasePageFragment) super.instantiateItem(container, position);
            if (MainFragment.this.currentPage == position && MainFragment.this.isFragmentVisible()) {
                ret.setRootFragInScreen(true);
                ret.setFragmentVisible();
            } else {
                ret.setRootFragInScreen(false);
            }
            MainFragment.this.fragments[position] =ret;
            return ret;
        }
    }

    @Override
    public void onFragmentShown(Fragment fragment) {
        if (fragment != null) {
            // Shows the given fragment in the overlay above the pager; a null fragment is ignored.
            getChildFragmentManager().beginTransaction().replace(R.id.fl_confirm_container, fragment).commit();
            this.confirmContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFragmentHidden(Fragment fragment) {
        this.confirmContainer.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle extras, Bundle result) {
        if (requestCode == R.id.request_code_set_password && resultCode == Activity.RESULT_OK) {
            startFragment(new SetPasswordFragment());
        } else if (requestCode == R.id.request_code_switch_tab_confirm && resultCode == Activity.RESULT_OK) {
            // A confirmation without a recorded tab, or before the pager exists, is dropped.
            // Otherwise the checkbox state becomes the no-remind preference, so a checked box
            // stops later prompts, and the pending tab is selected.
            if (this.viewPager == null || this.pendingPage == -1) {
                return;
            }
            AppPrefs.putBoolean("switch_under_sync_tips_no_remind", result.getBoolean("checkbox_is_checked", false));
            this.viewPager.setCurrentItem(this.pendingPage,false);
        } else if (requestCode == R.id.request_code_rom_upgrade && resultCode == Activity.RESULT_OK) {
            startFragment(new FirmwareUpgradeFragment());
        }
        super.onFragmentFinish(requestCode, resultCode, extras, result);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        // On connect, the media count is refreshed. A ROM check runs only while this screen is
        // visible.
        if (event.newState == GattSyncManager.State.STATE_CONNECTED) {
            requestMediaCount();
            if (isFragmentVisible()) {
                Logger.info("MainFragment", "gattStateChange to connected, check version");
                checkRomUpdate();
            }
            // After a fresh bind (binding to connected) while the glass page is shown, that page
            // is marked visible and the pager moves to the gallery.
            if (event.oldState == GattSyncManager.State.STATE_BINDING && this.currentPage == 1) {
                if (!(this.fragments[this.currentPage] == null)) {
                    this.fragments[this.currentPage].setRootFragInScreen(true);
                    this.fragments[this.currentPage].setFragmentVisible();
                }
                this.viewPager.setCurrentItem(0);
            }
        } else if (event.oldState == GattSyncManager.State.STATE_CONNECTED && event.newState == GattSyncManager.State.STATE_IDLE) {
            // Losing a connection (connected to idle) hides the new-media badge.
            updateNewMediaRemind(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSyncFinish(SyncFinishedEvent event) {
        // A finished sync also hides the new-media badge.
        updateNewMediaRemind(0);
    }
}
