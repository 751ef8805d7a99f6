/*
 * Shows the history entries stored for the device in DeviceRepository.SELECTED, filtered by the
 * types in groupIds, and offers per-entry actions through a context menu: open in a browser, add
 * to one of two BlockedUrlStore lists, view details or delete. A refresh runs requestRefresh, then
 * startRefresh, then YoutubeHistorySync.sync, and on success loadHistory rebuilds both the list
 * and the adapter from the store. The pageLoader is shown while a sync runs and is later released
 * by refreshTask or by a delayed handler. The session listener and the context-menu registration
 * are attached in onResume and removed in onPause.
 */
package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.BackgroundRunner;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import app.attrs.InterfacePrefs;
import app.dialogs.BlockedUrlStore;
import app.history.FilterHistoryAdapter;
import app.history.SimpleFilterHistoryStore;

import picker.ConfirmDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

import java.util.ArrayList;

/**
 * Every tap on a row is routed to the context menu. The activity also passes itself as the
 * Refreshable to CountedDialog and AdLoader, and its refresh() simply closes the screen.
 */
public class LastVideosActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Refreshable {
    private final int limit = 7;
    private MenuItem menuItem;
    /**
     * The first element serves as the context-menu group id and as the adapter's group argument.
     * The whole array is the type filter given to filterByTypes and deleteSyncedHistory.
     */
    protected int[] groupIds = {11};
    private ListView listView;
    private AdLoader pageLoader = null;
    /**
     * Shown while the device is offline and dismissed when it comes back online.
     */
    private CountedDialog syncGuard = null;
    private TextView titleView;
    /**
     * Set in onResume so that onStateChanged toggles syncGuard only after the activity has been
     * resumed.
     */
    private boolean resumed = false;
    private LocalSyncService sessionManager = null;
    /**
     * Stops a second sync from starting while one is still pending. Both sync callbacks clear it.
     */
    private boolean loadingInProgress = false;
    /**
     * Replaced as a whole by loadHistory, so context-menu positions always index into the list
     * currently shown by the adapter.
     */
    private ArrayList<DataFilterHistory> historyList;
    private FilterHistoryAdapter historyAdapter;
    /**
     * Registered with sessionManager in onResume and removed in onPause. Each callback swallows
     * its own exceptions.
     */
    SyncListener2 sessionListener = new SyncListener2() {
        /**
         * estado cambiado
         */
        @Override
        public void onStateChanged(boolean online) {
            try {
                if (syncGuard != null && resumed) {
                    // Going offline shows the guard dialog and coming online dismisses it, but
                    // only when a guard exists and the screen has resumed.
                    if (!online) {
                        syncGuard.show2();
                    } else syncGuard.dismiss(true);
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(LastVideosActivity.this, sessionManager);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onReset() {
            try {
                // If a device is still selected, the title and latest notifications are refreshed
                // first. The screen then closes unless FamilySync.needsUpgrade() is true, in which
                // case a new sync starts. With no device selected it simply closes.
                if (DialogUtils.isSelected(LastVideosActivity.this)) {
                    updateTitle();
                    new PhoneNotificationQueue(LastVideosActivity.this, DeviceRepository.SELECTED).showLatest(LastVideosActivity.this);
                    if (!FamilySync.needsUpgrade()) finish();
                    else startRefresh();
                } else finish();
            } catch (Exception ignore) {
            }
        }
    };
    /**
     * Handed to the toolbar title bar. The action button opens ConfirmDialog only when
     * hasMultiplePhones() reports more than one phone.
     */
    DialogUtils.ActionListener dialogListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog dialog = new ConfirmDialog(LastVideosActivity.this);
                if (dialog.hasMultiplePhones()) dialog.show();
            } catch (Exception ignore) {
            }
        }
    };
    /**
     * Hides the loader. startRefresh posts it 4000 ms after a successful sync, or at once on the
     * main thread after a failed one, and onDestroy cancels any pending post.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (pageLoader != null)
                    pageLoader.release(true);
            } catch (Exception ignore) {
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so every closing path (back, up, reset, refresh) uses the
        // slide-out animation.
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result leaves the layout unset and the activity closes through the else branch
        // below.
        sessionManager = LocalSyncService.getInstanceOrLogin(this);
        try {
            // Back presses go through finish so the custom exit animation is applied.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.e("ANA",e.toString());
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception ignore) {
            Log.d("ANA", ignore.toString());
        }
        // Created before the null check so that onResume and the session listener can reach it
        // even when the layout is never set.
        syncGuard = new CountedDialog(this, this);
        if (sessionManager != null) {
            setContentView(R.layout.last_videos);
            listView = findViewById(R.id.last_videos_list);
            pageLoader = new AdLoader(this, this);
            // The returned title view is kept so updateTitle can later rewrite the selected-device
            // label.
            titleView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.videos_title), dialogListener);
            updateTitle();
            // isReady always answers false and isHandled defers to ItemFilter. A reset from the
            // sync layer triggers a full refresh.
            SyncHelper.runWhenOnline(this, new NotificationSource() {

                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public boolean isHandled(int type) {
                    return ItemFilter.accepts(this, type);
                }

                @Override
                public void reset() {
                    requestRefresh(LastVideosActivity.this);
                }
            });
            // An empty list and adapter are attached first, so the ListView has an adapter even if
            // loadHistory finds no device section.
            historyList = new ArrayList<>();
            historyAdapter = new FilterHistoryAdapter(this, historyList, groupIds[0], 0);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setAdapter(historyAdapter);
            loadHistory();
        } else finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        InterfacePrefs settings = InterfacePrefs.getInstance(this);
        menu.add(groupIds[0], R.id.ctx_open_id, 0, getString(R.string.ctx_open));
        MenuItem blackListItem = menu.add(groupIds[0], R.id.ctx_block_id, 0, getString(R.string.ctx_block));
        MenuItem perms4Item = menu.add(groupIds[0], R.id.ctx_perms4_id, 0, getString(R.string.perms_4));
        MenuItem selectItem = menu.add(groupIds[0], R.id.ctx_select_id, 0, getString(R.string.ctx_select));
        menu.add(groupIds[0], R.id.ctx_delete_id, 0, getString(R.string.delete_title));
        setMenuItem(selectItem);
        getMenuItem().setEnabled(false);
        getMenuItem().setVisible(false);
        // A value of 0 hides and disables both the block and perms4 actions. For example, btn4 = 1
        // and baseOnlyMarked = 1 leaves only open and delete visible.
        if (settings.getInternetPermsBtn4(DeviceRepository.SELECTED) == 0) {
            blackListItem.setVisible(false);
            blackListItem.setEnabled(false);
            perms4Item.setVisible(false);
            perms4Item.setEnabled(false);
        }
        // This hides perms4 on its own, even when the block action remains.
        if (settings.getBaseOnlyMarked(DeviceRepository.SELECTED) == 1) {
            perms4Item.setEnabled(false);
            perms4Item.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // Ignores items from any other menu group, so only the entries added in
            // onCreateContextMenu are handled here.
            if (item.getGroupId() != groupIds[0]) return false;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == R.id.ctx_open_id) {
                Uri uri;
                if (historyList.get(info.position).getUrl().startsWith("http"))
                    uri = Uri.parse(historyList.get(info.position).getUrl());
                else
                    uri = Uri.parse(String.format("http://%s", historyList.get(info.position).getUrl()));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // Uses store mode 0. The URL is lowercased and trimmed, and it is skipped if it is
            // empty, contains a space, or is already stored. The local store is updated and saved
            // only after the sync succeeds, so a failed sync leaves it untouched.
            if (item.getItemId() == R.id.ctx_block_id) {
                try {
                    BlockedUrlStore blockedStore = new BlockedUrlStore(this, DeviceRepository.SELECTED, 0);
                    String url = historyList.get(info.position).getUrl().toLowerCase().trim();
                    boolean hasUrl = (!url.isEmpty());
                    if (url.contains(" ")) hasUrl = false;
                    if (hasUrl && !blockedStore.contains(url)) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(url);
                        FamilySync.syncCategories(DeviceRepository.SELECTED, blockedStore, null, urls, new SyncResultListener() {
                            @Override
                            public void onSuccess() {
                                blockedStore.add(url.toLowerCase());
                                blockedStore.save();
                                requestRefresh(LastVideosActivity.this);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d("LastBlocksActivity", e.toString());
                }
                return true;
            }
            // Same flow as the block action, but against store mode 1.
            if (item.getItemId() == R.id.ctx_perms4_id) {
                try {
                    BlockedUrlStore blockedStore = new BlockedUrlStore(this, DeviceRepository.SELECTED, 1);
                    String url = historyList.get(info.position).getUrl().toLowerCase().trim();
                    boolean hasUrl = (!url.isEmpty());
                    if (url.contains(" ")) hasUrl = false;
                    if (hasUrl && !blockedStore.contains(url)) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(url);
                        FamilySync.syncCategories(DeviceRepository.SELECTED, blockedStore, null, urls, new SyncResultListener() {
                            @Override
                            public void onSuccess() {
                                blockedStore.add(url.toLowerCase());
                                blockedStore.save();
                                requestRefresh(LastVideosActivity.this);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d("LastBlocksActivity", e.toString());
                }
                return true;
            }

            if (item.getItemId() == R.id.ctx_delete_id) {
                final Dialog delDialog = new Dialog(this);
                if (delDialog.getWindow() != null)
                    delDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                delDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                delDialog.setCancelable(true);
                delDialog.setContentView(R.layout.dialog_delete);
                TextView title = delDialog.findViewById(R.id.delete_title);
                title.setText(R.string.delete_title2);
                TextView msg = delDialog.findViewById(R.id.delete_message);
                msg.setText(R.string.delete_msg);
                EditText edt = delDialog.findViewById(R.id.dialog_delete_editText);
                // The delete dialog needs no text input, so the field is hidden.
                edt.setVisibility(View.GONE);
                ImageButton accept = delDialog.findViewById(R.id.delete_button_accept);
                // The entry is taken now because the list may be reloaded before the user confirms.
                // A refresh in between could shift the positions.
                final DataFilterHistory historyData = historyList.get(info.position);
                accept.setOnClickListener(v -> confirmDelete(delDialog, historyData, v));
                ImageButton cancel = delDialog.findViewById(R.id.delete_button_cancel);
                DrawableCompat.setTint(accept.getDrawable(), ContextCompat.getColor(this, R.color.colorTextAccent));
                DrawableCompat.setTint(cancel.getDrawable(), ContextCompat.getColor(this, R.color.colorTextAccent));
                cancel.setOnClickListener(v -> dismissDialog(delDialog, v));
                delDialog.show();
                return true;
            }
            // Only getTipoFiltro values 1, 2 and 3 set a title and the getValbloq message.
            if (item.getItemId() == R.id.ctx_select_id) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    switch (historyList.get(info.position).getTipoFiltro()) {
                        case 1:
                            builder.setTitle(String.format("%s: %s", getString(R.string.blocks_item_type), getString(R.string.blocks_item1)));
                            builder.setMessage(historyList.get(info.position).getValbloq())
                                    .setCancelable(true);
                            break;
                        case 2:
                            builder.setTitle(String.format("%s: %s", getString(R.string.blocks_item_type), getString(R.string.blocks_item2)));
                            builder.setMessage(historyList.get(info.position).getValbloq())
                                    .setCancelable(true);
                            break;
                        case 3:
                            builder.setTitle(String.format("%s: %s", getString(R.string.blocks_item_type), getString(R.string.blocks_item3)));
                            builder.setMessage(historyList.get(info.position).getValbloq())
                                    .setCancelable(true);
                            break;
                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Log.d("Genio", e.toString());
                }
                return true;
            }
            // Ids not matched above fall through to the default handling.
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the refresh action stays visible from the shared logs menu. Its icon is tinted when
        // one exists.
        getMenuInflater().inflate(R.menu.logs_menu, menu);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        MenuItem refreshMenuItem = menu.findItem(R.id.action_refresh);
        refreshMenuItem.setEnabled(true);
        Drawable iconDrawable = refreshMenuItem.getIcon();
        if (iconDrawable != null)
            DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(this, R.color.colorTextAccent));
        return true;
    }

    @Override
    protected void onDestroy() {
        // The pending refreshTask is cancelled before the loader is released, so no delayed
        // release runs after the activity is destroyed.
        super.onDestroy();
        try {
            BackgroundRunner runner = BackgroundRunner.getInstance(this);
            if (runner != null) runner.cancel(refreshTask);
        } catch (Exception ignore) {
        }
        try {
            if (pageLoader != null)
                pageLoader.release(true);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        historyList.get(position).getTipoFiltro();
        try {
            // A single tap opens the same context menu as a long press.
            openContextMenu(view);
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Returning false leaves the long press unconsumed, so the context menu registered in
            // onResume can still open.
            closeContextMenu();
        } catch (Exception ignore) {
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar refresh goes through the same guarded path as the other refresh triggers.
        if (itemId == R.id.action_refresh) {
            requestRefresh(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes the registrations made in onResume, so callbacks stop while the screen is in the
        // background.
        super.onPause();
        try {
            unregisterForContextMenu(listView);
            sessionManager.removeListener(sessionListener);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            registerForContextMenu(listView);
            DialogUtils.configureToolbar(this);
            // Shows the offline guard right away instead of waiting for a state change.
            if (!NetworkReceiver.isOnline(this)) syncGuard.show2();
            sessionManager.addListener(sessionListener);
        } catch (Exception ignore) {
        }
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * An empty device section means nothing is loaded and the current list stays. Otherwise the
     * store is built with the getSettingsFDays value, and the list and adapter are replaced
     * together. The loader is released 4000 ms later, or at once if an exception occurs.
     */
    public void loadHistory() {
        try {
            InterfacePrefs appSettings = InterfacePrefs.getInstance(this);
            String deviceSection = appSettings.getDevicesSection(DeviceRepository.SELECTED);
            if (!deviceSection.isEmpty()) {
                int limit = appSettings.getSettingsFDays(deviceSection);
                SimpleFilterHistoryStore filteringHistoryStore = new SimpleFilterHistoryStore(this, DeviceRepository.SELECTED, limit);
                historyList = filteringHistoryStore.filterByTypes(groupIds);
                historyAdapter = new FilterHistoryAdapter(this, historyList, groupIds[0], 0);
                listView.setAdapter(historyAdapter);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageLoader.release(true);
                    }
                }, 4000); // 4 seconds
            }

        } catch (Exception e) {
            pageLoader.release(true);
        }
    }

    /**
     * Uses the same settings lookup as loadHistory. The PermissionRefresher passed to
     * deleteSyncedHistory can start a refresh through its reset method.
     */
    private void confirmDelete(Dialog delDialog, DataFilterHistory historyData, View v) {
        try {
            delDialog.dismiss();
            InterfacePrefs appSettings = InterfacePrefs.getInstance(this);
            String deviceSection = appSettings.getDevicesSection(DeviceRepository.SELECTED);
            if (!deviceSection.isEmpty()) {
                int limit = appSettings.getSettingsFDays(deviceSection);
                SimpleFilterHistoryStore filteringHistoryStore = new SimpleFilterHistoryStore(this, DeviceRepository.SELECTED, limit);
                YoutubeHistorySync.deleteSyncedHistory(this, DeviceRepository.SELECTED, filteringHistoryStore, historyData, groupIds, new PermissionRefresher(this));
            }
        } catch (Exception ignore) {
        }
    }

    private static void dismissDialog(Dialog delDialog, View v) {
        try {
            delDialog.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Package-level entry point used by sync callbacks and by PermissionRefresher.
     */
    static void requestRefresh(LastVideosActivity activity) {
        activity.startRefresh();
    }

    /**
     * Does nothing while a sync is pending. On success the list is reloaded and the loader is
     * released after 4000 ms; on error the loader is released at once.
     */
    private void startRefresh() {
        try {
            if (!loadingInProgress) {
                loadingInProgress = true;
                pageLoader.show();
                YoutubeHistorySync.sync(this, DeviceRepository.SELECTED, new SyncResultListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            loadingInProgress = false;
                            loadHistory();
                            BackgroundRunner runner = BackgroundRunner.getInstance(LastVideosActivity.this);
                            if (runner != null)
                                runner.postDelayed(refreshTask, 4000);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            loadingInProgress = false;
                            BackgroundRunner runner = BackgroundRunner.getInstance(LastVideosActivity.this);
                            if (runner != null) runner.postMain(refreshTask);
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    private void updateTitle() {
        try {
            // Exceptions are swallowed, so a missing titleView leaves the title unchanged.
            DialogUtils.refreshSelectedLabel(this, titleView);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void refresh() {
        finish();
    }
}
