/*
 * Shows which sites the selected device's filter history counts most often, as a pie chart and a
 * bar chart of the top ten domains. On creation it gets the sync service, finishing at once if
 * there is none, then builds the toolbar and ad loader and, through SyncHelper.runWhenOnline,
 * starts a history sync. A successful sync builds a FilterHistoryStore, whose records
 * setupPieChart normalises to domains, counts and ranks. setupPieChart fills siteLabels and
 * siteCounts and then calls setupBarChart, which reads those same fields, so the bar chart cannot
 * be drawn first. A connection listener, added in onResume and removed in onPause, shows or
 * dismisses the offline dialog.
 */
package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.BackgroundRunner;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.attrs.InterfacePrefs;
import app.history.FilterHistoryStore;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.FbHistorySync;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.SyncResultListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import picker.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalysisBlockedSites extends AppCompatActivity implements Refreshable {

    /**
     * Looked up in setupPieChart and then used by setupBarChart; null until the first chart draw.
     */
    private BarChart barChart;

    /**
     * Title view returned by buildToolbarTitleBar; refreshCounts passes it to
     * DialogUtils.refreshSelectedLabel to rewrite it.
     */
    private TextView infoView;

    /**
     * Toolbar action handler: the action button opens a ConfirmDialog, but shows it only when
     * hasMultiplePhones returns true.
     */
    DialogUtils.ActionListener helpListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {

        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog help = new ConfirmDialog(AnalysisBlockedSites.this);
                if (help.hasMultiplePhones())
                    help.show();
            } catch (Exception ignored) {}
        }
    };

    private int totalCount = 0;

    private AdLoader adLoader = null;
    /**
     * Created in onCreate before the statusMonitor check, so onResume and the state listener find
     * it non-null; show2 is used while offline and dismiss on reconnect.
     */
    private CountedDialog permissionChecker = null;
    /**
     * Set only in a successful sync callback; until then setupPieChart throws on it and the
     * swallowed exception leaves the charts empty.
     */
    private FilterHistoryStore historyLoader;

    /**
     * Set in onResume; the state listener reacts to connection changes only once this is true.
     */
    private boolean resumed = false;

    private LocalSyncService statusMonitor = null;
    /**
     * Guards loadHistory so a second call while a sync is in flight is ignored; both sync
     * callbacks clear it.
     */
    private boolean loading = false;

    /**
     * Listener on statusMonitor for connection, sync and reset events; every callback swallows its
     * own exceptions.
     */
    SyncListener2 stateListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean connected) {
            try {
                // Going offline shows the dialog and coming back online dismisses it, but only
                // after the activity has resumed.
                if (permissionChecker != null && resumed) {
                    if (!connected)
                        permissionChecker.show2();
                    else
                        permissionChecker.dismiss(true);
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(AnalysisBlockedSites.this, statusMonitor);
            } catch (Exception ignored) {}
        }

        @Override
        public void onReset() {
            try {
                // When DialogUtils.isSelected is true, the label and latest notification are
                // refreshed, and history is reloaded only if FamilySync.needsUpgrade is true;
                // every other path closes the activity.
                if (DialogUtils.isSelected(AnalysisBlockedSites.this)) {
                    refreshCounts();
                    new PhoneNotificationQueue(AnalysisBlockedSites.this, DeviceRepository.SELECTED).showLatest(AnalysisBlockedSites.this);
                    if (!FamilySync.needsUpgrade())
                        finish();
                    else
                        loadHistory();
                } else {
                    finish();
                }
            } catch (Exception ignored) {}
        }
    };

    private ArrayList<String> siteLabels;
    private ArrayList<Integer> siteCounts;

    /**
     * Hides the ads; the same instance is held in a final field so onDestroy can pass the exact
     * object that loadHistory posted.
     */
    private final Runnable refreshTask;
    {
        AnalysisBlockedSites site = this;
        refreshTask = () -> {
            site.hideAds();
        };
    }

    /**
     * Comparator for descending count: with a at 3 and b at 7 it returns 4, so b sorts first.
     */
    private static int compareByCount(DatoAnalisis a, DatoAnalisis b) {
        return b.getCont() - a.getCont();
    }

    private void hideAds() {
        try {
            if (adLoader != null)
                adLoader.release(true);
        } catch (Exception ignored) {}
    }

    /**
     * Starts a history sync for the selected device, showing the ad while it runs, then builds the
     * store and draws the charts from it.
     */
    private void loadHistory() {
        try {
            if (!loading) {
                loading = true;
                adLoader.show();
                FbHistorySync.sync(this, DeviceRepository.SELECTED, new SyncResultListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            loading = false;
                            InterfacePrefs prefs = InterfacePrefs.getInstance(AnalysisBlockedSites.this);
                            String deviceName = prefs.getDevicesSection(DeviceRepository.SELECTED);
                            // An empty section name means nothing is built, so the charts keep
                            // whatever they showed before.
                            if (!deviceName.isEmpty()) {
                                // The day count comes from the device's settings and sets the span
                                // the FilterHistoryStore reads.
                                int dias = prefs.getSettingsFDays(deviceName);
                                historyLoader = new FilterHistoryStore(AnalysisBlockedSites.this, DeviceRepository.SELECTED, 1, dias);
                                loadChartAsync();
                                BackgroundRunner runner = BackgroundRunner.getInstance(AnalysisBlockedSites.this);
                                // Ads are hidden 4000 ms after a successful load, but straight
                                // away on error.
                                if (runner != null)
                                    runner.postDelayed(refreshTask, 4000L);
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onError() {
                        try {
                            loading = false;
                            BackgroundRunner runner = BackgroundRunner.getInstance(AnalysisBlockedSites.this);
                            if (runner != null)
                                runner.postMain(refreshTask);
                        } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    private void refreshCounts() {
        try {
            DialogUtils.refreshSelectedLabel(this, infoView);
        } catch (Exception ignored) {}
    }

    /**
     * Refreshable callback: instead of redrawing, the activity closes.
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

    @Override
    public void finish() {
        // The back callback, up navigation, refresh and the reset listener all come through here,
        // so each exit gets the slide-left/slide-right transition.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A null result skips the layout entirely and the else branch below finishes the activity.
        statusMonitor = LocalSyncService.getInstanceOrLogin(this);
        try {
            // Back presses are routed to finish so they use the same exit animation as up
            // navigation.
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
        permissionChecker = new CountedDialog(this, this);
        if (statusMonitor != null) {
            setContentView(R.layout.activity_analysis_sites);
            adLoader = new AdLoader(this, this);
            infoView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.MENU_TITULO_MALOS), helpListener);
            refreshCounts();

            // The reset callback shows the ad, starts a history sync and tries a chart draw; that
            // draw does nothing until historyLoader has been set.
            SyncHelper.runWhenOnline(this, new NotificationSource() {
                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void reset() {
                    adLoader.show();
                    loadHistory();
                    loadChartAsync();
                }
            });
        } else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scrolling, menu);
        // Only the hide item stays visible; onOptionsItemSelected maps it to a history reload.
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.remove).setVisible(false);

        MenuItem hideItem = menu.findItem(R.id.hide);
        Drawable icon = hideItem.getIcon();
        // The icon may be null, so it is tinted only when present.
        if (icon != null)
            DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.device_color));

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delayed hide task is cancelled before the ad loader is released.
        try {
            BackgroundRunner runner = BackgroundRunner.getInstance(this);
            if (runner != null)
                runner.cancel(refreshTask);
        } catch (Exception ignored) {}
        try {
            if (adLoader != null)
                adLoader.release(true);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.hide) {
            // The hide item starts a new sync; loadHistory ignores it while one is already
            // running.
            loadHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // statusMonitor is null when onCreate finished early; the catch absorbs the resulting
            // exception.
            statusMonitor.removeListener(stateListener);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            DialogUtils.configureToolbar(this);
            // Shows the offline dialog at once if there is no connection, since the listener only
            // reports later changes.
            if (!NetworkReceiver.isOnline(this))
                permissionChecker.show2();
            statusMonitor.addListener(stateListener);
        } catch (Exception ignored) {}
    }

    public void setupPieChart(){
        try {
            PieChart pieChart = (PieChart) findViewById(R.id.pie_chart);
            TextView textView = (TextView) findViewById(R.id.textView);
            barChart = (BarChart) findViewById(R.id.bar_chart);

            textView.setText(R.string.MSG_MWB_ANALISIS);

            pieChart.setHoleRadius(40f);
            pieChart.setDrawYValues(true);
            pieChart.setDrawXValues(true);
            pieChart.setRotationEnabled(true);
            pieChart.animateXY(1500, 1500);
            pieChart.setUsePercentValues(false);

            // Throws while historyLoader is still null; the empty catch at the end then skips both
            // charts.
            ArrayList<DataFilterHistory> historial = historyLoader.getSortedCopy();

            ArrayList<DatoAnalisis> listaAnalisis = new ArrayList<>();
            ArrayList<String> sitios = new ArrayList<>();

            for (int i = 0; i < historial.size(); i++) {
                // Only records whose getTipoFiltro is positive are counted; zero or negative ones
                // are skipped.
                if (historial.get(i).getTipoFiltro() > 0) {
                    String sitio = historial.get(i).getUrl();
                    //Quitar http
                    sitio = sitio.replace("http://", "");
                    sitio = sitio.replace("https://", "");
                    // replace removes every occurrence, not only a leading one.
                    sitio = sitio.replace("www.", "");
                    //Quitar ruta
                    for (int j = 0; j < sitio.length(); j++) {
                        // Cutting at a slash shortens sitio to length j, so the loop stops on its
                        // next check and only the first slash counts.
                        if (sitio.charAt(j) == '/') {
                            sitio = sitio.substring(0, j);
                        }
                    }
                    //Contar puntos
                    int dots = 0;
                    for (int j = 0; j < sitio.length(); j++) {
                        if (sitio.charAt(j) == '.')
                            dots++;
                    }
                    // With two or more dots only the leftmost label is dropped: a.b.example.com
                    // becomes b.example.com, while example.com is kept as is.
                    if (dots>1) {
                        for (int j = 0; j < sitio.length(); j++) {
                            if (sitio.charAt(j) == '.') {
                                sitio = sitio.substring(j+1);
                                break;
                            }
                        }
                    }

                    sitios.add(sitio);
                }
            }

            for (String s:sitios) {
                // Every occurrence adds its own entry carrying the full frequency, so a site seen
                // three times yields three entries of count 3.
                listaAnalisis.add(new DatoAnalisis(s,Collections.frequency(sitios, s)));
            }

            List<DatoAnalisis> conteoAnalisis = new ArrayList<>();
            for (DatoAnalisis d:listaAnalisis) {
                // contains relies on DatoAnalisis.equals, so how those repeats collapse depends on
                // how that class defines equality.
                if (!conteoAnalisis.contains(d))
                    conteoAnalisis.add(d);
            }

            siteLabels = new ArrayList<>();

            Collections.sort(conteoAnalisis, (a,b) -> compareByCount(a,b));
            for (int i=0; i<conteoAnalisis.size(); i++) {
                // Labels and counts are cut at the same ten positions, so index i in both lists
                // refers to the same site.
                if (i<10)
                    siteLabels.add(((DatoAnalisis)conteoAnalisis.get(i)).getUrl());
            }

            siteCounts = new ArrayList<>();
            for (int i=0; i<conteoAnalisis.size(); i++) {
                if (i<10)
                    siteCounts.add(((DatoAnalisis)conteoAnalisis.get(i)).getCont());
            }

            for (int i=0; i<siteCounts.size(); i++) {
                totalCount += siteCounts.get(i);
            }

            ArrayList<Entry> datos = new ArrayList<>();

            for (int i = 0; i < siteCounts.size(); i++) {
                int data = siteCounts.get(i);
                // Entry takes the value first and the x-index second; index i ties slice i to
                // siteLabels.get(i).
                datos.add(new Entry(data, i));
            }

            ArrayList<Integer> colores = new ArrayList<Integer>();
            // Ten colours, one for each of the at most ten slices.
            colores.add(ContextCompat.getColor(this, R.color.color_gris_10));
            colores.add(ContextCompat.getColor(this, R.color.cora2));
            colores.add(ContextCompat.getColor(this, R.color.color_gris_8));
            colores.add(ContextCompat.getColor(this, R.color.color_naranja4));
            colores.add(ContextCompat.getColor(this, R.color.color_azul_8));
            colores.add(ContextCompat.getColor(this, R.color.color_verde5));
            colores.add(ContextCompat.getColor(this, R.color.color_verde7));
            colores.add(ContextCompat.getColor(this, R.color.color_verde9));
            colores.add(ContextCompat.getColor(this, R.color.color_gris));
            colores.add(ContextCompat.getColor(this, R.color.color_gris_9));

            PieDataSet pieDataSet = new PieDataSet(datos, "");
            pieDataSet.setSliceSpace(3f);
            pieDataSet.setColors(colores);

            PieData pieData = new PieData(siteLabels, pieDataSet);

            pieChart.setData(pieData);
            // Passing null clears any slice highlight left from an earlier draw.
            pieChart.highlightValues(null);

            pieChart.invalidate();
            pieChart.setDescription("");
            pieChart.setDrawLegend(true);

            // Drawn last because it reuses barChart, siteLabels and siteCounts set above.
            setupBarChart();
        }catch(Exception ex){

        }

    }

    /**
     * Must run after setupPieChart, since barChart, siteLabels and siteCounts are null before it;
     * any exception here is swallowed.
     */
    public void setupBarChart(){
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

            ArrayList<BarEntry> barras = new ArrayList<>();

            for (int i = 0; i < siteCounts.size(); i++) {
                float countFloat = siteCounts.get(i);
                // Bar i uses the same x-index as slice i, so both charts line up with siteLabels.
                barras.add(new BarEntry(countFloat, i));
            }

            ArrayList<Integer> colores = new ArrayList<Integer>();
            colores.add(ContextCompat.getColor(this, R.color.color_gris_10));
            colores.add(ContextCompat.getColor(this, R.color.cora2));
            colores.add(ContextCompat.getColor(this, R.color.color_gris_8));
            colores.add(ContextCompat.getColor(this, R.color.color_naranja4));
            colores.add(ContextCompat.getColor(this, R.color.color_azul_8));
            colores.add(ContextCompat.getColor(this, R.color.color_verde5));
            colores.add(ContextCompat.getColor(this, R.color.color_verde7));
            colores.add(ContextCompat.getColor(this, R.color.color_verde9));
            colores.add(ContextCompat.getColor(this, R.color.color_gris));
            colores.add(ContextCompat.getColor(this, R.color.color_gris_9));

            BarDataSet barraDatos = new BarDataSet(barras, "");
            barraDatos.setColors(colores);

            // Shares the pie chart's label list, so bars and slices carry the same site names.
            BarData barraData = new BarData(siteLabels, barraDatos);

            barChart.setValueTextColor(ContextCompat.getColor(this, R.color.color_negro));
            barChart.setValueTextSize(12f);

            barChart.setData(barraData);

            barChart.invalidate();
            barChart.setDescription("");
            barChart.setDrawLegend(false);
        }catch(Exception ex){

        }

    }

    public void loadChartAsync() {
        // Chart views are touched only on the UI thread, so sync callbacks and onCreate can call
        // this from any thread.
        runOnUiThread(() -> setupPieChart());
    }
}
