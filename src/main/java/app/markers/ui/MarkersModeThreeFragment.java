package app.markers.ui;

import android.app.Activity;

import com.pelrelio.sync.DeviceRepository;

import app.dialogs.BlockedUrlStore;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;

/**
 * The fourth tab: the allowed categories (wordsplus), with the list's saved copy as its second
 * store.
 */
public class MarkersModeThreeFragment extends MarkersListFragment {
    public MarkersModeThreeFragment() {
        super(3);
    }

    @Override
    protected void showAddDialog(Activity activity, BlockedUrlStore store, BlockedUrlStore saved, CategoryActionCallback callback) {
        NavigatorUtils.showAllowCategoryDialog(activity, DeviceRepository.SELECTED, store, saved, callback);
    }
}
