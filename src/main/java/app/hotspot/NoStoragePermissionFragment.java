/*
 * Fills the gallery slot of the home pager when storage permission is missing, showing the
 * fragment_no_storage_permission layout.
 */
package app.hotspot;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevio.glass.R;

public class NoStoragePermissionFragment extends BasePageFragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_storage_permission,container, false);
    }
}
