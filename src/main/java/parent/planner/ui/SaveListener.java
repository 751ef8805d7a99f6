package parent.planner.ui;

/**
 * What PlannerPopup tells its caller: onResult(false) when its edits are to be dropped, and
 * onCanceled each time it closes, while its choices can still be read (collectPreferences).
 */
public interface SaveListener {
    void onCanceled();

    void onResult(boolean save);
}
