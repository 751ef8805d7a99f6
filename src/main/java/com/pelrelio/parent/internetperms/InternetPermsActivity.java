/*
 * Shows and changes the internet-access mode of the currently selected device
 * (DeviceRepository.SELECTED) through a grid of mode buttons built from InterfacePrefs, status
 * rows for the school filter and blocked categories, and a four-tab pager of marker fragments.
 * Sync events arrive through the activity itself as a SyncListener and through the syncListener
 * and syncCallback fields. onLoaded rebuilds the screen with refreshContent, onUpdated opens a
 * wait dialog kept in activeDialog, and onSyncFinished reloads the registered marker fragment and
 * closes that dialog. A tap on a mode passes through SyncHelper.runWhenOnline and then one of the
 * request*Perms methods, whose SyncLauncher callbacks reopen the grid and call onSyncFinished. The
 * visible flag, true only between onResume and onPause, decides whether wait dialogs may appear,
 * and pendingAction plus the grid's enabled state stop a second tap from starting another request
 * before the first reports back.
 */
package com.pelrelio.parent.internetperms;

import app.common.DialogUtils;
import app.common.CountedDialog;
import app.common.PanelView;
import app.common.Refreshable;
import app.common.AdLoader;
import app.common.NetworkReceiver;
import app.attrs.InterfacePrefs;
import app.dialogs.BlockedUrlStore;
import dialogs.CategoriesAdapter;
import app.dialogs.CategoryActionCallback;
import app.dialogs.NavigatorUtils;
import app.markers.ui.MarkersListFragment;
import app.markers.ui.MarkersModeOneFragment;
import app.markers.ui.MarkersModeThreeFragment;
import app.markers.ui.MarkersModeTwoFragment;
import app.markers.ui.MarkersModeZeroFragment;
import picker.ConfirmDialog;
import picker.UIElementAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.parent.R;
import com.pelrelio.parent.UIElement;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.planner.PlannerGrid;
import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.sync.FilterSyncManager;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncLauncher;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncListener2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself a SyncListener, so onStart, onLoaded, onUpdated and onCanceled double as
 * sync callbacks, and onStart is also the lifecycle method.
 */
public class InternetPermsActivity extends AppCompatActivity implements SyncListener, AdapterView.OnItemClickListener, Refreshable, CategoryActionCallback{
    /**
     * Logged-in session from getInstanceOrLogin. When it is null, onCreate finishes at once.
     * onResume and onPause add and remove syncCallback on it.
     */
    private LocalSyncService session =null;
    private GridView gridView;
    /**
     * items is rebuilt from scratch by each refreshContent and wrapped in a new adapter.
     * onItemClick reads it by the tapped position once its online check has passed.
     */
    private UIElementAdapter adapter;
    private ArrayList<UIElement> items;
    /**
     * Shown by syncListener.onUpdated and released by that listener's other three callbacks.
     */
    private AdLoader alertHelper =null;
    /**
     * Shown with show2 when the device is offline at resume or on onStateChanged(false), and
     * dismissed on onPause or onStateChanged(true).
     */
    private CountedDialog dialogHelper =null;
    /**
     * visible gates showProcessingDialog and onStateChanged. busy blocks re-entry into
     * openBlackCategories.
     */
    private boolean visible=false, busy=false;
    private TextView loadingText, statusText, filterText;
    private LinearLayout emptyLayout;
    /**
     * The one wait dialog the activity currently owns. showProcessingDialog replaces it and
     * dismissActiveDialog closes it and clears the field.
     */
    private Dialog activeDialog;
    /**
     * These fields are static, so they hold the buttons of whichever instance ran onCreate last.
     * refreshContent shows fabPrimary only in manual mode.
     */
    public static FloatingActionButton fabPrimary, fabSecondary, fabTertiary;
    /**
     * Rows of the open blocked-categories dialog. onItemClick toggles them and the dialog's OK
     * button hands them to FamilySync.syncBlockList.
     */
    private ArrayList<CategoriesItem> categories ;
    private CategoriesAdapter categoriesAdapter;
    private TextView summaryText;
    private ImageView statusIcon;
    /**
     * Reassigned by each openBlackCategories call. onItemClick tells dialog taps from grid taps by
     * comparing the parent with this field and with gridView.
     */
    private ListView listView;
    private LinearLayout linearLayout3,linearLayout, linearLayout1, linearLayout2, linearLayout6, linearLayout7, linearLayout8;
    private TextView hintText;
    private TextView titleText;
    private View divider3;
    /**
     * Schedule for the selected device, reloaded in refreshContent and replaced in
     * syncCallback.onReset. When it has a mode for the current weekday and hour, the mode grid is
     * hidden.
     */
    private PlannerGrid plannerState;

    /**
     * True from onCreate and onRestart until the lifecycle's onStart has run, so that a later call
     * (FamilySync's end of a write) does not start the activity again.
     */
    private boolean starting = true;

    @Override
    protected void onRestart() {
        // Re-arms the flag so the lifecycle onStart that follows a restart reaches super.onStart.
        super.onRestart();
        starting = true;
    }

    @Override
    public void onStart(){
        // Only the first call after onCreate or onRestart forwards to super, which the lifecycle
        // call must do. A later call made as a sync callback skips it. Either way, onSyncFinished
        // then reloads the marker list and closes the wait dialog.
        if (starting) {
            starting = false;
            super.onStart();
        }
        onSyncFinished();
    }

