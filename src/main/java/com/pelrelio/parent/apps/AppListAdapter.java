package com.pelrelio.parent.apps;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrelio.parent.R;

import java.util.ArrayList;

/**
 * The cells of an app grid: each shows its app's label on a background that tells whether the
 * app's bit 1 (StudentApp.isAllowed) is set. A tap asks the listener for the app's new action and
 * shows it at once as the app's local flags.
 */
public class AppListAdapter extends ArrayAdapter<StudentApp> {

    public interface AppActionListener {
        /** Returns the app's new action, which becomes its local flags. */
        int onToggle(StudentApp app);

        void onClearAll();
    }

    private final AppActionListener listener;

    public AppListAdapter(Activity activity, ArrayList<StudentApp> apps, AppActionListener listener) {
        super(activity, android.R.layout.simple_list_item_1, apps);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) super.getView(position, convertView, parent);
        final StudentApp app = getItem(position);
        cell.setText(app.getLabel());
        cell.setBackgroundResource(app.isAllowed() ? R.drawable.ripple_checked : R.drawable.ripple_unchecked);
        cell.setOnClickListener(v -> {
            app.setLocalFlags(listener.onToggle(app));
            notifyDataSetChanged();
        });
        return cell;
    }
}
