package app.markers.ui;

import android.app.Activity;

import com.pelrelio.sync.DeviceRepository;

import app.dialogs.BlockedUrlStore;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;

/**
 * The third tab: the blocked categories (words).
 */
public class MarkersModeTwoFragment extends MarkersListFragment {
    public MarkersModeTwoFragment() {
        super(2);
    }

    @Override
    protected void showAddDialog(Activity activity, BlockedUrlStore store, BlockedUrlStore saved, CategoryActionCallback callback) {
        NavigatorUtils.showBlockCategoryDialog(activity, DeviceRepository.SELECTED, store, callback);
    }
}
