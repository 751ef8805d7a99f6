/*
 * Runs a settings screen with a four-row list that opens device settings, the user's own settings,
 * a help page in the browser, or an about dialog with legal and privacy sub-dialogs. onCreate sets
 * up the layout, builds the rows with loadOptions, and registers the sync callbacks through
 * FamilySync once SyncHelper calls its reset callback. The sync callbacks call loadOptions again
 * to rebuild the rows after data changes. The connection listener shows or hides an offline notice
 * held in sessionMonitor; the destroyed flag and the listener's removal in onPause and re-adding
 * in onResume decide when it reacts. Most steps swallow exceptions, so a failing step is skipped
 * silently.
 */
package com.pelrelio.parent.settings;

import app.attrs.AppConfig;
import app.attrs.InterfacePrefs;
import app.common.AdLoader;
import app.common.CountedDialog;
import app.common.DialogUtils;
import app.common.NetworkReceiver;
import app.common.Refreshable;

import adapters.OptionsAdapter;
import picker.ConfirmDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.ItemFilter;
import com.pelrelio.sync.LocalSyncService;
import com.pelrelio.sync.NotificationSource;
import com.pelrelio.sync.PhoneNotificationQueue;
import com.pelrelio.sync.SyncHelper;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.SyncListener2;

import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Serves as its own listener for three interfaces: pull-to-refresh starts runSync, row taps go to
 * onItemClick, and refresh() from Refreshable closes the screen.
 */
public class SettingsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Refreshable {
    private static final String TAG = "SettingsActivity";
    /**
     * These are compile-time constants because they are final and initialised with literals, which
     * is what lets onItemClick use them as case labels; each must equal the action value
     * loadOptions gives the matching row.
     */
    private final int firstKind = 0;
    private final int secondKind = 1;
    private final int thirdKind = 2;
    private final int fourthKind = 3;
    private OptionsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<AdvancedOptions> options;
    private ListView listView = null;
    private TextView statusText;
    /**
     * Counts taps on the about dialog's title label; reset to zero each time that dialog opens and
     * after every tenth tap.
     */
    private int tapCount = 0;
    /**
     * Null until onCreate; if getInstanceOrLogin returns null, the activity finishes before any
     * view is built.
     */
    private LocalSyncService accountManager = null;
    private AdLoader syncHelper = null;
    /**
     * Offline notice, shown by show2() when the connection drops and hidden by dismiss(true); it
     * is created before the null check in onCreate, so it exists even when the screen finishes
     * early.
     */
    private CountedDialog sessionMonitor = null;
    /**
     * The connection listener ignores state changes while this is true; it is set in onDestroy and
     * cleared in onPause.
     */
    private boolean destroyed = false;

    private void onLegalLinkClicked(View v) {
        showLegalDialog();
    }

    private void onPrivacyLinkClicked(View v) {
        showPrivacyDialog();
    }

    /**
     * Makes this activity the row click listener again once the about dialog closes; loadOptions
     * also sets it, so either path leaves the list clickable.
     */
    private void onAboutDismissed(DialogInterface dialogInterface) {
		listView.setOnItemClickListener(this);
    }

