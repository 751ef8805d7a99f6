package app.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.util.ArrayList;

/**
 * Rows of a device's history: each shows its address and when it began; mode 1 (navigations)
 * adds how long it lasted, mode 2 (blocks) puts first what was blocked. groupId is the filter type
 * of the rows (11 videos, 0 navigations, 4 and below blocks).
 */
public class FilterHistoryAdapter extends ArrayAdapter<DataFilterHistory> {

    private final int mode;

    public FilterHistoryAdapter(Activity activity, ArrayList<DataFilterHistory> items, int groupId, int mode) {
        super(activity, 0, items);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_history, parent, false);
        DataFilterHistory item = getItem(position);
        String info = item.getShowStartDate(getContext());
        if (mode == 1) {
            info = info + " · " + item.getShowDuration();
        } else if (mode == 2) {
            info = item.getValbloq() + " · " + info;
        }
        ((TextView) rowView.findViewById(R.id.historyUrl)).setText(item.getUrl());
        ((TextView) rowView.findViewById(R.id.historyInfo)).setText(info);
        return rowView;
    }
}
