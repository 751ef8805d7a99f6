package app.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;

/**
 * What the filter dialogs of NavigatorUtils hand back to their screen. action is the dialog's code
 * (0 block category, 1 allow category, 2 allow URL, 3 block URL, 5 marker).
 */
public interface CategoryActionCallback {
    /** Adds the entries to the section's store (and to the second one, where given). */
    void addEntries(Dialog dialog, String section, int action, BlockedUrlStore store, BlockedUrlStore store2, ArrayList<String> entries);

    /** Saves a marker with its description; mode is the dialog's mode (100, 110, ...). */
    void saveMarker(Activity activity, String section, int action, int mode, MarkersItem marker);

    /** Replaces the section's categories after the user confirmed losing the customizations. */
    void applyCategories(String section, int action, BlockedUrlStore store, BlockedUrlStore store2, ArrayList<String> categories);
}
