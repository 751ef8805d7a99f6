package com.pelrelio.parent.pleaselisten;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener;

import adapter.PlannerAdapter;
import app.attrs.InterfacePrefs;
import app.common.DialogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The selected device's listen-to-me window (family/&lt;device&gt;/listen, which FamilySync keeps in
 * the getPleaseListen* preferences): whom the child is to listen to, a planner listen option
 * stored as its index plus one (0 is no window), and until when. A window is started for the
 * chosen option and duration, and stopped, through FamilySync.updateListenWindow.
 */
public class PleaseListenActivity extends AppCompatActivity {

    private TextView stateView;
    private RadioGroup optionsGroup;
    private Spinner untilSpinner;
    private Button stopButton;

    private final SyncListener familyListener = new SyncListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onLoaded() {
            showWindow();
        }

        @Override
        public void onCanceled() {
        }
    };

    /**
     * Today's column of the planner (PlannerGrid's day index): Monday is 0 and Sunday 6.
     */
    public static int getWeekdayIndex() {
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * The planner's row for the hour now, 0 to 23.
     */
    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The UTC time stamp (yyyyMMddHHmmss) in which the listen window and the planner's sa window
     * are stored; stamps of one length compare as text in time order.
     */
    public static String toStamp(long millis) {
        return stampFormat().format(new Date(millis));
    }

    private static SimpleDateFormat stampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LocalSyncService.getInstanceOrLogin(this) == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_please_listen);
        DialogUtils.refreshSelectedLabel(this, DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.please_listen_title), null));
        stateView = findViewById(R.id.listen_state);
        optionsGroup = findViewById(R.id.listen_options);
        untilSpinner = findViewById(R.id.listen_until);
        stopButton = findViewById(R.id.listen_stop);
        for (int i = 0; i < 8; i++) {
            RadioButton option = new RadioButton(this);
            option.setId(i + 1);
            option.setText(PlannerAdapter.getListenLabel(this, i));
            option.setCompoundDrawablesWithIntrinsicBounds(PlannerAdapter.getListenIcon(this, i), null, null, null);
            optionsGroup.addView(option);
        }
        untilSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.listen_durations, android.R.layout.simple_spinner_item));
        ((Button) findViewById(R.id.listen_start)).setOnClickListener(v -> startWindow());
        stopButton.setOnClickListener(v -> FamilySync.updateListenWindow(DeviceRepository.SELECTED, "", "", 0));
        showWindow();
        FamilySync.register(this, DeviceRepository.SELECTED, familyListener, familyListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FamilySync.removeListeners(familyListener, familyListener);
    }

    private void startWindow() {
        int value = optionsGroup.getCheckedRadioButtonId();
        if (value < 1) {
            Toast.makeText(this, R.string.please_listen_choose, Toast.LENGTH_LONG).show();
            return;
        }
        long now = System.currentTimeMillis();
        int minutes = getResources().getIntArray(R.array.listen_duration_minutes)[untilSpinner.getSelectedItemPosition()];
        FamilySync.updateListenWindow(DeviceRepository.SELECTED, toStamp(now), toStamp(now + minutes * 60000L), value);
    }

    /**
     * Shows the stored window while its end lies ahead, or that none is running.
     */
    private void showWindow() {
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        int value = prefs.getPleaseListenValue(DeviceRepository.SELECTED);
        String end = prefs.getPleaseListenEnd(DeviceRepository.SELECTED);
        boolean running = value > 0 && value <= 8 && end.compareTo(toStamp(System.currentTimeMillis())) > 0;
        stopButton.setEnabled(running);
        if (!running) {
            stateView.setText(R.string.please_listen_none);
            return;
        }
        try {
            String until = DateFormat.getTimeInstance(DateFormat.SHORT).format(stampFormat().parse(end));
            stateView.setText(getString(R.string.please_listen_running, PlannerAdapter.getListenLabel(this, value - 1), until));
        } catch (ParseException e) {
            stateView.setText(R.string.please_listen_none);
        }
    }
}
