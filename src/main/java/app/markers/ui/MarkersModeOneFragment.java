package app.markers.ui;

import android.app.Activity;

import com.pelrelio.sync.DeviceRepository;

import app.dialogs.BlockedUrlStore;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;

/**
 * The second tab: the blocked sites (locked).
 */
public class MarkersModeOneFragment extends MarkersListFragment {
    public MarkersModeOneFragment() {
        super(1);
    }

    @Override
    protected void showAddDialog(Activity activity, BlockedUrlStore store, BlockedUrlStore saved, CategoryActionCallback callback) {
        NavigatorUtils.showBlockUrlDialog(activity, DeviceRepository.SELECTED, store, callback);
    }
}
