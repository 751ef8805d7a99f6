package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.BackgroundRunner;
import app.common.Refreshable;
import app.attrs.InterfacePrefs;
import app.history.FilterHistoryAdapter;
import app.history.FilterHistoryStore;
import app.dialogs.BlockedUrlStore;
import picker.ConfirmDialog;

import android.app.Dialog;
import android.content.Intent;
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
import com.pelrelio.sync.BrowserHistorySync;
import com.pelrelio.sync.SyncResultListener;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.NotificationSource;

import java.util.ArrayList;

public class LastNavigationsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Refreshable {
    private ListView listView;
    private FilterHistoryAdapter adapter;
    private ArrayList<DataFilterHistory> historyList;
    private MenuItem contextItem;
    private MenuItem optionsItem;

    protected int[] groupIds = {0};
    private CountedDialog countedDialog = null;
    private boolean resumed = false;
    private LocalSyncService syncManager = null;

    private AdLoader adLoader = null;

    private boolean syncing = false;

    private TextView titleView;

    /**
     * Listener registered in onResume and removed in onPause, so sync events only arrive while the
     * screen is in the foreground.
     */
    SyncListener2 syncListener = new SyncListener2() {
        @Override
        public void onStateChanged(boolean on) {
            try {
                // State changes are ignored until the dialog exists and onResume has run at least
                // once. Going online dismisses the dialog and going offline shows it.
                if (countedDialog == null) return;
                if (!resumed) return;
                if (on) {
                    countedDialog.dismiss(true);
                } else {
                    countedDialog.show2();
                }
            } catch (Exception e) {}
        }
        @Override
        public void onSync() {
            try {DialogUtils.showLogoutPrompt(LastNavigationsActivity.this, syncManager);} catch (Exception e) {}
        }
        @Override
        public void onReset() {
            // After a reset this screen stays only if a device is still selected and FamilySync
            // needs an upgrade. In every other case it closes.
            try {
                if (DialogUtils.isSelected(LastNavigationsActivity.this)) {
                    refreshSelectedLabel();
                    new PhoneNotificationQueue(LastNavigationsActivity.this, DeviceRepository.SELECTED).showLatest(LastNavigationsActivity.this);

                    if (FamilySync.needsUpgrade()) {
                        startSync();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {}
        }
    };

    DialogUtils.ActionListener actionListener = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {}

        @Override
        public void onActionClick() {
            try {
                ConfirmDialog confirmDialog = new ConfirmDialog(LastNavigationsActivity.this);
                if (confirmDialog.hasMultiplePhones()) {
                    confirmDialog.show();
                }
            } catch (Exception e) {}
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (adLoader != null) {
                    adLoader.release(true);
                }
            } catch (Exception e) {}
        }
    };

    private void startSync() {
        try {
            // The syncing flag stops a second sync from starting while one is in flight. Both
            // result callbacks clear it, so a new sync can start once either fires.
            if (!syncing) {
                syncing = true;
                adLoader.show();
                BrowserHistorySync.sync(LastNavigationsActivity.this, DeviceRepository.SELECTED, new SyncResultListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            syncing = false;
                            reloadList();

                            BackgroundRunner bg = BackgroundRunner.getInstance(LastNavigationsActivity.this);
                            // After a successful sync the loader is released 4000 ms later. After
                            // an error the release is posted at once.
                            if (bg != null) bg.postDelayed(refreshRunnable, 4000L);
                        } catch (Exception e) {}
                    }
                    @Override
                    public void onError() {
                        try {
                            syncing = false;
                            BackgroundRunner bg = BackgroundRunner.getInstance(LastNavigationsActivity.this);
                            if (bg != null) bg.postMain(refreshRunnable);
                        } catch (Exception e) {}
                    }
                });
            }
        } catch (Exception e) {}
    }

    private void refreshSelectedLabel() {
        try {
            DialogUtils.refreshSelectedLabel(this, titleView);
        } catch (Exception e) {}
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

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncManager = LocalSyncService.getInstance(this);

        try {
            // Back is routed through finish() so the custom exit animation also plays on back
            // presses.
            OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        android.util.Log.e("LNA", e.toString());
                    }
                }
            };

            getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        } catch (Exception e) {
            android.util.Log.d("LNA", e.toString());
        }

        // The counted dialog is created before the sync-service check, so the listener and
        // onResume can use it on either path.
        countedDialog = new CountedDialog(this, this);
        // Without a sync service nothing is set up, not even the layout, and the screen closes.
        // Later lifecycle calls rely on their try blocks to absorb the null views.
        if (syncManager != null) {
            setContentView(R.layout.activity_last_navigations);
            listView = (ListView) findViewById(R.id.lastNavigationsList);

            adLoader = new AdLoader(this, this);
            titleView = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.last_navigations), actionListener);
            refreshSelectedLabel();

            // Sync and list reload are deferred to SyncHelper and run through reset(). isReady()
            // always answers false here.
            SyncHelper.runWhenOnline(this, new NotificationSource() {
                @Override
                public void reset() {
                    startSync();
                    reloadList();
                }
                @Override
                public boolean isReady() {
                    return false;
                }
            });

            // This starts the adapter on an empty list so the view is usable before reloadList
            // replaces both.
            historyList = new ArrayList<DataFilterHistory>();
            adapter = new FilterHistoryAdapter(this, historyList, groupIds[0], 1);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setAdapter(adapter);
            reloadList();
        } else {
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(this);
        menu.add(groupIds[0], R.id.menu_open_in_browser, 0, getString(R.string.menu_item6));
        MenuItem unblockMenuItem = menu.add(groupIds[0], R.id.last_navigation_unblock_url, 0, getString(R.string.menu_item_5));
        MenuItem blockMenuItem = menu.add(groupIds[0], R.id.last_navigation_block_url, 0, getString(R.string.menu_item_4));
        MenuItem moreOptionsItem = menu.add(groupIds[0], R.id.menu_go_to_more_opts, 0, getString(R.string.menu_item8));
        menu.add(groupIds[0], R.id.menu_delete_navigation, 0, getString(R.string.menu_item_delete_selected));
        setContextItem(moreOptionsItem);

        // groupIds is protected and starts as {0}, so with that value the more-options item is
        // hidden and disabled. It only shows for a positive group id.
        if(groupIds[0] > 0){
            getContextItem().setEnabled(true);
            getContextItem().setVisible(true);
        } else {
            getContextItem().setEnabled(false);
            getContextItem().setVisible(false);
        }

        // Block and unblock are hidden when getInternetPermsBtn4 is 0 for the selected device, or
        // when getBaseOnlyMarked is nonzero. Open, more options and delete are unaffected.
        if (interfacePrefs.getInternetPermsBtn4(DeviceRepository.SELECTED) == 0) {
            unblockMenuItem.setVisible(false);
            unblockMenuItem.setEnabled(false);
            blockMenuItem.setVisible(false);
            blockMenuItem.setEnabled(false);
        } else if (interfacePrefs.getBaseOnlyMarked(DeviceRepository.SELECTED) != 0) {
            unblockMenuItem.setVisible(false);
            unblockMenuItem.setEnabled(false);
            blockMenuItem.setVisible(false);
            blockMenuItem.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_history, menu);
        menu.findItem(R.id.action_help).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);

        optionsItem = menu.findItem(R.id.action_refresh);
        optionsItem.setEnabled(true);
        Drawable icon = optionsItem.getIcon();
        // The refresh icon is tinted white to match the toolbar.
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.white));

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            BackgroundRunner bg = BackgroundRunner.getInstance(this);
            // Pending loader releases are cancelled so refreshRunnable does not run after the
            // activity is gone.
            if (bg != null) bg.cancel(refreshRunnable);
        } catch (Exception e) {}
        try {if (adLoader != null) adLoader.release(true);} catch (Exception e) {}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = historyList.get(position).getTipoFiltro();
        try {openContextMenu(view);} catch (Exception e) {}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so the registered context menu still
        // opens through the normal path.
        try {closeContextMenu();} catch (Exception e) {}
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            startSync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // This is paired with onResume: the context menu and sync listener are registered only
            // while the screen is resumed.
            unregisterForContextMenu(listView);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            resumed = true;
            registerForContextMenu(listView);
            DialogUtils.configureToolbar(this);

            // When the screen resumes offline the counted dialog is shown at once, without waiting
            // for a state-change event.
            if (!NetworkReceiver.isOnline(this)) {
                countedDialog.show2();
            }
            syncManager.addListener(syncListener);
        } catch (Exception e) {}
    }

    public MenuItem getContextItem() {
        return contextItem;
    }

    public void setContextItem(MenuItem contextItem) {
        this.contextItem = contextItem;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside the group in groupIds[0] are not ours, so returning false lets other
        // handlers take them. Every item added in onCreateContextMenu uses this group.
        if (item.getGroupId() != groupIds[0]) return false;

        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int id = item.getItemId();

            if (id == R.id.menu_open_in_browser) {
                final Uri uri = historyList.get(info.position).getUrl().startsWith("http")
                        ? Uri.parse(historyList.get(info.position).getUrl())
                        : Uri.parse(String.format("http://%s", historyList.get(info.position).getUrl()));
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else if(id == R.id.last_navigation_block_url)  {
                try {
                    final BlockedUrlStore store = new BlockedUrlStore(this, DeviceRepository.SELECTED, 1);
                    // Block and unblock both normalise the URL the same way: lowercase and trim.
                    // An empty result, or one with an inner space, is never sent.
                    String s = historyList.get(info.position).getUrl().toLowerCase().trim();
                    boolean isOk = (s.equals("") == false);
                    if (s.contains(" ")) isOk = false;
                    // NOTE: not insert if url is already present in blocked list
                    if(isOk) {
                        // A URL already in this store is skipped, so a repeat tap does not queue a
                        // second remote update.
                        if (store.contains(s) == false) {
                            final ArrayList<String> toAdd = new ArrayList<String>();
                            toAdd.add(s.toLowerCase());
                            // The local store changes only after the remote sync succeeds, so
                            // local and remote lists stay in step. On error nothing is stored and
                            // nothing is retried. The closures hold store and s from this call.
                            FamilySync.syncCategories(DeviceRepository.SELECTED, store, null, toAdd, new SyncResultListener() {
                                @Override
                                public void onSuccess() {
                                    store.add(s);
                                    store.save();
                                    startSync();
                                }
                                @Override
                                public void onError() {}
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.d("LastNavigationsActivity", ex.toString());
                }

            } else if(id == R.id.last_navigation_unblock_url)  {
                try {
                    // This is the same flow as blocking except for the store's last argument (0
                    // here, 1 for block). That argument alone decides which list the URL joins.
                    final BlockedUrlStore store = new BlockedUrlStore(this, DeviceRepository.SELECTED, 0);
                    String s = historyList.get(info.position).getUrl().toLowerCase().trim();
                    boolean isOk = (s.equals("") == false);
                    if (s.contains(" ")) isOk = false;
                    // NOTE: not insert if url is already present in blocked list
                    if(isOk) {
                        if (store.contains(s) == false) {
                            final ArrayList<String> toAdd = new ArrayList<String>();
                            toAdd.add(s.toLowerCase());
                            FamilySync.syncCategories(DeviceRepository.SELECTED, store, null, toAdd, new SyncResultListener() {
                                @Override
                                public void onSuccess() {
                                    store.add(s);
                                    store.save();
                                    startSync();
                                }
                                @Override
                                public void onError() {}
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.d("LastNavigationsActivity", ex.toString());
                }

            } else if (id == R.id.menu_go_to_more_opts) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LastNavigationsActivity.this);
                    // Types 1, 2 and 3 get a titled dialog with the item's getValbloq text. Any
                    // other type falls through and shows an untitled, empty dialog.
                    int type = historyList.get(info.position).getTipoFiltro();
                    switch (type) {
                        case 1:
                            builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type), getString(R.string.app)));
                            builder.setMessage(historyList.get(info.position).getValbloq()).setCancelable(true);
                            break;
                        case 2:
                            builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type), getString(R.string.website)));
                            builder.setMessage(historyList.get(info.position).getValbloq()).setCancelable(true);
                            break;
                        case 3:
                            builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type), getString(R.string.search)));
                            builder.setMessage(historyList.get(info.position).getValbloq()).setCancelable(true);
                            break;
                    }
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception ex) {
                    Log.d("Genio", ex.toString());
                }

            } else if (id == R.id.menu_delete_navigation) {
                // The passcode layout is reused as a yes/no prompt, with its input field hidden.
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.passcode);

                TextView titleView = (TextView)dialog.findViewById(R.id.passcode_title);
                TextView infoView = (TextView)dialog.findViewById(R.id.passcode_info);
                titleView.setText(R.string.are_you_sure);
                infoView.setText(R.string.delete_selected_navigation);
                EditText passcodeInput = (EditText)dialog.findViewById(R.id.passcode_input);
                passcodeInput.setVisibility(View.GONE);

                ImageButton btnOk = (ImageButton) dialog.findViewById(R.id.btnOk);
                ImageButton btnCancel = (ImageButton) dialog.findViewById(R.id.btnCancel);

                DrawableCompat.setTint(btnOk.getDrawable(), ContextCompat.getColor(this, R.color.white));
                DrawableCompat.setTint(btnCancel.getDrawable(), ContextCompat.getColor(this, R.color.white));

                // The entry is taken now, so a sync that reloads historyList before OK does not
                // change which entry is deleted.
                final DataFilterHistory entry = getHistory().get(info.position);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                            InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(LastNavigationsActivity.this);
                            String selectedDevice = interfacePrefs.getDevicesSection(DeviceRepository.SELECTED);
                            // Deletion needs a selected device section, since its getSettingsFDays
                            // value sets the store's day window. With an empty section the tap
                            // only dismisses the dialog.
                            if (selectedDevice.equals("") == false) {
                                final int nbDays = interfacePrefs.getSettingsFDays(selectedDevice);
                                final FilterHistoryStore store = new FilterHistoryStore(LastNavigationsActivity.this, DeviceRepository.SELECTED, 0, nbDays);

                                // When deletion completes, reset() starts a sync, which reloads
                                // the list on success.
                                BrowserHistorySync.deleteSyncedHistory(LastNavigationsActivity.this, DeviceRepository.SELECTED, store, entry, groupIds, new NotificationSource() {
                                    @Override
                                    public boolean isReady() {
                                        return false;
                                    }
                                    @Override
                                    public void reset() {
                                        try {
                                            startSync();
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        } catch (Exception e) {}
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                });

                dialog.show();

            } else {
                return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private ArrayList<DataFilterHistory> getHistory() {
        return this.historyList;
    }

    public void reloadList() {
        try {
            InterfacePrefs interfacePrefs = InterfacePrefs.getInstance(this);
            String selectedDevice = interfacePrefs.getDevicesSection(DeviceRepository.SELECTED);
            // With no selected device section the current list is left as it is.
            if (!selectedDevice.isEmpty()) {
                final int nbDays = interfacePrefs.getSettingsFDays(selectedDevice);
                final FilterHistoryStore store = new FilterHistoryStore(this, DeviceRepository.SELECTED, 0, nbDays);
                // The list and adapter are replaced, not mutated. historyList must be reassigned
                // with them because the click and context handlers index it by the adapter's
                // positions.
                historyList = store.filterByTypes(groupIds);
                adapter = new FilterHistoryAdapter(this, historyList, groupIds[0], 1);
                listView.setAdapter(adapter);

                // The loader is released 4000 ms after each list reload, on a Handler bound to the
                // calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAdLoader().release(true);
                    }
                }, 4000);
            }
        } catch (Exception e) {
            // Even when loading fails, the loader is still released.
            adLoader.release(true);
        }
    }

    private AdLoader getAdLoader() {
        return adLoader;
    }
}