    /**
     * Called by the request callbacks, PermissionCallback and RefreshRunnable. The work is posted
     * with runOnUiThread so the caller's thread does not matter, and nothing is posted once the
     * activity is finishing.
     */
    public void onSyncFinished(){
        try {
            if(!isFinishing()){
                runOnUiThread(() -> finishProcessing());
            }

        } catch (Exception ignore) {
        }
    }

    private void finishProcessing() {
        try {
            // adapter1 exists only after setupPager ran in onCreate, so an instance without a
            // session skips the fragment reload. The wait dialog is closed in either case, and any
            // exception is logged under Inp.
            if (adapter1 != null) {
                MarkersListFragment refreshListener2 = refreshListener;
                if (refreshListener2 != null) refreshListener2.reloadElements();
            }
            dismissActiveDialog();
        } catch (Exception e) {
            Log.e("Inp", e.toString());
        }
    }

    private void dismissActiveDialog() {
        try {
            // Clearing the field after dismiss makes a repeated call a no-op. Both
            // finishProcessing and onCanceled reach this method, so it can run more than once for
            // the same dialog.
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void addEntries(Dialog dialog, String child, int profileId,
                                  BlockedUrlStore alwaysList, BlockedUrlStore historyList, ArrayList<String> selectedCategories) {
        // Forwards the child, both URL stores and the selected categories to
        // FamilySync.syncCategories, with null as the last argument.
        FamilySync.syncCategories(child, alwaysList, historyList, selectedCategories, null);
    }
    @Override
    public void applyCategories(String child, int profileId,
                                      BlockedUrlStore alwaysList, BlockedUrlStore historyList, ArrayList<String> selectedCategories) {
        // Asks FamilySync to remove the selected category items, with this activity as context.
        FamilySync.removeCategoryItems(InternetPermsActivity.this, child, alwaysList, historyList, selectedCategories);
    }


    @Override
    public boolean onSupportNavigateUp(){
        // Returning true marks the up navigation as handled. The overridden finish also plays the
        // exit transition.
        finish();
        return true;
    }



    public void openBlackCategories(View vw){
        // Opens a non-cancelable dialog listing the default categories, with those already stored
        // for the selected device marked. busy is cleared in the finally right after show(), so it
        // only blocks re-entry while the dialog is being built.
        if(!busy){
            try {
                busy = true;

                final Dialog dialog = new Dialog(InternetPermsActivity.this);
                // The transparent background lets the dialog layout draw its own frame. If this
                // step throws, the failure is logged and the dialog is still built.
                try {
                    //noinspection ConstantConditions
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } catch (Exception e) {
                    Log.d("INTERNET_PERMS", Log.getStackTraceString(e));
                }
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_categories);
                TextView titleView = dialog.findViewById(R.id.dialogTitle);

                listView = dialog.findViewById(R.id.categoriesList);
                categories = new ArrayList<>();
                categories.clear();
                // Uses the same device and store arguments as the categories check in
                // refreshContent, so the dialog and the status row read one list.
                BlockedUrlStore store = new BlockedUrlStore(InternetPermsActivity.this, DeviceRepository.SELECTED, 4);
                ArrayList<String> elements = store.getItems();
                // Replaces the list just created with the default categories, marked against the
                // stored items.
                categories = NavigatorUtils.markSelectedCategories(NavigatorUtils.getDefaultCategories(InternetPermsActivity.this), elements);

                categoriesAdapter = new CategoriesAdapter(InternetPermsActivity.this, categories, 4);

                // Multiple choice with the activity as item listener, so each row tap goes to the
                // listView branch of onItemClick.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setOnItemClickListener(this);
                listView.setAdapter(categoriesAdapter);
                invalidateOptionsMenu();
                categoriesAdapter.notifyDataSetInvalidated();
                ImageButton cmdOk = dialog.findViewById(R.id.confirm);
                ImageButton cmdCancelar = dialog.findViewById(R.id.cancel);

                // Both icons get the dialog button colour. If either button is missing from the
                // layout this throws before show(), and the finally still clears busy.
                DrawableCompat.setTint(cmdOk.getDrawable(), ContextCompat.getColor(this, R.color.colorDialogButton));
                DrawableCompat.setTint(cmdCancelar.getDrawable(), ContextCompat.getColor(this, R.color.colorDialogButton));

                Button cmdEstado2= dialog.findViewById(R.id.dialogExtraButton);
                // The extra button may be absent from this layout. When present it is made
                // INVISIBLE, so it keeps its space.
                if(cmdEstado2 != null) {
                    cmdEstado2.setVisibility(View.INVISIBLE);
                }
                cmdOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            busy = false;
                            // Sends the current rows, including toggles made through onItemClick,
                            // to syncBlockList for the selected device before closing. If the sync
                            // throws, dismiss is skipped and the dialog stays open.
                            FamilySync.syncBlockList(DeviceRepository.SELECTED, store, categories);
                            dialog.dismiss();
                        } catch (Exception ignore) {}
                    }
                });
                cmdCancelar.setOnClickListener(v -> dismissHelpDialog(dialog, v));

