package com.pelrelio.parent.geo;

import app.attrs.InterfacePrefs;
import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;
import data.GeoItemAdapter;
import data.GeoItemLoader;
import picker.ConfirmDialog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelrelio.parent.R;
import com.pelrelio.parent.utils.CircleTouchView;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.GeoSync;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncListener2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;

public class GeoActivity extends AppCompatActivity implements SyncListener, NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, Refreshable, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        AdapterView.OnItemClickListener {
    private LocalSyncService session;
    private AdLoader syncManager;
    private ListView listView;
    private GeoItemAdapter itemAdapter;
    private TextView pageCounter;
    private MenuItem menuItem;
    private MenuItem favoriteMenuItem;
    private TextView coordinatesText;
    private ImageButton centerButton;
    private ImageButton trafficButton;
    private ImageButton layersButton;
    private ImageButton mapTypeButton;
    private ImageButton satelliteButton;
    private ImageButton myLocationButton;
    private TextView detailTitle;
    private TextView toolbarHelper;
    private CircleTouchView circleView;
    private String selectedKey;
    private boolean firstZoom = true;
    private boolean autoSelectFirst = true;
    private int pageIndex;
    private int pageCount;
    private ArrayList<GeoItem> items = new ArrayList<>();
    private final ArrayList<GeoItem> pageItems = new ArrayList<>();
    private LoadItemsTask loadTask = null;
    GoogleMap googleMap = null;
    private LatLng currentLatLng = null;
    Marker marker;
    private GeoItemLoader itemLoader = null;
    private CountedDialog locationHelper = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean resumed = false;
    private final int minPage = 0;
    private final int maxPage = 0;
    private final int startIndex = 0;
    private final int stepSize = 1;

    SupportMapFragment mapFragment;
    LocationRequest locationRequest;
    Location lastLocation;
    GoogleApiClient apiClient;

    private final int modeOne    = 1;
    private final int modeTwo   = 2;
    private final int modeThree   = 3;
    private final int modeFour  = 4;

    private final boolean enabled = true;

