/*
 * Queries Google Play's in-app update service and launches an update flow. checkForUpdate gives
 * the callback the AppUpdateInfo only when an update is available, and null otherwise. That info,
 * together with a launcher from registerUpdateLauncher, is what startUpdate needs.
 */
package app.common;

import android.content.Context;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateHelper {

    public interface UpdateCallback {
        void onUpdateInfo(AppUpdateInfo info);
    }

    public static void checkForUpdate(Context ctx, UpdateCallback callback) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(ctx);
        // The callback is called only when the query succeeds; a failed query delivers no result
        // at all.
        manager.getAppUpdateInfo().addOnSuccessListener(result -> notifyUpdateResult(callback, result));
    }

    private static void notifyUpdateResult(UpdateCallback callback, AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
            callback.onUpdateInfo(info);
        else
            callback.onUpdateInfo(null);
    }

    private static void handleActivityResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Like any registerForActivityResult call, this must run before the activity is started,
     * typically during onCreate.
     */
    public static ActivityResultLauncher<IntentSenderRequest> registerUpdateLauncher(AppCompatActivity activity) {
        return activity.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                result -> handleActivityResult(result)
        );
    }

    public static void startUpdate(AppCompatActivity activity,
                                   ActivityResultLauncher<IntentSenderRequest> launcher,
                                   AppUpdateInfo info, boolean canDelay) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        // An immediate, blocking update is used whenever Play allows it for this info; otherwise
        // the flexible flow runs in the background.
        AppUpdateOptions options =
                AppUpdateOptions
                        .newBuilder(info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ?
                                AppUpdateType.IMMEDIATE
                                :
                                AppUpdateType.FLEXIBLE
                        )
                        .build();

        // The result of the update flow comes back through the launcher's callback,
        // handleActivityResult.
        manager.startUpdateFlowForResult(
                info,
                launcher,
                options);
    }

}
