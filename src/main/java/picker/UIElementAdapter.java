/*
 * Renders rows for a list of UI elements, choosing one of several row layouts by a single view
 * type that applies to every row. Each element supplies a name, an icon resource through getOrder,
 * an optional drawable, and a level that drives the row's checked, activated or tint state. What
 * each level means differs by view type. Icons are tinted with the on color unless they are listed
 * in checkedIconIds, and some row kinds keep holders in the view tag so recycled rows skip
 * lookups.
 */
package picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;

import java.util.ArrayList;

import app.attrs.InterfacePrefs;

public class UIElementAdapter extends ArrayAdapter<UIElement> {

	/**
	 * Chooses the layout for all rows by matching the constants below and the literals 1, 10, 11
	 * and 13 in getView. Any unmatched value, including 2, 5 and 8, falls to the checked-icon
	 * branch.
	 */
	private int viewType = 0;
	private final int typeIconCheck = 7;
	private final int typeIconToggle = 8;
	private final int typeSwitch = 2;
	private final int typeImageText = 3;
	private final int typeImageTextButton = 4;
	private final int typeCheckedText = 5;
	private final int typeCheckable = 6;
	private final int typeSimple = 1;
	private final int typeHeader = 0;

	/**
	 * A list of boxed Integer values. contains(item.getOrder()) autoboxes the int and compares by
	 * value.
	 */
	private final ArrayList<Integer> checkedIconIds;

	public UIElementAdapter(Context context, ArrayList<UIElement> objects, int resource) {
		super(context, 0, objects);
		// The resource argument is stored as the view type, not used as a layout id.
		setViewType(resource);
		// Icons whose ids are in this list skip the DrawableCompat.setTint call in the icon-check and
		// default branches.
		checkedIconIds = new ArrayList<>();
		checkedIconIds.add(R.drawable.ic_mode_restricted);
		checkedIconIds.add(2131231200);
		checkedIconIds.add(2131231294);
		checkedIconIds.add(R.drawable.ic_mode_manual);
		checkedIconIds.add(2131230859);
		checkedIconIds.add(2131231392);
		checkedIconIds.add(2131231395);
		checkedIconIds.add(2131231387);
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	@Override
	public int getViewTypeCount() { return 2; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		UIElement item = getItem(position);

		// Created empty on each call, so every lookup in it returns false.
		SparseBooleanArray checkedItems = new SparseBooleanArray();

		if (getViewType() == typeHeader) {
			// convertView is reused as is. This fits only while the view type stays unchanged
			// after rows exist, since each type inflates a different layout.
			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_header, parent, false);

			ImageView imageView =  (ImageView) rowView.findViewById(R.id.imgView);
			// getOrder is used as a drawable resource id and is also stored under tag_opt.
			imageView.setImageResource(item.getOrder());
			imageView.setTag(R.id.tag_opt, item.getOrder());
			TextView textView = (TextView) rowView.findViewById(R.id.txtViewOpt);
			textView.setText(item.getName());
			textView.setTextColor(parent.getContext().getResources().getColor(R.color.colorRowText));
			DrawableCompat.setTint(imageView.getDrawable(),ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
		}
		else if (getViewType() == 1) {
		
			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_switch, parent, false);

			ImageView imageView =  (ImageView) rowView.findViewById(R.id.imgView);
			imageView.setImageResource(item.getOrder());
			imageView.setTag(R.id.tag_opt, item.getOrder());

			Switch switchOPt = (Switch) rowView.findViewById(R.id.swOpt);
			switchOPt.setText(item.getName());
			switchOPt.setTextColor(parent.getContext().getResources().getColor(R.color.colorRowText));
			DrawableCompat.setTint(imageView.getDrawable(),ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));

			// The switch is on only for level 7. Every other level turns it off, which also resets
			// recycled rows.
			boolean isActive = item.getLevel() == 7;
			switchOPt.setChecked(isActive);
		}
		else if (getViewType() == typeImageText) {

			TextRowHolder holder;

			if (convertView == null) {
				holder = new TextRowHolder();
				holder.rootView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_image_text, parent, false);
				holder.label = (TextView) holder.rootView.findViewById(R.id.txtLab);
				holder.rootView.setTag(holder);
			} else {
				holder = (TextRowHolder) convertView.getTag();
			}

			String label = item.getName();
			holder.label.setText(label);

