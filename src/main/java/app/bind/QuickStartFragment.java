/*
 * Runs a three-page quick-start guide in a ViewPager with a row of tappable dots beneath it. The
 * three static arrays are parallel, so entry i of each describes page i. onPageSelected is the one
 * path that keeps the dots and the next button in step with the visible page, and currentPage
 * records which dot is lit. The next button moves forward one page or, on the last page, finishes;
 * the last page also shows a link to the help center. The inner adapter recycles page holders
 * instead of inflating a new page each time.
 */
package app.bind;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;

import web.WebFragment;

import java.util.LinkedList;

public class QuickStartFragment extends AppContentFragment implements ViewPager.OnPageChangeListener {

    private TextView titleText;
    private TextView knowMoreText;
    /**
     * One listener is shared by every dot. Each dot carries its page index as its tag, set in
     * initDots.
     */
    View.OnClickListener dotClickListener = this::onDotClicked;
    private ViewPager pager;
    private Button nextButton;
    private LinearLayout dotsLayout;

    private ImageView[] dots;
    /**
     * Index of the dot currently shown as selected. selectDot is the only method that moves it
     * after setup.
     */
    private int currentPage;

    /**
     * All three arrays must have the same length. The adapter counts pages from the images array
     * but indexes the title arrays by the same position.
     */
    private static final int[] GUIDE_IMAGES = {R.drawable.quick_start_page_1, R.drawable.quick_start_page_2, R.drawable.quick_start_page_3};
    private static final int[] MAIN_TITLES = {R.string.str_quick_start_main_title_1, R.string.str_quick_start_main_title_2, R.string.str_quick_start_main_title_3};
    private static final int[] SUB_TITLES = {R.string.str_quick_start_sub_title_1, R.string.str_quick_start_sub_title_2, R.string.str_quick_start_sub_title_3};

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_quick_start;
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        super.onContentViewCreated(contentView, savedInstanceState);
        titleText = contentView.findViewById(R.id.tv_title);
        knowMoreText = contentView.findViewById(R.id.tv_know_more);
        pager = contentView.findViewById(R.id.viewpager);
        nextButton = contentView.findViewById(R.id.btn_quick_open);
        dotsLayout = contentView.findViewById(R.id.layout_dots);

        nextButton.setOnClickListener(this::onNextClicked);
        contentView.findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
        contentView.findViewById(R.id.tv_know_more).setOnClickListener(this::openKnowMore);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();

