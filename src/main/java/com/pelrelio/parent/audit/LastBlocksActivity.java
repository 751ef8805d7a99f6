/*
 * Shows the selected device's blocked-request history in a list and lets the user open an entry,
 * add a blocking rule for its whole URL or one of its parts (as a URL rule or a domain rule), see
 * its filter details, or delete it. reloadList reads entries from FilterHistoryStore into a fresh
 * FilterHistoryAdapter. A new rule is first sent through FamilySync.syncCategories, and only on
 * success is it saved to the local BlockedUrlStore. startSync then pulls the history through
 * FbHistorySync, and its success reloads the list. The flag syncRunning stops overlapping syncs,
 * resumed gates the connection notifier, and refreshTask is posted after each sync and cancelled
 * in onDestroy.
 */
package com.pelrelio.parent.audit;

import app.common.AdLoader;
import app.common.BackgroundRunner;
import app.common.CountedDialog;
import app.common.DialogMenu;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import app.attrs.InterfacePrefs;
import app.dialogs.BlockedUrlStore;
import app.history.FilterHistoryAdapter;
import app.history.FilterHistoryStore;

import picker.ConfirmDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.pelrelio.sync.FbHistorySync;
import com.pelrelio.sync.SyncResultListener;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.SyncListener2;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.NotificationSource;

import java.util.ArrayList;

/**
 * Implements the list's click and long-click listeners itself and Refreshable, whose refresh()
 * just closes the screen.
 */