			ImageView imageView = (ImageView) holder.rootView.findViewById(R.id.imgTitReceptor);
			Resources res = parent.getContext().getApplicationContext().getResources();
			Drawable imgIcon = res.getDrawable(item.getOrder());
			// Activation starts false from the empty array. Level 10 then forces it on and level 9
			// off, and any other level leaves it off. For example, level 10 gives an activated
			// row.
			holder.rootView.setActivated(checkedItems.get(position));
			if (item.getLevel() == 10) {
				holder.rootView.setActivated(true);
			} else if (item.getLevel() == 9) {
				holder.rootView.setActivated(false);
			}
			imageView.setImageDrawable(imgIcon);
			// Icon, label and row all take the element's enabled state.
			imageView.setEnabled(item.isEnabled());
			holder.label.setEnabled(item.isEnabled());
			holder.rootView.setEnabled(item.isEnabled());
			rowView = holder.rootView;
		}
		else if (getViewType() == typeImageTextButton) {

			// Uses the same layout and steps as the image-text branch, plus an on-color tint on
			// the icon.
			TextRowHolder holder;

			if (convertView == null) {
				holder = new TextRowHolder();
				holder.rootView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_image_text, parent, false);
				holder.label = (TextView) holder.rootView.findViewById(R.id.txtLab);
				holder.rootView.setTag(holder);
			} else {
				holder = (TextRowHolder) convertView.getTag();
			}

			String label = item.getName();
			holder.label.setText(label);

			ImageView imageView = (ImageView) holder.rootView.findViewById(R.id.imgTitReceptor);
			Resources res = parent.getContext().getApplicationContext().getResources();
			Drawable imgIcon = res.getDrawable(item.getOrder());
			holder.rootView.setActivated(checkedItems.get(position));
			if (item.getLevel() == 10) {
				holder.rootView.setActivated(true);
			} else if (item.getLevel() == 9) {
				holder.rootView.setActivated(false);
			}
			imageView.setImageDrawable(imgIcon);
			imageView.setEnabled(item.isEnabled());
			DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
			holder.label.setEnabled(item.isEnabled());
			holder.rootView.setEnabled(item.isEnabled());
			rowView = holder.rootView;
		}
		else if (getViewType() == typeCheckable) {

			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_checkable, parent, false);

			CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.txtViewOpt);
			checkedTextView.setText(item.getName());
			checkedTextView.setTextColor(parent.getContext().getResources().getColor(R.color.colorRowText));

			// Level 6 unchecks and level 5 checks. Other levels keep whatever check state a
			// recycled row had.
			if (item.getLevel() == 6) {
				checkedTextView.setChecked(false);
			} else if (item.getLevel() == 5) {
				checkedTextView.setChecked(true);
			}
		}
		else if (getViewType() == typeIconCheck) {
		
			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_icon_check, parent, false);

			ImageView imageView =  (ImageView) rowView.findViewById(R.id.imgCheck);
			imageView.setImageResource(item.getOrder());
			imageView.setTag(R.id.tag_opt, item.getOrder());

			// The tint goes onto the resource icon. A custom drawable from getIcon replaces it
			// afterwards and is not tinted here.
			if (!checkedIconIds.contains(item.getOrder())) {
				DrawableCompat.setTint(imageView.getDrawable(),ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
			}
			if (item.getIcon() != null) {
				imageView.setImageDrawable(item.getIcon());
			}

			CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.txtViewOpt);
			checkedTextView.setText(item.getName());

			if (item.getLevel() == 6) {
				checkedTextView.setChecked(false);
			}
			else if (item.getLevel() == 5) {
				checkedTextView.setChecked(true);
			}
		}
		else if (getViewType() == 10) {

			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_state, parent, false);

			ImageView imageView =  (ImageView) rowView.findViewById(R.id.imgTitReceptor);
			imageView.setImageResource(item.getOrder());
			imageView.setTag(R.id.tag_opt, item.getOrder());

			checkedIconIds.contains(item.getOrder());

			TextView checkedTextView = (TextView) rowView.findViewById(R.id.txtLab);
			checkedTextView.setText(item.getName());
			checkedTextView.setTextColor(parent.getContext().getResources().getColor(R.color.colorRowText));

			InterfacePrefs.getInstance(getContext());
			// With a nonzero visibility, level 0 is active and level 1 inactive, and with
			// visibility 0 the mapping flips. For example, visibility 0 with level 1 gives an
			// activated row with the on tint. Other levels set neither state nor tint.
			if (item.visibility != 0) {
				if (item.getLevel() == 0) {
					rowView.setActivated(true);
					DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
				} else if (item.getLevel() == 1) {
					rowView.setActivated(false);
					DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorStateOff));
				}
			}
			else {
				if (item.getLevel() == 1) {
					rowView.setActivated(true);
					DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
				} else if (item.getLevel() == 0) {
					rowView.setActivated(false);
					DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorStateOff));
				}
			}
		}
		else if (getViewType() == 11) {

			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_checked_plain, parent, false);

			// Only the text is set here, and the check state is not touched.
			CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.txtViewOpt);
			checkedTextView.setText(item.getName());
		}
		else if (getViewType() == 13) {

			if (convertView != null) { rowView = convertView; }
			else rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_checked_background, parent, false);

			CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(R.id.txtViewOpt);
			checkedTextView.setText(item.getName());

			// Level 6 gives the unchecked ripple and level 5 the checked one. Other levels keep
			// the recycled row's background and check state.
			if (item.getLevel() == 6) {
				checkedTextView.setChecked(false);
				rowView.setBackgroundResource(R.drawable.ripple_unchecked);
			}
			else if (item.getLevel() == 5) {
				checkedTextView.setChecked(true);
				rowView.setBackgroundResource(R.drawable.ripple_checked);
			}
		}
		else {

			CheckedRowHolder holder;

			// The default background and check mark are captured from a freshly inflated row so
			// later binds can restore them.
			if (convertView == null) {
				rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_element_checked_icon, parent, false);
				holder = new CheckedRowHolder();
				holder.checkedLabel = (CheckedTextView) rowView.findViewById(R.id.txtViewOpt);
				holder.defaultBackground = rowView.getBackground();
				holder.defaultCheckMark = holder.checkedLabel.getCheckMarkDrawable();
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (CheckedRowHolder) convertView.getTag();
			}

			ImageView imageView = (ImageView) rowView.findViewById(R.id.imgView);
			imageView.setImageResource(item.getOrder());
			imageView.setTag(R.id.tag_opt, item.getOrder());

			if (item.getIcon() != null) {
				imageView.setImageDrawable(item.getIcon());
			}

			if (!checkedIconIds.contains(item.getOrder())) {
				DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(parent.getContext(), R.color.colorItemOn));
			}
			holder.checkedLabel.setText(item.getName());
			holder.checkedLabel.setTextColor(parent.getContext().getResources().getColor(R.color.colorRowText));

			// Restoring the defaults first undoes any beige or orange background, or done check
			// mark, that a recycled row carries from another element.
			rowView.setBackground(holder.defaultBackground);
			holder.checkedLabel.setCheckMarkDrawable(holder.defaultCheckMark);
			// Names are matched against localized strings, so the matches follow the current
			// locale. The schedules row also gets an unchecked state and a done check mark.
			if (item.getName().equals(getContext().getString(R.string.title_internet))) {
				rowView.setBackgroundResource(R.drawable.ripple_beige);
			}
			if (item.getName().equals(getContext().getString(R.string.title_schedules))) {
				rowView.setBackgroundResource(R.drawable.ripple_beige);
				holder.checkedLabel.setChecked(false);
				holder.checkedLabel.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
			}
			if (item.getName().equals(getContext().getString(R.string.title_reports))) {
				rowView.setBackgroundResource(R.drawable.ripple_beige);
			}
			if (item.getName().equals(getContext().getString(R.string.title_location))) {
				rowView.setBackgroundResource(R.drawable.ripple_beige);
			}

			// Level 11 overrides the steps above with an orange ripple, a done icon in place of
			// the element icon, and the accent text color.
			if (item.getLevel() == 11) {
				rowView.setBackgroundResource(R.drawable.ripple_orange);
				imageView.setImageResource(R.drawable.ic_done_black_24dp);
				imageView.setTag(R.id.tag_opt, R.drawable.ic_done_black_24dp);
				holder.checkedLabel.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.colorAccentHard));
			}
		}

		return rowView;
	}

	/**
	 * Holds the row root and label for image-text rows. The icon view is still found on each bind.
	 */
	private static class TextRowHolder {
		View rootView;
		TextView label;
	}

	/**
	 * Holds the label together with the background and check mark the layout was inflated with.
	 */
	private static class CheckedRowHolder {
		CheckedTextView checkedLabel;
		Drawable defaultBackground;
		Drawable defaultCheckMark;
	}
}
