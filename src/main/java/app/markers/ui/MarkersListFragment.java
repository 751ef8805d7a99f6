package app.markers.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.parent.R;
import com.pelrelio.parent.internetperms.InternetPermsActivity;
import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.sync.DeviceRepository;

import java.util.ArrayList;

import app.dialogs.BlockedUrlStore;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;

/**
 * One tab of the internet screen's pager: the entries of one of the selected device's family lists
 * (BlockedUrlStore group 0 to 3, family/<device>/categories/0/<list>), each as a MarkersItem with
 * the description of its bookmark (group 5, family/<device>/marked) where it has one. Add opens
 * the list's NavigatorUtils dialog. In the list that holds bookmarks (group 0, shared) a tap marks
 * or unmarks an entry and a long tap renames a bookmark; elsewhere a long tap removes the entry.
 * What the dialogs give goes to the activity, whose CategoryActionCallback writes it; the tab that
 * shows registers with the activity, which reloads it when the family node has changed.
 */
public abstract class MarkersListFragment extends Fragment {
    private final int group;
    private final ArrayList<MarkersItem> entries = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    protected MarkersListFragment(int group) {
        this.group = group;
    }

    /** Opens the dialog that adds entries to this tab's list. */
    protected abstract void showAddDialog(Activity activity, BlockedUrlStore store, BlockedUrlStore saved, CategoryActionCallback callback);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_markers_list, container, false);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels);
        ListView list = view.findViewById(R.id.markersList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> onEntryClick(entries.get(position), false));
        list.setOnItemLongClickListener((parent, v, position, id) -> onEntryClick(entries.get(position), true));
        view.findViewById(R.id.markersAdd).setOnClickListener(v -> showAddDialog(requireActivity(),
                store(group), store(group + 6), callback()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InternetPermsActivity) requireActivity()).setRefreshListener(this);
        reloadElements();
    }

    /**
     * Shows the list as the preferences hold it now.
     */
    public void reloadElements() {
        if (adapter == null || getContext() == null) {
            return;
        }
        BlockedUrlStore marked = store(5);
        entries.clear();
        labels.clear();
        for (String url : store(group).getItems()) {
            MarkersItem marker = marked.getMarker(url);
            String description = (group == 0 && marker != null) ? marker.getDescrip() : "";
            entries.add(new MarkersItem(url, description, 5, 2));
            labels.add(description.isEmpty() ? url : url + " (" + description + ")");
        }
        adapter.notifyDataSetChanged();
    }

    private boolean onEntryClick(MarkersItem entry, boolean longClick) {
        Activity activity = requireActivity();
        boolean bookmark = group == 0 && store(5).getMarker(entry.getUrl()) != null;
        if (group == 0 && (!longClick || bookmark)) {
            // 100 marks an entry (asking its description) or unmarks it; 110 renames a bookmark.
            NavigatorUtils.showMarkerDescriptionDialog(activity, DeviceRepository.SELECTED, entry, longClick ? 110 : 100, callback());
        } else if (longClick) {
            ArrayList<String> removed = new ArrayList<>();
            removed.add(entry.getUrl());
            NavigatorUtils.showResetCustomizationsDialog(activity, DeviceRepository.SELECTED, group, store(group), removed, store(group + 6), callback());
        }
        return true;
    }

    private BlockedUrlStore store(int type) {
        return new BlockedUrlStore(requireContext(), DeviceRepository.SELECTED, type);
    }

    private CategoryActionCallback callback() {
        return (CategoryActionCallback) requireActivity();
    }
}
