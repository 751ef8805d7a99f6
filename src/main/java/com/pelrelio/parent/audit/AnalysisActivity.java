package com.pelrelio.parent.audit;

import app.attrs.MenuAdapter;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncListener2;

import java.util.ArrayList;

/**
 * The reports of the selected device, which the home menu's reports row opens: one row for each
 * report screen, built like the home menu (MainOption rows in a MenuAdapter), whose val is the
 * index of the screen it opens.
 */
public class AnalysisActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Refreshable {

    private static final Class<?>[] SCREENS = {
            AnalysisBlockedSites.class, AnalysisBlockedTerms.class, AnalysisYT.class,
            LastBlocksActivity.class, LastNavigationsActivity.class, LastVideosActivity.class
    };
    private static final int[] TITLES = {
            R.string.MENU_TITULO_MALOS, R.string.txt_blocked_terms_list, R.string.title_youtube_history,
            R.string.last_blocks, R.string.last_navigations, R.string.videos_title
    };

    private ArrayList<MainOption> options;
    private CountedDialog offlineDialog = null;
    private LocalSyncService syncManager = null;
    private TextView titleView;
    private boolean resumed = false;

    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean connected) {
            try {
                if (offlineDialog != null && resumed) {
                    if (!connected)
                        offlineDialog.show2();
                    else
                        offlineDialog.dismiss(true);
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(AnalysisActivity.this, syncManager);
            } catch (Exception ignored) {}
        }

        // The reports stay open while a device is selected whose plan holds them.
        @Override
        public void onReset() {
            try {
                if (DialogUtils.isSelected(AnalysisActivity.this)) {
                    DialogUtils.refreshSelectedLabel(AnalysisActivity.this, titleView);
                    new PhoneNotificationQueue(AnalysisActivity.this, DeviceRepository.SELECTED).showLatest(AnalysisActivity.this);
                    if (!FamilySync.needsUpgrade())
                        finish();
                } else {
                    finish();
                }
            } catch (Exception ignored) {}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = LocalSyncService.getInstanceOrLogin(this);
        offlineDialog = new CountedDialog(this, this);
        if (syncManager != null) {
            setContentView(R.layout.activity_analysis);
            titleView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.title_reports), null);
            DialogUtils.refreshSelectedLabel(this, titleView);
            options = new ArrayList<>();
            for (int i = 0; i < SCREENS.length; i++) {
                options.add(new MainOption(getString(TITLES[i]), "", R.drawable.ic_other, 2, i, false));
            }
            ListView listView = findViewById(R.id.analysisList);
            listView.setAdapter(new MenuAdapter(this, 0, options));
            listView.setOnItemClickListener(this);
        } else {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[options.get(position).val]));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void refresh() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            syncManager.removeListener(syncListener);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            DialogUtils.configureToolbar(this);
            if (!NetworkReceiver.isOnline(this))
                offlineDialog.show2();
            syncManager.addListener(syncListener);
        } catch (Exception ignored) {}
    }
}
