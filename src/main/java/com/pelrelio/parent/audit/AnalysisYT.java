package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.BackgroundRunner;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import app.attrs.InterfacePrefs;
import app.history.SimpleFilterHistoryStore;

import picker.ConfirmDialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.SyncResultListener;
import com.pelrelio.sync.YoutubeHistorySync;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnalysisYT extends AppCompatActivity implements Refreshable {

    // Color resources for the chart slices and bars, in display order.
    private static final int[] Y_COLORS = {
            R.color.app_color_dark_blue, R.color.app_color_orange, R.color.app_color_green, R.color.app_color_red, R.color.app_color_blue,
            R.color.color_black, R.color.app_color_brown, R.color.app_color_water, R.color.church_blue, R.color.lime
    };

    private ArrayList<String> urlLabels;
    private ArrayList<Integer> urlCounts;
    private ArrayList<DataFilterHistory> filterHistory;
    private int totalCount = 0;
    private ArrayList<DatoAnalisis> urlStats;

    private TextView totalText;
    private PieChart pieChart;
    private BarChart barChart;

    private AdLoader loadingTask = null;

    private CountedDialog promptHelper = null;

    private boolean resumed = false;

    private LocalSyncService syncManager = null;

    private Toolbar toolbar;
    private TextView titleText;
    private Button actionButton;
    private View contentView = null;

    private SimpleFilterHistoryStore currentFilter;

    private boolean refreshing = false;

    SyncListener2 syncListener = new SyncListener2() {

        @Override
        public void onStateChanged(boolean state) {
            boolean showPrompt;
            try {
                // The prompt is shown only while the screen has been resumed; a false state shows
                // it and a true state dismisses it.
                if ((promptHelper != null) && (resumed)) {

                    showPrompt = !state;

                    if (showPrompt) promptHelper.show2();

                    else promptHelper.dismiss(true);

                }
            }
            catch (Exception err) {}
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(AnalysisYT.this, syncManager);
            }
            catch (Exception err) {}
        }

        @Override
        public void onReset() {
            try {
                if (DialogUtils.isSelected(AnalysisYT.this)) {
                    applyTitle();
                    PhoneNotificationQueue queue =
                            new PhoneNotificationQueue(AnalysisYT.this,
                                    DeviceRepository.SELECTED);
                    queue.showLatest(AnalysisYT.this);
                    // Closes the screen unless FamilySync.needsUpgrade() is true, in which case
                    // the data is synced and reloaded instead.
                    if (!FamilySync.needsUpgrade()) finish();
                    else syncAndLoad();
                }
                else finish();
            }
            catch (Exception err) {}
        }

    };

    // Releases the loader once a delayed or failed sync has finished.
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadingTask != null) loadingTask.release(true);
            }
            catch (Exception err) {}
        }
    };


    /**
     * The refreshing flag stops overlapping syncs; it is cleared only in the result callbacks, so
     * a sync that never reports back blocks later refreshes.
     */
    private void syncAndLoad() {
        try {
            if (!refreshing) {
                refreshing = true;
                loadingTask.show();
                YoutubeHistorySync.sync(this,
                        DeviceRepository.SELECTED,
                        new SyncResultListener() {

                            @Override
                            public void onSuccess() {
                                try {
                                    refreshing = false;

                                    InterfacePrefs prefs = InterfacePrefs.getInstance(AnalysisYT.this);

                                    // An empty uid means no device section is stored, so no filter
                                    // is built and the charts are not reloaded.
                                    String uid = prefs.getDevicesSection(DeviceRepository.SELECTED);
                                    if (!uid.equals("")) {
                                        int days = prefs.getSettingsFDays(uid);
                                        currentFilter = new SimpleFilterHistoryStore(AnalysisYT.this,
                                                DeviceRepository.SELECTED, days);
                                        loadPieChartData();
                                        BackgroundRunner runner =
                                                BackgroundRunner.getInstance(AnalysisYT.this);
                                        // After a successful load the loader is released 4 seconds
                                        // later; on error it is released at once on the main
                                        // thread.
                                        if (runner != null)
                                            runner.postDelayed(refreshTask, 4000L);
                                    }

                                }
                                catch (Exception err) {}
                            }

                            @Override
                            public void onError() {
                                try {
                                    refreshing = false;
                                    BackgroundRunner runner =
                                            BackgroundRunner.getInstance(AnalysisYT.this);
                                    if (runner != null)
                                        runner.postMain(refreshTask);
                                }
                                catch (Exception err) {}
                            }
                        });
            }
        }
        catch (Exception err) {}
    }

    private void applyTitle() {
        try {
            DialogUtils.refreshSelectedLabel(this, titleText);
        }
        catch (Exception err) {}
    }

    @Override
    public void refresh() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    DialogUtils.ActionListener toolbarListener =
            new DialogUtils.ActionListener() {

                @Override
                public void onInfoClick() {}

                @Override
                public void onActionClick() {
                    try {
                        ConfirmDialog dialog = new ConfirmDialog(AnalysisYT.this);
                        if (dialog.hasMultiplePhones()) dialog.show();
                    }
                    catch (Exception err) {}
                }

            };

    /**
     * Applies the slide-out transition on every exit path, since refresh() and
     * onSupportNavigateUp() also close the screen through here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        syncManager = LocalSyncService.getInstanceOrLogin(this);

        try {
            OnBackPressedCallback callback =
                    new OnBackPressedCallback(true) {

                        @Override
                        public void handleOnBackPressed() {
                            try {
                                AnalysisYT.this.finish();
                            }
                            catch (Exception err) {
                                Log.e("ANA", err.toString());
                            }
                        }

                    };

            // Registers a back callback so back presses go through finish() and use its slide
            // animation.
            getOnBackPressedDispatcher().addCallback(this, callback);

        }
        catch (Exception err) {
            Log.d("ANA", err.toString());
        }

        promptHelper = new CountedDialog(this, this);

        // Without a sync manager the layout is never set and the activity closes immediately.
        if (syncManager != null) {

            setContentView(R.layout.activity_analysis_y_t);

            contentView = findViewById(R.id.map);

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            loadingTask = new AdLoader(this, this);

            titleText =
                    DialogUtils.buildToolbarTitleBar(
                            toolbar,
                            this,
                            getString(R.string.title_youtube_history),
                            toolbarListener);

            applyTitle();

            SyncHelper.runWhenOnline(this,
                    new NotificationSource() {

                        @Override
                        public boolean isReady() { return false; }

                        @Override
                        public boolean isHandled(int category) {
                            return ItemFilter.accepts(this, category);
                        }

                        // Both calls run: syncAndLoad starts a fresh sync, while loadPieChartData
                        // draws whatever filter is already loaded.
                        @Override
                        public void reset() {
                            syncAndLoad();
                            loadPieChartData();
                        }

                    });
        }
        else finish();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_access, menu);
        menu.findItem(R.id.action_history).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(false);
        Drawable item = menu.findItem(R.id.action_update).getIcon();
        DrawableCompat.setTint(item, ContextCompat
                .getColor(this, R.color.colorWhiteAlpha));
        return true;
    }

    /**
     * Cancels a pending delayed release so refreshTask does not run after the activity is gone,
     * then releases the loader directly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            BackgroundRunner runner = BackgroundRunner.getInstance(AnalysisYT.this);
            if (runner != null) runner.cancel(refreshTask);
        }
        catch (Exception err) {}
        try { if (loadingTask != null) loadingTask.release(true); }
        catch (Exception err) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update) {
            syncAndLoad();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is removed on pause and added again in onResume, so sync events reach this
     * screen only while it is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        try { syncManager.removeListener(syncListener); }
        catch (Exception err) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            boolean showPrompt;
            resumed = true;
            DialogUtils.configureToolbar(this);
            showPrompt = !NetworkReceiver.isOnline(this);
            if (showPrompt) promptHelper.show2();
            syncManager.addListener(syncListener);
        }
        catch (Exception err) {}
    }

    /**
     * Must run after loadPieChartData has filled urlCounts and urlLabels; entry i of urlCounts is
     * placed at x index i, lining up with label i.
     */
    public void setupBarChart() {
        String name = "";

        barChart.animateXY(1500, 1500);
        barChart.set3DEnabled(true);
        barChart.setDrawGridBackground(false);
        barChart.setDrawMarkerViews(false);

        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.setDrawVerticalGrid(false);
        barChart.setDrawXLabels(false);
        barChart.setDrawMarkerViews(true);

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < urlCounts.size(); i++) {
            int persent = urlCounts.get(i);
            BarEntry entry = new BarEntry((float) persent, i);
            yVals1.add(entry);
        }

        ArrayList<Integer> colors = new ArrayList<>();
        for (int c :Y_COLORS) colors.add(getResources().getColor(c));

        BarDataSet set1 = new BarDataSet(yVals1, name);
        set1.setColors(colors);
        BarData data = new BarData(urlLabels, set1);

        barChart.setValueTextColor(getResources().getColor(R.color.tabTextColor));
        barChart.setValueTextSize(12f);

        barChart.setData(data);
        barChart.invalidate();
        barChart.setDescription("");
        barChart.setDrawLegend(false);

    }

    /**
     * Rebuilds both charts from the current filter history; any exception, including a missing
     * filter, is swallowed and leaves the previous chart state.
     */
    public void loadPieChartData() {

        try {

            PieDataSet dataSet;

            ArrayList<Entry> entries = new ArrayList<Entry>();

            // Views are looked up here rather than in onCreate, and setupBarChart depends on
            // barChart, urlCounts and urlLabels being set by this method first.
            pieChart = (PieChart) findViewById(R.id.chart1);
            totalText = (TextView) findViewById(R.id.chart1_text);
            barChart = (BarChart) findViewById(R.id.chart);
            actionButton = (Button) findViewById(R.id.chart_button);

            totalText.setText(R.string.title_youtube_watch);

            pieChart.setHoleRadius(40f);

            pieChart.setDrawYValues(true);
            pieChart.setDrawXValues(true);
            pieChart.setRotationEnabled(true);
            pieChart.animateXY(1500, 1500);
            pieChart.setUsePercentValues(false);

            // currentFilter is assigned only after a successful sync with a non-empty device uid;
            // until then this throws and the catch below leaves the charts empty.
            filterHistory = currentFilter.getSortedCopy();

            urlStats = new ArrayList<>();
            ArrayList<String> temp = new ArrayList<>();

            // Only entries whose getTipoFiltro() is 11 are counted; all other history entries are
            // ignored.
            for (int i = 0; i < filterHistory.size(); i++)
                if (filterHistory.get(i).getTipoFiltro() == 11)
                    temp.add(filterHistory.get(i).getUrl());

            // Every occurrence of a URL adds a stat, so a URL seen 3 times yields three equal
            // DatoAnalisis(url, 3) entries; the loop below collapses them.
            for (String url : temp)
                urlStats.add(new DatoAnalisis(url, Collections.frequency(temp, url)));

            List<DatoAnalisis> unique = new ArrayList<DatoAnalisis>();

            // Deduplication relies on DatoAnalisis.equals comparing both url and count; since
            // every copy of one URL carries the same count, each URL survives once.
            for (DatoAnalisis stat : urlStats) {
                if (!unique.contains(stat)) unique.add(stat);
            }

            urlLabels = new ArrayList<>();
            Collections.sort(unique, new Comparator<DatoAnalisis>() {
                @Override
                public int compare(DatoAnalisis o1, DatoAnalisis o2) {
                    // Sorts by count, highest first; the subtraction cannot overflow because
                    // counts are non-negative frequencies.
                    return o2.getCont() - o1.getCont();
                }
            });

            // Keeps at most the ten most frequent URLs, matching the ten entries in Y_COLORS so
            // each slice and bar gets its own color.
            for (int i = 0; i < unique.size(); i++)
                if (i < 10) urlLabels.add(unique.get(i).getUrl());

            urlCounts = new ArrayList<>();
            for (int i = 0; i < unique.size(); i++)
                if (i < 10) urlCounts.add(unique.get(i).getCont());

            // totalCount is a field and is never reset, so each reload adds the new top-ten sum to
            // the previous total.
            for (int j = 0; j < urlCounts.size(); j++) {
                totalCount += urlCounts.get(j);
            }

            for (int j = 0; j < urlCounts.size(); j++) {
                int persent = urlCounts.get(j);
                Entry entry = new Entry((float) persent, j);
                entries.add(entry);
            }

            ArrayList<Integer> mpieChartColors = new ArrayList<>();
            for (int c : Y_COLORS)
                mpieChartColors.add(getResources().getColor(c));

            dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(3f);
            dataSet.setColors(mpieChartColors);

            PieData data = new PieData(urlLabels, dataSet);
            pieChart.setData(data);

            pieChart.highlightValues(null);
            pieChart.invalidate();

            pieChart.setDescription("");
            pieChart.setDrawLegend(true);

            setupBarChart();

        }
        catch (Exception err) {}

    }

}
