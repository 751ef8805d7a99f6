package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelrelio.parent.R;
import com.pelrelio.parent.settings.AdvancedOptions;

import java.util.ArrayList;

/**
 * The rows of the settings screens: each AdvancedOptions shows its icon and name. The item id is
 * the position (ArrayAdapter's), which the screens use as the index into their option list.
 */
public class OptionsAdapter extends ArrayAdapter<AdvancedOptions> {

    public OptionsAdapter(Activity activity, ArrayList<AdvancedOptions> options) {
        super(activity, 0, options);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.option_item, parent, false);
        }
        AdvancedOptions option = getItem(position);
        ((ImageView) convertView.findViewById(R.id.optionIcon)).setImageResource(option.getIconResId());
        ((TextView) convertView.findViewById(R.id.optionText)).setText(option.getName());
        convertView.findViewById(R.id.etDescription).setVisibility(View.GONE);
        return convertView;
    }
}
