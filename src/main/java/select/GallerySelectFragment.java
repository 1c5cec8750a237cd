/*
 * Builds a FrameLayout in code and hosts ThumbPreviewFragment inside it, passing max_select_count
 * 9 as the grid's argument; the FragmentListener callbacks do nothing.
 */
package select;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvevio.glass.gallery.ui.FragmentListener;
import com.zenvevio.glass.gallery.ui.ThumbPreviewFragment;

import app.fragment.AppFragment;

/**
 * Page for choosing other gallery items from the share panel: the gallery grid, up to 9 items
 * selectable by long press. Leaving it returns RESULT_CANCELED.
 */
public class GallerySelectFragment extends AppFragment implements FragmentListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        // The child transaction needs a container id, so the frame gets a generated one; without
        // it, replace would have no view to attach the grid to.
        root.setId(View.generateViewId());
        Bundle args = new Bundle();
        args.putInt("max_select_count", 9);
        ThumbPreviewFragment grid = new ThumbPreviewFragment();
        grid.setArguments(args);
        // Commit is asynchronous, so the grid attaches after the root has been returned and added
        // to the hierarchy.
        getChildFragmentManager().beginTransaction().replace(root.getId(), grid).commit();
        return root;
    }

    @Override
    public void onFragmentShown(Fragment fragment) {
    }

    @Override
    public void onFragmentHidden(Fragment fragment) {
    }
}
