/*
 * Turns each MainOption into a list row or a grid cell, chosen by layoutMode, and reuses recycled
 * views through a ViewHolder kept in the view's tag. getView first decides whether a recycled view
 * can be kept, inflates a new one if not, then fills in the icon, name and description. In list
 * mode it also restores the row's inflated defaults and then applies per-option styling. That
 * styling is a highlight for a fixed set of menu titles and an orange "done" look for action 11.
 */
package app.attrs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.R;
import com.pelrelio.parent.component.AdjustTextView;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MainOption> {

    /**
     * Holds the child views found once at inflation and the enabled state the view was inflated
     * for. In list mode it also holds the background, check mark and checked state as inflated, so
     * a reused row can be reset before restyling. List mode sets checkedText and leaves adjustText
     * null; grid mode does the opposite, and getView branches on which one is non-null.
     */
    private static class ViewHolder {
        CheckedTextView checkedText;
        AdjustTextView adjustText;
        TextView description;
        ImageView icon;
        View root;
        boolean enabled;
        Drawable defaultBackground;
        Drawable defaultCheckMark;
        boolean defaultChecked;
    }

    /**
     * layoutMode 0 inflates list rows with a CheckedTextView; any other value inflates grid_item
     * cells.
     */
    private final int layoutMode,
        checkedIndex = 7,
        rootIndex = 8,
        iconIndex = 3,
        descriptionIndex = 4,
        nameIndex = 5,
        enabledIndex = 6,
        typeIndex = 1,
        zeroIndex = 0;


    /**
     * Resource id 0 is passed because getView inflates its own layouts and never calls the
     * superclass view creation.
     */
    public MenuAdapter(Context context, int _layoutMode, ArrayList<MainOption> vals) {
        super(context, 0, vals);

        this.layoutMode = _layoutMode;

    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Get the data item for this position
        MainOption option = getItem(position);
        SparseBooleanArray views = new SparseBooleanArray();
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder = null; // view lookup cache stored in tag

        // A recycled view always carries the ViewHolder set when it was inflated below.
        if(convertView != null) {
            viewHolder = (ViewHolder)convertView.getTag();
            // In list mode, enabled and disabled rows use different layouts (option_item_checked
            // vs option_item), so a view inflated for the other state is dropped and a fresh one
            // is inflated.
            if (viewHolder.enabled != option.getEnabled()) {
                convertView = null;
                viewHolder = null;
            }
        }

        if (convertView == null) {
            if (this.layoutMode == 0) {
                if (option.getEnabled())
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.option_item_checked, parent, false);
                else
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.option_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.checkedText = convertView.findViewById(R.id.optionText);
                viewHolder.description = convertView.findViewById(R.id.etDescription);
                viewHolder.icon = convertView.findViewById(R.id.optionIcon);
                viewHolder.root = convertView;
                // These defaults are captured once per inflated row, so every later reuse can
                // reset to the same starting look.
                viewHolder.defaultBackground = convertView.getBackground();
                viewHolder.defaultCheckMark = viewHolder.checkedText.getCheckMarkDrawable();
                viewHolder.defaultChecked = viewHolder.checkedText.isChecked();
                viewHolder.enabled = option.getEnabled();
                convertView.setTag(viewHolder);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.adjustText = (AdjustTextView) convertView.findViewById(R.id.optionText);
                viewHolder.description = convertView.findViewById(R.id.etDescription);
                viewHolder.icon = convertView.findViewById(R.id.optionIcon);
                // In grid mode root is the inner grid_item_layout child, not the inflated view
                // itself.
                viewHolder.root = convertView.findViewById(R.id.grid_item_layout);
                viewHolder.enabled = option.getEnabled();
                convertView.setTag(viewHolder);
            }
        }

        // Populate the data into the template view using the data object
        viewHolder.icon.setImageResource(option.getImg());
        // Records the image resource id in the icon's tag next to the image; action 11 below
        // rewrites both together so they stay matched.
        viewHolder.icon.setTag(R.id.id_bp_tag_id, option.getImg());
        // A drawable supplied by the option replaces the resource image just set, while the tag
        // keeps the resource id.
        if (option.getDrawable() != null) {
            viewHolder.icon.setImageDrawable(option.getDrawable());
        }


        // The tint is applied to whichever drawable the icon now shows: colorMainTitle when
        // enabled, grisLetras when disabled.
        DrawableCompat.setTint(viewHolder.icon.getDrawable(), ContextCompat.getColor(parent.getContext(), option.getEnabled() ? R.color.colorMainTitle : R.color.grisLetras));

        // Only the text view that exists for the current layout mode receives the name.
        if (viewHolder.checkedText != null)
            viewHolder.checkedText.setText(option.getNombre());
        if (viewHolder.adjustText != null)
            viewHolder.adjustText.setText(option.getNombre());

        String description = option.getDescription();
        // The description is hidden when empty or identical to the name, e.g. name "Help" with
        // description "Help" gives GONE. Visibility is set on both branches because a recycled
        // view may still show the previous item's state.
        if ((description.equals("")) || (description.equals(option.getNombre()))) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setText(description);
            viewHolder.description.setVisibility(View.VISIBLE);
        }

        // All styling in this block is for list mode only.
        if (viewHolder.checkedText != null) {
            int color = R.color.colorMainTitle;
            if (!(option.getEnabled()))
                color = R.color.grisLetrasEnable;
            viewHolder.checkedText.setTextColor( ContextCompat.getColor(parent.getContext(), color) );
            convertView.setBackground(viewHolder.defaultBackground);
            viewHolder.checkedText.setCheckMarkDrawable(viewHolder.defaultCheckMark);
            viewHolder.checkedText.setChecked(viewHolder.defaultChecked);
            // Matches by localized title text, so a renamed string resource stops the match.
            // Recycled views are first restored to the background and check state they were
            // inflated with.
            if (option.getNombre().equals(this.getContext().getString(R.string.about_menu))) {
                // About, support and legal rows get the beige ripple and the done check mark,
                // shown checked.
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(true);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            if (option.getNombre().equals(this.getContext().getString(R.string.help_title))) {
                // Help, training and phone rows get the same beige look and check mark but
                // unchecked.
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            if (option.getNombre().equals(this.getContext().getString(R.string.training_title))) {
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            if (option.getNombre().equals(this.getContext().getString(R.string.support_menu))) {
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(true);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            if (option.getNombre().equals(this.getContext().getString(R.string.legal_title))) {
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(true);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            if (option.getNombre().equals(this.getContext().getString(R.string.phone_menu))) {
                convertView.setBackgroundResource(R.drawable.ripple_beige);
                viewHolder.checkedText.setChecked(false);
                viewHolder.checkedText.setCheckMarkDrawable(R.drawable.ic_done_black_24dp);
            }
            // Checked last, so for action 11 the orange ripple replaces any beige title highlight.
            // The icon and its tag are also switched to the done drawable, and the text takes the
            // accent color over the earlier enabled/disabled color.
            if (option.getAccion() == 11 ) {
                convertView.setBackgroundResource(R.drawable.ripple_orange);
                viewHolder.icon.setImageResource(R.drawable.ic_done_black_24dp);
                viewHolder.icon.setTag(R.id.id_bp_tag_id, R.drawable.ic_done_black_24dp);
                viewHolder.checkedText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorAccentHard));
            }
        }

        // The returned view is either the kept recycled view or the newly inflated one.
        return convertView;
    }

    /**
     * Declares two view types; getView still compares each recycled view's enabled flag itself
     * before reusing it.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