    /**
     * Swallows any exception from dismiss, so a failing dismiss has no visible effect.
     */
    private static void dismissPrivacyDialog(Dialog dialog, View v) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
    }

    /**
     * Used by the legal dialog's continue button and behaves like dismissPrivacyDialog.
     */
    private static void dismissLegalDialog(Dialog dialog, View v) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
    }

	/**
	 * Builds a new about dialog on each call, with a version header, store link text, underlined
	 * legal and privacy links that open their own dialogs, and a title that counts toward the
	 * tenth-tap toast.
	 */
	private void showAboutDialog() {
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.two_buttons_dialog);

        final TextView header = dialog.findViewById(R.id.dialog_header);
        final TextView aboutContent = dialog.findViewById(R.id.about_content);
        final TextView copyBtn = dialog.findViewById(R.id.copy_btn);
        final TextView legalLink = dialog.findViewById(R.id.legal_link);
        final TextView privacyLink = dialog.findViewById(R.id.privacy_link);
        final TextView titleLabel = dialog.findViewById(R.id.title);

        // Because the count starts at zero for each opening, ten taps within one dialog are
        // needed: taps 1 to 9 do nothing, the 10th shows the toast and resets the count, and the
        // 20th shows it again.
        tapCount = 0;

        titleLabel.setOnClickListener((View.OnClickListener) v -> onVersionTapped(v));

        final TextView about2 = dialog.findViewById(R.id.about2);
		// Stays at its initial value if the package lookup fails, and is then used as-is in the
		// store link below.
		String packageName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
			packageName = pInfo.packageName;

            String versionStr = String.format("%s: %s", getString(R.string.label_version) , version);
            header.setText(versionStr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		aboutContent.setText(getString(R.string.short_description));
		String urlFormat = getString(R.string.label_store);
		urlFormat = String.format("%s: https://play.google.com/store/apps/details?id=%s", urlFormat, packageName);
		copyBtn.setText(urlFormat);

		String legalStr = getString(R.string.label_legal);
		String privacyStr = getString(R.string.label_privacy);

        // The span runs from index 0 to the label's length, so the whole link text is underlined.
        SpannableString spannableString = new SpannableString(legalStr);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, 0, legalStr.length(), 0);
		legalLink.setText(spannableString);
		spannableString = new SpannableString(privacyStr);
		spannableString.setSpan(new UnderlineSpan(), 0, privacyStr.length(), 0);
		privacyLink.setText(spannableString);

        legalLink.setOnClickListener((View.OnClickListener) v -> onLegalLinkClicked(v));
        privacyLink.setOnClickListener((View.OnClickListener) v -> onPrivacyLinkClicked(v));

		String appDescription = getString(R.string.app_name_description_long, "Lugus");
		titleLabel.setText(appDescription);

		String description = getString(R.string.full_description);
		about2.setText(description);

		dialog.setCancelable(true);
        dialog.show();
        // The dismiss listener is set after show(); it only matters once the dialog closes, which
        // setCancelable(true) also allows through back.
        dialog.setOnDismissListener(dialogInterface -> onAboutDismissed(dialogInterface));
    }

    /**
     * Opens DeviceSettingsActivity with a slide-left transition; the reverse slide is applied in
     * finish().
     */
    private void openDeviceSettings() {
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

    /**
     * A failure to start the browser intent, such as no app handling ACTION_VIEW, is only logged,
     * so tapping Help then does nothing visible.
     */
    private void openHelpPage() {
		try {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			String url = "https://support.example/redirections/?kind=help&product=lugus&role=3";
			browserIntent.setData(Uri.parse(url));
			startActivity(browserIntent);
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
    }

    private void openMySettings() {
        Intent intent = new Intent(this, MySettingsActivity.class);
        startActivity(intent);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The dialog cannot be cancelled, so the continue button is the only way out; the cancel
     * button and title are hidden, leaving only the HTML body.
     */
    private void showPrivacyDialog() {
        final Dialog d = new Dialog(this);
        try {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        // Window features must be requested before setContentView, so this order is required.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.privacy_dialog);
        final TextView title = d.findViewById(R.id.consent_title);

		title.setVisibility(View.GONE);

        String bulletPoint1 = getResources().getString(R.string.privacy_bullet_first);
        String bulletPoint2 = getResources().getString(R.string.privacy_bullet_second);
        String bulletPoint3 = getResources().getString(R.string.privacy_bullet_third);
        String bulletPoint4 = getResources().getString(R.string.privacy_bullet_fourth);

        // The parts are joined with no separator and rendered as HTML, so any breaks or list
        // markup must already be inside the string resources.
        final String bulletPoints = bulletPoint1 + bulletPoint2 + bulletPoint3 + bulletPoint4;
        final HtmlTextView htmlTextView = d.findViewById(R.id.consent);
        htmlTextView.setHtml(bulletPoints);

        final ImageButton continueButton = d.findViewById(R.id.continueBtn);
        final ImageButton cancelButton = d.findViewById(R.id.cancelBtn);
        int colorIcon = ContextCompat.getColor(this, R.color.surface_theme);

        DrawableCompat.setTint(continueButton.getDrawable(), colorIcon);
        DrawableCompat.setTint(cancelButton.getDrawable(), colorIcon);
        cancelButton.setVisibility(View.GONE);

        continueButton.setOnClickListener((View.OnClickListener) v -> dismissPrivacyDialog(d, v));
        d.show();
    }

    /**
     * Reuses the privacy dialog layout and its single-button, non-cancelable setup, with two legal
     * strings in place of the four privacy bullets.
     */
    private void showLegalDialog() {
        final Dialog d = new Dialog(this);
        try {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setContentView(R.layout.privacy_dialog);
        final TextView title = d.findViewById(R.id.consent_title);

        title.setVisibility(View.GONE);

        String bulletPoint1 = getResources().getString(R.string.legal_first);
        String bulletPoint2 = getResources().getString(R.string.legal_second);

        final String bulletPoints = bulletPoint1 + bulletPoint2;
        final HtmlTextView htmlTextView = d.findViewById(R.id.consent);
        htmlTextView.setHtml(bulletPoints);

        final ImageButton continueButton = d.findViewById(R.id.continueBtn);
        final ImageButton cancelButton = d.findViewById(R.id.cancelBtn);
        int colorIcon = ContextCompat.getColor(this, R.color.surface_theme);

		DrawableCompat.setTint(continueButton.getDrawable(), colorIcon);
		DrawableCompat.setTint(cancelButton.getDrawable(), colorIcon);
		cancelButton.setVisibility(View.GONE);

        continueButton.setOnClickListener((View.OnClickListener) v -> dismissLegalDialog(d, v));
        d.show();
	}

    /**
     * Hands the toolbar status label update to DialogUtils; any error is ignored, so callers never
     * fail here.
     */
    private void refreshStatusText() {
		try {
			DialogUtils.refreshSelectedLabel(this, statusText);
		} catch (Exception ignored) {
		}
    }

	/**
	 * Any Refreshable caller closes this screen instead of reloading it.
	 */
	@Override
    public void refresh() {
        finish();
    }

    /**
     * The toolbar's up arrow behaves like back, calling finish() with the reverse slide.
     */
    @Override
	public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The static accessors below return or act on the given instance's fields directly and are
     * called by the anonymous listeners in this class; they add no checks, so callers get null for
     * fields not yet set up.
     */
    static CountedDialog getSessionMonitor(SettingsActivity instance) {
        return instance.sessionMonitor;
    }

    static AdLoader getSyncHelper(SettingsActivity instance) {
        return instance.syncHelper;
    }

    static LocalSyncService getAccountManager(SettingsActivity instance) {
        return instance.accountManager;
    }

    static boolean isDestroyed(SettingsActivity instance) {
        return instance.destroyed;
    }

    static SwipeRefreshLayout getSwipeRefresh(SettingsActivity instance) {
        return instance.swipeRefresh;
    }

    static void launchDeviceSettings(SettingsActivity instance) {
        instance.openDeviceSettings();
    }

    static void launchHelp(SettingsActivity instance) {
        instance.openHelpPage();
    }

    static void launchMySettings(SettingsActivity instance) {
        instance.openMySettings();
    }

    static void refreshStatus(SettingsActivity instance) {
		instance.refreshStatusText();
	}

	/**
	 * Connection and account listener, added to accountManager in onCreate and onResume and
	 * removed in onPause and onDestroy.
	 */
	SyncListener2 syncListener = new SyncListener2() {
        // Shows or hides the offline notice when the connection state changes.
        @Override
        public void onStateChanged(boolean connected) {
            try {
                // Nothing happens without a session monitor. The monitor's notice is acted on only
                // while the destroyed flag is clear.
                if (getSessionMonitor(SettingsActivity.this) == null) {
                    return;
                }
                if (isDestroyed(SettingsActivity.this)) {
                    return;
                }
                if (!connected) {
                    getSessionMonitor(SettingsActivity.this).show2();
                    return;
                }
				// When connected, the notice is hidden with dismiss(true) on every reconnect,
				// whether or not it was showing.
				getSessionMonitor(SettingsActivity.this).dismiss(true);
			} catch (Exception ignored) {
			}
		}

        // Passes the event to DialogUtils, which shows the logout prompt for the current account
        // manager.
        @Override
        public void onSync() {
            try {
                DialogUtils.showLogoutPrompt(SettingsActivity.this, getAccountManager(SettingsActivity.this));
            } catch (Exception ignored) {
            }
        }

        // Rebuilds the screen after a reset: the status label first, then the latest queued
        // notification for the selected device, then the option rows; an exception stops the
        // remaining steps.
        @Override
        public void onReset() {
            try {
                refreshStatus(SettingsActivity.this);
                PhoneNotificationQueue uiNotifier = new PhoneNotificationQueue(SettingsActivity.this, DeviceRepository.SELECTED);
                uiNotifier.showLatest(SettingsActivity.this);
                loadOptions();
			} catch (Exception ignored) {
			}
		}
    };

    /**
     * Registered with FamilySync together with exitSyncCallback. Start and cancel release
     * syncHelper, an update shows it, and a finished load rebuilds the rows before releasing it.
     */
    SyncListener syncCallback = new SyncListener() {
        @Override
        public void onStart() {
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            try {
                loadOptions();
                refreshStatus(SettingsActivity.this);
			} catch (Exception ignored) {
			}
            // This runs in its own try, so syncHelper is released even when reloading the rows
            // throws.
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                getSyncHelper(SettingsActivity.this).show();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Behaves like syncCallback, except that a finished load closes the screen when InterfacePrefs
     * reports hasTrdbChanged.
     */
    SyncListener exitSyncCallback = new SyncListener() {
        @Override
        public void onStart() {
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLoaded() {
            // Status and rows are refreshed before the check, so they are current if the screen
            // stays open.
            try {
                refreshStatus(SettingsActivity.this);
                loadOptions();
                if (InterfacePrefs.getInstance(SettingsActivity.this).hasTrdbChanged()) {
                    finish();
                }
            } catch (Exception ignored) {
            }
            // This runs after finish() or a failed reload too, so syncHelper is released on every
            // onLoaded path.
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCanceled() {
            try {
                getSyncHelper(SettingsActivity.this).release(true);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onUpdated() {
            try {
                getSyncHelper(SettingsActivity.this).show();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Pull-to-refresh handler; whether SyncHelper calls isReady or reset, the swipe spinner is
     * stopped there.
     */
    private void runSync() {
        SyncHelper.runWhenOnline(SettingsActivity.this, new NotificationSource() {
			@Override
			public boolean isReady() {
                getSwipeRefresh(SettingsActivity.this).setRefreshing(false);
                return false;
            }

			@Override
			public boolean isHandled(int type) {
				// Type filtering goes to ItemFilter with this source as its argument; every
				// NotificationSource in this class does the same.
				return ItemFilter.accepts(this, type);
			}

            @Override
            public void reset() {
                getSyncHelper(SettingsActivity.this).release(true);
                getSwipeRefresh(SettingsActivity.this).setRefreshing(false);
                loadOptions();
            }
        });
    }

    // Every tenth tap on the title label shows the diagnostic info.
    private void onVersionTapped(View view) {
        // The count rises on every tap; reaching exactly 10 shows the stored account name as a
        // short toast and resets the count to zero.
        try {
            tapCount = tapCount + 1;
            if (tapCount == 10) {
                String token = InterfacePrefs.getInstance(this).getAccountName();
                Toast.makeText(this, token, Toast.LENGTH_SHORT).show();
                tapCount = 0;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result makes the screen finish right after the back callback and session monitor
        // are set up.
        accountManager = LocalSyncService.getInstanceOrLogin(this);
        try {
            // Back is routed to finish(), so it uses the custom exit transition.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.e("SA", e.toString());
                    }
                }
            }; getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
            Log.d("SA", e.toString());
        }
        sessionMonitor = new CountedDialog(this, this);
        // Returning here skips setContentView, so listView, swipeRefresh, syncHelper and options
        // stay null; the lifecycle methods that use them wrap those calls in try blocks.
        if (accountManager == null) {
            finish();
            return;
        }

		try {
            InterfacePrefs.getInstance(this);
			// The whole setup shares one try, so an exception partway through leaves every later
			// field unset.
			accountManager.addListener(syncListener);

            setContentView(R.layout.activity_settings);
			syncHelper = new AdLoader(this, this);
			// The title bar returns the status label and has dialogCallback wired into it.
			statusText = DialogUtils.buildToolbarTitleBar(null, this, getString(R.string.menu_settings), dialogCallback);

			refreshStatusText();

			listView = findViewById(R.id.list_view);
            swipeRefresh = findViewById(R.id.refresh_deliveries);
            swipeRefresh.setOnRefreshListener(this);

			// The list must exist before loadOptions, which clears and refills it.
			options = new ArrayList<>();
			// Sync registration happens only when SyncHelper calls reset, which first shows
			// syncHelper; the sync callbacks then release it.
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
					try {
						getSyncHelper(SettingsActivity.this).show();
						FamilySync.register(SettingsActivity.this, DeviceRepository.SELECTED, syncCallback, exitSyncCallback);
					} catch (Exception ignored) {
					}
				}
			});
			// The rows are built now, without waiting for the sync registration.
			loadOptions();
        } catch (Exception ignored) {
		}
	}

    @Override
    protected void onDestroy() {
        // Cleanup steps sit in separate try blocks so one failure does not skip the others:
        // unregistering the sync callbacks, then releasing syncHelper with removing the listener,
        // then setting destroyed.
        super.onDestroy();
        try {
            FamilySync.unregister(syncCallback, exitSyncCallback);
        } catch (Exception ignored) {
        }
        try {
            syncHelper.release(true);
            accountManager.removeListener(syncListener);
		} catch (Exception ignored) {
        }

        try {
            destroyed = true;
        } catch (Exception ignored) {
		}
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks from any other adapter view are ignored.
        if (adapterView != listView) {
            return;
        }

        // The adapter's row id, not the raw position, indexes options; if ids equal positions,
        // tapping the third row gives index 2, whose action is thirdKind and opens help.
        int position = (int) adapterView.getItemIdAtPosition(i);
        AdvancedOptions option = options.get(position);
        // Each of the first three kinds opens its target only when SyncHelper calls reset; the
        // about dialog opens at once.
        switch (option.action) {
            case firstKind: {
                SyncHelper.runWhenOnline(SettingsActivity.this, new NotificationSource() {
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
                        launchDeviceSettings(SettingsActivity.this);
                    }
                });
                break;
            }
            case secondKind: {
                SyncHelper.runWhenOnline(SettingsActivity.this, new NotificationSource() {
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
                        launchMySettings(SettingsActivity.this);
                    }
                });
                break;
            }
            case thirdKind: {
                SyncHelper.runWhenOnline(SettingsActivity.this, new NotificationSource() {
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
                        launchHelp(SettingsActivity.this);
                    }
                });
                break;
            }
            case fourthKind: {
                showAboutDialog();
                break;
            }
        }
    }

    /**
     * Clears destroyed, detaches the connection listener and hides the offline notice, so
     * connection changes are not shown while the screen is in the background; onResume undoes
     * this.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            destroyed = false;
            accountManager.removeListener(syncListener);
            sessionMonitor.dismiss(true);
		} catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            DialogUtils.configureToolbar(this);
			// When the device is offline on resume, the offline notice is shown.
			boolean isConnected = NetworkReceiver.isOnline(SettingsActivity.this);
			if (!isConnected) {
                sessionMonitor.show2();
			}
        } catch (Exception ignored) {
		}
        // In a separate try, so the status, rows and listener are restored even if the offline
        // check throws.
        try {
			refreshStatusText();
            loadOptions();
            listView.setAdapter(adapter);
			accountManager.addListener(syncListener);
		} catch (Exception ignored) {
		}
	}

    /**
     * Swipe gesture entry point; any error from starting the sync is ignored.
     */
    @Override
    public void onRefresh() {
        try {
            runSync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds all four rows from scratch on each call, so repeated calls from the sync callbacks
     * and onResume never add duplicates; rows 0 to 3 carry firstKind to fourthKind in that order.
     */
    public void loadOptions() {
        try {
			options.clear();
			String menuOption = getString(R.string.menu_device_settings);
			AdvancedOptions optionSettings1 = new AdvancedOptions(menuOption, R.drawable.ic_baseline_tablet_mac_24, 2, firstKind);
			options.add(optionSettings1);
			String appName = AppConfig.getAppLabel(this);
			String menuOption2 = getString(R.string.menu_my_settings, appName);
			AdvancedOptions optionSettings2 = new AdvancedOptions(menuOption2, R.drawable.ic_settings_24dp, 2, secondKind);
			options.add(optionSettings2);
			String menuOption3 = getString(R.string.menu_help);
			AdvancedOptions optionSettings3 = new AdvancedOptions(menuOption3, R.drawable.ic_info_24dp, 2, thirdKind);
			options.add(optionSettings3);
			String menuOption4 = getString(R.string.menu_about, "Lugus");
			AdvancedOptions optionSettings4 = new AdvancedOptions(menuOption4, R.drawable.ic_notes_24dp, 2, fourthKind);
			options.add(optionSettings4);
			// A new adapter is made on every call and the click listener is attached again, which
			// also restores clicks after the about dialog.
			adapter = new OptionsAdapter(this, options);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} catch (Exception e) {
			Log.d(TAG, Log.getStackTraceString(e));
		}
	}

    /**
     * Bound to the toolbar in onCreate; the info action does nothing.
     */
    DialogUtils.ActionListener dialogCallback = new DialogUtils.ActionListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onActionClick() {
            try {
                // Any error while building or showing the picker is swallowed, leaving the screen
                // unchanged.
                ConfirmDialog alert = new ConfirmDialog(SettingsActivity.this);
                // The device picker is shown only when there are several devices to pick from.
                if (alert.hasMultiplePhones()) {
					alert.show();
				}
            } catch (Exception e) {
            }
        }
    };
}
