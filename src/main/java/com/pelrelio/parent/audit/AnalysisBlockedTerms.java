/*
 * Shows the most frequent blocked terms from the selected device's filter history as a pie chart
 * and a bar chart. onCreate gets the sync session and finishes when there is none; otherwise it
 * builds the loading dialog and toolbar and registers a callback that starts loading once the
 * device is online. startLoadingTerms syncs the history and builds a FilterHistoryStore from the
 * device section's day setting. drawPieChart then reduces that history to the top ten terms in
 * labels and counts and passes them to drawBarChart. A delayed refreshTask dismisses the loading
 * dialog, and syncListener is attached in onResume and detached in onPause.
 */
package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.BackgroundRunner;
import app.common.DialogUtils;
import app.common.Refreshable;
import app.common.NetworkReceiver;

import app.attrs.InterfacePrefs;
import app.history.FilterHistoryStore;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import picker.ConfirmDialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.parent.R;
import com.pelrelio.sync.FbHistorySync;
import com.pelrelio.sync.SyncResultListener;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.ItemFilter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity behind the blocked-terms analysis screen; its refresh() implements Refreshable by
 * closing the screen.
 */
public class AnalysisBlockedTerms extends AppCompatActivity implements Refreshable {

    /**
     * Created only in the sync success callback; drawPieChart reads its sorted copy of the
     * history.
     */
    private FilterHistoryStore loader;
    private PieChart pieChart;
    private BarChart barChart;
    private TextView summaryText;
    private ArrayList<DataFilterHistory> filterHistory;
    private ArrayList<DatoAnalisis> analysisData;
    /**
     * labels and counts are parallel lists filled by drawPieChart, holding at most ten entries,
     * where index i in both describes the same term.
     */
    private ArrayList<String> labels;
    private ArrayList<Integer> counts;
    private TextView statusView;
    private int totalCount = 0;

    /**
     * A single Runnable instance, so onDestroy can cancel exactly the task that startLoadingTerms
     * posted.
     */
    private final Runnable refreshTask;

    public AnalysisBlockedTerms() {
        refreshTask = () -> dismissLoading();
    }

    private AdLoader loadingDialog = null;
    /**
     * Connection dialog, shown while offline and dismissed when the connection returns.
     */
    private CountedDialog startupGate = null;
    /**
     * Set in onResume; onStateChanged ignores connection changes until it is true.
     */
    private boolean resumed = false;
    private LocalSyncService sessionManager = null;
    private View rootView = null;

    /**
     * Prevents overlapping syncs from the refresh button and the online callback; both sync
     * callbacks clear it so a later refresh can run again.
     */
    private boolean loadingInProgress = false;

