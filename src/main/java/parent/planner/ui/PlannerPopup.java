/*
 * Builds a full-screen dialog that edits one set of planner choices across four tabs: one listen
 * pick from eight options, one mode-of-use pick, allow or deny actions per app, and four rows of
 * paired permission options. The constructor merges the given PlannerData entries into a starting
 * state: the last non-negative listen and mode values, app actions with conflicts marked -2, and
 * one merged permission string. It then wires the grids and icons and picks the opening tab from
 * which parts hold values. Click handlers change the element lists, the appActions map and the
 * perms string, then redraw through syncApps or refreshSettings. collectPreferences turns that
 * state into four path-keyed entries, where null means cleared, and every dismissal calls
 * SaveListener.onCanceled.
 */
package parent.planner.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;
import com.pelrelio.parent.androidsettings.SettingsElement;
import com.pelrelio.parent.apps.AppAction;
import com.pelrelio.parent.apps.AppListAdapter;
import com.pelrelio.parent.apps.StudentApp;
import com.pelrelio.parent.planner.PlannerData;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FBSyncStp;
import com.pelrelio.sync.FamilySync;
import com.google.android.material.tabs.TabLayout;

import app.attrs.InterfacePrefs;
import picker.UIElementAdapter;
import settings.SettingsAdapter;
import settings.SettingsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every view lookup relies on R.layout.layout_planner_actions being set in the constructor. Any
 * member that touches views assumes construction got past the point where that view was found.
 */
public class PlannerPopup extends Dialog {

    /**
     * Source of strings, colors, preference access and adapter context, and the Dialog's own
     * context.
     */
    private AppCompatActivity activity;
    /**
     * Container shown only on tab 3. onResetClick, onAllowClick, onDenyClick and refreshSettings
     * test its visibility to tell the permissions tab from the apps tab.
     */
    private LinearLayout appsPanel;
    /**
     * Receives onResult(false) from the help button and onCanceled from every dismissal.
     */
    private SaveListener listener;
    private TabLayout tabs;

    /**
     * Row containers for the four permission groups; refreshSettings shows or hides each one from
     * the device's row flags.
     */
    private LinearLayout layoutOne, layoutTwo, layoutThree, layoutFour;
    /**
     * Summary text for each row, set by applyTextStyle from the rule value and the chosen value.
     */
    private TextView valueTextOne, valueTextTwo, valueTextThree, valueTextFour;
    /**
     * Each adapter wraps the dataItems list with the same number. refreshSettings clears and
     * refills those lists in place, so the adapters keep their references and only need
     * notifyDataSetChanged.
     */
    private SettingsAdapter adapterOne, adapterTwo, adapterThree, adapterFour;
    private ArrayList<SettingsElement> dataItems1, dataItems2, dataItems3, dataItems4;
    // Maps each package name to its pending AppAction.
    private HashMap<String, AppAction> appActions = null;

    // The variable 'perms' holds a string representation of permissions (e.g., "...."),
    // which is used to control or indicate certain permissions settings.
    private String perms = "";
    /**
     * Built on the same apps list, so removals made by syncApps appear once it calls
     * notifyDataSetChanged.
     */
    private AppListAdapter appsAdapter;
    /**
     * The constructor's copy of the caller's list; syncApps removes blocked apps from this copy
     * only.
     */
    private ArrayList<StudentApp> apps;
    private GridView appsGrid, listenGrid, modeGrid;
    /**
     * Models for the two single-choice grids. Level 10 marks the chosen item and 9 the rest, and
     * collectPreferences saves the index of the first level-10 item.
     */
    private ArrayList<UIElement> listenElements, modeElements;
    private UIElementAdapter listenAdapter, modeAdapter;
    /**
     * Header icons whose visibility follows the current tab and whether anything is pending to
     * reset.
     */
    private ImageView resetIcon, allowIcon, denyIcon;