        // Dots are set up before the pager, because initPager calls onPageSelected(0), which reads
        // dots and currentPage.
        initDots();
        initPager();
        titleText.setText(R.string.str_quick_start_title);
    }

    private void openKnowMore(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.url_help_center));
        final Fragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    private void onNextClicked(View v) {
        int currentIndex = pager.getCurrentItem();
        // On the last page (index 2 of three), the button is disabled before finishing, so a
        // second tap cannot reach this handler.
        if (currentIndex == GUIDE_IMAGES.length - 1) {
            nextButton.setEnabled(false);
            finish();
        } else {
            currentIndex += 1;
            // The dot is marked here first. When the pager then reports the new page, selectDot
            // returns early because currentPage already matches.
            selectDot(currentIndex);
            goToPage(currentIndex);
        }
    }

    private void initDots() {
        dots = new ImageView[GUIDE_IMAGES.length];
        for (int i = 0; i < GUIDE_IMAGES.length; i++) {
            // dotsLayout must have at least as many ImageView children as there are pages, in page
            // order, or the cast or the setSelected call fails.
            dots[i] = (ImageView) dotsLayout.getChildAt(i);
            dots[i].setSelected(false);
            dots[i].setOnClickListener(dotClickListener);
            dots[i].setTag(i);
        }
        currentPage = 0;
        dots[currentPage].setSelected(true);
    }

    private void initPager() {
        final GuidePagerAdapter adapter = new GuidePagerAdapter(GUIDE_IMAGES, MAIN_TITLES, SUB_TITLES);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // The listener is added after setAdapter, so page 0 is applied by this direct call. It
        // lights dot 0 and sets the button text.
        onPageSelected(0);
    }

    private void onDotClicked(View v) {
        int index = (int) v.getTag();
        // Only the pager is moved here; the dot and the button follow through onPageSelected.
        goToPage(index);
    } // onDotClicked


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
        updateNextButton(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void updateNextButton(int position) {
        // Returns quietly if the views have not been bound yet.
        if (nextButton == null || knowMoreText == null) {
            return;
        }
        if (position == GUIDE_IMAGES.length - 1) {
            nextButton.setText(R.string.str_complete);
            knowMoreText.setVisibility(View.VISIBLE);
        } else {
            nextButton.setText(R.string.str_next_step);
            knowMoreText.setVisibility(View.GONE);
        }
    }

    private void selectDot(int index) {
        if (index < 0 || index > GUIDE_IMAGES.length) {
            return;
        }
        // Skipping the same index matters: with index equal to currentPage, the two lines below
        // would select the dot and then clear it again.
        if (currentPage == index) {
            return;
        }

        dots[index].setSelected(true);
        dots[currentPage].setSelected(false);
        currentPage = index;
    }

    private void goToPage(int index) {
        // An out-of-range index is ignored; with three pages, index 3 does nothing.
        if (index < 0 || index >= GUIDE_IMAGES.length) {
            return;
        }
        pager.setCurrentItem(index);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Builds guide pages from the parallel resource arrays. The holder, not the view, is the key
     * object that ViewPager passes back. Removed holders are kept on a stack for reuse.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private int[] images;
        private int[] mainTitles;
        private int[] subTitles;
        private LinkedList<GuidePageHolder> recycledHolders;


        private GuidePagerAdapter(int[] images, int[] mainTitles, int[] subTitles) {
            this.images = images;
            this.mainTitles = mainTitles;
            this.subTitles = subTitles;
            recycledHolders = new LinkedList<>();
        }

        @Override
        public int getCount() {
            // A null images array yields zero pages.
            return images == null ? 0 : images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            GuidePageHolder holder = (GuidePageHolder) object;
            // A page view matches its key when it is the view of the holder that instantiateItem
            // returned.
            return holder != null && view == holder.itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof GuidePageHolder) {
                GuidePageHolder holder = (GuidePageHolder) object;
                container.removeView(holder.itemView);
                // push and pop make reuse last in, first out, so the most recently removed page
                // view is reused first.
                recycledHolders.push(holder);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position > images.length) {
                return null;
            }
            View itemView;
            GuidePageHolder holder;
            if (recycledHolders.size() > 0) {
                // A reused holder keeps its cached child views, so only the content needs
                // rebinding.
                holder = recycledHolders.pop();
                itemView = holder.itemView;
            } else {
                // Inflated with no parent, so the layout params come from the container on
                // addView.
                itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_quick_start_page_item, null);
                holder = new GuidePageHolder(itemView);
            }

            bindPage(position, holder);
            container.addView(itemView);

            return holder;
        }

        private void bindPage(int position, GuidePageHolder holder) {
            final ImageView guideImage = holder.getGuideImage();
            final TextView mainTitle = holder.getMainTitle();
            final TextView subTitle = holder.getSubTitle();

            // The same position indexes all three arrays.
            guideImage.setImageResource(images[position]);
            mainTitle.setText(mainTitles[position]);
            subTitle.setText(subTitles[position]);
        }


        private class GuidePageHolder {

            public View itemView;

            private ImageView guideImage;
            private TextView mainTitle;
            private TextView subTitle;

            private GuidePageHolder(View v) {
                itemView = v;
            }

            /**
             * Each child view is looked up once on first use and then cached, because a holder
             * keeps the same itemView for its whole life.
             */
            private ImageView getGuideImage() {
                if (guideImage == null) {
                    guideImage = itemView.findViewById(R.id.iv_guide);
                }
                return guideImage;
            }

            private TextView getMainTitle() {
                if (mainTitle == null) {
                    mainTitle = itemView.findViewById(R.id.tv_main_tips);
                }
                return mainTitle;
            }

            private TextView getSubTitle() {
                if (subTitle == null) {
                    subTitle = itemView.findViewById(R.id.tv_sub_tips);
                }
                return subTitle;
            }

        } // GuidePageHolder
    } // GuidePagerAdapter

}