    /**
     * Registered in onResume and removed in onPause, so it receives session events only while the
     * screen is in front; every handler swallows its exceptions.
     */
    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean connected) {
            try {
                if (startupGate != null && resumed) {
                    if (!connected) {
                        startupGate.show2();
                    } else {
                        startupGate.dismiss(true);
                    }
                }
            } catch (Exception exception) {
            }
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(AnalysisBlockedTerms.this, sessionManager);
            } catch (Exception exception) {
            }
        }

        @Override
        public void onReset() {
            try {
                // When a device is still selected, the label is refreshed, its latest notification
                // is shown, and the terms reload only if FamilySync reports an upgrade is needed;
                // in every other case the screen closes.
                if (DialogUtils.isSelected(AnalysisBlockedTerms.this)) {
                    hideStatus();
                    new PhoneNotificationQueue(AnalysisBlockedTerms.this, DeviceRepository.SELECTED).showLatest(AnalysisBlockedTerms.this);

                    if (FamilySync.needsUpgrade()) {
                        startLoadingTerms();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } catch (Exception exception) {
            }
        }
    };

    /**
     * Toolbar listener: the info click does nothing, and the action click opens ConfirmDialog only
     * when it reports more than one phone.
     */
    DialogUtils.ActionListener errorListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(AnalysisBlockedTerms.this);
                boolean canShow = dialog.hasMultiplePhones();

                if (canShow) {
                    dialog.show();
                }
            } catch (Exception exception) {
            }
        }
    };

    /**
     * Body of refreshTask; releases the loading dialog if it was built in onCreate.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.release(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Shows the loading dialog and syncs the selected device's filter history, then draws the
     * charts. Calls made while a sync is running are ignored, because the flag is set before the
     * dialog is shown and the sync starts.
     */
    private void startLoadingTerms() {
        try {
            if (!loadingInProgress) {
                loadingInProgress = true;
                loadingDialog.show();

                FbHistorySync.sync(this, DeviceRepository.SELECTED, new SyncResultListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            loadingInProgress = false;
                            InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(AnalysisBlockedTerms.this);
                            // The section name selects which per-device settings supply the day
                            // window used below.
                            String selectedSection = interfacePrefs.getDevicesSection(DeviceRepository.SELECTED);

                            // An empty section means no device section is configured for the
                            // selected device. In that case nothing is loaded or drawn, and the
                            // loading dialog is dismissed right away on the main thread.
                            if (!selectedSection.isEmpty()) {
                                // The day count from the section's settings and the constant 1 are
                                // passed as-is to the store, which then supplies the history
                                // drawPieChart charts.
                                int filterDays = interfacePrefs.getSettingsFDays(selectedSection);
                                loader = new FilterHistoryStore(AnalysisBlockedTerms.this, DeviceRepository.SELECTED, 1, filterDays);

                                drawPieChart();
                                BackgroundRunner backgroundRunner = BackgroundRunner.getInstance(AnalysisBlockedTerms.this);

                                if (backgroundRunner != null) {
                                    // The dialog is dismissed 4000 ms after the charts are drawn,
                                    // not at once; when no runner is available the dialog stays up
                                    // until onDestroy releases it.
                                    backgroundRunner.postDelayed(refreshTask, 4000L);
                                }
                            } else {
                                BackgroundRunner backgroundRunner = BackgroundRunner.getInstance(AnalysisBlockedTerms.this);

                                if (backgroundRunner != null) {
                                    // No section means no charts, so the dialog is dismissed right
                                    // away on the main thread.
                                    backgroundRunner.postMain(refreshTask);
                                }
                            }
                        } catch (Exception exception) {
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            // On a failed sync nothing is drawn; the flag is cleared and the
                            // dialog is dismissed on the main thread.
                            loadingInProgress = false;
                            BackgroundRunner backgroundRunner = BackgroundRunner.getInstance(AnalysisBlockedTerms.this);

                            if (backgroundRunner != null) {
                                backgroundRunner.postMain(refreshTask);
                            }
                        } catch (Exception exception) {
                        }
                    }
                });
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Updates the toolbar's selected-device label built in onCreate.
     */
    private void hideStatus() {
        try {
            DialogUtils.refreshSelectedLabel(this, statusView);
        } catch (Exception exception) {
        }
    }

    /**
     * Refreshing this screen means leaving it, so the caller's refresh closes the activity.
     */
    @Override
    public void refresh() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Every exit path here, including up, back, refresh and the listener, goes through this
     * override, so each one uses the same slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null session leads to finish() below, before any layout or dialog besides startupGate
        // is created.
        sessionManager = LocalSyncService.getInstanceOrLogin(this);

        try {
            // Back is routed to finish() so the custom exit animation also plays on back presses.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.e("ANA", e.toString());
                    }
                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
            Log.d("ANA", e.toString());
        }

        startupGate = new CountedDialog(this, this);

        if (sessionManager != null) {
            setContentView(R.layout.analisis_filtros_graficos_screen);
            loadingDialog = new AdLoader(this, this);
            statusView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.app_name), errorListener);
            hideStatus();

            // The callback reports itself as never ready and leaves per-item acceptance to
            // ItemFilter. Its reset() is where loading starts once the device is online.
            SyncHelper.runWhenOnline(this, new NotificationSource() {
                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public boolean isHandled(int index) {
                    return ItemFilter.accepts(this, index);
                }

                @Override
                public void reset() {
                    // The dialog is shown here and again inside startLoadingTerms, and the pie
                    // chart is drawn with whatever store exists at this point.
                    loadingDialog.show();
                    startLoadingTerms();
                    drawPieChart();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Hides the selected-device and status items and tints the refresh icon with the toolbar
     * color; onOptionsItemSelected handles that icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_bar, menu);
        menu.findItem(R.id.selectedTextItem).setVisible(false);
        menu.findItem(R.id.statusTextItem).setVisible(false);
        Drawable icon = menu.findItem(R.id.refreshItem).getIcon();
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.toolbar));
        return true;
    }

    /**
     * Cancels a still-pending refreshTask so the dismissal does not run after the activity is
     * gone, then releases the loading dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            BackgroundRunner backgroundRunner = BackgroundRunner.getInstance(this);

            if (backgroundRunner != null) {
                backgroundRunner.cancel(refreshTask);
            }
        } catch (Exception exception) {
        }

        try {
            if (loadingDialog != null) {
                loadingDialog.release(true);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refreshItem) {
            // The refresh button reruns the sync; while a sync is already in progress the call has
            // no effect.
            startLoadingTerms();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            sessionManager.removeListener(syncListener);
        } catch (Exception exception) {
        }
    }

    /**
     * Shows the connection dialog at once if the device is offline, then starts listening for
     * session events.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            resumed = true;
            DialogUtils.configureToolbar(this);

            if (!NetworkReceiver.isOnline(this)) {
                startupGate.show2();
            }

            sessionManager.addListener(syncListener);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws counts and labels as bars, so drawPieChart must fill those lists first, and it calls
     * this method as its last step.
     */
    public void drawBarChart() {
        try {
            barChart.animateXY(1500, 1500);
            barChart.set3DEnabled(true);
            barChart.setDrawGridBackground(false);
            barChart.setDrawMarkerViews(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawValueAboveBar(false);
            barChart.setDrawVerticalGrid(false);
            barChart.setDrawXLabels(false);
            barChart.setDrawMarkerViews(true);

            ArrayList<BarEntry> barEntries = new ArrayList<>();

            // Each bar's x index i lines up with labels.get(i), keeping bar order the same as the
            // descending order of counts.
            for (int i = 0; i < counts.size(); i++) {
                float value = counts.get(i);
                barEntries.add(new BarEntry(value, i));
            }

            // Ten colors for at most ten bars, so each bar gets its own color in the same order as
            // the pie slices.
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(getResources().getColor(R.color.app_color_dark_blue));
            colors.add(getResources().getColor(R.color.app_color_orange));
            colors.add(getResources().getColor(R.color.app_color_green));
            colors.add(getResources().getColor(R.color.app_color_red));
            colors.add(getResources().getColor(R.color.app_color_blue));
            colors.add(getResources().getColor(R.color.color_black));
            colors.add(getResources().getColor(R.color.app_color_brown));
            colors.add(getResources().getColor(R.color.app_color_water));
            colors.add(getResources().getColor(R.color.church_blue));
            colors.add(getResources().getColor(R.color.lime));

            BarDataSet dataSet = new BarDataSet(barEntries, "");
            dataSet.setColors(colors);

            BarData data = new BarData(labels, dataSet);
            barChart.setValueTextColor(getResources().getColor(R.color.grey));
            barChart.setValueTextSize(12f);
            barChart.setData(data);
            barChart.invalidate();

            barChart.setDescription("");
            barChart.setDrawLegend(false);
        } catch (Exception exception) {
        }
    }

    /**
     * Finds the chart views and builds the top-ten term statistics from the loader's sorted
     * history. It draws them as a pie and then calls drawBarChart. If loader is null or a view is
     * missing, the exception is swallowed and nothing further is drawn.
     */
    public void drawPieChart() {
        try {
            pieChart = (PieChart) findViewById(R.id.chart);
            summaryText = (TextView) findViewById(R.id.tvXPos);
            barChart = (BarChart) findViewById(R.id.bar_chart);
            summaryText.setText(R.string.txt_blocked_terms_list);

            pieChart.setHoleRadius(40f);
            pieChart.setDrawYValues(true);
            pieChart.setDrawXValues(true);
            pieChart.setRotationEnabled(true);
            pieChart.animateXY(1500, 1500);
            pieChart.setUsePercentValues(false);
            filterHistory = loader.getSortedCopy();

            analysisData = new ArrayList<>();
            ArrayList<String> uswl = new ArrayList<>();

            // Only entries with a filter type above 1 are blocked terms
            for (int i = 0; i < filterHistory.size(); i++) {
                if (filterHistory.get(i).getTipoFiltro() > 1) {
                    uswl.add(filterHistory.get(i).getValbloq());
                }
            }

            // Pairs each term with its number of occurrences in uswl, once per occurrence. For
            // example, [a, b, a] yields (a,2), (b,1), (a,2).
            for (String w : uswl) {
                int cont = Collections.frequency(uswl, w);
                analysisData.add(new DatoAnalisis(w, cont));
            }

            List<DatoAnalisis> unique = new ArrayList<>();

            // Keeps the first of each equal pair, using DatoAnalisis equality through contains.
            // Under that equality the example above becomes (a,2), (b,1).
            for (DatoAnalisis d : analysisData) {
                if (!unique.contains(d)) {
                    unique.add(d);
                }
            }

            labels = new ArrayList<>();
            // Sorts by count in descending order. Collections.sort is stable, so terms with equal
            // counts keep their order of first appearance in the sorted history.
            Collections.sort(unique, new Comparator<DatoAnalisis>() {
                @Override
                public int compare(DatoAnalisis w1, DatoAnalisis w2) {
                    return w2.getCont() - w1.getCont();
                }
            });

            // Only the ten highest counts are charted. With twelve distinct terms, the two lowest
            // are dropped from both labels and counts.
            for (int i = 0; i < unique.size(); i++) {
                if (i < 10) {
                    labels.add(unique.get(i).getUrl());
                }
            }

            counts = new ArrayList<>();
            for (int i = 0; i < unique.size(); i++) {
                if (i < 10) {
                    counts.add(unique.get(i).getCont());
                }
            }

            // Adds the shown counts to the running total; for (a,2), (b,1) it grows by 3.
            for (int i = 0; i < counts.size(); i++) {
                totalCount += counts.get(i);
            }

            ArrayList<Entry> entries = new ArrayList<>();

            // Each slice's x index i matches labels.get(i), which is how the legend ties a term to
            // its slice.
            for (int i = 0; i < counts.size(); i++) {
                float value = counts.get(i);
                entries.add(new Entry(value, i));
            }

            // Ten colors, one per possible slice, applied in order so the largest slice gets the
            // first color.
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(getResources().getColor(R.color.app_color_dark_blue));
            colors.add(getResources().getColor(R.color.app_color_orange));
            colors.add(getResources().getColor(R.color.app_color_green));
            colors.add(getResources().getColor(R.color.app_color_red));
            colors.add(getResources().getColor(R.color.app_color_blue));
            colors.add(getResources().getColor(R.color.color_black));
            colors.add(getResources().getColor(R.color.app_color_brown));
            colors.add(getResources().getColor(R.color.app_color_water));
            colors.add(getResources().getColor(R.color.church_blue));
            colors.add(getResources().getColor(R.color.lime));

            PieDataSet dataSet = new PieDataSet(entries, "");
            dataSet.setSliceSpace(3f);
            dataSet.setColors(colors);

            PieData data = new PieData(labels, dataSet);
            pieChart.setData(data);
            // Passing null clears any highlighted slice before the chart is redrawn.
            pieChart.highlightValues(null);
            pieChart.invalidate();

            pieChart.setDescription("");
            pieChart.setDrawLegend(true);
            drawBarChart();
        } catch (Exception exception) {
        }
    }
}
