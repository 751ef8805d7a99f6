package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.internetperms.CategoriesItem;

import java.util.ArrayList;

/**
 * The rows of the category block list: a row shows its category's name, checked while its action
 * is 5 (blocked) and unchecked at 6, the states InternetPermsActivity toggles. kind is the kind of
 * the rows' items (4, the img value of the default categories).
 */
public class CategoriesAdapter extends ArrayAdapter<CategoriesItem> {

    public CategoriesAdapter(Context context, ArrayList<CategoriesItem> items, int kind) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_element_checkable, parent, false);
        CategoriesItem item = getItem(position);
        CheckedTextView text = rowView.findViewById(R.id.txtViewOpt);
        text.setText(item.getName());
        text.setChecked(item.getAccion() == 5);
        return rowView;
    }
}
