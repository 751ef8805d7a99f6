package settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.androidsettings.SettingsElement;

import java.util.ArrayList;

/**
 * The cells of one two-cell settings grid: each shows its element's icon (getOrder) and name, on a
 * background that tells its level: 1 the parent's choice, 2 the device's own value, else none.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsElement> {

    public SettingsAdapter(Context context, ArrayList<SettingsElement> elements) {
        super(context, 0, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_element_state, parent, false);
        SettingsElement item = getItem(position);
        ((ImageView) cell.findViewById(R.id.imgTitReceptor)).setImageResource(item.getOrder());
        ((TextView) cell.findViewById(R.id.txtLab)).setText(item.getName());
        if (item.getLevel() == 1) {
            cell.setBackgroundResource(R.drawable.ripple_checked);
        } else if (item.getLevel() == 2) {
            cell.setBackgroundResource(R.drawable.ripple_beige);
        } else {
            cell.setBackgroundResource(R.drawable.ripple_unchecked);
        }
        return cell;
    }
}
