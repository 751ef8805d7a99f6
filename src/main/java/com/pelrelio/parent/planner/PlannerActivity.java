package com.pelrelio.parent.planner;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;
import com.pelrelio.parent.apps.AppAction;
import com.pelrelio.parent.apps.StudentApp;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FBSyncStp;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener;

import app.attrs.InterfacePrefs;
import app.common.DialogUtils;
import parent.planner.ui.PlannerPopup;
import parent.planner.ui.SaveListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The weekly planner of the selected device: PlannerGrid's 7 days by 24 hours, from the
 * family/&lt;device&gt;/sc slots that FamilySync keeps in the preferences. A tap checks a cell;
 * the edit button opens PlannerPopup for the checked cells, and when it closes their choices are
 * written to family/&lt;device&gt;/sc. The switch turns the planner on (from now, with no end) or
 * off, in family/&lt;device&gt;/sa.
 */
public class PlannerActivity extends AppCompatActivity {

    private PlannerGrid planner;
    private CompoundButton plannerSwitch;
    private PlannerPopup popup;
    private boolean saveOnClose;
    private final ArrayList<StudentApp> apps = new ArrayList<>();

    private final SyncListener familyListener = new SyncListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onLoaded() {
            InterfacePrefs prefs = InterfacePrefs.getInstance(PlannerActivity.this);
            planner.load(prefs.getPlannerForGenioraList(DeviceRepository.SELECTED));
            plannerSwitch.setChecked(prefs.getPlannerForGenioraState(DeviceRepository.SELECTED) == 1);
        }

        @Override
        public void onCanceled() {
        }
    };

    private final FBSyncStp.PackageListener appsListener = new FBSyncStp.PackageListener() {
        @Override
        public void onActionsLoaded(ArrayList<AppAction> actions) {
            apps.clear();
            for (AppAction action : actions) {
                apps.add(new StudentApp(DeviceRepository.SELECTED, action.getName(), FBSyncStp.getLocalizedTitle(action.getName()), -1, -1, false));
            }
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onCanceled() {
        }
    };

    private final SaveListener saveListener = new SaveListener() {
        @Override
        public void onCanceled() {
            Map<String, Object> values = new HashMap<>();
            for (int day = 0; day < 7; day++) {
                for (int hour = 0; hour < 24; hour++) {
                    if (planner.isChecked(day, hour)) {
                        if (saveOnClose) {
                            popup.collectPreferences(day, hour, values);
                        }
                        ((PlannerGrid.PlannerCell) planner.getListView(day, hour).getTag()).setCheckedAndRefresh(false);
                    }
                }
            }
            if (!values.isEmpty()) {
                FamilySync.updateFamilyValues(DeviceRepository.SELECTED, values, null);
            }
        }

        @Override
        public void onResult(boolean save) {
            saveOnClose = save;
        }
    };

    /**
     * Whether the planner is in force now: switched on (sa/gs 1) and its end (sa/g2), if any,
     * still ahead.
     */
    public static boolean isCutoffPassed(Context context) {
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        String end = prefs.getPlannerForGenioraEnd(DeviceRepository.SELECTED);
        return prefs.getPlannerForGenioraState(DeviceRepository.SELECTED) == 1
                && (end.isEmpty() || end.compareTo(PleaseListenActivity.toStamp(System.currentTimeMillis())) > 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LocalSyncService.getInstanceOrLogin(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_planner);
        DialogUtils.refreshSelectedLabel(this, DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.planner_title), null));
        planner = new PlannerGrid(this, DeviceRepository.SELECTED);
        buildRows(findViewById(R.id.planner_rows));
        plannerSwitch = findViewById(R.id.planner_switch);
        plannerSwitch.setChecked(InterfacePrefs.getInstance(this).getPlannerForGenioraState(DeviceRepository.SELECTED) == 1);
        plannerSwitch.setOnClickListener(v -> FamilySync.updateSaSettings(DeviceRepository.SELECTED, plannerSwitch.isChecked() ? 1 : 0,
                plannerSwitch.isChecked() ? PleaseListenActivity.toStamp(System.currentTimeMillis()) : "", ""));
        ((Button) findViewById(R.id.planner_edit)).setOnClickListener(v -> openPopup());
        FamilySync.register(this, DeviceRepository.SELECTED, familyListener, familyListener);
        FBSyncStp.subscribe(this, DeviceRepository.SELECTED, appsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FamilySync.removeListeners(familyListener, familyListener);
        FBSyncStp.unsubscribe(appsListener);
    }

    /**
     * A header row of weekday names (Monday first, as getWeekdayIndex counts), then one row an hour
     * with the cells of the seven days.
     */
    private void buildRows(LinearLayout rows) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout header = newRow(rows, "");
        for (int day = 0; day < 7; day++) {
            TextView name = new TextView(this);
            name.setText(names[day == 6 ? 1 : day + 2]);
            header.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        int height = DialogUtils.dpToPx(48, this);
        for (int hour = 0; hour < 24; hour++) {
            LinearLayout row = newRow(rows, String.format("%02d", hour));
            for (int day = 0; day < 7; day++) {
                ListView cell = planner.getListView(day, hour);
                cell.setAdapter(planner.getAdapter(day, hour));
                // The cell's tag is its PlannerCell; a tap checks or unchecks it.
                cell.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        PlannerGrid.PlannerCell tapped = (PlannerGrid.PlannerCell) v.getTag();
                        tapped.setCheckedAndRefresh(!tapped.isChecked());
                    }
                    return true;
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, height, 1));
            }
        }
    }

    private LinearLayout newRow(LinearLayout rows, String label) {
        LinearLayout row = new LinearLayout(this);
        TextView hour = new TextView(this);
        hour.setText(label);
        row.addView(hour, new LinearLayout.LayoutParams(DialogUtils.dpToPx(28, this), LinearLayout.LayoutParams.WRAP_CONTENT));
        rows.addView(row);
        return row;
    }

    private void openPopup() {
        ArrayList<PlannerData> data = new ArrayList<>();
        boolean checked = false;
        for (int day = 0; day < 7; day++) {
            for (int hour = 0; hour < 24; hour++) {
                if (planner.isChecked(day, hour)) {
                    checked = true;
                    data.addAll(planner.getData(day, hour));
                }
            }
        }
        if (!checked) {
            Toast.makeText(this, R.string.planner_check_first, Toast.LENGTH_LONG).show();
            return;
        }
        saveOnClose = true;
        popup = new PlannerPopup(this, data, planner, FamilySync.isLimited(), apps, saveListener);
        popup.show();
    }
}
