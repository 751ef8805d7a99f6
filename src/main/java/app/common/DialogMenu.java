/*
 * Shows a list of menu items in a dialog with a transparent window background and reports the
 * chosen item's id and tag through ItemCallback. Before showing, show marks the item just before
 * each run of header items as disabled. The adapter then reads those flags to give header,
 * disabled and plain rows their own view type and margins. Tapping an item with id -1 does
 * nothing. Tapping any other item dismisses the dialog and reports it, and cancelling reports id
 * -1 with an empty tag.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.component.AdjustTextView;

import java.util.ArrayList;

public class DialogMenu {
    private final AppCompatActivity activity;

    public DialogMenu(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * One menu entry. An id of -1 makes the entry ignore taps, and header entries get a start
     * margin. The disabled flag is normally set by show rather than by callers.
     */
    public static class MenuItem2 {
        int id;
        String label, tag;
        boolean header, disabled;

        public MenuItem2(int id, boolean header, String label) {
            this.id = id;
            this.label = label;
            this.header = header;
            this.tag = "";
            this.disabled = false;
        }

        /**
         * Leaves disabled at its default false, the same as the three-argument form.
         */
        public MenuItem2(int id, boolean header, String label, String tag) {
            this.id = id;
            this.label = label;
            this.header = header;
            this.tag = tag;
        }
    }

    private static class ViewHolder {
        AdjustTextView textView;
        View rowView;
    }

    private class DialogMenuAdapter extends ArrayAdapter<MenuItem2> {
        public DialogMenuAdapter(Context context, ArrayList<MenuItem2> users) {
            super(context, 0, users);
        }

        /**
         * Header, disabled and plain rows are separate view types, so a recycled view only carries
         * layout params set for an item of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            MenuItem2 menuItem = getItem(position);
            // A header wins over disabled. With headers at indexes 0 and 1, show marks item 0
            // disabled, yet it is still laid out as a header.
            return menuItem.header ? 1 : (menuItem.disabled ? 2 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 menuItem = getItem(position);
            SparseBooleanArray checkedItems = new SparseBooleanArray();
            ViewHolder viewHolder;

            // Margins are applied only when a row is inflated. Headers get a start margin
            // converted through DialogUtils.dpToPx, disabled rows get zero margins and a disabled
            // row view, and plain rows keep the inflated layout's own params.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_menu_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.row_text);

                if (menuItem.header) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMarginStart(DialogUtils.dpToPx(convertView.getContext().getResources().getDimension(R.dimen.drawer_content_margin), convertView.getContext()));
                    viewHolder.textView.setLayoutParams(params);
                } else if (menuItem.disabled) {
                    convertView.setEnabled(false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    viewHolder.textView.setLayoutParams(params);
                }

                viewHolder.rowView = convertView;

                // Store the holder with the view.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TextView textView = viewHolder.textView;

            // The label is set on every call, new or recycled, so a reused view never keeps the
            // previous item's text.
            if (textView != null)
                textView.setText(menuItem.label);


            return convertView;
        }
    }

    public void show(final ArrayList<MenuItem2> menu, final ItemCallback callback) {
        try {
            // The item right before each run of header items is shown as a disabled title.
            int counter = 0;
            // counter holds the index of the first header in the current run, or 0 outside a run.
            // Example: plain, plain, header, header, plain, header marks index 1, before the run
            // at 2 and 3, and index 4, before the header at 5. The flags are written into the
            // caller's items and stay set if the same list is shown again.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.get(i).header) {
                    // A header at index 0 has no item before it, so nothing is marked for it.
                    if (counter == 0 && i > 0) {
                        counter = i;
                        menu.get(counter - 1).disabled = true;
                    }
                } else
                    counter = 0;
            }

            final Dialog dialog = new Dialog(activity);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_menu);

            ListView listView = dialog.findViewById(R.id.list);
            // The adapter shares this list, so getItemViewType sees the disabled flags set above.
            listView.setAdapter(new DialogMenuAdapter(this.activity, menu));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    MenuItem2 menuItem = menu.get(position);

                    // An item with id -1 keeps the dialog open and reports nothing. The same value
                    // is sent on cancel, so it can't serve as a selectable id.
                    if (menuItem.id != -1) {
                        dialog.dismiss();
                        callback.onItemSelected(menuItem.id, menuItem.tag);
                    }
                } catch (Exception ignored) {
                }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            // Back press or an outside touch reports (-1, "") as if a choice were made. A
            // selection dismisses rather than cancels, so it does not reach this listener.
            dialog.setOnCancelListener(dialog1 -> callback.onItemSelected(-1, ""));

            dialog.show();
        } catch (Exception e) {
            // A failure while building the dialog is only logged, and the callback is not invoked.
            Log.e("DialogMenu", e.toString());
        }
    }

    public interface ItemCallback {
        void onItemSelected(int id, String tag);
    }
}
