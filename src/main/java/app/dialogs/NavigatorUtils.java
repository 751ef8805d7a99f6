/*
 * Builds the modal dialogs through which a user picks preset categories, or types category names
 * and URLs, to add to one or two BlockedUrlStore lists; it also builds the default category list
 * and turns multi-line URL input into one pipe-joined entry. Each show method loads a layout,
 * wires the accept and cancel listeners and shows the dialog. The accept path checks the input
 * against the store and passes the result to a CategoryActionCallback method (addEntries,
 * saveMarker or applyCategories), handing over the dialog or the activity as well. In three of the
 * text dialogs, rejected input opens a new copy of the same dialog with a warning toast, and then
 * the current one is dismissed. The show methods and their listeners catch and drop exceptions, so
 * a failure shows nothing to the user.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.attrs.AppConfig;
import app.attrs.InterfacePrefs;
import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;
import com.pelrelio.parent.internetperms.CategoriesItem;
import com.pelrelio.parent.internetperms.MarkersItem;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.LocalizedLabel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds only static methods and keeps no fields, so each dialog's state lives in the locals and
 * final parameters captured by its listeners.
 */
public class NavigatorUtils {

    /**
     * Lists the settings categories that are in neither store as a multi-choice list, and sends
     * the names the user ticks to addEntries with code 1 and both stores. Two parallel lists share
     * indexes: row i in arrayList is the display row for label i in arrayList2. Both click
     * handlers depend on that match, so both lists must be filled together and in the same order.
     */
    public static void showCategoriesDialog(Activity activity, final String str, BlockedUrlStore blockedUrlStore, BlockedUrlStore blockedUrlStore2, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            // A ColorDrawable with colour 0 is fully transparent, so only the layout's own
            // background shows around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Android needs requestWindowFeature to be called before setContentView, so these two
            // calls cannot swap places.
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.category_markers_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
            InterfacePrefs interfacePreferenceHelper = InterfacePrefs.getInstance(activity);
            // Display rows fed to the adapter. The click handlers change each row's level in
            // place, and that level is the only record of whether the row is selected.
            final ArrayList<UIElement> arrayList = new ArrayList<>();
            // Labels kept at the same index as their rows, so the accept handler can turn a
            // selected row back into its category name.
            final ArrayList<LocalizedLabel> arrayList2 = new ArrayList<>();
            ArrayList<LocalizedLabel> arrayList3 = interfacePreferenceHelper.getSettingsCategories();
            Iterator<LocalizedLabel> it = arrayList3.iterator();
            while (it.hasNext()) {
                LocalizedLabel next = (LocalizedLabel) it.next();
                String displayTitle = next.getDisplayTitle();
                String str2 = next.name;
                // only categories not already present in either store are offered
                if (!FamilySync.containsInEither(str2, blockedUrlStore, blockedUrlStore2)) {
                    // Every row starts at level 6. The click handler reads 6 as unticked and 5 as
                    // ticked, and the accept handler collects only rows at level 5.
                    arrayList.add(new UIElement(displayTitle, 4, 6));
                    arrayList2.add(next);
                }
            }
            final Button button = (Button) dialog.findViewById(R.id.acceptbutton);
            // The accept button starts in the inactive style, and the click handler below updates
            // it on each tap.
            button.setBackgroundResource(R.drawable.boton_informacion_desactivo);
            button.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
            final MarkersAdapter markersAdapter = new MarkersAdapter(activity, arrayList, 4);
            ListView listView = dialog.findViewById(R.id.markers);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Final copies of the two store parameters, so the accept listener can capture them.
            final BlockedUrlStore urlStore = blockedUrlStore;
            final BlockedUrlStore urlStore2 = blockedUrlStore2;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    try {
                        UIElement item = (UIElement) arrayList.get(i);
                        // Each tap flips the row between 6 and 5. For example, tapping the same
                        // row twice moves it from 6 to 5 and back to 6.
                        if (item.getLevel() == 6) {
                            item.setLevel(5);
                        } else {
                            item.setLevel(6);
                        }
                        // Looks for any row now at level 5 and stops at the first one found, so z
                        // is true exactly when at least one row is ticked.
                        Iterator it = arrayList.iterator();
                        boolean z = false;
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            if (((UIElement) it.next()).getLevel() == 5) {
                                z = true;
                                break;
                            }
                        }
                        // The enabled state and the active or inactive style both follow z.
                        // Unticking the last ticked row therefore greys the accept button out
                        // again.
                        button.setEnabled(z);
                        if (z) {
                            button.setBackgroundResource(R.drawable.boton_informacion_activado);
                            button.setTextColor(activity.getResources().getColor(android.R.color.white));
                        } else {
                            button.setBackgroundResource(R.drawable.boton_informacion_desactivo);
                            button.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
                        }
                        // The adapter draws rows from their levels, so it has to be told to redraw
                        // after a level changes.
                        markersAdapter.notifyDataSetInvalidated();
                    } catch (Exception e) {
                    }
                }
            });
            listView.setAdapter(markersAdapter);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.marker_info_category);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        ArrayList<String> selected = new ArrayList<>();
                        // Walks the rows in list order and uses the same index i to read the name
                        // from the parallel label list. With three rows where only the second is
                        // ticked, the result is the one name at index 1.
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (((UIElement) arrayList.get(i)).getLevel() == 5) {
                                selected.add(((LocalizedLabel) arrayList2.get(i)).name);
                            }
                        }
                        // The callback gets the still-open dialog and is called before dismiss, so
                        // it can use the dialog while handling the entries.
                        categoryActionCallback.addEntries(dialog, str, 1, urlStore, urlStore2, selected);
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            ((Button) dialog.findViewById(R.id.cancelbutton)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            // Refreshes the list once before the dialog is shown so the initial levels are drawn.
            markersAdapter.notifyDataSetInvalidated();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for one category name to add with code 1. The name is checked only against the first
     * store, and the second store is just passed on to the callback. Accept lowercases and trims
     * the text, then rejects it if it is empty, contains a space or is already in the first store.
     * For example, "  News " becomes "news" and is accepted if the store lacks it, while "social
     * media" is rejected.
     */
    public static void showAllowCategoryDialog(Activity activity, final String str, final BlockedUrlStore blockedUrlStore, final BlockedUrlStore blockedUrlStore2, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.button_custom_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.allow_this_category);
            final EditText editText = dialog.findViewById(R.id.newlabel);
            final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean z;
                        // The text is lowercased before trimming and before the containment check,
                        // so the store is checked with the lowercase form.
                        String lowerCase = editText.getText().toString().toLowerCase();
                        String trim = lowerCase.trim();
                        if (trim.equals("")) {
                            z = false;
                        } else {
                            z = true;
                        }
                        if (trim.contains(" ")) {
                            z = false;
                        }
                        // The store is checked only when the text passed the empty and space
                        // tests, so invalid text never reaches the store.
                        if (z) {
                            z = !blockedUrlStore.contains(trim);
                        }
                        if (z) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(trim.toLowerCase());
                            categoryActionCallback.addEntries(dialog, str, 1, blockedUrlStore, blockedUrlStore2, arrayList);
                        } else {
                            // invalid or repeated entry: reopen the dialog and warn
                            NavigatorUtils.showAllowCategoryDialog(activity, str, blockedUrlStore, blockedUrlStore2, categoryActionCallback);
                            // A duration of 0 is Toast.LENGTH_SHORT. The toast is created after
                            // the new dialog has been opened.
                            Toast.makeText(activity, activity.getString(R.string.repeated_category_warning), 0).show();
                        }
                        // Runs on both paths. On rejection the replacement dialog is already
                        // showing, so only the old one closes, and the typed text does not carry
                        // over.
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Enables accept only when the raw text is not empty and is not in the first
                // store. This check uses the untrimmed text in its typed case, so "News" can
                // enable the button while the accept handler tests "news".
                public void afterTextChanged(Editable editable) {
                    try {
                        String obj = editable.toString();
                        boolean z = false;
                        // For empty text z ends up false, since the negated comparison is false in
                        // that branch.
                        if (obj.equals("")) {
                            z = !obj.equals("");
                        } else if (!blockedUrlStore.contains(obj)) {
                            z = true;
                        }
                        imageButton.setEnabled(z);
                    } catch (Exception ignored) {}
                }
            });
            ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
            // Both image buttons get the pl_green tint. DrawableCompat applies the tint on older
            // platform versions too.
            DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            imageButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows or skips a description editor for a marker, depending on i and on whether the marker
     * already has a description. When i is 110, the editor opens filled with the current
     * description. Otherwise, an empty description opens the editor, and a non-empty one is saved
     * at once with no dialog. Each save builds a new MarkersItem with the same URL, the chosen
     * description and the values 5 and 2, and passes the activity, str, 5 and i to saveMarker.
     */
    public static void showMarkerDescriptionDialog(Activity activity, final String str, final MarkersItem markersItem, final int i, final CategoryActionCallback categoryActionCallback) {
        try {
            if (i == 110) {
                // Each branch builds its own dialog and listeners, so a change to one branch has
                // to be made in the other as well.
                final Dialog dialog = new Dialog(activity);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView((int) R.layout.button_custom_dialog);
                ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
                ((TextView) dialog.findViewById(R.id.title)).setText(activity.getString(R.string.marker_info_edit, new Object[]{markersItem.getUrl(), AppConfig.getAppLabel(activity)}));
                final EditText editText = dialog.findViewById(R.id.newlabel);
                // Starts the editor with the stored description so the user edits it rather than
                // retyping it.
                editText.setText(markersItem.getDescrip());
                final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // Text that is blank after trimming saves nothing, but the dialog
                            // still closes. For example, entering "   " discards the edit.
                            if (editText.getText().toString().trim().length() > 0) {
                                categoryActionCallback.saveMarker(activity, str, 5, i, new MarkersItem(markersItem.getUrl(), editText.getText().toString().trim(), 5, 2));
                            }
                            dialog.dismiss();
                        } catch (Exception ex) {}
                    }
                });
                ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
                DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
                DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
                imageButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {}
                    }
                });
                dialog.show();
            } else if (markersItem.getDescrip().equalsIgnoreCase("")) {
                final Dialog dialog2 = new Dialog(activity);
                dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog2.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
                dialog2.setCancelable(true);
                dialog2.setContentView((int) R.layout.button_custom_dialog);
                ((TextView) dialog2.findViewById(R.id.titleinfo)).setVisibility(8);
                ((TextView) dialog2.findViewById(R.id.title)).setText(activity.getString(R.string.marker_info_edit, new Object[]{markersItem.getUrl(), AppConfig.getAppLabel(activity)}));
                final EditText editText2 = dialog2.findViewById(R.id.newlabel);
                // When i is 100 the editor starts blank; any other value fills it from the
                // description.
                if (i == 100) {
                    editText2.setText("");
                } else {
                    editText2.setText(markersItem.getDescrip());
                }
                final ImageButton imageButton3 = dialog2.findViewById(R.id.acceptbutton);
                imageButton3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // Uses the same trim-and-length rule as the first branch, so blank
                            // input closes the dialog without a save.
                            if (editText2.getText().toString().trim().length() > 0) {
                                categoryActionCallback.saveMarker(activity, str, 5, i, new MarkersItem(markersItem.getUrl(), editText2.getText().toString().trim(), 5, 2));
                            }
                            dialog2.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
                ImageButton imageButton4 = dialog2.findViewById(R.id.cancelbutton);
                DrawableCompat.setTint(imageButton3.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
                DrawableCompat.setTint(imageButton4.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
                imageButton4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            dialog2.dismiss();
                        } catch (Exception ex) {}
                    }
                });
                dialog2.show();
            } else {
                // description already present: save directly without asking
                categoryActionCallback.saveMarker(activity, str, 5, i, new MarkersItem(markersItem.getUrl(), markersItem.getDescrip(), 5, 2));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for one category name and adds it with code 0 and a null second store. The input rules
     * match the allow-category dialog: lowercase, trim, reject empty text, any space or an entry
     * already in the store.
     */
    public static void showBlockCategoryDialog(Activity activity, final String str, final BlockedUrlStore blockedUrlStore, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.button_custom_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.block_this_category);
            final EditText editText = dialog.findViewById(R.id.newlabel);
            final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean z;
                        String lowerCase = editText.getText().toString().toLowerCase();
                        String trim = lowerCase.trim();
                        if (trim.equals("")) {
                            z = false;
                        } else {
                            z = true;
                        }
                        if (trim.contains(" ")) {
                            z = false;
                        }
                        if (z) {
                            // Only the single given store is checked, because this dialog passes
                            // no second store.
                            z = !blockedUrlStore.contains(trim);
                        }
                        if (z) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(trim.toLowerCase());
                            // The callback receives null as the second store, so its handling of
                            // code 0 must accept that.
                            categoryActionCallback.addEntries(dialog, str, 0, blockedUrlStore, null, arrayList);
                        } else {
                            // invalid or repeated entry: reopen the dialog and warn
                            NavigatorUtils.showBlockCategoryDialog(activity, str, blockedUrlStore, categoryActionCallback);
                            Toast.makeText(activity, activity.getString(R.string.repeated_category_warning), 0).show();
                        }
                        // Runs after the reopen on the reject path, so the user ends up with the
                        // new dialog and an empty field.
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Same rule as the other text dialogs: raw text that is non-empty and absent from
                // the store enables accept.
                public void afterTextChanged(Editable editable) {
                    try {
                        String obj = editable.toString();
                        boolean z = false;
                        if (obj.equals("")) {
                            z = !obj.equals("");
                        } else if (!blockedUrlStore.contains(obj)) {
                            z = true;
                        }
                        imageButton.setEnabled(z);
                    } catch (Exception ignored) {}
                }
            });
            ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
            DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            imageButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for one or more URLs, one per line, and adds them as a single entry with code 3 and a
     * null second store. Accept rejects empty text and any text containing a space, then joins the
     * lines with "|" through joinLinesWithPipes. It also rejects the joined form if the store
     * already holds it. For example, "a.com" and "b.com" on two lines become "a.com|b.com".
     */
    public static void showBlockUrlDialog(Activity activity, final String str, final BlockedUrlStore blockedUrlStore, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.button_custom_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.block_this_url);
            final EditText editText = dialog.findViewById(R.id.newlabel);
            // Turns off single-line mode so Enter adds a newline, which is what lets several URLs
            // be typed one per line.
            editText.setSingleLine(false);
            editText.setImeOptions(1073741824);
            final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean z;
                        String obj = editText.getText().toString();
                        if (obj.equals("")) {
                            z = false;
                        } else {
                            z = true;
                        }
                        // The space test runs on the untrimmed text, so a stray trailing space
                        // rejects the input. Newlines are not spaces, so several lines still pass.
                        if (obj.contains(" ")) {
                            z = false;
                        }
                        if (z) {
                            // The joined form is what gets checked against the store and what is
                            // added.
                            obj = NavigatorUtils.joinLinesWithPipes(obj);
                            z = !blockedUrlStore.contains(obj);
                        }
                        if (z) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            // Lowercasing happens after the containment check, so "A.com" is
                            // checked as typed but stored as "a.com".
                            arrayList.add(obj.toLowerCase());
                            categoryActionCallback.addEntries(dialog, str, 3, blockedUrlStore, null, arrayList);
                        } else {
                            // invalid or repeated entry: reopen the dialog and warn
                            NavigatorUtils.showBlockUrlDialog(activity, str, blockedUrlStore, categoryActionCallback);
                            Toast.makeText(activity, activity.getString(R.string.repeated_category_warning), 0).show();
                        }
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Checks the raw multi-line text, not the pipe-joined form, so text typed over two
                // lines is never equal to a stored "a|b" entry here.
                public void afterTextChanged(Editable editable) {
                    try {
                        String obj = editable.toString();
                        boolean z = false;
                        if (obj.equals("")) {
                            z = !obj.equals("");
                        } else if (!blockedUrlStore.contains(obj)) {
                            z = true;
                        }
                        imageButton.setEnabled(z);
                    } catch (Exception ex) {}
                }
            });
            ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
            DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            imageButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {}
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks for one or more URLs and adds them with code 2 and a null second store. Unlike the
     * block-URL dialog, it trims the text instead of rejecting spaces, and when the input is
     * rejected it closes without reopening or showing a toast.
     */
    public static void showAllowUrlDialog(Activity activity, final String str, final BlockedUrlStore blockedUrlStore, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.button_custom_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setVisibility(8);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.allow_this_url);
            final EditText editText = dialog.findViewById(R.id.newlabel);
            editText.setSingleLine(false);
            editText.setImeOptions(1073741824);
            final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Trimming first means text made only of whitespace or newlines counts as
                        // empty and is dropped.
                        String trim = editText.getText().toString().trim();
                        boolean z = !trim.equals("");
                        if (z) {
                            // Spaces inside a line pass through joinLinesWithPipes unchanged, so
                            // "a.com b.com" is added as one value that contains a space.
                            trim = NavigatorUtils.joinLinesWithPipes(trim);
                            z = !blockedUrlStore.contains(trim);
                        }
                        if (z) {
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(trim.toLowerCase());
                            categoryActionCallback.addEntries(dialog, str, 2, blockedUrlStore, null, arrayList);
                        }
                        // Runs whether or not anything was added, so a duplicate simply closes the
                        // dialog.
                        dialog.dismiss();
                    } catch (Exception ignored) {}
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Enables accept by the same raw-text rule, so a value whose trimmed or joined
                // form is already stored can still enable the button and then be dropped on
                // accept.
                public void afterTextChanged(Editable editable) {
                    try {
                        String obj = editable.toString();
                        boolean z = false;
                        if (obj.equals("")) {
                            z = !obj.equals("");
                        } else if (!blockedUrlStore.contains(obj)) {
                            z = true;
                        }
                        imageButton.setEnabled(z);
                    } catch (Exception ex) {}
                }
            });
            ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
            DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            imageButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the user to confirm before applyCategories runs with the arguments exactly as given.
     * Nothing is typed, so the text field is hidden and the info line shows a warning text instead
     * of being hidden.
     */
    public static void showResetCustomizationsDialog(Activity activity, final String str, final int i, final BlockedUrlStore blockedUrlStore, final ArrayList<String> arrayList, final BlockedUrlStore blockedUrlStore2, final CategoryActionCallback categoryActionCallback) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView((int) R.layout.button_custom_dialog);
            ((TextView) dialog.findViewById(R.id.titleinfo)).setText(R.string.atention_categories);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.loose_customizations);
            ((EditText) dialog.findViewById(R.id.newlabel)).setVisibility(8);
            final ImageButton imageButton = dialog.findViewById(R.id.acceptbutton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The callback runs before dismiss. If it throws, the catch skips dismiss
                        // and the dialog stays open.
                        categoryActionCallback.applyCategories(str, i, blockedUrlStore, blockedUrlStore2, arrayList);
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            ImageButton imageButton2 = dialog.findViewById(R.id.cancelbutton);
            DrawableCompat.setTint(imageButton.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            DrawableCompat.setTint(imageButton2.getDrawable(), ContextCompat.getColor(activity, R.color.pl_green));
            imageButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {}
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the fixed set of 15 category keys, each with its localized title and info text and
     * the values 4 and 6. If reading a string resource throws, the error is logged and the list is
     * returned with only the items added so far.
     */
    public static ArrayList<CategoriesItem> getDefaultCategories(Context context) {
        ArrayList<CategoriesItem> arrayList = new ArrayList<>();
        // i and i2 are used for the first item only. Every later item repeats the same values as
        // literals, so changing these locals affects just the "ads" entry.
        int i = 6;
        int i2 = 4;
        try {
            arrayList.add(new CategoriesItem("ads", context.getString(R.string.category_ads), context.getString(R.string.category_ads_info), i2, i));
            arrayList.add(new CategoriesItem("aggressive", context.getString(R.string.category_agressive), context.getString(R.string.category_agressive_info), i2, 6));
            arrayList.add(new CategoriesItem("audio-video", context.getString(R.string.category_audio_video), context.getString(R.string.category_audio_video_info), i2, 6));
            arrayList.add(new CategoriesItem("drugs", context.getString(R.string.category_drugs), context.getString(R.string.category_drugs_info), i2, 6));
            arrayList.add(new CategoriesItem("gambling", context.getString(R.string.category_gambling), context.getString(R.string.category_gambling_info), i2, 6));
            arrayList.add(new CategoriesItem("hacking", context.getString(R.string.category_hacking), context.getString(R.string.category_hacking_info), i2, 6));
            arrayList.add(new CategoriesItem("mail", context.getString(R.string.category_mail), context.getString(R.string.category_mail_info), i2, 6));
            arrayList.add(new CategoriesItem("porn", context.getString(R.string.category_porn), context.getString(R.string.category_porn_info), i2, 6));
            arrayList.add(new CategoriesItem("proxy", context.getString(R.string.category_proxy), context.getString(R.string.category_proxy_info), i2, 6));
            arrayList.add(new CategoriesItem("violence", context.getString(R.string.category_violence), context.getString(R.string.category_violence_info), i2, 6));
            arrayList.add(new CategoriesItem("redirector", context.getString(R.string.category_redirector), context.getString(R.string.category_redirector_info), i2, 6));
            arrayList.add(new CategoriesItem("sex", context.getString(R.string.category_sex), context.getString(R.string.category_sex_info), i2, 6));
            arrayList.add(new CategoriesItem("spyware", context.getString(R.string.category_spyware), context.getString(R.string.category_spyware_info), i2, 6));
            arrayList.add(new CategoriesItem("suspect", context.getString(R.string.category_suspect), context.getString(R.string.category_suspect_info), i2, 6));
            arrayList.add(new CategoriesItem("warez", context.getString(R.string.category_warez), context.getString(R.string.category_warez_info), i2, 6));
        } catch (Exception e) {
            Log.d("NavigatorUtils", e.toString());
        }
        return arrayList;
    }

    /**
     * Changes the given list in place and returns that same list. Each item whose key appears in
     * arrayList2 gets setAccion(5), and the rest keep their value. If either list is null, the
     * exception is logged and the first argument is returned as it was passed.
     */
    public static ArrayList<CategoriesItem> markSelectedCategories(ArrayList<CategoriesItem> arrayList, ArrayList<String> arrayList2) {
        try {
            for (int i = 0; i < arrayList.size(); i++) {
                // ArrayList.contains compares with equals, so keys must match exactly, including
                // case. For example, "Ads" does not mark the "ads" item.
                if (arrayList2.contains(arrayList.get(i).getKey())) {
                    arrayList.get(i).setAccion(5);
                }
            }
        } catch (Exception e) {
            Log.d("NavigatorUtils", e.toString());
        }
        return arrayList;
    }

    // Joins the trimmed "|"-separated parts with single spaces.
    private static String replacePipesWithSpaces(String str) {
        String trim = str.trim();
        // Empty or whitespace-only input returns the empty trimmed string before splitting.
        if (trim.equals("")) {
            return trim;
        }
        // String.split takes a regex, so the pipe has to be escaped. Empty parts between pipes
        // stay, so "a||b" becomes "a", "" and "b", which join into "a  b" with two spaces.
        String[] split = trim.split("\\|");
        String trim2 = split[0].trim();
        for (int i = 1; i < split.length; i++) {
            // Each part is trimmed, so whitespace around a pipe collapses into the single joining
            // space. For example, "a \n| b" becomes "a b", which also drops a newline that sat
            // just before the pipe.
            trim2 = trim2 + " " + split[i].trim();
        }
        return trim2;
    }

    // Joins the non-empty trimmed lines with "|", after turning any existing "|" into spaces.
    public static String joinLinesWithPipes(String str) {
        // Existing pipes become spaces first, so each "|" in the result stands for a line break.
        // For example, "x|y" on one line becomes "x y", not two entries.
        String trim = replacePipesWithSpaces(str.trim());
        if (trim.equals("")) {
            return trim;
        }
        // The optional \r handles both CRLF and LF line endings.
        String[] split = trim.split("\\r?\\n");
        // The first part cannot be blank here, because trimming the whole string already removed
        // any leading blank lines.
        String trim2 = split[0].trim();
        for (int i = 1; i < split.length; i++) {
            // Blank lines in the middle are skipped, so "a.com", an empty line and "b.com" give
            // "a.com|b.com" with no empty segment.
            if (!split[i].trim().equals("")) {
                trim2 = trim2 + "|" + split[i].trim();
            }
        }
        return trim2;
    }
}
