/*
 * Builds the rows of a device list. Each row shows a device's display name, plus its stored name
 * in a second view when the two differ, and is colored on or off depending on whether its number
 * matches the selected device. Row views are reused through a holder kept in the view's tag.
 */
package picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.PhoneData;

import java.util.ArrayList;

import app.attrs.InterfacePrefs;

public class DeviceListAdapter extends ArrayAdapter<PhoneData>{

	private final Context context;

	public DeviceListAdapter(Context context, ArrayList<PhoneData> objects) {
		super(context, 0 , objects);
		this.context = context;
	}

	@Override
	public int getViewTypeCount() { return 2; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Names come from this preferences instance, keyed by the device number.
		InterfacePrefs prefs = InterfacePrefs.getInstance(context);

		PhoneViewHolder holder;
		PhoneData device = getItem(position);

		// A row is inflated only when nothing is recycled. A recycled row brings its holder in the
		// tag, so the two text views are not looked up again.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_device, parent, false);
			holder = new PhoneViewHolder();
			holder.numberView = (CheckedTextView) convertView.findViewById(R.id.txtViewOpt);
			holder.nameView = (CheckedTextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		}
		else holder = (PhoneViewHolder) convertView.getTag();

		String number = device.getSnumber();
		prefs.getHijoUid(number);

		// The icon view is looked up on every call rather than cached in the holder, and its
		// resource id is stored under tag_opt.
		ImageView imgView = (ImageView) convertView.findViewById(R.id.exIcImgView);
		imgView.setImageResource(R.drawable.ic_device);
		imgView.setTag(R.id.tag_opt, R.drawable.ic_device);

		String deviceName = prefs.getHijoNombre(number);
		String dispName = prefs.getHijoDisplayName(number);

		// When name and display name match, only the first view shows, and an empty name becomes
		// the unnamed placeholder in parentheses. For example, name Tab with display Tab shows Tab
		// alone, while name Tab with display Kid shows Kid in the first view and Tab in the
		// second.
		if (deviceName.equals(dispName)) {
			if (deviceName.equals("")) {
				dispName = "(" + context.getString(R.string.unnamed) + ")";
				holder.numberView.setText(dispName);
			}
			else holder.numberView.setText(deviceName);
			holder.nameView.setVisibility(View.GONE);
		}
		else {
			holder.numberView.setText(dispName);
			holder.nameView.setText(deviceName);
			holder.nameView.setVisibility(View.VISIBLE);
		}

		// Compared case-insensitively with DeviceRepository.SELECTED. Both branches set every
		// color and the activated flag, so a recycled row never keeps the previous row's state.
		if (number.equalsIgnoreCase(DeviceRepository.SELECTED)) {
			holder.numberView.setTextColor(parent.getContext().getResources().getColor(R.color.colorItemOn));
			holder.nameView.setTextColor(parent.getContext().getResources().getColor(R.color.colorItemOn));
			DrawableCompat.setTint(imgView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
			convertView.setActivated(true);
		}
		else {
			holder.numberView.setTextColor(parent.getContext().getResources().getColor(R.color.colorItemOff));
			holder.nameView.setTextColor(parent.getContext().getResources().getColor(R.color.colorItemOff));
			DrawableCompat.setTint(imgView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOff));
			convertView.setActivated(false);
		}

		return convertView;
	}

	/**
	 * Caches the two text views of a row.
	 */
	private static class PhoneViewHolder {
		CheckedTextView numberView;
		CheckedTextView nameView;
	}
}