                dialog.show();
            } finally {
                busy=false;
            }
        }
    }

    private void dismissHelpDialog(Dialog dialog, View v) {
        // Cancel path: closes the dialog without syncing, so row toggles are not saved and the
        // next open rebuilds the rows from the store.
        try{
            busy=false;
            dialog.dismiss();
        } catch (Exception ignore){}
    }
    @Override
    public void onLoaded(){
        try {
            // Sync data is ready, so the screen is rebuilt on the UI thread unless the activity is
            // finishing. Errors from refreshContent are logged under Int.
            if (!isFinishing()){
                runOnUiThread(() -> {
                    try {
                        refreshContent();
                    } catch (Exception e) {
                        Log.e("Int", e.toString());
                    }

                });
            }
        } catch (Exception ignore){
        }
    }
    @Override
    public void onUpdated() {
        try{
            // Opens the wait dialog, which appears only while visible is true.
            showProcessingDialog();
        }catch(Exception ignore){}
    }

    @Override
    public void onCanceled(){
        try{
            // A cancelled sync just closes the wait dialog.
            dismissActiveDialog();
        }catch(Exception ignore){}
    }

    /**
     * Handed to FamilySync.register in onCreate's startup sync and in syncCallback.onReset, and
     * removed in onDestroy. It drives alertHelper, not the wait dialog.
     */
    SyncListener syncListener=new SyncListener() {
        @Override
        public void onStart() {
            try {
                alertHelper.release(true);
            } catch (Exception ignore) {}
        }

        @Override
        public void onLoaded() {
            try{
                // The activity closes when FamilySync reports that no upgrade is needed, or when
                // InterfacePrefs reports a Trdb change. The release below still runs after either
                // finish.
                if(!FamilySync.needsUpgrade()) {
                    finish();
                }
                
                if (InterfacePrefs.getInstance(InternetPermsActivity.this).hasTrdbChanged()) {
                    finish();
                }
            }catch(Exception ignore){}

            try {
                alertHelper.release(true);
            } catch (Exception ignore) {}

        }

        @Override
        public void onCanceled() {
            try {
                alertHelper.release(true);
            } catch (Exception ignore) {}
        }

        @Override
        public void onUpdated() {
            try{
                alertHelper.show();
            }catch(Exception ignore){}
        }
    };

    /**
     * Toolbar actions passed to buildToolbarTitleBar in onCreate.
     */
    DialogUtils.ActionListener helpListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
            try {
                // A filter-permission value of 0 picks the tour_full panel and any other value
                // picks tour_managed. 64 is passed through as given, and the completion callbacks
                // do nothing.
                if (InterfacePrefs.getInstance(InternetPermsActivity.this).getDevicesFilterPerms(DeviceRepository.SELECTED) == 0L) {
                    DialogUtils.attachPanel(InternetPermsActivity.this, 64, R.array.tour_full, new PanelView.PanelListener() {
                        @Override
                        public void onCompleted(PanelView panel) {}
                    });
                } else {
                    DialogUtils.attachPanel(InternetPermsActivity.this, 64, R.array.tour_managed, new PanelView.PanelListener() {
                        @Override
                        public void onCompleted(PanelView panel) {}
                    });
                }
            } catch (Exception ignore) {}
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog confirmDialog = new ConfirmDialog(InternetPermsActivity.this);
                // The confirm dialog is shown only when ConfirmDialog reports multiple phones.
                if (confirmDialog.hasMultiplePhones()) {
                    confirmDialog.show();
                }
            } catch (Exception ignore) {}
        }
    };
    
    @Override
    public void refresh(){
        // A Refreshable refresh request closes this screen.
        finish();
    }
    private ViewPager viewPager;

    /**
     * Keeps fragments and titles in two parallel lists that stay index-aligned only because
     * addFragment appends to both. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the page on
     * screen reach the resumed state.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Throws IndexOutOfBoundsException for a position beyond the titles added.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }

    private TabLayout tabLayout;
    private TextView tabCaption;
    private TextView subtitleText;
    private String title0="", title1 = "", title2="", title3="";
    /**
     * Set by setupPager. finishProcessing takes a non-null value to mean the pager exists.
     */
    private TabPagerAdapter adapter1 = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null session leads to finish below, without setContentView or any view lookup.
        session = LocalSyncService.getInstanceOrLogin(this);
        try {

            // Back presses go through the overridden finish, so they play the same transition as
            // the other exits.
            OnBackPressedCallback activityBack = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        InternetPermsActivity.this.finish();
                    } catch (Exception e) {
                        Log.e("IPA", e.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(InternetPermsActivity.this, activityBack);
        } catch (Exception e) {
            Log.d("IPA", e.toString());
        }

        dialogHelper = new CountedDialog(this, this);
        alertHelper = new AdLoader(this, this);
        // Subtitles for the four pages, picked by position in the tab and page listeners. They are
        // the same strings setupPager gives as tab titles.
        title0 = getString(R.string.ip_tab_shared);
        title1 = getString(R.string.ip_tab_locked);
        title2 = getString(R.string.ip_tab_words);
        title3 = getString(R.string.ip_tab_wordsplus);

        if(session!=null){
            setContentView(R.layout.activity_internet_perms);

            summaryText=(TextView)findViewById(R.id.ipSummary);
            statusText=(TextView)findViewById(R.id.ipSchoolStatus);
            filterText=(TextView)findViewById(R.id.ipFilterStatus);

            fabPrimary = findViewById(R.id.fabPrimary);
            fabSecondary = findViewById(R.id.fabSecondary);
            fabTertiary = findViewById(R.id.fabTertiary);
            // All three action buttons start hidden. refreshContent shows fabPrimary only in
            // manual mode.
            fabPrimary.setVisibility(View.GONE);
            fabSecondary.setVisibility(View.GONE);
            fabTertiary.setVisibility(View.GONE);

            // Called only for its side effect with the application context; the returned instance
            // is not kept.
            InterfacePrefs.getInstance(getApplicationContext());
            // loadingText is the toolbar title view that showHint later fills through
            // refreshSelectedLabel.
            loadingText = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.title_internet), helpListener);

            showHint();

            gridView = findViewById(R.id.ipModes);
            linearLayout6=(LinearLayout)findViewById(R.id.ipHeader);
            linearLayout1=(LinearLayout)findViewById(R.id.ipSchoolRow);
            linearLayout2=(LinearLayout)findViewById(R.id.ipCategoryRow);
            emptyLayout=(LinearLayout)findViewById(R.id.ipManualPanel);
            linearLayout=(LinearLayout)findViewById(R.id.ipMarkersPanel);
            divider3 =findViewById(R.id.ipDivider);
            linearLayout3=(LinearLayout)findViewById(R.id.ipModesPanel);
            linearLayout7=(LinearLayout)findViewById(R.id.ipStatusPanel);
            statusIcon=(ImageView)linearLayout7.findViewById(R.id.ipStatusIcon);
            plannerState = new PlannerGrid(InternetPermsActivity.this, DeviceRepository.SELECTED);

            linearLayout8=(LinearLayout)findViewById(R.id.ipPlannerPanel);
            titleText=(TextView) findViewById(R.id.ipPlannerText);
            hintText = (TextView)findViewById(R.id.ipHint);

            items=new ArrayList<>();

            this.activeDialog=null;
            try {
                // The startup work sits in reset(). It opens the wait dialog, starts filter sync
                // with this activity as listener, and registers syncListener with FamilySync.
                // visible stays false until onResume, so if reset runs before that, no wait dialog
                // appears.
                SyncHelper.runWhenOnline(InternetPermsActivity.this, new NotificationSource() {
                    @Override
                    public boolean isReady() {
                        return false;
                    }

                    @Override
                    public boolean isHandled(int result) {
                        return ItemFilter.accepts(this, result);
                    }

                    @Override
                    public void reset() {

                        showProcessingDialog();

                        FilterSyncManager.startFilterSync(InternetPermsActivity.this, DeviceRepository.SELECTED, InternetPermsActivity.this);

                        FamilySync.register(InternetPermsActivity.this, DeviceRepository.SELECTED, InternetPermsActivity.this, syncListener);
                    }
                });
            } catch (Exception e) {
                Log.d("INTERNET_PERMISSION", Log.getStackTraceString(e));
            }
            viewPager = (ViewPager)findViewById(R.id.ipPager);
            // With four pages, a limit of 4 keeps every marker fragment alive while swiping.
            viewPager.setOffscreenPageLimit(4);
            tabCaption = (TextView)findViewById(R.id.ipTabCaption);
            // The pager must have its adapter before the current item and the listeners below are
            // set.
            setupPager(viewPager);
            tabLayout = findViewById(R.id.ipTabs);
            viewPager.setCurrentItem(0);
            subtitleText = findViewById(R.id.ipSubtitle);
            tabLayout.setScrollPosition(0, 0f, true);
            subtitleText.setText(title0);
            // Tab taps move the pager to the same position and show that position's subtitle.
            // Positions above 3 only re-scroll the indicator to the selected tab.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}
                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(0);
                        tabLayout.setScrollPosition(0, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title0);
                    }else if (tab.getPosition() == 1) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(1);
                        tabLayout.setScrollPosition(1, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title1);
                    }else if (tab.getPosition() == 2) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(2);
                        tabLayout.setScrollPosition(2, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title2);
                    }else if (tab.getPosition() == 3) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(3);
                        tabLayout.setScrollPosition(3, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title3);
                    }else{
                        tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Swipes mirror the tab listener, so the indicator and subtitle follow the new page.
            // Example: swiping to page 2 scrolls the indicator to tab 2 and shows title2.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position,
                                           float positionOffset, int positionOffsetPixels) {}
                @Override
                public void onPageScrollStateChanged(int state) {}
                @Override
                public void onPageSelected(int tabid) {
                    if(tabid == 0){
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        tabLayout.setScrollPosition(0, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title0);
                    }else if(tabid == 1) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        tabLayout.setScrollPosition(1, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title1);
                    }else if(tabid == 2) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        tabLayout.setScrollPosition(2, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title2);
                    }else if(tabid == 3) {
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        tabCaption.setVisibility(View.VISIBLE);
                        tabLayout.setScrollPosition(3, 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                        subtitleText.setText(title3);
                    }else{
                        tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0f, true);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Gives each tab view 15 px margins on the left and right, since setMargins takes
            // pixels. The TabLayout's first child is the strip holding the tab views, and the cast
            // requires their params to be MarginLayoutParams.
            for (int j = 0; j < tabLayout.getTabCount(); j++) {
                View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(j);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                p.setMargins(15, 0, 15, 0);
                view.requestLayout();
            }
        }else{
            // Without a session, no layout is set and the activity closes at once.
            finish();
        }
    }
    private void setupPager(ViewPager pager) {
        // Creates the four marker fragments in tab order, each titled with the same string that
        // serves as its subtitle.
        adapter1 = new TabPagerAdapter(getSupportFragmentManager());
        adapter1.addFragment(new MarkersModeZeroFragment(), getString(R.string.ip_tab_shared));
        adapter1.addFragment(new MarkersModeOneFragment(), getString(R.string.ip_tab_locked));
        adapter1.addFragment(new MarkersModeTwoFragment(), getString(R.string.ip_tab_words));
        adapter1.addFragment(new MarkersModeThreeFragment(), getString(R.string.ip_tab_wordsplus));
        pager.setAdapter(adapter1);
    }

    /**
     * Muestra el diálogo de procesamiento cuando corresponde.
     */
    private void showProcessingDialog() {
        try{
            Dialog helpDialog;
            // Does nothing unless visible. Otherwise any previous wait dialog is dismissed first,
            // so only one is open, and the new one becomes activeDialog for dismissActiveDialog to
            // close.
            if (visible) {
                try {
                    if (this.activeDialog != null)
                        this.activeDialog.dismiss();
                } catch (Exception e) {
                }
                helpDialog = new Dialog(InternetPermsActivity.this);
                this.activeDialog = helpDialog;
                //noinspection ConstantConditions
                helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                helpDialog.setContentView(R.layout.dialog_wait);
                TextView helpText = helpDialog.findViewById(R.id.message);
                helpText.setText(getString(R.string.please_wait));
                // Neither an outside touch nor back closes it. Only dismissActiveDialog does,
                // reached through onSyncFinished, onCanceled or onDestroy.
                helpDialog.setCanceledOnTouchOutside(false);
                helpDialog.setCancelable(false);
                helpDialog.show();
            }
        } catch (Exception e){
        }
    }

    private void showHint(){
        try {

            // Refreshes the toolbar label for the selected device; failures are ignored.
            DialogUtils.refreshSelectedLabel(InternetPermsActivity.this, loadingText);
        }catch(Exception ignore){}
    }

    @Override
    public void saveMarker(Activity context, String studentId, int dialogId, int groupId, MarkersItem item){
        // A groupId of 100 goes to FamilySync.syncMarker and any other value to
        // updateMarkerDescription, both with the caller's activity as context.
        if(groupId==100){
            FamilySync.syncMarker(context, studentId, dialogId, item);
        }else{

            FamilySync.updateMarkerDescription(context, studentId, dialogId, item);
        }
    }

    // Counts grid taps while a permission change is being processed
    private int pendingAction = 0;
    public void setRefreshListener(MarkersListFragment l){
        try {
            // A marker fragment registers itself here. Only the last one is kept, and that is the
            // one finishProcessing and refreshContent reload.
            refreshListener = l;
            DialogUtils.configureToolbar(this);
        }catch(Exception ignore){}
    }
    private MarkersListFragment refreshListener=null;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            // Tears down what onCreate and onReset started: the wait dialog, the FamilySync
            // listener and the filter sync.
            dismissActiveDialog();

            FamilySync.removeListeners(InternetPermsActivity.this, syncListener);

            FilterSyncManager.stopFilterSync(InternetPermsActivity.this);
        }catch(Exception ignore){}
    }

    /**
     * Aplica un cambio de permisos pendiente.
     */
    private void applyPendingAction() {
        try{
            InterfacePrefs o = InterfacePrefs.getInstance(InternetPermsActivity.this);
            // Runs from syncCallback.onReset. The change flag is cleared before anything else, so
            // a pending change is handled once even if a later step throws; an exception then
            // calls onSyncFinished.
            if (o.isDevicesFilterPermsChange(DeviceRepository.SELECTED)){
                o.setDevicesFilterPermsChange(DeviceRepository.SELECTED, false);
                if(o.getDevicesFilterPerms(DeviceRepository.SELECTED)!=0){
                    // With no braces, this condition covers only onUpdated. The wait dialog is
                    // reopened when an earlier one exists but is no longer showing.
                    if (activeDialog != null && !activeDialog.isShowing())
                        onUpdated();
                    // The current mode code comes from the first button whose value is 1: button 1
                    // gives 2, button 2 gives 0, button 3 gives 1 and button 4 gives 3. If none is
                    // 1, the code stays -1.
                    int type = -1;

                    if (o.getInternetPermsBtn1(DeviceRepository.SELECTED) == 1){
                        type=2;
                    } else if (o.getInternetPermsBtn2(DeviceRepository.SELECTED) == 1){
                        type=0;
                    } else if ( o.getInternetPermsBtn3(DeviceRepository.SELECTED) == 1){
                        type=1;
                    } else if (o.getInternetPermsBtn4(DeviceRepository.SELECTED) == 1){
                        type=3;
                    }
                    // Only codes 0 and 3 lead to a manual request. Example: button 2 at 1 gives
                    // type 0 and requestManualPerms(0, 3), while button 3 at 1 gives 1 and nothing
                    // is requested.
                    if (type == 0 || type == 3){
                        requestManualPerms(type, 3);
                    }

                }
            }
        }catch(Exception e){

            onSyncFinished();
        }
    }
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
            try {
                final InterfacePrefs o=InterfacePrefs.getInstance(InternetPermsActivity.this);
                // Handles both the mode grid and the categories list of openBlackCategories. The
                // work waits in reset() of a runWhenOnline source, and position is read only then,
                // against whichever items or categories list is current at that moment.
                SyncHelper.runWhenOnline(InternetPermsActivity.this, new NotificationSource() {
                    @Override
                    public boolean isReady() {
                        return false;
                    }

                    @Override
                    public boolean isHandled(int result) {
                        return ItemFilter.accepts(this, result);
                    }

                    @Override
                    public void reset() {
                        if(parent==gridView){
                            // pendingAction works as a gate: only a tap that finds it at 0 goes
                            // on, and it stays raised until a request callback, an exception or a
                            // no-match resets it. The grid is disabled for the same span.
                            if(pendingAction == 0){
                            pendingAction++;
                                if (gridView.isEnabled()) {
                                boolean found = false;
                                try {

                                    gridView.setEnabled(false);
                                    // Same button-to-code mapping as in applyPendingAction; the
                                    // result is passed as the current mode.
                                    int type = -1;

                                    if (o.getInternetPermsBtn1(DeviceRepository.SELECTED) == 1){
                                        type=2;
                                    } else if (o.getInternetPermsBtn2(DeviceRepository.SELECTED) == 1){
                                        type=0;
                                    } else if ( o.getInternetPermsBtn3(DeviceRepository.SELECTED) == 1){
                                        type=1;
                                    } else if (o.getInternetPermsBtn4(DeviceRepository.SELECTED) == 1){
                                        type=3;
                                    }

                                // Items are matched by name, not by position, because the balanced
                                // entry is missing when the filter-permission value is nonzero and
                                // the later positions shift. Only level-0 items start a request,
                                // and each match opens the wait dialog first. Example: with button
                                // 3 at 1, tapping Balanced at level 0 calls
                                // requestBalancedPerms(1, 0).
                                if(items.get(position).getName().equals(getString(R.string.ip_mode_alternate)) && items.get(position).getLevel()==0){
                                onUpdated();
                                found = true;
                                requestAlternatePerms(type, 2);
                            }
                            if(items.get(position).getName().equals(getString(R.string.ip_mode_balanced)) && items.get(position).getLevel()==0){
                                    onUpdated();
                                    found = true;
                                    requestBalancedPerms(type, 0);
                                }

                            if(items.get(position).getName().equals(getString(R.string.ip_mode_restricted)) && items.get(position).getLevel()==0){
                                onUpdated();
                                found = true;
                                // The restricted request takes an extra argument, passed as 0.
                                requestRestrictedPerms(type, 1, 0);
                            }
                            if(items.get(position).getName().equals(getString(R.string.ip_mode_manual)) && items.get(position).getLevel()==0){
                                        onUpdated();
                                    found = true;
                                requestManualPerms(type, 3);
                            }

                        } catch (Exception ignore) {
                            // Any failure while matching or starting a request closes the wait
                            // dialog and reopens the grid, since no callback will do it.
                            onSyncFinished();
                            gridView.setEnabled(true);
                            pendingAction = 0;
                        }
                        // When nothing matched, for instance a tap on an item whose level is not
                        // 0, no request started, so the grid is reopened at once.
                        if (!found) {
                            gridView.setEnabled(true);
                            pendingAction = 0;
                        }
                        }
                        }
                        }else if(parent==listView){
                            // List taps clear the gate and flip the row's action value between 6
                            // and 5. The change stays in the dialog's list until its OK button
                            // syncs it.
                            pendingAction = 0;
                            try {
                                CategoriesItem categoriesItem = categories.get(position);
                                if (categoriesItem.getAccion() == 6){
                                    categoriesItem.setAccion(5);
                                } else {
                                    categoriesItem.setAccion(6) ;
                                }
                                categoriesAdapter.notifyDataSetInvalidated();invalidateOptionsMenu();

                            } catch (Exception e){
                                // On failure, the grid is re-enabled and onSyncFinished closes any
                                // wait dialog.
                                gridView.setEnabled(true);
                                onSyncFinished();
                            }
                        }
                    }
                });

            } catch (Exception y) {
                Log.d("INTERNET_PERMS", Log.getStackTraceString(y));
            }
    }

    private void requestManualPerms(int current, int target) {
        // Starts the marked sync from mode current to mode target. isReady and reset both reopen
        // the grid, clear the gate and close the wait dialog, and isReady always returns false.
        SyncLauncher.startMarked(InternetPermsActivity.this, DeviceRepository.SELECTED, current, target, new NotificationSource() {
            @Override
            public boolean isReady() {
                gridView.setEnabled(true);
                pendingAction = 0;
                onSyncFinished();
                return false;
            }

            @Override
            public boolean isHandled(int result) {
                return ItemFilter.accepts(this, result);
            }

            @Override
            public void reset() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
            }
        });
    }

    private void requestBalancedPerms(int current, int target) {
        // Same callback contract as requestManualPerms, started through startPlain.
        SyncLauncher.startPlain(InternetPermsActivity.this, DeviceRepository.SELECTED, current, target, new NotificationSource() {
            @Override
            public boolean isReady() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
                return false;
            }

            @Override
            public boolean isHandled(int result) {
                return ItemFilter.accepts(this, result);
            }

            @Override
            public void reset() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
            }
        });
    }

    private void requestRestrictedPerms(int current, int target, int extra) {
        // Same contract, started through startQueued. In addition, each isHandled call posts a
        // cancelable notice on the UI thread unless the activity is finishing, before returning
        // ItemFilter's answer.
        SyncLauncher.startQueued(InternetPermsActivity.this, DeviceRepository.SELECTED, current, target, extra, new NotificationSource() {
            private void onInfoClick(Dialog dialog, View v) {
                try {
                    pendingAction = 0;
                    gridView.setEnabled(true);
                    onSyncFinished();
                    // dismiss also fires the dialog's dismiss listener, so onInfoDismiss runs the
                    // same resets a second time.
                    dialog.dismiss();
                } catch (Exception ignore) {}
            }

            private void onInfoDismiss(DialogInterface di) {
                try {
                    pendingAction = 0;
                    gridView.setEnabled(true);
                    onSyncFinished();
                    di.dismiss();
                } catch (Exception ignore) {}
            }

            private void showInfoDialog() {
                final Dialog helpDialog = new Dialog(InternetPermsActivity.this);
                //noinspection ConstantConditions
                helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                helpDialog.setContentView(R.layout.dialog_notice);
                helpDialog.setCanceledOnTouchOutside(true);
                helpDialog.setCancelable(true);
                TextView helpText = helpDialog.findViewById(R.id.message);
                helpText.setText(getString(R.string.ip_no_school_settings));
                ImageButton closeButton = helpDialog.findViewById(R.id.confirm);
                DrawableCompat.setTint(closeButton.getDrawable(), ContextCompat.getColor(InternetPermsActivity.this, R.color.colorDialogButton));
                closeButton.setOnClickListener(v -> onInfoClick(helpDialog, v));
                helpDialog.setOnDismissListener(di -> onInfoDismiss(di));
                helpDialog.show();
            }

            @Override
            public boolean isReady() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
                return false;
            }

            @Override
            public boolean isHandled(int result) {
                if (!isFinishing()) {
                    runOnUiThread(() -> showInfoDialog());
                }
                return ItemFilter.accepts(this, result);
            }

            @Override
            public void reset() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
            }
        });
    }

    private void requestAlternatePerms(int current, int target) {
        // Same callback contract as requestManualPerms, started through startSecondary.
        SyncLauncher.startSecondary(InternetPermsActivity.this, DeviceRepository.SELECTED, current, target, new NotificationSource() {
            @Override
            public boolean isReady() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
                return false;
            }

            @Override
            public boolean isHandled(int result) {
                return ItemFilter.accepts(this, result);
            }

            @Override
            public void reset() {
                pendingAction = 0;
                gridView.setEnabled(true);
                onSyncFinished();
            }
        });
    }

    public void refreshContent(){

        // Rebuilds the mode grid and the status rows from InterfacePrefs for the selected device.
        // It touches views, so it must run on the UI thread after onCreate has set the layout.
        final InterfacePrefs o=InterfacePrefs.getInstance(InternetPermsActivity.this);
        items.clear();
        // The stored schedule is used only after PlannerActivity reports its cutoff as passed;
        // otherwise the planner is loaded with an empty list.
        if(PlannerActivity.isCutoffPassed(InternetPermsActivity.this)){
                ArrayList<String> schedule = o.getPlannerForGenioraList(DeviceRepository.SELECTED);
                plannerState.load(schedule);

            }else{
                plannerState.load(new ArrayList<>());
            }


        int weekday = PleaseListenActivity.getWeekdayIndex();

        int hour = PleaseListenActivity.getCurrentHour();

        // When the schedule has a mode for this weekday and hour, the planner panel replaces the
        // mode grid. items then stays empty, so the adapter below gets no entries and the summary
        // and status rows keep their previous text.
        if (plannerState.hasModeValue(weekday, hour)){
            linearLayout7.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_status_filter);
            linearLayout3.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            linearLayout8.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.planner_in_force));
            hintText.setVisibility(View.GONE);
            hintText.setText("");
            fabPrimary.setVisibility(View.GONE);
        } else {

        linearLayout8.setVisibility(View.GONE);


        linearLayout3.setVisibility(View.VISIBLE);

        // Alternate, restricted and manual are always added; balanced only when the
        // filter-permission value is 0. That gives 4 entries, or 3 without balanced.
        items.add(new UIElement(getString(R.string.ip_mode_alternate), R.drawable.ic_mode_alternate, o.getInternetPermsBtn1(DeviceRepository.SELECTED)));
            if(o.getDevicesFilterPerms(DeviceRepository.SELECTED)==0) {
                items.add(new UIElement(getString(R.string.ip_mode_balanced), R.drawable.ic_mode_balanced, o.getInternetPermsBtn2(DeviceRepository.SELECTED)));
            }
            items.add(new UIElement(getString(R.string.ip_mode_restricted), R.drawable.ic_mode_restricted, o.getInternetPermsBtn3(DeviceRepository.SELECTED)));

            // A base-only-marked value of 0 shows the markers panel, divider and tabs, and any
            // other value hides them. The manual entry is added in both branches.
            if (o.getBaseOnlyMarked(DeviceRepository.SELECTED) == 0) {
                linearLayout.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                items.add(new UIElement(getString(R.string.ip_mode_manual), R.drawable.ic_mode_manual, o.getInternetPermsBtn4(DeviceRepository.SELECTED)));
            } else {
                linearLayout.setVisibility(View.GONE);
                divider3.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                items.add(new UIElement(getString(R.string.ip_mode_manual), R.drawable.ic_mode_manual, o.getInternetPermsBtn4(DeviceRepository.SELECTED)));
            }

        // The summary names the first mode whose button is 1, checked in grid order, or shows "-"
        // when none is.
        if (o.getInternetPermsBtn1(DeviceRepository.SELECTED) == 1){
            summaryText.setText(getString(R.string.ip_mode_alternate));

        } else if (o.getInternetPermsBtn2(DeviceRepository.SELECTED) == 1){
            summaryText.setText(getString(R.string.ip_mode_balanced));

        } else if ( o.getInternetPermsBtn3(DeviceRepository.SELECTED) == 1){
            summaryText.setText(getString(R.string.ip_mode_restricted));

        } else if (o.getInternetPermsBtn4(DeviceRepository.SELECTED) == 1){
            summaryText.setText(getString(R.string.ip_mode_manual));

        } else {
            summaryText.setText("-");

        }



        // Any non-empty school filter string turns the school row on, with the on colour and the
        // row activated.
        if(!o.getFamilySchoolFilter(DeviceRepository.SELECTED).equalsIgnoreCase("")){
            statusText.setText(getString(R.string.ip_school_on));
            statusText.setTextColor(getColor(R.color.ip_on_text));
            linearLayout1.setActivated(true);

        } else {
            statusText.setText(getString(R.string.ip_school_off));
            statusText.setTextColor(getColor(R.color.ip_off_text));
            linearLayout1.setActivated(false);

        }



        // The categories row is on when the store the categories dialog saves to holds at least
        // one item.
        BlockedUrlStore h =  new BlockedUrlStore(this,DeviceRepository.SELECTED,4);
        if( h.getItems().size() == 0) {
            filterText.setText(getString(R.string.ip_categories_off));
            filterText.setTextColor(getColor(R.color.ip_off_text));
            linearLayout2.setActivated(false);

        } else {
            filterText.setText(getString(R.string.ip_categories_on));
            filterText.setTextColor(getColor(R.color.ip_on_text));
            linearLayout2.setActivated(true);

        }


        // One column per entry keeps all modes in a single row: 4 columns, or 3 without balanced.
        gridView.setNumColumns(items.size());

            // Manual mode shows the manual panel and fabPrimary in place of the status panel.
            // Otherwise the status icon is the restricted one only when button 3 is 1 and
            // base-only-marked is nonzero.
            if (o.getInternetPermsBtn4(DeviceRepository.SELECTED) == 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                linearLayout7.setVisibility(View.GONE);
                fabPrimary.setVisibility(View.VISIBLE);
            } else{
                emptyLayout.setVisibility(View.GONE);
                fabPrimary.setVisibility(View.GONE);
                fabSecondary.setVisibility(View.GONE);
                linearLayout7.setVisibility(View.VISIBLE);
                if (o.getInternetPermsBtn3(DeviceRepository.SELECTED) == 1 && o.getBaseOnlyMarked(DeviceRepository.SELECTED) != 0 ){
                    statusIcon.setImageResource(R.drawable.ic_status_restricted);
                }else{

                        statusIcon.setImageResource(R.drawable.ic_status_filter);

                }
            }
        }
        // The adapter is rebuilt on every call, including after the planner branch, and the
        // fragment registered through setRefreshListener is reloaded last.
        adapter=new UIElementAdapter(this, items, 10);
            gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        MarkersListFragment refreshListener2 = refreshListener;
        if(refreshListener2!=null) refreshListener2.reloadElements();

    } 


    public void enableSchoolFilter(View v) {
        // Opens the wait dialog, then starts the home sync with a PermissionCallback whose replies
        // call onSyncFinished to close it.
        onUpdated();
        SyncLauncher.startHomeSync(InternetPermsActivity.this, DeviceRepository.SELECTED, new PermissionCallback(this));
    }
    @Override
    public void finish(){
        super.finish();
        // Every finish, whether from back, up, refresh or the sync listeners, plays the
        // slide_in_left / slide_out_right transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    protected void onPause(){
        super.onPause();
        try {
            // visible is cleared first, so sync events that arrive while paused neither open the
            // wait dialog nor toggle dialogHelper. syncCallback is removed to match onResume. With
            // a null session the removal throws and the catch ignores it.
            visible=false;
            dialogHelper.dismiss(true);
            session.removeListener(syncCallback);
        }catch(Exception ignore){}
    }
    @Override
    protected void onResume(){
        super.onResume();
        try {
            // Being offline at resume shows dialogHelper at once. syncCallback is added back, so
            // session events reach this screen only between onResume and onPause.
            visible=true;
            DialogUtils.configureToolbar(this);
            if(!NetworkReceiver.isOnline(InternetPermsActivity.this)){
                dialogHelper.show2();
            }
            session.addListener(syncCallback);
        }catch(Exception ignore){}
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }


    SyncListener2 syncCallback=new SyncListener2(){
        @Override
        public void onSync(){
            try{
                // A session sync event opens the logout prompt for this session.
                DialogUtils.showLogoutPrompt(InternetPermsActivity.this, session);
            }catch(Exception ignore){}
        }
        @Override
        public void onReset(){
            try{
                // If a device is still selected, the per-device work is restarted: toolbar label,
                // planner, filter sync, FamilySync registration and the latest phone notification.
                // Any pending permission change is then applied. Otherwise the screen closes.
                if (DialogUtils.isSelected(InternetPermsActivity.this)) {
                    showHint();
                    plannerState = new PlannerGrid(InternetPermsActivity.this, DeviceRepository.SELECTED);


                    FilterSyncManager.startFilterSync(InternetPermsActivity.this, DeviceRepository.SELECTED, InternetPermsActivity.this);

                    FamilySync.register(InternetPermsActivity.this, DeviceRepository.SELECTED, InternetPermsActivity.this, syncListener);

                    PhoneNotificationQueue l = new PhoneNotificationQueue(InternetPermsActivity.this, DeviceRepository.SELECTED);
                    l.showLatest(InternetPermsActivity.this);
                    applyPendingAction();
                } else{
                    finish();
                }
            }catch(Exception ignore){}
        }
        @Override
        public void onStateChanged(boolean was){
            try{
                // Acts only while visible and once dialogHelper exists: was == false shows
                // dialogHelper and true dismisses it.
                if(dialogHelper!=null && visible){
                    if(!was){
                        dialogHelper.show2();
                    }else{
                        dialogHelper.dismiss(true);
                    }
                }
            }catch(Exception ignore){}
        }
    };

}
