/*
 * Base share sheet. Once the content view exists it loads icon and label resource IDs from two
 * typed arrays into a three-column grid, and reports cancel, send and icon clicks to the subclass
 * through onCancel, onSend and onIconSelected. The label of the last clicked icon is kept and sent
 * with the typed text. The sheet switches between an input panel and a progress panel, and finish
 * plays exit animations before really finishing. The progress and status setters check for missing
 * views; the panel switchers and finish do not.
 */
package app.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppUtil;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareFragment extends AppContentFragment {

    private LinearLayout iconPanel;
    private Button cancelButton;
    private RecyclerView iconGrid;
    private AppCompatSeekBar seekBar;
    private TextView statusText;
    private LinearLayout inputPanel;
    private EditText inputEdit;
    private ImageView sendButton;
    private View rootView;
    /**
     * True until finish first runs; it gates the enter animations and tells finish whether the
     * exit animations still have to play.
     */
    private boolean showAnimation = true;

    /**
     * Drawable IDs; index i pairs with labelResIds[i].
     */
    private int[] iconResIds;

    private int[] labelResIds;

    private IconGridAdapter iconAdapter;

    private List<IconItem> icons = new ArrayList<IconItem>();

    /**
     * Label ID of the last clicked icon; it is 0 until a click, so a send before any click passes
     * 0.
     */
    private int selectedLabel;

    private void buildIconItems() {
        // The grid gets an adapter only when both arrays are non-empty and the same length; 6
        // icons with 5 labels leave the grid without an adapter, so it shows nothing.
        if (iconResIds.length != 0 && labelResIds.length != 0
                && iconResIds.length == labelResIds.length) {
            for (int i = 0, size = iconResIds.length; i < size; i++) {
                IconItem item = new IconItem(iconResIds[i], labelResIds[i]);
                icons.add(item);
            }

            iconAdapter = new IconGridAdapter(getContext());
            iconAdapter.setItems(icons);
            iconGrid.setAdapter(iconAdapter);
        }
    }


    private int[] loadResIds(int arrayId) {
        TypedArray array = getResources().obtainTypedArray(arrayId);
        int len = array.length();
        int[] resIds = new int[len];

        for (int i = 0; i < len; i++) {
            // Entries that are not resource references yield 0.
            resIds[i] = array.getResourceId(i, 0);
        }

        // The TypedArray must be recycled once its values are copied out.
        array.recycle();
        return resIds;
    }

    @Override
    protected void dispatchInvisible(AppFragment invisibleFragment) {
        // Hides the soft keyboard tied to inputEdit before the superclass handles invisibility.
        AppUtil.hideSoftKeyboard(getActivity(), inputEdit);
        super.dispatchInvisible(invisibleFragment);
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        super.onContentViewCreated(contentView, savedInstanceState);

        // Both arrays are loaded and every view is found before the listeners and grid are set up,
        // since buildIconItems needs all of them.
        iconResIds = loadResIds(ArrayIds.iconsArray);
        labelResIds = loadResIds(ArrayIds.labelsArray);

        iconPanel = (LinearLayout) contentView.findViewById(ViewIds.iconPanel);
        cancelButton = (Button) contentView.findViewById(ViewIds.cancelButton);
        iconGrid = (RecyclerView) contentView.findViewById(ViewIds.iconGrid);
        seekBar = (AppCompatSeekBar) contentView.findViewById(ViewIds.seekBar);
        statusText = (TextView) contentView.findViewById(ViewIds.statusText);
        inputPanel = (LinearLayout) contentView.findViewById(ViewIds.inputPanel);
        inputEdit = (EditText) contentView.findViewById(ViewIds.inputEdit);
        sendButton = (ImageView) contentView.findViewById(ViewIds.sendButton);

        cancelButton.setOnClickListener(cancelClickListener);
        sendButton.setOnClickListener(sendClickListener);

        iconGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        buildIconItems();
        // Kept for finish, which animates it and takes its context.
        rootView = contentView;
        // Enter animations run only while showAnimation is still true, that is before any finish
        // call.
        if (showAnimation) {
            iconPanel.setAnimation(AnimationUtils.loadAnimation(contentView.getContext(), AnimIds.enterAnim));
            rootView.startAnimation(AnimationUtils.loadAnimation(contentView.getContext(), AnimIds.enterFadeAnim));
        }
    }

    protected abstract void onCancel();

    protected abstract void onSend(int labelId, String content);

    protected abstract void onIconSelected(int labelId);

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancel();
        }
    };

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the last selected label with the current text, which may be empty.
            onSend(selectedLabel, inputEdit.getText().toString());
        }
    };

    public int getProgress() {
        if (seekBar != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    public void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void setStatusText(String text, boolean highlighted) {
        if (statusText != null) {
            statusText.setText(text);

            if (highlighted) {
                statusText.setTextColor(getResources().getColor(ColorIds.colorHighlight));
            } else {
                statusText.setTextColor(getResources().getColor(ColorIds.colorNormal));
            }
        }
    }

    @Override
    public void finish(final boolean onlyAnim) {
        // Two-pass finish: the first call plays the slide-out on the icon panel and the fade on
        // the root, then posts itself after the longer duration; durations of 250 and 300 ms give
        // a 300 ms delay. Clearing showAnimation first sends that second call straight to
        // super.finish.
        if (showAnimation) {
            showAnimation = false;
            Context context = rootView.getContext();
            Animation slideOutAnimation = AnimationUtils.loadAnimation(context, AnimIds.exitAnim);
            iconPanel.startAnimation(slideOutAnimation);
            Animation fadeAnimation = AnimationUtils.loadAnimation(context, AnimIds.exitFadeAnim);
            rootView.startAnimation(fadeAnimation);
            mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish(onlyAnim);
                        }
                    }
                    , Math.max(slideOutAnimation.getDuration(), fadeAnimation.getDuration()));
        } else {
            super.finish(onlyAnim);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.shareContent;
    }

    /**
     * Swaps the grid, seek bar and status text for the input panel, then focuses it and toggles
     * the soft keyboard.
     */
    public void showInputPanel() {
        inputPanel.setVisibility(View.VISIBLE);
        iconGrid.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        inputPanel.requestFocus();
        AppUtil.toggleSoftKeyboard(this.getActivity(), inputPanel);
    }

    public void showProgressPanel() {
        // Acts only while the seek bar is hidden, so repeated calls change nothing.
        if(seekBar.getVisibility()==View.GONE){
            inputPanel.setVisibility(View.GONE);
            iconGrid.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without an activity there is no window to change; otherwise fullscreen is cleared and
        // forced off.
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    /**
     * One grid cell: a drawable ID and a string ID taken from the same array index.
     */
    class IconItem {

        private int iconRes;
        private int labelRes;

        public IconItem(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    class IconGridAdapter extends RecyclerView.Adapter<IconGridAdapter.IconViewHolder> {

        /**
         * The adapter's own copy of the items; setItems replaces it only with a non-empty list.
         */
        private ArrayList<IconItem> items = new ArrayList<IconItem>();
        private Context context;

        public IconGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(IconGridAdapter.IconViewHolder holder, final int position) {
            if (position >= items.size() || position < 0) {
                return;
            }

            final IconItem item = items.get(position);
            holder.icon.setImageResource(item.iconRes);
            holder.label.setText(item.labelRes);
            holder.itemView.setTag(holder);
            // A new listener on each bind captures this item, so a recycled view reports the item
            // it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored in the fragment before the subclass is told, so a later send carries
                    // it.
                    selectedLabel = item.labelRes;
                    onIconSelected(selectedLabel);
                }
            });
        }

        @Override
        public IconGridAdapter.IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with attachToRoot false, since RecyclerView adds the view itself.
            View iv = inflater.inflate(LayoutIds.iconItem, parent, false);
            return new IconGridAdapter.IconViewHolder(iv);
        }

        public void setItems(List<IconItem> lst) {
            // Null or empty input is ignored and the previous items stay; the adapter is not
            // notified of the change.
            if (lst != null && lst.size() > 0) {
                items.clear();
                items.addAll(lst);
            }
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        class IconViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView label;

            public IconViewHolder(View iv) {
                super(iv);
                icon = (ImageView) iv.findViewById(ViewIds.icon);
                label = (TextView) iv.findViewById(ViewIds.label);
            }
        }
    }
}