    /**
     * Reacts to session events. On a state change the offline dialog is shown or dismissed, but
     * only while the activity is resumed.
     */
    SyncListener2 sessionListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean state) {
            try {
                if (locationHelper != null && resumed) {
                    if (!state)
                        locationHelper.show2();
                    else
                        locationHelper.dismiss(true);
                }
            } catch (Exception ignored){}
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(GeoActivity.this, session);
            } catch (Exception ignored){}
        }

        @Override
        public void onReset() {
            try {
                if (DialogUtils.isSelected(GeoActivity.this)) {
                    applyFilter();
                    // Subscribes again for the new selected device after a reset; with no device
                    // selected, the screen closes.
                    GeoSync.subscribe(GeoActivity.this, DeviceRepository.SELECTED, false, GeoActivity.this);
                }
                else finish();
            }catch (Exception ignored){}
        }
    };

    /**
     * Shows the geo notice once per device until the user ticks the checkbox and presses OK.
     */
    private void showWarningDialog() {
        final InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        if (prefs.isShowGeoDialog(DeviceRepository.SELECTED)) {
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_notice);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(getString(R.string.geo_warning));
            final ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.confirm);
            Drawable okDrawable = buttonOk.getDrawable();
            DrawableCompat.setTint(okDrawable, ContextCompat.getColor(this, R.color.colorDialogButton));

            LinearLayout footer = dialog.findViewById(R.id.dialogFooter);
            footer.setVisibility(View.VISIBLE);

            final CheckedTextView checkBox = dialog.findViewById(R.id.dialogCheck);
            checkBox.setText(getString(R.string.geo_dont_show_again));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (checkBox.isChecked())
                            prefs.setShowGeoDialog(DeviceRepository.SELECTED, false);
                        dialog.dismiss();
                    } catch (Exception ignored){}
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        dialog.dismiss();
                    }catch (Exception ignored){}
                }
            });

            dialog.show();
        }
    }

    private final SyncListener syncListener = new SyncListener() {
        @Override
        public void onStart() {}

        @Override
        public void onLoaded() {
            try {
                if (favoriteMenuItem != null) {
                    if (InterfacePrefs.getInstance(GeoActivity.this).getFamilyGeo(DeviceRepository.SELECTED) == 1){
                        favoriteMenuItem.setChecked(true);
                        favoriteMenuItem.setIcon(R.drawable.geo_flag_on);
                    }else{
                        favoriteMenuItem.setChecked(false);
                        favoriteMenuItem.setIcon(R.drawable.geo_flag_off);
                    }
                }
            } catch (Exception ignored){}
        }

        @Override
        public void onUpdated() {}

        @Override
        public void onCanceled() {}
    };

    /**
     * A change reported by hasTrdbChanged once the data has loaded closes the screen.
     */
    SyncListener favoriteListener = new SyncListener() {
        @Override
        public void onStart() {
            try {
                syncManager.release(true);
            }
            catch (Exception ignored){}
        }

        @Override
        public void onLoaded() {
            try {
                if (InterfacePrefs.getInstance(GeoActivity.this).hasTrdbChanged())
                    finish();
            }
            catch (Exception ignored){}
        }

        @Override
        public void onCanceled() {
            try {
                syncManager.release(true);
            }
            catch (Exception ignored){}
        }

        @Override
        public void onUpdated() {
            try {
                syncManager.show();
            }
            catch (Exception ignored){}
        }
    };

    DialogUtils.ActionListener toolbarListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {}

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dlg = new ConfirmDialog(GeoActivity.this);
                if (dlg.hasMultiplePhones()) dlg.show();
            }catch (Exception ignored){}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);

                            if (getMenuItem().isEnabled()) finish();
                            else finish();
                        } else {
                            if (getMenuItem().isEnabled()) finish();
                            else finish();
                        }
                    }catch (Exception e){Log.e("ANA", e.toString());}
                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {Log.d("ANA", e.toString());}

        // Without a session the activity finishes at once and no view is set up, so later
        // callbacks find their fields null and their try blocks swallow the errors.
        session = LocalSyncService.getInstanceOrLogin(this);
        locationHelper = new CountedDialog(this, this);
        if (session != null) {
            session.addListener(sessionListener);
            setContentView(R.layout.activity_geo);

            syncManager = new AdLoader(this, this);

            try {toolbarHelper = DialogUtils.buildToolbarTitleBar((Toolbar) findViewById(R.id.toolbar), this,
                    getString(R.string.title_location), toolbarListener); applyFilter();
            } catch (Exception e) {Log.d("GEO", Log.getStackTraceString(e));}

            selectedKey = DeviceRepository.SELECTED;

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            listView = findViewById(R.id.geoListView);
            pageCounter = ((NavigationView) findViewById(R.id.nav_view))
                    .inflateHeaderView(R.layout.geo_nav_header)
                    .findViewById(R.id.geoPageCounter);

            listView.setOnItemClickListener(this);

            circleView = findViewById(R.id.geoCircle);
            circleView.setVisibility(View.GONE);
            initViews();

            final InterfacePrefs prefs = InterfacePrefs.getInstance(this);
            String sn = prefs.getDevicesSection(DeviceRepository.SELECTED);
            // With no section for the device, no loader, adapter or sync subscription is set up;
            // showPage then fails on the null adapter inside its catch.
            if (!sn.equals("")) {
                int fromDays = prefs.getSettingsFDays(sn);
                itemLoader = new GeoItemLoader(this,
                        DeviceRepository.SELECTED, true, fromDays);


                try {
                    SyncHelper.runWhenOnline(this, new NotificationSource() {
                        @Override
                        public void reset() {
                            syncManager.show();
                            GeoSync.subscribe(GeoActivity.this, DeviceRepository.SELECTED, true, GeoActivity.this);
                            FamilySync.register(GeoActivity.this, DeviceRepository.SELECTED, syncListener, favoriteListener);
                        }

                        @Override
                        public boolean isReady() {
                            return false;
                        }
                    });
                }catch (Exception e){Log.d("GEO", Log.getStackTraceString(e));}

                itemAdapter = new GeoItemAdapter(this, pageItems);
                listView.setAdapter(itemAdapter);

                showWarningDialog();
            }
        } else finish();
    }

    private void initViews() {
        centerButton = (ImageButton) findViewById(R.id.geoCenter);
        centerButton.setVisibility(View.INVISIBLE);
        layersButton = (ImageButton) findViewById(R.id.geoLayers);
        trafficButton = (ImageButton) findViewById(R.id.geoTraffic);
        mapTypeButton = (ImageButton) findViewById(R.id.geoMapType);
        satelliteButton = (ImageButton) findViewById(R.id.geoSatellite);
        myLocationButton = (ImageButton) findViewById(R.id.geoList);
        detailTitle = (TextView) findViewById(R.id.geoDetail);
        coordinatesText = (TextView) findViewById(R.id.geoCoordinates);
        coordinatesText.setVisibility(View.INVISIBLE);
        detailTitle.setVisibility(View.INVISIBLE);
        mapTypeButton.setVisibility(View.INVISIBLE);
        trafficButton.setVisibility(View.INVISIBLE);
        layersButton.setVisibility(View.INVISIBLE);
        satelliteButton.setVisibility(View.VISIBLE);
        myLocationButton.setVisibility(View.VISIBLE);
        Drawable satelliteDrawable = satelliteButton.getDrawable();
        Drawable myLocationDrawable = myLocationButton.getDrawable();
        Drawable viewDrawable = centerButton.getDrawable();
        DrawableCompat.setTint(satelliteDrawable, ContextCompat.getColor(this, R.color.colorAccentHard));
        DrawableCompat.setTint(myLocationDrawable, ContextCompat.getColor(this, R.color.colorAccentHard));
        DrawableCompat.setTint(viewDrawable, ContextCompat.getColor(this, R.color.colorAccentHard));
    }

    /**
     * Fills pageItems with up to 4 items of the given page and moves the marker to the selected
     * one. pos chooses the first item of the page when true and the last when false, for the
     * automatic selection.
     */
    private void showPage(int pageIndex, boolean pos) {
        try {
            // Clamps the index into range; with no pages it becomes 0 and the counter reads "1/1"
            // over an empty page.
            if (this.pageCount == 0)
                pageIndex = 0;
            else if (pageIndex >= this.pageCount)
                pageIndex = this.pageCount - 1;

            pageItems.clear();
            if (pageIndex >= 0 && pageIndex < this.pageCount || this.pageCount == 0) {
                if (this.pageCount == 0)
                    pageCounter.setText("1/1");
                else
                    pageCounter.setText(String.format("%d/%d", pageIndex + 1, this.pageCount));

                // Page 2, for example, covers items 8 to 11, or fewer on the last page.
                int startIndex = pageIndex * 4;
                for (int i = startIndex; i < startIndex + 4 && i < items.size(); i++)
                    pageItems.add(items.get(i));
            }

            GeoItem sel = null;
            if (pageItems.size() > 0){
                // autoSelectFirst is true for data refreshes; the paging buttons clear it, and
                // then the item already marked "1" on the new page is kept selected, if there is
                // one.
                if (autoSelectFirst){
                    if (pos)
                        sel = pageItems.get(0);
                    else
                        sel = pageItems.get(pageItems.size() - 1);
                }else
                    sel = GeoItemLoader.getSelected(pageItems);
            }

            this.pageIndex = pageIndex;
            updateNavButtons();

            boolean changed = false;
            // The marker is only replaced while autoSelectFirst is true. Otherwise the existing
            // marker stays on the map even when the page changes.
            if (autoSelectFirst){
                if (sel != null){
                    if (marker != null){
                        // Compares against the item stored as the marker's tag, so an unchanged
                        // selection does not move the camera again.
                        changed = sel.compareTo((GeoItem) marker.getTag()) != 0;
                        marker.remove();
                        marker = null;
                    }else
                        changed = true;
                }else{
                    if (marker != null) {
                        marker.remove();
                        marker = null;
                    }
                }
            }

            if (sel != null) markSelectedKey(sel.getKey()); else markSelectedKey("");

            // sel is never null here, because changed is only set when sel is non-null.
            if (changed) {
                if (googleMap != null) {
                    double latitud = sel.getLatitud();
                    double longitud = sel.getLongitud();
                    currentLatLng = new LatLng(latitud, longitud);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(currentLatLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.geo_marker));
                    marker = googleMap.addMarker(markerOptions);
                    marker.setTag(sel);

                    moveCamera(true);

                    coordinatesText.setVisibility(View.VISIBLE);
                    coordinatesText.setText(String.format("Lat: %f\nLong: %f", latitud, longitud));
                }
            }
            centerButton.setVisibility(View.VISIBLE);

            // Reset on every call, so only the paging call that cleared it runs with
            // autoSelectFirst false.
            autoSelectFirst = true;
            itemAdapter.notifyDataSetInvalidated();
        } catch (Exception ignored) {}
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem mi) {
        this.menuItem = mi;
    }

    /**
     * Loads the selected device's geo items off the main thread and hands a changed list to the
     * UI. reloadPending is read and written from two threads without synchronization.
     */
    private class LoadItemsTask extends AsyncTask<Void, Integer, ArrayList<GeoItem>> {
        /**
         * Starts true but is cleared right after the first load, so only a requestReload() that
         * arrives while the copy loop runs makes the loop start over.
         */
        private boolean reloadPending = true;

        @Override
        protected ArrayList<GeoItem> doInBackground(Void... params) {
            ArrayList<GeoItem> result = new ArrayList<GeoItem>();
            try {
                final InterfacePrefs prefs = InterfacePrefs.getInstance(GeoActivity.this);
                String sn = prefs.getDevicesSection(DeviceRepository.SELECTED);
                if (!sn.equals("")) {
                    int fromDays = prefs.getSettingsFDays(sn);

                    ArrayList<GeoItem> allItems = new GeoItemLoader(GeoActivity.this,
                            DeviceRepository.SELECTED, true, fromDays).load();
                    reloadPending = false;
                    for (int i = 0; i < allItems.size(); i++) {
                        // Set by requestReload() from the main thread while this loop runs.
                        // Setting i to -1 makes the following i++ restart the copy at index 0 on
                        // the newly loaded list.
                        if (reloadPending) {
                            // a reload was requested meanwhile: start over with fresh data
                            reloadPending = false;
                            allItems = new GeoItemLoader(GeoActivity.this, DeviceRepository.SELECTED, true, fromDays).load();
                            result.clear();
                            i = -1;
                            continue;
                        }

                        GeoItem item = allItems.get(i);
                        // Every loaded item starts unmarked; markSelectedKey later sets "1" on the
                        // one shown on the map.
                        item.setIp("0");
                        result.add(item);
                    }
                    // Newest first, so page 0 holds the most recent positions.
                    Collections.sort(result, new GeoItem.FechaDescComparator());
                }
            } catch (Exception ignored) {}

            // If the new list matches the current one item by item, null is returned and
            // onPostExecute leaves the list, page and marker as they are. A list of a different
            // size always counts as changed.
            if (items.size() == result.size()) {
                int i;
                for (i = 0; i < items.size(); i++)
                    if (!items.get(i).equal(result.get(i)))
                        break;
                if (i == items.size())
                    result = null;
            }
            // Cleared here rather than in onPostExecute so that a later loadRunnable starts a new
            // task instead of calling requestReload on one whose loop has finished.
            loadTask = null;

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<GeoItem> result) {
            if (result != null) {
                try {
                    items = result;
                    // Ceiling division into pages of 4, for example 9 items give (9 + 3) / 4 = 3
                    // pages and 0 items give 0 pages.
                    pageCount = (items.size() + 3) / 4;
                    // Keeps the current page index; showPage clamps it when the new list has fewer
                    // pages.
                    showPage(pageIndex, true);
                }catch (Exception ignored){}
            }
        }

        public void requestReload() {
            reloadPending = true;
        }
    }

    /**
     * Runs on the main thread. It starts a load when none is running, or else asks the running
     * load to start over so the newest data wins.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadTask == null) {
                    loadTask = new LoadItemsTask();
                    loadTask.execute();
                } else
                    loadTask.requestReload();
            }catch (Exception ignored){}
        }
    };

    @Override
    public void onLoaded() {
        try {
            // Removing before posting collapses a burst of onLoaded calls into a single pending
            // run.
            mainHandler.removeCallbacks(loadRunnable);
            mainHandler.post(loadRunnable);
        }catch (Exception ignored){}

        try {
            syncManager.release(true);
        }catch (Exception ignored){}
    }

    /**
     * The Activity's start is also SyncListener.onStart, the end of a write: GeoSync, the only
     * watcher this activity listens to, only reads, so the loading dialog of onCreate stays until
     * the positions are loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCanceled(){
        try {
            syncManager.release(true);
        }catch (Exception ignored){}
    }

    @Override
    public void onUpdated() {
        try {
            syncManager.show();
        }catch (Exception ignored){}
    }

    @Override
    public void refresh() {
        finish();
    }

    /**
     * Sets the "1"/"0" flag the adapter reads to highlight an item. Only the items on the current
     * page are touched, and an empty key clears them all.
     */
    public void markSelectedKey(String key) {
        try {
            for (GeoItem localItem : pageItems) {
                if (localItem.getKey().equals(key))
                    localItem.setIp("1");
                else
                    localItem.setIp("0");
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildApiClient();
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                this.googleMap.getUiSettings().setMapToolbarEnabled(true);
                this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
                this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
                this.googleMap.getUiSettings().setTiltGesturesEnabled(true);
                this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
                this.googleMap.getUiSettings().setCompassEnabled(true);
            } else
                requestLocationPermission();
        } catch (Exception e) {
            this.googleMap = null;
        }
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(
                                        GeoActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99
                                );
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99
                );
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Centres the camera on currentLatLng. The first move, or any move while the zoom reads 0,
     * zooms to 19 for a list selection or 7 otherwise; later moves keep the current zoom.
     */
    public void moveCamera(boolean firstSelection) {
        try {
            if (currentLatLng != null && googleMap != null) {
                if (googleMap.getCameraPosition().zoom == 0.0f || firstZoom) {
                    if (firstSelection)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 19));
                    else
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 7));
                    firstZoom = false;
                } else
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, googleMap.getCameraPosition().zoom));
            }
        } catch (Exception ignored){}
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for updates every 1000 ms.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(102);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Replaces the selection marker with one at the device's own position. This marker has no tag,
     * so a later list click finds a null item in it and replaces it.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            lastLocation = location;
            if (marker != null) marker.remove();
            if (googleMap != null) {
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(currentLatLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.geo_marker));
                marker = googleMap.addMarker(markerOptions);
                moveCamera(false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Code 99 matches the request sent by requestLocationPermission. Once granted, the location
     * client and the map's my-location layer are switched on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 99:
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (apiClient == null) buildApiClient();
                            if (googleMap != null) {
                                googleMap.setMyLocationEnabled(true);
                                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        }
                    } else
                        Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }catch (Exception ignored){}
                return;
        }
    }

    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    /**
     * Stops location updates and marks the activity as not resumed, so session state changes do
     * not show dialogs while it is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (apiClient != null) LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        } catch (Exception ignored) {}

        try {
            resumed = false;
            locationHelper.dismiss(true);
        }catch (Exception ignored){}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            DialogUtils.configureToolbar(this);
            if (!NetworkReceiver.isOnline(this)) {
                locationHelper.show2();
            }
        }catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            syncManager.release(true);
            GeoSync.unsubscribe(this);
            FamilySync.removeListeners(syncListener, favoriteListener);
            session.removeListener(sessionListener);
        }
        catch (Exception ignored){}
    }

    /**
     * Clears the selection flag on every loaded item and marks the clicked one. With the map, it
     * keeps the marker if it already shows the clicked item, or else puts a new marker on it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            for (int i = 0; i < items.size(); i++)
                items.get(i).setIp("0");

            GeoItem clicked = pageItems.get(position);
            if (googleMap != null) {
                GeoItem shown;
                if (marker != null)
                    shown = (GeoItem) marker.getTag();
                else
                    shown = null;

                // A marker with no tagged item (shown is null) is kept, so the click does not move
                // it.
                if (shown != null && clicked.compareTo(shown) != 0) {
                    marker.remove();
                    marker = null;
                }

                if (marker == null) {
                    double latitud = clicked.getLatitud();
                    double longitud = clicked.getLongitud();
                    currentLatLng = new LatLng(latitud, longitud);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(currentLatLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.geo_marker));
                    marker = googleMap.addMarker(markerOptions);
                    marker.setTag(clicked);

                    moveCamera(false);

                    centerButton.setVisibility(View.VISIBLE);
                    coordinatesText.setVisibility(View.VISIBLE);
                    coordinatesText.setText(String.format("Lat: %f\nLong: %f", latitud, longitud));
                }
            }
            markSelectedKey(clicked.getKey());
            // The adapter works on pageItems, which were just marked, so the highlight follows
            // the click.
            itemAdapter.notifyDataSetChanged();

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
        }catch (Exception ex){Log.d("Genio", Log.getStackTraceString(ex));}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geo, menu);
        setMenuItem(menu.findItem(R.id.action_geo_back));
        menu.findItem(R.id.action_geo_hidden_3).setVisible(false);
        favoriteMenuItem = menu.findItem(R.id.action_geo);
        menu.findItem(R.id.action_geo_back).setVisible(false);
        menu.findItem(R.id.action_geo_hidden_1).setVisible(false);
        menu.findItem(R.id.action_geo_hidden_2).setVisible(false);

        DialogUtils.configureToolbar(this);

        if (InterfacePrefs.getInstance(this).getFamilyGeo(DeviceRepository.SELECTED) == 1){
            favoriteMenuItem.setChecked(true);
            favoriteMenuItem.setIcon(R.drawable.geo_flag_on);
        }else{
            favoriteMenuItem.setChecked(false);
            favoriteMenuItem.setIcon(R.drawable.geo_flag_off);
        }

        return true;
    }

    public void verDestino(View view) {
        moveCamera(false);
    }

    public void changeViewSatMap(View view) {

        if (satelliteButton.isSelected()) {
            setMapType(1);
            satelliteButton.setImageResource(R.drawable.geo_map_view);
            Drawable drawable = satelliteButton.getDrawable();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorAccentHard));
            satelliteButton.setSelected(false);
        } else {
            setMapType(3);
            satelliteButton.setImageResource(R.drawable.geo_satellite_view);
            Drawable drawable = satelliteButton.getDrawable();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorAccentHard));
            satelliteButton.setSelected(true);
        }
    }

    public void setMapType(int maptype) {
        try {
            if (googleMap != null) {
                switch (maptype) {
                    case 1:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Runs onMapReady again to reapply the UI settings after the type changes.
                        // With the permission granted this also builds a new location client.
                        onMapReady(googleMap);
                        break;
                    case 3:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        onMapReady(googleMap);
                        break;
                }
            }
        }catch (Exception ignored){}
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);

            if (getMenuItem().isEnabled())
                finish();
            else
                finish();
        } else {
            if (getMenuItem().isEnabled())
                finish();
            else
                finish();
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void expandAndShowList(View view) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            drawer.openDrawer(GravityCompat.START);
    }

    /**
     * The paging buttons turn off automatic selection, so the item already marked on the target
     * page stays selected.
     */
    public void irPrimera(View view) {
        try {
            autoSelectFirst = false;
            showPage(0, false);
            updateNavButtons();
        }catch (Exception ex){Log.d("Genio", Log.getStackTraceString(ex));}
    }

    public void irAtras(View view) {
        try {
            if (pageIndex > 0) {
                autoSelectFirst = false;
                showPage(pageIndex - 1, false);
            }
        }catch (Exception ex){Log.d("Genio", Log.getStackTraceString(ex));}
    }

    public void irSiguiente(View view) {
        try {
            if (pageIndex < pageCount - 1) {
                autoSelectFirst = false;
                showPage(pageIndex + 1, true);
            }
        }catch (Exception ex){Log.d("Genio", Log.getStackTraceString(ex));}
    }

    public void irUltima(View view) {
        try {
            autoSelectFirst = false;
            showPage(pageCount - 1, true);
        }catch (Exception ex){Log.d("Genio", Log.getStackTraceString(ex));}
    }

    /**
     * With 0 or 1 pages both directions are off. The tag records the drawable currently shown on
     * each button.
     */
    private void updateNavButtons() {
        try {
            ImageButton firstItem = (ImageButton) findViewById(R.id.geoFirst);
            ImageButton prevItem = (ImageButton) findViewById(R.id.geoPrev);
            ImageButton lastItem = (ImageButton) findViewById(R.id.geoLast);
            ImageButton nextItem = (ImageButton) findViewById(R.id.geoNext);

            boolean atBeginning, atEnd;

            if (pageCount == 0 || pageCount == 1) {
                atBeginning = true;
                atEnd = true;
            } else {
                atBeginning = (pageIndex == minPage);
                atEnd = (pageIndex == pageCount - 1);
            }

            if (atBeginning) {
                firstItem.setImageResource(R.drawable.page_first_off);
                firstItem.setTag(R.id.id_bp_tag_id, R.drawable.page_first_off);
                firstItem.setEnabled(false);
                prevItem.setImageResource(R.drawable.page_prev_off);
                prevItem.setTag(R.id.id_bp_tag_id, R.drawable.page_prev_off);
                prevItem.setEnabled(false);
            } else {
                firstItem.setImageResource(R.drawable.page_first);
                firstItem.setTag(R.id.id_bp_tag_id, R.drawable.page_first);
                firstItem.setEnabled(true);
                prevItem.setImageResource(R.drawable.page_prev);
                prevItem.setTag(R.id.id_bp_tag_id, R.drawable.page_prev);
                prevItem.setEnabled(true);
            }

            if (atEnd) {
                nextItem.setImageResource(R.drawable.page_next_off);
                nextItem.setTag(R.id.id_bp_tag_id, R.drawable.page_next_off);
                nextItem.setEnabled(false);
                lastItem.setImageResource(R.drawable.page_last_off);
                lastItem.setTag(R.id.id_bp_tag_id, R.drawable.page_last_off);
                lastItem.setEnabled(false);
            } else {
                nextItem.setImageResource(R.drawable.page_next);
                nextItem.setTag(R.id.id_bp_tag_id, R.drawable.page_next);
                nextItem.setEnabled(true);
                lastItem.setImageResource(R.drawable.page_last);
                lastItem.setTag(R.id.id_bp_tag_id, R.drawable.page_last);
                lastItem.setEnabled(true);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // These menu items are hidden in onCreateOptionsMenu; selecting them does nothing here.
        if (id == R.id.action_geo_hidden_2)
            return true;

        if (id == R.id.action_geo_hidden_1)
            return true;

        if (id == R.id.action_geo_hidden_3)
            return true;

        if (id == R.id.action_geo) {
            showFavoriteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void applyFilter(){
        try {
            DialogUtils.refreshSelectedLabel(GeoActivity.this, toolbarHelper);
            selectedKey = DeviceRepository.SELECTED;
        }catch (Exception ignored) {}
    }

    /**
     * Asks the user to confirm switching the family geo flag; it runs through
     * SyncHelper.runWhenOnline. On OK the menu check state decides the new value, 1 or 0, and that
     * value goes into prefs and FamilySync together.
     */
    private void showFavoriteDialog(){
        final InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        SyncHelper.runWhenOnline(this, new NotificationSource() {
            @Override
            public void reset() {
                final Dialog dialog = new Dialog(GeoActivity.this);
                try {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                catch (Exception ex){Log.d("GEO", Log.getStackTraceString(ex));}
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_confirm);

                ((TextView) dialog.findViewById(R.id.title)).setVisibility(View.GONE);

                final TextView txtDialog = (TextView) dialog.findViewById(R.id.message);
                final EditText etMessage = (EditText) dialog.findViewById(R.id.nameTb);
                final ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.confirm);

                etMessage.setVisibility(View.GONE);

                if (prefs.getFamilyGeo(DeviceRepository.SELECTED) == 0)
                    txtDialog.setText(R.string.geo_turn_on);
                else
                    txtDialog.setText(R.string.geo_turn_off);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                            // The checked state mirrors getFamilyGeo, set in onCreateOptionsMenu
                            // and in syncListener.onLoaded, so a toggle here flips the stored
                            // value.
                            if (!favoriteMenuItem.isChecked()) {
                                favoriteMenuItem.setIcon(R.drawable.geo_flag_on);
                                favoriteMenuItem.setChecked(true);
                                prefs.setFamilyGeo(DeviceRepository.SELECTED, 1);
                                FamilySync.updateGeo(DeviceRepository.SELECTED, 1);
                            } else {
                                favoriteMenuItem.setIcon(R.drawable.geo_flag_off);
                                favoriteMenuItem.setChecked(false);
                                prefs.setFamilyGeo(DeviceRepository.SELECTED, 0);
                                FamilySync.updateGeo(DeviceRepository.SELECTED, 0);
                            }
                        }catch (Exception ignored){}
                    }
                });

                final ImageButton buttonCancel = (ImageButton) dialog.findViewById(R.id.cancel);
                Drawable okDrawable = buttonOk.getDrawable();
                Drawable cancelDrawable = buttonCancel.getDrawable();
                DrawableCompat.setTint(okDrawable, ContextCompat.getColor(GeoActivity.this, R.color.colorDialogButton));
                DrawableCompat.setTint(cancelDrawable, ContextCompat.getColor(GeoActivity.this, R.color.colorDialogButton));
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        }catch (Exception ignored){}
                    }
                });
                dialog.show();
            }

            @Override
            public boolean isReady() {
                return false;
            }
        });
    }
}