    /**
     * Makes the listen grid single-choice. Tapping an inactive item drops any other level-10 item
     * and deactivates its view, then rebuilds the list so only the tapped item has the dark icon
     * and level 10. Tapping the active item rebuilds with -1, leaving nothing chosen. Example:
     * item 2 chosen, tap item 5 → item 2 goes to level 9 and is deactivated, item 5 becomes level
     * 10.
     */
    private final AdapterView.OnItemClickListener listenItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!view.isActivated()) {
                for (int i = 0; i < listenElements.size(); i++) {
                    if(listenElements.get(i).getLevel() == 10) {
                        listenElements.get(i).setLevel(9);
                        // For a position scrolled out of view, getGridItemView returns a new
                        // adapter view, so only visible children change their drawn state here.
                        getGridItemView(i, listenGrid).setActivated(false);
                    }
                }
                view.setActivated(true);
                listenElements.get(position).setLevel(10);
                // setListenItems replaces every element with a new UIElement, so the rebuilt list
                // is what carries the selection from here on.
                setListenItems(position);
            } else {
                // Deselect the currently selected item
                view.setActivated(false);
                listenElements.get(position).setLevel(9);
                setListenItems(-1);
            }
            // Redraws the grid after its element objects were replaced.
            listenAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The same single-choice toggle as the listen grid, except that the grid position is turned
     * into the stored mode value before the list is rebuilt. Any exception is swallowed, leaving
     * the state wherever it stopped.
     */
    private final AdapterView.OnItemClickListener modeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                if (!view.isActivated()) {
                    for (int i = 0; i < modeElements.size(); i++) {
                        if (modeElements.get(i).getLevel() == 10) {
                            modeElements.get(i).setLevel(9);
                            getGridItemView(i, modeGrid).setActivated(false);
                        }
                    }
                    view.setActivated(true);
                    modeElements.get(position).setLevel(10);
                    InterfacePrefs preferences = InterfacePrefs.getInstance(activity);
                    // When the filter value is non-zero the grid leaves out option_2, so positions
                    // from 1 upward sit one below their stored value, and setModeItems matches on
                    // stored values. Example: tapping position 1 (option_3) passes 2, which
                    // setModeItems matches at list index 1.
                    if (position >= 1 && preferences.getDevicesFilterPerms(DeviceRepository.SELECTED) != 0) {
                        position++;
                    }
                    setModeItems(position);
                } else {
                    // Deselect the currently selected item
                    view.setActivated(false);
                    modeElements.get(position).setLevel(9);
                    setModeItems(-1);
                }
                modeAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Final, so it is assigned at the top of the constructor, outside the try. An assignment
     * inside the try would leave the field unassigned on the catch path, which Java rejects at
     * compile time.
     */
    private final AppListAdapter.AppActionListener appActionListener;

    /**
     * required=false removes tabs 2 and 3 and hides the header icons. Setup order matters: the
     * element lists exist before setupListenItems and setupModeItems fill them, appActions is
     * loaded before syncApps reads it, and setupGrids runs before refreshSettings fills its lists.
     * Any exception is logged and leaves the dialog only partly built.
     */
    public PlannerPopup(AppCompatActivity activity, ArrayList<PlannerData> data, PlannerGrid grid, boolean required, ArrayList<StudentApp> appsList, SaveListener listener) {

        super(activity);

        // Records the app's new action in appActions and returns it: 1 when app.isAllowed() is
        // false, otherwise 0. An existing entry is overwritten, including one marked -2 for mixed
        // values, so a toggle resolves a mix. Any failure returns 0.
        appActionListener = new AppListAdapter.AppActionListener() {

            @Override
            public int onToggle(StudentApp app) {

                try {
                    String packageName = app.getPackageName();
                    int action = !app.isAllowed() ? 1 : 0;
                    AppAction appAction = appActions.get(packageName);
                    if(appAction != null) {
                        appAction.setAction(action);
                    } else {
                        appAction = new AppAction(packageName, (long) action);
                        appActions.put(packageName, appAction);
                    }
                    updateResetIcon();
                    return action;
                } catch(Exception e){
                    return 0;
                }
            }

            @Override
            public void onClearAll() {
            }
        };

        try {
            this.activity = activity;
            this.listener = listener;

            // Copied so that syncApps can remove blocked apps without changing the caller's list.
            this.apps = new ArrayList<>(appsList.size());
            this.apps.addAll(appsList);

            // Android throws if a window feature is requested after content is added, so this call
            // has to come before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setCancelable(true);
            setContentView(R.layout.layout_planner_actions);

            tabs = findViewById(R.id.tabs);

            // tabs.getChildAt(0) is the strip that holds one child view per tab. Each tab view
            // gets 5-pixel left and right margins.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                params.setMargins(5, 0, 5, 0);
                tab.requestLayout();
            }

            // When FamilySync.needsUpgrade() is false, the tab view at index 1 is disabled. This
            // lookup runs before any tab is removed, so index 1 is the mode tab in either case.
            if ((!FamilySync.needsUpgrade())) {
                View restrictTab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
                restrictTab.setEnabled(false);
            }

            resetIcon = findViewById(R.id.reset_icon);
            allowIcon = findViewById(R.id.allow_all_icon);
            denyIcon = findViewById(R.id.deny_all_icon);

            listenGrid = findViewById(R.id.listen_grid);
            modeGrid = findViewById(R.id.mode_grid);
            appsGrid = findViewById(R.id.apps_grid);
            appsPanel = findViewById(R.id.apps_panel);

            resetIcon.setOnClickListener(this::onResetClick);
            allowIcon.setOnClickListener(this::onAllowClick);
            denyIcon.setOnClickListener(this::onDenyClick);

            // The adapter routes each app toggle to appActionListener, which writes into
            // appActions.
            appsAdapter = new AppListAdapter(activity, apps, appActionListener);
            appsGrid.setAdapter(appsAdapter);

            // setAutofillOptions is called only on API level 27 (O_MR1) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                appsAdapter.setAutofillOptions();
            }

            // Created here because the two setup methods add into these lists.
            modeElements = new ArrayList<>(4);
            listenElements = new ArrayList<>(8);

            // Each setup method returns true when any entry carried a non-negative value. These
            // flags choose the opening tab below.
            boolean listenItems = setupListenItems(data);
            boolean modeOfUse = setupModeItems(data);
            // Must run before syncApps, which reads appActions for pending local flags.
            appActions = loadAppActions(data);
            syncApps();
            perms = buildPermissions(data);

            // Tabs are removed from the end, 3 then 2, so index 2 still points at the original
            // third tab when it is removed. Afterwards getTabAt(2) and getTabAt(3) return null,
            // which the opening-tab checks below handle.
            if (!required) {
                tabs.removeTabAt(3);
                tabs.removeTabAt(2);
                allowIcon.setVisibility(View.GONE);
                denyIcon.setVisibility(View.GONE);
                resetIcon.setVisibility(View.GONE);
            }

            // Registered before the opening tab is chosen, so a selectTab call below that changes
            // the tab also runs this listener and sets panel visibility. Each case shows exactly
            // one content view: 0 the listen grid, 1 the mode grid, 2 the apps grid, 3 the
            // permission panel. Header icons appear only on tabs 2 and 3.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Not implemented
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Not implemented
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setTabLabels(tab.getPosition());
                    switch (tab.getPosition()) {
                        case 0:
                            appsPanel.setVisibility(View.GONE);
                            listenGrid.setVisibility(View.VISIBLE);
                            modeGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.GONE);
                            resetIcon.setVisibility(View.GONE);
                            allowIcon.setVisibility(View.GONE);
                            denyIcon.setVisibility(View.GONE);
                            break;
                        case 1:
                            appsPanel.setVisibility(View.GONE);
                            listenGrid.setVisibility(View.GONE);
                            modeGrid.setVisibility(View.VISIBLE);
                            appsGrid.setVisibility(View.GONE);
                            resetIcon.setVisibility(View.GONE);
                            allowIcon.setVisibility(View.GONE);
                            denyIcon.setVisibility(View.GONE);
                            break;
                        case 2:
                            appsPanel.setVisibility(View.GONE);
                            listenGrid.setVisibility(View.GONE);
                            modeGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.VISIBLE);
                            // On the apps tab, reset is offered only while some app action is
                            // pending.
                            resetIcon.setVisibility(!appActions.isEmpty() ? View.VISIBLE : View.GONE);
                            allowIcon.setVisibility(View.VISIBLE);
                            denyIcon.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            // Reset starts hidden on tab 3. refreshSettings shows it once perms
                            // has values, because it checks that appsPanel is visible.
                            appsPanel.setVisibility(View.VISIBLE);
                            listenGrid.setVisibility(View.GONE);
                            modeGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.GONE);
                            resetIcon.setVisibility(View.GONE);
                            allowIcon.setVisibility(View.VISIBLE);
                            denyIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            appsPanel.setVisibility(View.GONE);
                            listenGrid.setVisibility(View.GONE);
                            modeGrid.setVisibility(View.GONE);
                            appsGrid.setVisibility(View.GONE);
                            resetIcon.setVisibility(View.GONE);
                            allowIcon.setVisibility(View.GONE);
                            denyIcon.setVisibility(View.GONE);
                    }
                }
            });

            // Runs on every dismissal path, including the close and help buttons, so the listener
            // hears onCanceled each time.
            this.setOnDismissListener(dialog -> onDialogDismissed(dialog));

            ImageButton closeButton = findViewById(R.id.close_button);
            closeButton.setOnClickListener(this::onCloseClick);

            ImageButton infoButton = findViewById(R.id.help_button);
            // The help button reports onResult(false) and then dismisses, so the listener receives
            // onResult(false) followed by onCanceled from the dismiss listener.
            infoButton.setOnClickListener(this::resetSelectionsAndClose);

            // Tints the two buttons' icons and the three header icons with
            // R.color.text_color_dark.
            DrawableCompat.setTint(infoButton.getDrawable(), ContextCompat.getColor(activity,
                    R.color.text_color_dark));
            DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(activity,
                    R.color.text_color_dark));
            DrawableCompat.setTint(resetIcon.getDrawable(), ContextCompat.getColor(activity,
                    R.color.text_color_dark));
            DrawableCompat.setTint(allowIcon.getDrawable(), ContextCompat.getColor(activity,
                    R.color.text_color_dark));
            DrawableCompat.setTint(denyIcon.getDrawable(), ContextCompat.getColor(activity,
                    R.color.text_color_dark));

            // Opens on the mode tab when a mode value was found, no listen value was, and
            // FamilySync.needsUpgrade() is true. That is the same condition under which the mode
            // tab stays enabled.
            if (modeOfUse && !listenItems && FamilySync.needsUpgrade()) {
                TabLayout.Tab tabn = tabs.getTabAt(1);
                tabs.selectTab(tabn);
                setTabLabels(1);
            }

            // Opens on the apps tab when app actions exist, no listen or mode value was found, and
            // FamilySync.isLimited() holds. getTabAt(2) is null once the tabs were removed, so the
            // selection is then skipped while the icon settings below still run.
            if (!appActions.isEmpty() && !modeOfUse && !listenItems && FamilySync.isLimited()) {
                TabLayout.Tab tabn = tabs.getTabAt(2);
                if (tabn != null) {
                    tabs.selectTab(tabn);
                    setTabLabels(2);
                }
                resetIcon.setVisibility(!appActions.isEmpty() ? View.VISIBLE : View.GONE);
                allowIcon.setVisibility(View.VISIBLE);
                denyIcon.setVisibility(View.VISIBLE);
            } else {
                // This local shadows the perms field and holds a parsed SettingsState of its
                // string.
                SettingsState perms = new SettingsState(this.perms);
                // Opens on the permissions tab under the same rule, using merged permission values
                // and FamilySync.isRestricted().
                if (perms.hasValues() && !modeOfUse && !listenItems && FamilySync.isRestricted()) {
                    TabLayout.Tab tabn = tabs.getTabAt(3);
                    if (tabn != null) {
                        tabs.selectTab(tabn);
                        setTabLabels(3);
                    }
                    resetIcon.setVisibility(perms.hasValues() ? View.VISIBLE : View.GONE);
                    allowIcon.setVisibility(View.VISIBLE);
                    denyIcon.setVisibility(View.VISIBLE);
                } else {
                    setTabLabels(0);
                    resetIcon.setVisibility(View.GONE);
                    allowIcon.setVisibility(View.GONE);
                    denyIcon.setVisibility(View.GONE);
                }
            }

            // setupGrids creates the lists and views that refreshSettings fills, so these two
            // calls must keep this order.
            setupGrids();
            refreshSettings();
        } catch (Exception e) {
            Log.e("PLD", e.toString());
        }
    }

    /**
     * Combines every entry's app string into one map keyed by package. The first entry's AppAction
     * is kept, and if a later entry gives a different action that kept object is set to -2 for
     * mixed. Example: entry A gives pkg→0 and entry B gives pkg→1, so the result is pkg→-2; a
     * third entry with 0 leaves it at -2 because -2 differs from 0. Null or empty app strings are
     * skipped, and an empty data list yields an empty map.
     */
    private HashMap<String, AppAction> loadAppActions(ArrayList<PlannerData> data) {

        HashMap<String, AppAction> actions = new HashMap<>();

        for(PlannerData element : data) {
            String appString = element.getApp();
            if(appString != null && !appString.isEmpty()) {
                HashMap<String, AppAction> appActions = InterfacePrefs.parseAppActions(appString);
                for (Map.Entry<String, AppAction> entry: appActions.entrySet()) {
                    String packageName = entry.getKey();
                    AppAction newApp = entry.getValue();
                    if(!actions.containsKey(packageName)) {
                        actions.put(packageName, newApp);
                    } else {
                        AppAction app = actions.get(packageName);
                        // Conflicting actions across entries are marked as mixed
                        if(app != null && app.getAction() != newApp.getAction()) {
                            app.setAction(-2);
                        }
                    }
                }
            }
        }
        return actions;
    }

    /**
     * Picks the last entry whose getListenToMe() is non-negative, so later entries win. The eight
     * items are added in a fixed order, so the list index equals the stored value. The chosen item
     * gets the dark icon and level 10, the others the light icon and level 9. A value above 7
     * highlights nothing but still returns true.
     */
    private boolean setupListenItems(ArrayList<PlannerData> data) {

        int selectedIndex = -1;
        // Use the last item that has a value
        for (PlannerData element : data) {
            int listenTo = element.getListenToMe();
            if (listenTo >= 0) {
                selectedIndex = listenTo;
            }
        }

        listenElements.add(new UIElement(activity.getString(R.string.text_action_self_title), selectedIndex == 0 ? R.drawable.ic_user_circle : R.drawable.ic_user_circle_light,
                selectedIndex == 0 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_parent_title), selectedIndex == 1 ? R.drawable.ic_person_circle : R.drawable.ic_person_circle_light,
                selectedIndex == 1 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_family_title), selectedIndex == 2 ? R.drawable.ic_family : R.drawable.ic_family_light,
                selectedIndex == 2 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_school_title), selectedIndex == 3 ? R.drawable.ic_building : R.drawable.ic_building_light,
                selectedIndex == 3 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_both_title), selectedIndex == 4 ? R.drawable.ic_group_circle : R.drawable.ic_group_circle_light,
                selectedIndex == 4 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_doctor_title), selectedIndex == 5 ? R.drawable.ic_doctor : R.drawable.ic_doctor_light,
                selectedIndex == 5 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_other_title), selectedIndex == 6 ? R.drawable.ic_other : R.drawable.ic_other_light,
                selectedIndex == 6 ? 10 : 9));
        listenElements.add(new UIElement(activity.getString(R.string.text_action_all_title), selectedIndex == 7 ? R.drawable.ic_check : R.drawable.ic_check_light,
                selectedIndex == 7 ? 10 : 9));

        listenAdapter = new UIElementAdapter(activity, listenElements, 3);
        listenGrid.setOnItemClickListener(listenItemClickListener);
        listenGrid.setAdapter(listenAdapter);

        return selectedIndex >= 0;
    }

    /**
     * Uses the same last-value-wins rule over getModeOfUse(). Two per-device preference values
     * decide which options are listed. With the filter value 0 the list is option_1 to option_3,
     * plus option_4 when getBaseOnlyMarked is 0; otherwise option_2 is left out. Each item tests
     * against its own stored value. Example: filter non-zero and stored value 3 → list index 2
     * (option_4) gets level 10, if it is listed.
     */
    private boolean setupModeItems(ArrayList<PlannerData> data) {

        int selectedIndex = -1;

        for (PlannerData element : data) {
            int modeOfUse = element.getModeOfUse();
            if (modeOfUse >= 0) {
                selectedIndex = modeOfUse;
            }
        }
        // Cleared so that a repeated call does not append a second set of options.
        modeElements.clear();

        if (InterfacePrefs.getInstance(activity).getDevicesFilterPerms(DeviceRepository.SELECTED) == 0) {
            modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_1), R.drawable.ic_none, selectedIndex == 0 ? 10 : 9));
            modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_2), R.drawable.ic_car_seat, selectedIndex == 1 ? 10 : 9));
            modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_3), R.drawable.ic_no_sensible_use, selectedIndex == 2 ? 10 : 9));
            if (InterfacePrefs.getInstance(activity).getBaseOnlyMarked(DeviceRepository.SELECTED) == 0) {
                modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_4), R.drawable.ic_bedtime, selectedIndex == 3 ? 10 : 9));
            }
        } else {
            modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_1), R.drawable.ic_none, selectedIndex == 0 ? 10 : 9));
            modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_3), R.drawable.ic_no_sensible_use, selectedIndex == 2 ? 10 : 9));
            if (InterfacePrefs.getInstance(activity).getBaseOnlyMarked(DeviceRepository.SELECTED) == 0) {
                modeElements.add(new UIElement(activity.getString(R.string.text_mode_of_use_option_4), R.drawable.ic_bedtime, selectedIndex == 3 ? 10 : 9));
            }
        }

        modeAdapter = new UIElementAdapter(activity, modeElements, 4);
        modeGrid.setOnItemClickListener(modeClickListener);
        modeGrid.setAdapter(modeAdapter);

        return selectedIndex >= 0;
    }

    /**
     * Merges the permission string of each entry that has one into a single SettingsState and
     * returns its string form. With no such entries it returns the string of a fresh
     * SettingsState.
     */
    private String buildPermissions(ArrayList<PlannerData> data) {
        SettingsState allPerms = new SettingsState();
        for (PlannerData element : data) {
            String perms = element.getPerms();
            if (perms != null && !perms.isEmpty()) {
                SettingsState settings = new SettingsState(perms);
                settings.loadFromString(perms);
                allPerms.merge(settings);
            }
        }
        return allPerms.toSettingString();
    }

    /**
     * Gives the level for a row's first item from the device rule value and the chosen value.
     * Chosen 0 gives 2 when the rule is 1, otherwise 0; chosen 1 gives 1; any other chosen value
     * gives 0. Example: rule 1 and chosen 0 → 2; chosen 1 → 1 whatever the rule; chosen -1 → 0.
     */
    private int mapPermissionPositive(int value, int state) {
        if (state == 0) return (value == 1) ? 2 : 0;
        if (state == 1) return 1;
        return 0;
    }

    // Reads the selected device's rules, or null when no device section is stored
    private SettingsState readSettings() {
        InterfacePrefs preferences = InterfacePrefs.getInstance(activity);
        // Loading happens only when the selected device section is non-empty. The device's rule
        // string is loaded first and the parent family rules are merged into it, so the result
        // draws on both.
        if (!preferences.getDevicesSection(DeviceRepository.SELECTED).isEmpty()) {
            String devicePerms = preferences.getFamilyAndSettingsTic(DeviceRepository.SELECTED);
            SettingsState rules = new SettingsState();
            rules.loadFromString(devicePerms);
            SettingsState familyPerms = new SettingsState();
            familyPerms.loadFromString(preferences.getFamilyAndSettingsParent(DeviceRepository.SELECTED));
            rules.merge(familyPerms);
            return rules;
        }
        return null;
    }

    /**
     * Mirror of mapPermissionPositive for a row's second item. Chosen 0 gives 2 when the rule is
     * -1; chosen -1 gives 1; anything else gives 0. Example: rule -1 and chosen 0 → 2; chosen 1 →
     * 0.
     */
    private int mapPermissionNegative(int value, int state) {
        if (state == 0) return (value == -1) ? 2 : 0;
        if (state == -1) return 1;
        return 0;
    }

    private String getStringRes(int resId) {
        return activity.getString(resId);
    }

    /**
     * Returns the on-screen child for a visible position, finding the child index by subtracting
     * the first visible position. Example: first visible 4 with 6 children covers positions 4 to
     * 9, so position 7 is child 3. Outside that range it asks the adapter for a new view with no
     * convert view, and that view is not attached to the grid.
     */
    private View getGridItemView(int position, GridView grid) {
        int firstVisiblePosition = grid.getFirstVisiblePosition();
        int lastVisiblePosition = firstVisiblePosition + grid.getChildCount() - 1;
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            return grid.getChildAt(position - firstVisiblePosition);
        } else {
            return grid.getAdapter().getView(position, null, grid);
        }
    }

    /**
     * The size is set after super.show(), so the shown dialog fills the screen in both directions;
     * a missing window is skipped.
     */
    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Creates the four settings lists and adapters and binds each grid to its handler: grid one to
     * onModeItemClick, two to onAlertItemClick, three to onReminderItemClick, four to
     * onPrivacyItemClick. The clickListener fields sit below this method but are field
     * initializers, so they are set before the constructor body runs and are non-null here.
     */
    private void setupGrids() {

        dataItems1 = new ArrayList<>();
        dataItems2 = new ArrayList<>();
        dataItems3 = new ArrayList<>();
        dataItems4 = new ArrayList<>();

        GridView gridOne = findViewById(R.id.gridOne);
        GridView gridTwo = findViewById(R.id.gridTwo);
        GridView gridThree = findViewById(R.id.gridThree);
        GridView gridFour = findViewById(R.id.gridFour);

        layoutOne = findViewById(R.id.layout_one);
        layoutTwo = findViewById(R.id.layout_two);
        layoutThree = findViewById(R.id.layout_three);
        layoutFour = findViewById(R.id.layout_four);
        valueTextOne = findViewById(R.id.value_text_one);
        valueTextTwo = findViewById(R.id.value_text_two);
        valueTextThree = findViewById(R.id.value_text_three);
        valueTextFour = findViewById(R.id.value_text_four);

        adapterOne = new SettingsAdapter(activity, dataItems1);
        gridOne.setOnItemClickListener(clickListenerOne);
        gridOne.setAdapter(adapterOne);

        adapterTwo = new SettingsAdapter(activity, dataItems2);
        gridTwo.setOnItemClickListener(clickListenerTwo);
        gridTwo.setAdapter(adapterTwo);

        adapterThree = new SettingsAdapter(activity, dataItems3);
        gridThree.setOnItemClickListener(clickListenerThree);
        gridThree.setAdapter(adapterThree);

        adapterFour = new SettingsAdapter(activity, dataItems4);
        gridFour.setOnItemClickListener(clickListenerFour);
        gridFour.setAdapter(adapterFour);
    }

    /**
     * In each grid, position 0 sets option A of its group and any other position sets option B.
     */
    private final AdapterView.OnItemClickListener clickListenerOne = (parent, view, position, id) -> onModeItemClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener clickListenerTwo = (parent, view, position, id) -> onAlertItemClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener clickListenerThree = (parent, view, position, id) -> onReminderItemClick(parent, view, position, id);
    private final AdapterView.OnItemClickListener clickListenerFour = (parent, view, position, id) -> onPrivacyItemClick(parent, view, position, id);

    /**
     * On the permissions tab, replaces perms with an empty SettingsState's string and redraws. On
     * any other tab, drops every pending app action and reapplies the stored flags through
     * syncApps; apps that syncApps already removed as blocked stay out of the list.
     */
    private void onResetClick(View v) {

        try {
            if (appsPanel.getVisibility() == View.VISIBLE) {
                perms = new SettingsState().toSettingString();
                refreshSettings();
            } else {
                appActions.clear();
                resetIcon.setVisibility(View.GONE);
                syncApps();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Allow-all. On the permissions tab it fills all four rows of perms. Elsewhere it sets action
     * 0 for every listed app, creating entries where none exist, which also replaces any -2 mixed
     * mark.
     */
    private void onAllowClick(View v) {

        try {
            if (appsPanel.getVisibility() == View.VISIBLE) {
                SettingsState perms = new SettingsState(this.perms);
                perms.fillRowOne();
                perms.fillRowTwo();
                perms.fillRowFour();
                perms.fillRowThree();
                this.perms = perms.toSettingString();
                refreshSettings();
            } else {
                for (StudentApp app : apps) {
                    AppAction appAction = null;
                    if(appActions.containsKey(app.getPackageName())) {
                        appAction = appActions.get(app.getPackageName());
                    }
                    if (appAction != null) {
                        appAction.setAction(0);
                    } else {
                        // Add a new AppAction for a new package.
                        AppAction aPackage = new AppAction(app.getPackageName(), 0);
                        appActions.put(app.getPackageName(), aPackage);
                    }
                }
                updateResetIcon();
                syncApps();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deny-all counterpart of onAllowClick: clears the four rows, or sets action 1 for every
     * listed app.
     */
    private void onDenyClick(View v) {

        try {
            if (appsPanel.getVisibility() == View.VISIBLE) {
                SettingsState perms = new SettingsState(this.perms);
                perms.clearRowOne();
                perms.clearRowTwo();
                perms.clearRowFour();
                perms.clearRowThree();
                this.perms = perms.toSettingString();
                refreshSettings();
            } else {
                for (StudentApp app : apps) {
                    AppAction appAction = null;
                    if(appActions.containsKey(app.getPackageName())) {
                        appAction = appActions.get(app.getPackageName());
                    }
                    // Check if the AppAction for this app exists
                    if (appAction != null) {
                        appAction.setAction(1);
                    } else {
                        // Add a new AppAction for a new package.
                        AppAction aPackage = new AppAction(app.getPackageName(), 1);
                        appActions.put(app.getPackageName(), aPackage);
                    }
                }
                updateResetIcon();
                syncApps();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The listener is called before the reset, so the selections can still be read during
     * onCanceled. After the reset every listen and mode element is at level 9, so a later
     * collectPreferences call writes null for both.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        listener.onCanceled();
        resetSelections();
    }

    /**
     * dismiss() leads to onDialogDismissed, so closing reports onCanceled.
     */
    private void onCloseClick(View view) {
        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    private void resetSelectionsAndClose(View view) {
        try {
            listener.onResult(false);
            dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Each tap re-parses the current perms string, sets option A of group one for position 0 or
     * option B for any other position, and stores the serialized result before redrawing.
     */
    private void onModeItemClick(AdapterView parent, View v, int position, long id) {

        try {
            SettingsState aPerm = new SettingsState(this.perms);
            switch(position) {
                case 0:
                    aPerm.setFirstOptionA(true);
                    break;
                case 1:
                default:
                    aPerm.setFirstOptionB(true);
                    break;
            }
            this.perms = aPerm.toSettingString();
            refreshSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the second group: position 0 sets option A, any other position sets option
     * B.
     */
    private void onAlertItemClick(AdapterView parent, View v, int position, long id) {

        try {
            SettingsState aPerm = new SettingsState(this.perms);
            switch(position) {
                case 0:
                    aPerm.setSecondOptionA(true);
                    break;
                case 1:
                default:
                    aPerm.setSecondOptionB(true);
                    break;
            }
            this.perms = aPerm.toSettingString();
            refreshSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the third group.
     */
    private void onReminderItemClick(AdapterView parent, View v, int position, long id) {

        try {
            SettingsState aPerm = new SettingsState(this.perms);
            switch(position) {
                case 0:
                    aPerm.setThirdOptionA(true);
                    break;
                case 1:
                default:
                    aPerm.setThirdOptionB(true);
                    break;
            }
            this.perms = aPerm.toSettingString();
            refreshSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the fourth group.
     */
    private void onPrivacyItemClick(AdapterView parent, View v, int position, long id) {

        try {
            SettingsState aPerm = new SettingsState(this.perms);
            switch(position) {
                case 0:
                    aPerm.setFourthOptionA(true);
                    break;
                case 1:
                default:
                    aPerm.setFourthOptionB(true);
                    break;
            }
            this.perms = aPerm.toSettingString();
            refreshSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Sets a row's summary text and color from the rule value (state) and the chosen value
     * (selectedIndex). Chosen 0 uses the normal color: rule -1 shows stringSelected, rule 1 keeps
     * stringDefault, and any other rule leaves the text unchanged. Any other chosen value uses the
     * medium color: -1 shows stringOther, 1 shows stringDenied, and anything else leaves the text
     * unchanged. Example: for row one, chosen 1 shows text_activate_some_option_present.
     */
    private void applyTextStyle(TextView view, int state, int selectedIndex, int stringDefault, int stringSelected, int stringDenied, int stringOther) {

        if (view == null) {
            return;
        }

        if (selectedIndex == 0) {
            view.setTextColor(ContextCompat.getColor(activity, R.color.text_color));
            switch (state) {
                case -1:
                    stringDefault = stringSelected;
                    break;
                case 1:
                    break;
                default:
                    stringDefault = 0;
                    break;
            }
        } else {
            view.setTextColor(ContextCompat.getColor(activity, R.color.text_color_medium));
            switch (selectedIndex) {
                case -1:
                    stringDefault = stringOther;
                    break;
                case 1:
                    stringDefault = stringDenied;
                    break;
                default:
                    stringDefault = 0;
                    break;
            }
        }
        if (stringDefault != 0) {
            view.setText(getStringRes(stringDefault));
        }
    }

    /**
     * Gives the full title to whichever of tabs 0 and 1 matches the number and the short title to
     * the other. Any other number shortens both.
     */
    private void setTabLabels(int tabNumber) {
        TabLayout.Tab tab1 = tabs.getTabAt(0);
        if (tab1 != null) {
            tab1.setText(tabNumber == 0 ? R.string.text_activate_all_title : R.string.text_activate_all_title_short);
        }

        TabLayout.Tab tab2 = tabs.getTabAt(1);
        if (tab2 != null) {
            tab2.setText(tabNumber == 1 ? R.string.text_activate_some_title : R.string.text_activate_some_title_short);
        }
    }

    /**
     * Only the model levels change; the grid views keep their activated state and the adapters are
     * not notified.
     */
    private void resetSelections() {

        for (int i = 0; i < modeElements.size(); i++) {
            modeElements.get(i).setLevel(9);
        }

        for (int i = 0; i < listenElements.size(); i++) {
            listenElements.get(i).setLevel(9);
        }
    }

    /**
     * On the apps tab, reset is shown only while some app action is pending. Exceptions are
     * ignored, such as when appActions is still null.
     */
    private void updateResetIcon() {
        try {
            if (this.resetIcon != null) {
                this.resetIcon.setVisibility(appActions.isEmpty() ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces all eight entries with new elements for the given selection; -1, or any value
     * outside 0 to 7, leaves every item light and at level 9. It uses set, so the list must
     * already hold the eight items from setupListenItems.
     */
    private void setListenItems(int selectedIndex) {

        listenElements.set(0, new UIElement(activity.getString(R.string.text_action_self_title), (selectedIndex == 0) ? R.drawable.ic_user_circle : R.drawable.ic_user_circle_light,
                (selectedIndex == 0) ? 10 : 9));
        listenElements.set(1, new UIElement(activity.getString(R.string.text_action_parent_title), (selectedIndex == 1) ? R.drawable.ic_person_circle : R.drawable.ic_person_circle_light,
                (selectedIndex == 1) ? 10 : 9));
        listenElements.set(2, new UIElement(activity.getString(R.string.text_action_family_title), (selectedIndex == 2) ? R.drawable.ic_family : R.drawable.ic_family_light,
                (selectedIndex == 2) ? 10 : 9));
        listenElements.set(3, new UIElement(activity.getString(R.string.text_action_school_title), (selectedIndex == 3) ? R.drawable.ic_building : R.drawable.ic_building_light,
                (selectedIndex == 3) ? 10 : 9));
        listenElements.set(4, new UIElement(activity.getString(R.string.text_action_both_title), (selectedIndex == 4) ? R.drawable.ic_group_circle : R.drawable.ic_group_circle_light,
                (selectedIndex == 4) ? 10 : 9));
        listenElements.set(5, new UIElement(activity.getString(R.string.text_action_doctor_title), (selectedIndex == 5) ? R.drawable.ic_doctor : R.drawable.ic_doctor_light,
                (selectedIndex == 5) ? 10 : 9));
        listenElements.set(6, new UIElement(activity.getString(R.string.text_action_other_title), (selectedIndex == 6) ? R.drawable.ic_other : R.drawable.ic_other_light,
                (selectedIndex == 6) ? 10 : 9));
        listenElements.set(7, new UIElement(activity.getString(R.string.text_action_all_title), (selectedIndex == 7) ? R.drawable.ic_check : R.drawable.ic_check_light,
                (selectedIndex == 7) ? 10 : 9));
    }

    /**
     * Rebuilds the mode entries in place for a stored mode value, not a grid position. It uses the
     * same preference tests as setupModeItems, so indexes line up with the grid; with the filter
     * value non-zero, index 1 is matched against 2 and index 2 against 3. It uses set, so it
     * relies on setupModeItems having added as many items.
     */
    private void setModeItems(int selectedIndex) {

        InterfacePrefs preferences = InterfacePrefs.getInstance(activity);

        if (preferences.getDevicesFilterPerms(DeviceRepository.SELECTED) == 0) {
            modeElements.set(0, new UIElement(activity.getString(R.string.text_mode_of_use_option_1), R.drawable.ic_none, (selectedIndex == 0) ? 10 : 9));
            modeElements.set(1, new UIElement(activity.getString(R.string.text_mode_of_use_option_2), R.drawable.ic_car_seat, (selectedIndex == 1) ? 10 : 9));
            modeElements.set(2, new UIElement(activity.getString(R.string.text_mode_of_use_option_3), R.drawable.ic_no_sensible_use, (selectedIndex == 2) ? 10 : 9));
            // option_4 is only listed when this value is 0, as in setupModeItems.
            if (preferences.getBaseOnlyMarked(DeviceRepository.SELECTED) == 0) {
                modeElements.set(3, new UIElement(activity.getString(R.string.text_mode_of_use_option_4), R.drawable.ic_bedtime, (selectedIndex == 3) ? 10 : 9));
            }
        } else {
            modeElements.set(0, new UIElement(activity.getString(R.string.text_mode_of_use_option_1), R.drawable.ic_none, (selectedIndex == 0) ? 10 : 9));
            modeElements.set(1, new UIElement(activity.getString(R.string.text_mode_of_use_option_3), R.drawable.ic_no_sensible_use, (selectedIndex == 2) ? 10 : 9));
            if (preferences.getBaseOnlyMarked(DeviceRepository.SELECTED) == 0) {
                modeElements.set(2, new UIElement(activity.getString(R.string.text_mode_of_use_option_4), R.drawable.ic_bedtime, (selectedIndex == 3) ? 10 : 9));
            }
        }
    }

    /**
     * Rebuilds the four permission rows from the device rules and the current perms. The lists are
     * emptied and all rows shown first, so with no device section (readSettings returns null) it
     * returns with empty grids and every row visible. Otherwise each row gets a summary from
     * applyTextStyle and two items whose levels come from mapPermissionPositive and
     * mapPermissionNegative.
     */
    private void refreshSettings() {

        dataItems1.clear();
        dataItems2.clear();
        dataItems3.clear();
        dataItems4.clear();

        layoutOne.setVisibility(View.VISIBLE);
        layoutTwo.setVisibility(View.VISIBLE);
        layoutThree.setVisibility(View.VISIBLE);
        layoutFour.setVisibility(View.VISIBLE);

        InterfacePrefs preferences = InterfacePrefs.getInstance(activity);
        String device = preferences.getDevicesSection(DeviceRepository.SELECTED);
        SettingsState rules = readSettings();
        if (rules == null) {
            return;
        }

        // When perms is empty or equals "....", the device rules' own string is displayed instead,
        // so a dialog with no edits shows the current rules. The local perms shadows the field;
        // this.perms is the field.
        boolean boEdgeCase = perms.equals("....") || perms.isEmpty();
        SettingsState perms = new SettingsState(boEdgeCase ? rules.toSettingString() : this.perms);

        applyTextStyle(valueTextOne, rules.getOptionOne(), perms.getOptionOne(), R.string.text_activate_some_label, R.string.text_activate_some_option_on, R.string.text_activate_some_option_present, R.string.text_activate_some_option_off);
        applyTextStyle(valueTextTwo, rules.getOptionTwo(), perms.getOptionTwo(), R.string.text_alerts_title, R.string.text_alerts_option_on, R.string.text_alerts_option_present, R.string.text_alerts_option_off);
        applyTextStyle(valueTextThree, rules.getOptionThree(), perms.getOptionThree(), R.string.text_reminders_title, R.string.text_reminders_option_on, R.string.text_reminders_option_present, R.string.text_reminders_option_off);
        applyTextStyle(valueTextFour, rules.getOptionFour(), perms.getOptionFour(), R.string.text_privacy_title, R.string.text_privacy_option_on, R.string.text_privacy_option_present, R.string.text_privacy_option_off);

        dataItems1.add(new SettingsElement(getStringRes(R.string.text_activate_some_option_present), R.drawable.ic_see_my_apps, mapPermissionPositive(rules.getOptionOne(), perms.getOptionOne())));
        dataItems1.add(new SettingsElement(getStringRes(R.string.text_activate_some_option_off), R.drawable.ic_see_my_apps_open, mapPermissionNegative(rules.getOptionOne(), perms.getOptionOne())));

        dataItems2.add(new SettingsElement(getStringRes(R.string.text_alerts_option_present), R.drawable.ic_alerts, mapPermissionPositive(rules.getOptionTwo(), perms.getOptionTwo())));
        dataItems2.add(new SettingsElement(getStringRes(R.string.text_alerts_option_off), R.drawable.ic_alerts_open, mapPermissionNegative(rules.getOptionTwo(), perms.getOptionTwo())));

        dataItems3.add(new SettingsElement(getStringRes(R.string.text_reminders_option_present), R.drawable.ic_reminders, mapPermissionPositive(rules.getOptionThree(), perms.getOptionThree())));
        dataItems3.add(new SettingsElement(getStringRes(R.string.text_reminders_option_off), R.drawable.ic_reminders_open, mapPermissionNegative(rules.getOptionThree(), perms.getOptionThree())));

        dataItems4.add(new SettingsElement(getStringRes(R.string.text_privacy_option_present), R.drawable.ic_block_report, mapPermissionPositive(rules.getOptionFour(), perms.getOptionFour())));
        dataItems4.add(new SettingsElement(getStringRes(R.string.text_privacy_option_off), R.drawable.ic_block_report_open, mapPermissionNegative(rules.getOptionFour(), perms.getOptionFour())));

        // Row visibility comes from the device's stored flags and is applied after the rows are
        // filled, so hidden rows still hold current items.
        SettingsState envPerms = new SettingsState();
        envPerms.loadFromPrefs(preferences.getFamilyAndSettingsPerms(device));

        layoutOne.setVisibility(envPerms.isRowOneVisible() ? View.VISIBLE : View.GONE);
        layoutTwo.setVisibility(envPerms.isRowTwoVisible() ? View.VISIBLE : View.GONE);
        layoutThree.setVisibility(envPerms.isRowThreeVisible() ? View.VISIBLE : View.GONE);
        layoutFour.setVisibility(envPerms.isRowFourVisible() ? View.VISIBLE : View.GONE);

        // Reset is updated only while the permissions tab shows; on the apps tab, updateResetIcon
        // governs it.
        if (appsPanel.getVisibility() == View.VISIBLE) {
            resetIcon.setVisibility(perms.hasValues() ? View.VISIBLE : View.GONE);
        }

        adapterOne.notifyDataSetChanged();
        adapterTwo.notifyDataSetChanged();
        adapterThree.notifyDataSetChanged();
        adapterFour.notifyDataSetChanged();
    }

    /**
     * Writes the dialog's state into params under four keys. Each key is the selected device's
     * family-school path plus a key built from type and id, and a null value marks the field
     * cleared. Any exception is swallowed, so params may end up partly filled.
     */
    public void collectPreferences(int type, int id, Map<String, Object> params) {

        try {
            InterfacePrefs preferences = InterfacePrefs.getInstance(activity);

            String listenToMe = FamilySync.liKey(type,id);
            String modeOfUse = FamilySync.mnKey(type,id);
            String appList = FamilySync.apKey(type,id);
            String perms = FamilySync.peKey(type,id);

            // Process 'listenToMe' value
            boolean listenToMeFound = false;
            // The index of the first level-10 item is saved as is; it equals the stored value
            // because the listen list has a fixed order.
            for(int i=0; i<listenElements.size(); i++) {
                if (listenElements.get(i).getLevel() == 10) {
                    params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + listenToMe, String.valueOf(i));
                    listenToMeFound = true;
                    break;
                }
            }
            if(!listenToMeFound) {
                params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + listenToMe, null);
            }

            // Process 'modeOfUse' value
            boolean modeOfUseFound = false;
            for(int i=0; i<modeElements.size(); i++) {
                if (modeElements.get(i).getLevel() == 10) {
                    int selectedIndex = i;
                    // Reverses the grid shift used when option_2 is left out. Example: with the
                    // filter value non-zero, list index 2 (option_4) is saved as "3".
                    if (preferences.getDevicesFilterPerms(DeviceRepository.SELECTED) != 0) {
                        if (selectedIndex >= 1)
                            selectedIndex = selectedIndex + 1;
                    }
                    params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + modeOfUse, String.valueOf(selectedIndex));
                    modeOfUseFound = true;
                    break;
                }
            }
            if(!modeOfUseFound) {
                params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + modeOfUse, null);
            }

            // Process application perms
            if(!appActions.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, AppAction> entry: appActions.entrySet()) {
                    String packageName = entry.getKey();
                    AppAction app = entry.getValue();
                    int appAction = app.getAction();
                    if (appAction != -2) {
                        // Only append ';' if not the first element
                        if (sb.length() > 0) {
                            sb.append(";");
                        }
                        sb.append(packageName).append(":").append(appAction);
                    }
                }
                String appListString = sb.toString();
                // The listen and mode puts above have already added entries, so with a map that
                // keeps null values this branch takes the joined string.
                if(!params.isEmpty()) {
                    params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + appList, appListString);
                } else {
                    params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + appList, null);
                }
            } else {
                params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + appList, null);
            }

            // Process 'perms' value
            SettingsState aPerm = new SettingsState(this.perms);
            // hasValues decides between the serialized string and null.
            if (aPerm.hasValues()) {
                params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + perms, aPerm.toSettingString());
            } else {
                params.put(DatabasePaths.getFamilySchoolPath(DeviceRepository.SELECTED) + perms, null);
            }

        } catch (Exception e) {
        }
    }

    // Applies the stored and pending app actions to the app list and drops blocked apps.
    public synchronized void syncApps() {
        try {
            InterfacePrefs preferences = InterfacePrefs.getInstance(activity);

            // Retrieve app actions
            HashMap<String, AppAction> actionsInDevice = preferences.getDeviceAppActions(DeviceRepository.SELECTED);
            // Stored actions for the selected device and for its family, both keyed by package
            // name.
            HashMap<String, AppAction> actionsInFamily = preferences.getFamilyAppActions(DeviceRepository.SELECTED);

            // Index-based loop because blocked apps are removed in place. After remove(i) the next
            // app shifts into slot i, so i advances only when nothing was removed.
            int i = 0;
            while (i < apps.size()) {

                StudentApp app = apps.get(i);
                String packageName = app.getPackageName();

                // Set the application name
                app.setLabel(FBSyncStp.getLocalizedTitle(packageName));

                // Each source gives -1 when it has no entry for the package. The pending local
                // action wins over the family one, and a -2 mixed mark counts as set because only
                // -1 falls back. Example: device 1, family 0, local -1 → server flags 1, local
                // flags 0.
                int flagsInDevice, flagsInFamily, flagsLocal;

                // Obtain device flags
                flagsInDevice = actionsInDevice.containsKey(packageName) ? actionsInDevice.get(packageName).getAction() : -1;

                // Obtain family flags
                flagsInFamily = actionsInFamily.containsKey(packageName) ? actionsInFamily.get(packageName).getAction() : -1;

                // Obtain local flags
                flagsLocal = appActions.containsKey(packageName) ? appActions.get(packageName).getAction() : -1;

                // Set device flags
                app.setServerFlags(flagsInDevice);
                // Local flags, when set, take precedence over the family flags.
                app.setLocalFlags((flagsLocal == -1) ? flagsInFamily : flagsLocal);

                // Remove blocked apps from list
                if (app.isBlocked()) {
                    // A removed app is gone from this dialog's list, so a later call cannot bring
                    // it back.
                    apps.remove(i);
                    continue;
                }
                i++;
            }
            // One notify after the loop redraws the grid with the new labels, flags and removals.
            appsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("PLD", e.toString());
        }
    }

    /**
     * Delegates to Dialog.dismiss; the dismiss listener set in the constructor runs from there.
     */
    @Override
    public void dismiss() {
       super.dismiss();
    }
}