public class LastBlocksActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
                   AdapterView.OnItemLongClickListener, Refreshable {
    private ListView blockListView;
    protected int[] groupIds;
    private FilterHistoryAdapter adapter;
    /**
     * Replaced on every reload together with the adapter, so list positions from clicks and
     * context menus always index the list the adapter shows.
     */
    private ArrayList<DataFilterHistory> historyItems;
    private MenuItem refreshMenuItem;
    private MenuItem contextItem;
    private TextView statusText;
    DialogUtils.ActionListener noticeListener;
    private AdLoader adLoader = null;
    private CountedDialog notifier = null;
    /**
     * Set true in onResume; syncCallback.onStateChanged changes the notifier only while it is
     * true.
     */
    private boolean resumed = false;
    /**
     * If getInstance returns null, onCreate finishes before any views or the loader are built, and
     * the try blocks in onPause and onResume absorb the resulting null accesses.
     */
    private LocalSyncService syncClient = null;

    /**
     * Registered in onResume and removed in onPause. Every callback swallows its exceptions, so a
     * failure here never reaches the sync service.
     */
    SyncListener2 syncCallback = new SyncListener2() {
        @Override
        public void onStateChanged(boolean running) {
            try {
                if (notifier != null && resumed) {
                    // A false state shows the notifier and a true state dismisses it.
                    if (!running) {
                        notifier.show2();
                    } else {
                        notifier.dismiss(true);
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(
                    LastBlocksActivity.this, syncClient);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onReset() {
            // When DialogUtils.isSelected holds, the status label is refreshed and the latest
            // phone notification is shown. The screen then closes unless FamilySync.needsUpgrade()
            // is true, in which case a new sync starts. Otherwise the screen closes at once.
            try {
                boolean isPairProfile = DialogUtils.isSelected(
                    LastBlocksActivity.this);
                if (isPairProfile) {
                    updateStatusText();

                    PhoneNotificationQueue queue = new PhoneNotificationQueue(
                        LastBlocksActivity.this,
                        DeviceRepository.SELECTED);
                    queue.showLatest(LastBlocksActivity.this);

                    if (!FamilySync.needsUpgrade()) {
                        LastBlocksActivity.this.finish();
                    } else {
                        startSync();
                    }
                } else {
                    LastBlocksActivity.this.finish();
                }
            } catch (Exception ex) {
            }
        }
    };

    public LastBlocksActivity() {
        super();
        // groupIds[0] is the group for context-menu items and the adapter, and the whole array
        // filters reloadList; changing the order changes both.
        groupIds = new int[] { 4, 1, 2, 3 };
        // Passed to the toolbar in onCreate. The info click does nothing, and the action click
        // shows ConfirmDialog only when hasMultiplePhones() is true.
        noticeListener = new DialogUtils.ActionListener() {
            @Override
            public void onInfoClick() {
            }

            @Override
            public void onActionClick() {
                try {
                    ConfirmDialog confirmDialog = new ConfirmDialog(
                        LastBlocksActivity.this);
                    if (confirmDialog.hasMultiplePhones()) {
                        confirmDialog.show();
                    }
                } catch (Exception ex) {
                }
            }
        };
        // Assigned here because the field is final. It is posted by both startSync callbacks and
        // cancelled in onDestroy, so one Runnable identity must be kept for cancel to match.
        refreshTask = () -> {
            refreshAd();
        };
    }

    private void openUrl(DataFilterHistory item) {

        Uri url = null;
        if (item.getUrl().startsWith("http")) {
            url = Uri.parse(item.getUrl());
        } else {
            url = Uri.parse(String.format("http://%s", item.getUrl()));
        }
        Intent intent = new Intent("android.intent.action.VIEW", url);
        startActivity(intent);
    }

    /**
     * The title pairs the type label with the tab name chosen by getTipoFiltro: 1, 2 and 3 each
     * map to their own string, with getValbloq as the message. For any other value the builder
     * gets no title or message, but the dialog is still created and shown.
     */
    private void showFilterInfo(DataFilterHistory item) {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            if (item.getTipoFiltro() == 1) {
                builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type),
                        getString(R.string.ip_tab_locked)));
                builder.setMessage(item.getValbloq()).setCancelable(true);
            } else if (item.getTipoFiltro() == 2) {
                builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type),
                        getString(R.string.ip_tab_words)));
                builder.setMessage(item.getValbloq()).setCancelable(true);
            } else if (item.getTipoFiltro() == 3) {
                builder.setTitle(String.format("%s: %s", getString(R.string.filter_history_type),
                        getString(R.string.ip_tab_wordsplus)));
                builder.setMessage(item.getValbloq()).setCancelable(true);
            }
            builder.create().show();
        } catch (Exception ex) {
            Log.d("Genio", ex.toString());
        }
    }

    /**
     * DialogUtils fills statusText, the toolbar label built in onCreate; failures are ignored.
     */
    private void updateStatusText() {
        try {
            DialogUtils.refreshSelectedLabel(this, statusText);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses store kind 1 for domains, where addUrlRule uses kind 0. The lowercased domain is what
     * gets sent, while the local store records the string as passed. Callers from the context menu
     * and case 300 lowercase it first; case 301 passes the URL part unchanged.
     */
    private void addDomainRule(final String domain) {
        try {
            final BlockedUrlStore urlStore = new BlockedUrlStore(this,
                    DeviceRepository.SELECTED, 1);
            // Empty input or input with a space is rejected: "" and "a b" give false,
            // "ads.example.com" gives true. A domain already in the store is skipped, so repeat
            // taps send nothing.
            boolean canAdd = domain.equals("") != true;
            if (domain.contains(" ")) {
                canAdd = false;
            }
            if (canAdd && urlStore.contains(domain) != true) {
                final ArrayList<String> items = new ArrayList<String>();
                items.add(domain.toLowerCase());
                // The local store is written only in onSuccess, so on error (which does nothing)
                // local and remote stay as they were. A successful add then refreshes the history
                // through startSync.
                FamilySync.syncCategories(
                        DeviceRepository.SELECTED, urlStore, null,
                        items, new SyncResultListener() {
                            @Override
                            public void onSuccess() {
                                urlStore.add(domain);
                                urlStore.save();
                                LastBlocksActivity.this.startSync();
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }

        } catch (Exception ex) {
            Log.d("LastBlocksActivity", ex.toString());
        }
    }

    /**
     * Same flow as addDomainRule but with store kind 0. The URL is sent and stored exactly as
     * received, with no lowercasing here.
     */
    private void addUrlRule(final String url) {
        try {
            final BlockedUrlStore urlStore = new BlockedUrlStore(this,
                            DeviceRepository.SELECTED, 0);
            boolean canAdd = url.equals("") != true;
            if (url.contains(" ")) {
                canAdd = false;
            }
            if (canAdd && urlStore.contains(url) != true) {
                final ArrayList<String> items = new ArrayList<String>();
                items.add(url);
                FamilySync.syncCategories(
                        DeviceRepository.SELECTED, urlStore, null,
                        items, new SyncResultListener() {
                            @Override
                            public void onSuccess() {
                                urlStore.add(url);
                                urlStore.save();
                                LastBlocksActivity.this.startSync();
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }

        } catch (Exception ex) {
            Log.d("LastBlocksActivity", ex.toString());
        }
    }

    /**
     * Builds the rows for DialogMenu. "Open" (id 1) is always present. The block section (a -1
     * row, id 200 for the whole URL, and one id 201 row per part from getUrlParts, carrying that
     * part as its parameter) appears only when getInternetPermsBtn4 is non-zero for the selected
     * device.
     */
    private void showItemMenu(int position) {
        InterfacePrefs settings = InterfacePrefs.getInstance(this);

        // The position comes from onItemClick and must be valid for historyItems; an out-of-range
        // index throws and is swallowed by onItemClick.
        final DataFilterHistory item = historyItems.get(position);

        final ArrayList<DialogMenu.MenuItem2> menuItems = new ArrayList<DialogMenu.MenuItem2>();

        ArrayList<String> urls = BlockedUrlStore.getUrlParts(item.getUrl());

        menuItems.add(new DialogMenu.MenuItem2(1, false, getString(R.string.ctx_open),
                null));

        if (settings.getInternetPermsBtn4(DeviceRepository.SELECTED) != 0) {
            // Id -1 has no case in handleMenuAction, so choosing this row does nothing.
            menuItems.add(new DialogMenu.MenuItem2(-1, false,
                    getString(R.string.ctx_block)));

            menuItems.add(new DialogMenu.MenuItem2(200, true,
                    getString(R.string.block_whole_url)));

            for (String url : urls) {
                menuItems.add(new DialogMenu.MenuItem2(201, true, url, url));
            }

            if (settings.getInternetPermsBtn4(DeviceRepository.SELECTED) == 0) {

                menuItems.add(new DialogMenu.MenuItem2(-1, false,
                        getString(R.string.perms_4)));

                menuItems.add(new DialogMenu.MenuItem2(300, true,
                        getString(R.string.block_whole_url)));

                for (String url : urls) {
                    menuItems.add(new DialogMenu.MenuItem2(301, true, url, url));
                }
            }

        }

        DialogMenu menuEngine = new DialogMenu(this);
        // The selected row's id and parameter are routed to handleMenuAction together with the
        // entry captured above.
        menuEngine.show(menuItems, (id, param) -> {
            handleMenuAction(item, id, param);
        });
    }

    /**
     * Asks for confirmation before deleting a history entry. Only the OK button does any work;
     * cancel just closes the dialog.
     */
    private void showConfirmDialog(final DataFilterHistory item) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.requestWindowFeature(1);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView titleLabel = (TextView) dialog.findViewById(R.id.title);
        titleLabel.setText(R.string.delete_title2);
        TextView msgLabel = (TextView) dialog.findViewById(R.id.message);
        msgLabel.setText(R.string.delete_msg);
        EditText txtInput = (EditText) dialog.findViewById(R.id.nameTb);
        // The shared confirm layout has a text field; it is hidden because this dialog only needs
        // a yes or no.
        txtInput.setVisibility(View.GONE);
        ImageButton btnOk = (ImageButton) dialog.findViewById(R.id.confirm);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    InterfacePrefs settings = InterfacePrefs.getInstance(LastBlocksActivity.this);
                    String userId = settings.getDevicesSection(DeviceRepository.SELECTED);
                    // With no device section for the selected device, nothing is sent; the dialog still
                    // closes first.
                    if (userId.equals("") != true) {
                        // The same device section and getSettingsFDays value that reloadList uses,
                        // so the store opened here matches the one the list was read from.
                        int platformId = settings.getSettingsFDays(userId);
                        FilterHistoryStore store = new FilterHistoryStore(LastBlocksActivity.this,
                                DeviceRepository.SELECTED, 1, platformId);
                        // groupIds is passed along with the entry. The source's reset() starts a
                        // sync, which reloads the list when it succeeds, so the deleted entry
                        // disappears only after that round trip.
                        FbHistorySync.syncEntry(LastBlocksActivity.this, DeviceRepository.SELECTED,
                                store, item, LastBlocksActivity.this.groupIds, new NotificationSource() {
                            @Override
                            public boolean isReady() {
                                return false;
                            }

                            @Override
                            public void reset() {
                                try {
                                    startSync();
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                }
            }
        });
        ImageButton btnCancel = (ImageButton) dialog.findViewById(R.id.cancel);
        // Both dialog buttons get the same tint from the app's dialog button color.
        DrawableCompat.setTint(btnOk.getDrawable(),
                ContextCompat.getColor(this, R.color.colorDialogButton));
        DrawableCompat.setTint(btnCancel.getDrawable(),
                ContextCompat.getColor(this, R.color.colorDialogButton));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
        dialog.show();
    }

    /**
     * Ids come from showItemMenu's rows: 1 opens the entry; 200 and 300 use the entry's whole URL,
     * lowercased and trimmed, as a URL or domain rule; 201 and 301 use the chosen part in param.
     * Unknown ids, such as the -1 rows, fall through and do nothing.
     */
    private void handleMenuAction(final DataFilterHistory item, int actionId, String param) {
        switch (actionId) {

        case 1:
            openUrl(item);
            break;
        case 200:
            try {
                addUrlRule(item.getUrl().toLowerCase().trim());
            } catch (Exception ex) {
                Log.d("LastBlocksActivity", ex.toString());
            }
            break;
        case 201:
            try {
                // An empty part is ignored. A null param throws, and the exception is caught and
                // logged below.
                if (param.equals("") != true) {
                    addUrlRule(param);
                }
            } catch (Exception ex) {
                Log.d("LastBlocksActivity", ex.toString());
            }

            break;
        case 300:
            try {
                addDomainRule(item.getUrl().toLowerCase().trim());
            } catch (Exception ex) {
                Log.d("LastBlocksActivity", ex.toString());
            }
            break;
        case 301:
            try {
                if (param.equals("") != true) {
                    addDomainRule(param);
                }
            } catch (Exception ex) {
                Log.d("LastBlocksActivity", ex.toString());
            }
            break;
        }
    }

    /**
     * Guarded because adLoader is still null when onCreate finished early, yet refreshTask can
     * still be cancelled or run.
     */
    private void refreshAd() {
        try {
            if (adLoader != null) {
                adLoader.release(true);
            }
        } catch (Exception ex) {
        }
    }

    private final Runnable refreshTask;
    /**
     * True from the moment a sync is requested until one of its callbacks runs. While it is set,
     * any further startSync call (options refresh, rule add, delete, online callback, onReset) is
     * ignored.
     */
    private boolean syncRunning = false;

    /**
     * Shows the loader and asks FbHistorySync for the selected device's history. Completion is
     * reported only through the listener below.
     */
    private void startSync() {
        try {

            if (syncRunning != true) {
                syncRunning = true;
                adLoader.show();
                FbHistorySync.sync(this,
                        DeviceRepository.SELECTED, new SyncResultListener() {
                            @Override
                            public void onSuccess() {
                                try {
                                    // Cleared first so a sync started by later actions is not
                                    // blocked by this one.
                                    syncRunning = false;
                                    reloadList();
                                    BackgroundRunner runner = BackgroundRunner
                                            .getInstance(LastBlocksActivity.this);
                                    if (runner != null) {
                                        // After success the loader is released 4000 ms later, on
                                        // the same delay reloadList uses; on error it is released
                                        // at once through postMain.
                                        runner.postDelayed(refreshTask, 4000L);
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void onError() {
                                try {
                                    syncRunning = false;

                                    BackgroundRunner runner = BackgroundRunner
                                            .getInstance(LastBlocksActivity.this);
                                    if (runner != null) {
                                        runner.postMain(refreshTask);
                                    }

                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every exit path (back, up, refresh, onReset, failed onCreate) goes through here, so all of
     * them use the slide-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            boolean handled = true;
            // Only items in groupIds[0] belong to this screen's context menu. Their ids are the
            // ones added in onCreateContextMenu, and the row comes from the menu's
            // AdapterContextMenuInfo position.
            if (item.getGroupId() == groupIds[0]) {

                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                int id = item.getItemId();
                if (id == 2131362304) {
                    openUrl(historyItems.get(adapterContextMenuInfo.position));
                } else if (id == 2131362309) {
                    try {
                        addUrlRule(historyItems
                                .get(adapterContextMenuInfo.position).getUrl()
                                .toLowerCase().trim());
                    } catch (Exception ex) {
                        Log.d("LastBlocksActivity", ex.toString());
                    }
                } else if (id == 2131362308) {
                    try {
                        addDomainRule(historyItems
                                .get(adapterContextMenuInfo.position).getUrl()
                                .toLowerCase().trim());
                    } catch (Exception ex) {
                        Log.d("LastBlocksActivity", ex.toString());
                    }
                } else if (id == 2131362322) {
                    try {
                        showFilterInfo(historyItems
                                .get(adapterContextMenuInfo.position));
                    } catch (Exception ex) {
                        Log.d("Genio", ex.toString());
                    }
                } else if (id == 2131362311) {
                    showConfirmDialog(historyItems
                            .get(adapterContextMenuInfo.position));
                } else {
                    // Ids in the group that are not recognised go to the framework, whose result
                    // is returned.
                    handled = super.onContextItemSelected(item);
                }

            } else {
                handled = false;
            }
            return handled;
        } catch (Exception ex) {
        }
        // Reached only when an exception was thrown above; the item is then reported as unhandled.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything else in onCreate depends on this client. A null client skips the layout
        // entirely and ends in finish().
        syncClient = LocalSyncService.getInstance(this);

        try {
            OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        (LastBlocksActivity.this).finish();
                    } catch (Exception e) {
                        Log.e("LBA", e.toString());
                    }
                }
            };
            // Tied to this activity's lifecycle, so back always closes the screen through the
            // overridden finish().
            getOnBackPressedDispatcher().addCallback(this, backCallback);
        } catch (Exception ex) {
            Log.d("LBA", ex.toString());
        }
        // Created before the client check because syncCallback and onResume use it either way.
        notifier = new CountedDialog(this, this);
        if (syncClient != null) {
            setContentView(R.layout.activity_last_blocks);
            blockListView = findViewById(R.id.lastBlocksList);
            adLoader = new AdLoader(this, this);
            statusText = DialogUtils.buildToolbarTitleBar(null, this,
                getString(R.string.last_blocks), noticeListener);
            updateStatusText();

            // isReady() returns false and reset() does the work.
            SyncHelper.runWhenOnline(this,
                new NotificationSource() {
                    @Override
                    public boolean isReady() {
                        return false;
                    }

                    @Override
                    public void reset() {
                        // Once online, the overlay is shown, a sync starts
                        // (skipped if one is already running), and the list is reloaded from local
                        // storage without waiting for that sync.
                        adLoader.show();
                        startSync();
                        reloadList();
                    }
                });
            // An empty adapter is attached before the first reload, so the list always has an
            // adapter even when reloadList finds no device section.
            historyItems = new ArrayList<>();
            adapter = new FilterHistoryAdapter(this, historyItems, this.groupIds[0],
                2);
            blockListView.setOnItemClickListener(this);
            blockListView.setOnItemLongClickListener(this);
            blockListView.setAdapter(adapter);
            // If no device section is stored, reloadList leaves this empty list and adapter in place and
            // skips the delayed overlay hide.
            reloadList();
        } else {
            finish();
        }
    }

    /**
     * Adds five items to groupIds[0]. The ctx_select item is kept in contextItem and is hidden and
     * disabled whichever branch below runs.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        InterfacePrefs prefs = InterfacePrefs.getInstance(this);
        menu.add(groupIds[0], 2131362304, 0, (getString(R.string.ctx_open)));
        MenuItem enableUrlItem = menu.add(groupIds[0], 2131362309, 0,
                (getString(R.string.ctx_block)));
        MenuItem enableDomainItem = menu.add(groupIds[0], 2131362308, 0,
                (getString(R.string.perms_4)));
        setContextItem(menu.add(groupIds[0], 2131362322, 0,
                getString(R.string.ctx_select)));
        menu.add(groupIds[0], 2131362311, 0, getString(R.string.delete_title));

        if (groupIds[0] > 0) {
            getContextItem().setEnabled(false);
            getContextItem().setVisible(false);
        } else {
            getContextItem().setEnabled(false);
            getContextItem().setVisible(false);
        }

        // With the fourth internet permission at 0, both block items are hidden. Otherwise a
        // non-zero getBaseOnlyMarked hides only the URL block item and leaves the domain item
        // visible.
        if (prefs.getInternetPermsBtn4(DeviceRepository.SELECTED) == 0) {
            enableUrlItem.setVisible(false);
            enableUrlItem.setEnabled(false);
            enableDomainItem.setVisible(false);
            enableDomainItem.setEnabled(false);
        } else if (prefs.getBaseOnlyMarked(DeviceRepository.SELECTED) != 0) {
            enableUrlItem.setVisible(false);
            enableUrlItem.setEnabled(false);
        }

    }

    /**
     * Two items from the inflated menu are hidden, and the remaining action item is tinted.
     * Selecting that item runs startSync in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_last_blocks, menu);
        menu.findItem(R.id.last_blocks_hidden_1).setVisible(false);
        menu.findItem(R.id.last_blocks_hidden_2).setVisible(false);
        refreshMenuItem = menu.findItem(R.id.action_geo_hidden_1);
        refreshMenuItem.setEnabled(true);
        DrawableCompat.setTint(refreshMenuItem.getIcon(),
                ContextCompat.getColor(this, R.color.colorDialogButton));
        return true;
    }

    /**
     * Cancelling refreshTask keeps a pending post from running after the screen is gone; the
     * loader is then released directly.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            BackgroundRunner runner = BackgroundRunner.getInstance(this);
            if (runner != null) {
                runner.cancel(refreshTask);
            }
        } catch (Exception ex) {
        }
        try {
            if (adLoader != null) {
                adLoader.release(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A plain tap opens the item menu built by showItemMenu rather than the context menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            showItemMenu(pos);
        } catch (Exception ex) {
        }
    }

    /**
     * Any open context menu is closed. Returning false leaves the long press unconsumed, so the
     * list's registered context menu can still open.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            closeContextMenu();
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_geo_hidden_1) {
            startSync();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Undoes what onResume registers, so the sync listener and context menu exist only while the
     * screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterForContextMenu(blockListView);
            syncClient.removeListener(syncCallback);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resumed = true;
            registerForContextMenu(blockListView);
            DialogUtils.configureToolbar(this);
            // When the device is offline, the notifier is shown immediately instead of waiting for
            // a sync state change.
            if (NetworkReceiver.isOnline(this) != true) {
                notifier.show2();
            }
            syncClient.addListener(syncCallback);
        } catch (Exception ex) {
        }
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

    public MenuItem getContextItem() {
        return contextItem;
    }

    public void setContextItem(MenuItem contextItem) {
        this.contextItem = contextItem;
    }

    /**
     * Reads the device section for the selected device; if it is empty, the current list and
     * adapter stay untouched. Otherwise it opens the kind-1 store with the getSettingsFDays value
     * and keeps only entries matching groupIds. It then installs a new adapter and releases the
     * loader 4000 ms later; any exception releases the loader immediately.
     */
    public void reloadList() {
        try {

            InterfacePrefs accountPrefs = InterfacePrefs.getInstance(this);
            String userId = accountPrefs.getDevicesSection(DeviceRepository.SELECTED);

            if (userId.equals("") != true) {
                int platformId = accountPrefs.getSettingsFDays(userId);
                FilterHistoryStore store = new FilterHistoryStore(this, DeviceRepository.SELECTED,
                        1, platformId);
                historyItems = store.filterByTypes(groupIds);
                adapter = new FilterHistoryAdapter(this, historyItems, this.groupIds[0],
                        2);
                blockListView.setAdapter(adapter);
                // Handler() binds to the looper of the calling thread; the callers shown run on
                // the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        (LastBlocksActivity.this).adLoader.release(true);
                    }
                }, 4000L);
            }

        } catch (Exception ex) {
            (LastBlocksActivity.this).adLoader.release(true);
        }
    }
}
