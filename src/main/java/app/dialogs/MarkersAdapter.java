package app.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;

import java.util.ArrayList;

/**
 * Checkable rows for the category dialog: a row shows its name, checked while its level is 5 and
 * unchecked at 6, the states NavigatorUtils toggles. kind is the kind of the rows' items (4 for
 * categories, the img value of a CategoriesItem).
 */
public class MarkersAdapter extends ArrayAdapter<UIElement> {

    public MarkersAdapter(Activity activity, ArrayList<UIElement> items, int kind) {
        super(activity, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_element_checkable, parent, false);
        UIElement item = getItem(position);
        CheckedTextView text = rowView.findViewById(R.id.txtViewOpt);
        text.setText(item.getName());
        text.setChecked(item.getLevel() == 5);
        return rowView;
    }
}
