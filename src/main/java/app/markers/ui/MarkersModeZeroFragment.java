package app.markers.ui;

import android.app.Activity;

import com.pelrelio.sync.DeviceRepository;

import app.dialogs.BlockedUrlStore;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;

/**
 * The first tab: the allowed sites (shared), which can be bookmarked.
 */
public class MarkersModeZeroFragment extends MarkersListFragment {
    public MarkersModeZeroFragment() {
        super(0);
    }

    @Override
    protected void showAddDialog(Activity activity, BlockedUrlStore store, BlockedUrlStore saved, CategoryActionCallback callback) {
        NavigatorUtils.showAllowUrlDialog(activity, DeviceRepository.SELECTED, store, callback);
    }
}
