/*
 * Keeps one device's filter node in the database in step with local BlockedUrlStore lists and
 * InterfacePrefs flags, and builds update maps that write or clear that node. startFilterSync
 * points the single shared ValueListener at the node for the given device, dropping any node
 * watched before. On each change the listener copies the blacklist, marked entries and the four
 * category lists into their stores, saves them, sets the per-device school filter preferences, and
 * then notifies all registered SyncListeners. putFilters and clearFilters only fill a
 * caller-supplied multi-path map, and the caller performs the write. Listeners and the watched
 * reference are static and shared.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.internetperms.FamilyObject;
import com.pelrelio.parent.internetperms.MarkersItem;

import database.wrapper.EventResult;
import database.wrapper.ReferenceWrapper;
import database.wrapper.SnapshotWrapper;
import database.wrapper.ValueListener;

import app.dialogs.BlockedUrlStore;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import app.attrs.InterfacePrefs;

/**
 * Gestor compartido de sincronización de los filtros de un dispositivo.
 * Mantiene un único listener de la base de datos y reparte el resultado a los listeners registrados.
 */
public class FilterSyncManager {

	private static Context appContext;

	private static final Vector<SyncListener> listeners = new Vector<>();
	private static ReferenceWrapper filterRef = null;
	/**
	 * Reset to empty when the last listener is removed.
	 */
	private static String lastFilter = "";

	private static final ValueListener filterListener = new ValueListener() {
		@Override
		public void onValueChanged(SnapshotWrapper snapshot) {
			try {
				// Depends on appContext having been set by startFilterSync.
				InterfacePrefs ips = InterfacePrefs.getInstance(FilterSyncManager.getAppContext().getApplicationContext());

				// The node's own key serves as the device name for every store and preference
				// below.
				String devicename = snapshot.getKey();

				// These stores are opened with kinds 6 to 11. Each store's getCategory supplies
				// the child name read under categories/0 further down.
				BlockedUrlStore shared = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 6);
				BlockedUrlStore locked = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 7);
				BlockedUrlStore words = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 8);
				BlockedUrlStore wordsplus = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 9);
				BlockedUrlStore blacklist = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 10);
				BlockedUrlStore marked = new BlockedUrlStore(FilterSyncManager.getAppContext(), devicename, 11);

				shared.load();
				locked.load();
				words.load();
				wordsplus.load();
				blacklist.load();
				marked.load();

				if (snapshot.hasChildren()) {

					String sfk = SyncHelper.getNestedString(snapshot, "schoolfilter", "");
					SyncHelper.getNestedString(snapshot, "basefilter", "");

					// Blacklist children are plain strings. Empty strings are skipped, and the
					// store is saved here only when the node has children.
					if (snapshot.child("bl").hasChildren()) {
						for (SnapshotWrapper bl : snapshot.child("bl").getChildren()) {

							String url = SyncHelper.getString(bl, "");
							if (!url.equals("")) {
								blacklist.add(url);
							}
						}

						blacklist.save();
					}

					if (snapshot.child("marked").hasChildren()) {
						// Each marked child holds url and description fields; entries with an
						// empty url are dropped.
						for (SnapshotWrapper marked2 : snapshot.child("marked").getChildren()) {

							String url = SyncHelper.getNestedString(marked2, "url", "");
							String descrip = SyncHelper.getNestedString(marked2, "description", "");

							if (!url.equals("")) {
								marked.addMarker(new MarkersItem(url, descrip, 5, 2));
							}
						}

						marked.save();
					}

					if (snapshot.child("categories").child("0").child("shared").hasChildren()) {
						// The child name is read back from each store's getCategory, while the
						// hasChildren check uses a literal name; the two must match or the list is
						// skipped.
						for (SnapshotWrapper shared2 : snapshot.child("categories").child("0").child(shared.getCategory()).getChildren()) {

							String url = SyncHelper.getString(shared2, "");
							if (!url.equals("")) {
								shared.add(url);
							}
						}

						shared.save();
					}

					if (snapshot.child("categories").child("0").child("locked").hasChildren()) {
						for (SnapshotWrapper locked2 : snapshot.child("categories").child("0").child(locked.getCategory()).getChildren()) {

							String url = SyncHelper.getString(locked2, "");
							if (!url.equals("")) {
								locked.add(url);
							}
						}

						locked.save();
					}

					if (snapshot.child("categories").child("0").child("words").hasChildren()) {
						for (SnapshotWrapper words2 : snapshot.child("categories").child("0").child(words.getCategory()).getChildren()) {

							String url = SyncHelper.getString(words2, "");

							if (!url.equals("")) {
								words.add(url);
							}
						}

						words.save();
					}

					if (snapshot.child("categories").child("0").child("wordsplus").hasChildren()) {
						for (SnapshotWrapper wordsplus2 : snapshot.child("categories").child("0").child(wordsplus.getCategory()).getChildren()) {

							String url = SyncHelper.getString(wordsplus2, "");
							if (!url.equals("")) {
								wordsplus.add(url);
							}
						}

						wordsplus.save();
					}

					// A non-empty school filter key turns setSchoolFilterForYourFilter on. For
					// example, "" gives false and any other value gives true, compared without
					// regard to case.
					ips.setKeySaveFamilyExists(devicename, true);
					ips.setSaveFamilySchoolFilter(devicename, sfk);
					ips.setSchoolFilterForYourFilter(devicename, !sfk.equalsIgnoreCase(""));

				} else {
					// An empty node marks the device as having no saved family data and clears its
					// school filter; the stores are still saved below with whatever they hold.
					ips.setKeySaveFamilyExists(devicename, false);
					ips.setSaveFamilySchoolFilter(devicename, "");
				}

				// Every store is saved again whichever branch ran, before listeners are told.
				blacklist.save();
				marked.save();

				shared.save();
				locked.save();
				words.save();
				wordsplus.save();

				FilterSyncManager.notifyLoaded();
			} catch (Exception e) {
				FilterSyncManager.notifyLoaded();
			}
		}

		@Override
		public void onError(EventResult databaseError) {
			try {
				FilterSyncManager.notifyCanceled();
			} catch (Exception e) {
			}
		}
	};

	static Context getAppContext() {
		return appContext;
	}

	static void notifyLoaded() {
		notifyListenersLoaded();
	}

	static void notifyCanceled() {
		notifyListenersCanceled();
	}

	private static void notifyListenersLoaded() {
		try {
			synchronized (listeners) {
				// Iterates over a copy taken under the lock, so a listener that adds or removes
				// itself inside onLoaded does not change this pass.
				for (Enumeration<SyncListener> e = new Vector<>(listeners).elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onLoaded();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void notifyListenersCanceled() {
		try {
			synchronized (listeners) {
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
					SyncListener item = e.nextElement();
					item.onCanceled();
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Any previously watched device node is detached first. Each call therefore watches only the
	 * given device, while the listener set is kept and shared across devices.
	 */
	public static void startFilterSync(Context context, String device, SyncListener event) {
		try {
			SyncHelper.rememberContext(context);

			appContext = context.getApplicationContext();

			synchronized (listeners) {
				if (filterRef != null) {
					filterRef.removeValueListener(filterListener);
					filterRef = null;
				}

				if (!listeners.contains(event)) {
					listeners.addElement(event);
				}

				if (filterRef == null) {
					filterRef = DatabasePaths.getSaveFamilyRef(device);
					filterRef.addValueListenerSynced(filterListener);
					filterRef.setKeepSynced(true);
				}
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * Null values in a multi-path update remove those five children of the device's node. A null
	 * map leaves this as a no-op.
	 */
	public static void clearFilters(Context context, String deviceid, Map<String, Object> updates) {
		if (updates != null) {
			updates.put(DatabasePaths.getSaveFamilyPath(deviceid) + "bl", null);
			updates.put(DatabasePaths.getSaveFamilyPath(deviceid) + "categories", null);
			updates.put(DatabasePaths.getSaveFamilyPath(deviceid) + "schoolfilter", null);

			updates.put(DatabasePaths.getSaveFamilyPath(deviceid) + "basefilter", null);
			updates.put(DatabasePaths.getSaveFamilyPath(deviceid) + "marked", null);
		}
	}

	/**
	 * Fills updates, which must not be null, with the device's local filter state. These stores
	 * are opened with kinds 0 to 5. Each non-empty list is written under categories/0/<category>,
	 * bl/ or marked/, and an empty one is written as null so the database child is removed.
	 */
	public static void putFilters(Context context, String devicekey, int pass, Map<String, Object> updates) {

		InterfacePrefs prefs = InterfacePrefs.getInstance(context);

		BlockedUrlStore shared = new BlockedUrlStore(context, devicekey, 0);
		BlockedUrlStore locked = new BlockedUrlStore(context, devicekey, 1);
		BlockedUrlStore words = new BlockedUrlStore(context, devicekey, 2);
		BlockedUrlStore wordsplus = new BlockedUrlStore(context, devicekey, 3);
		BlockedUrlStore blacklist = new BlockedUrlStore(context, devicekey, 4);
		BlockedUrlStore marked = new BlockedUrlStore(context, devicekey, 5);

		if (shared.getItems().size() > 0) {

			// The items are copied in the store's iteration order. For example, items x then y
			// become the list [x, y].
			String[] array = new String[shared.getItems().size()];

			int i = 0;

			for (String value : shared.getItems()) {
				array[i] = value;
				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + shared.getCategory(), Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + shared.getCategory(), null);
		}

		if (locked.getItems().size() > 0) {

			String[] array = new String[locked.getItems().size()];

			int i = 0;

			for (String value : locked.getItems()) {
				array[i] = value;

				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + locked.getCategory(), Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + locked.getCategory(), null);
		}

		if (words.getItems().size() > 0) {
			String[] array = new String[words.getItems().size()];

			int i = 0;

			for (String value : words.getItems()) {
				array[i] = value;
				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + words.getCategory(), Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + words.getCategory(), null);
		}

		if (wordsplus.getItems().size() > 0) {

			String[] array = new String[wordsplus.getItems().size()];

			int i = 0;

			for (String value : wordsplus.getItems()) {
				array[i] = value;
				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + wordsplus.getCategory(), Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "categories/0/" + wordsplus.getCategory(), null);
		}

		if (blacklist.getItems().size() > 0) {

			String[] array = new String[blacklist.getItems().size()];

			int i = 0;

			for (String value : blacklist.getItems()) {
				array[i] = value;
				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "bl/", Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "bl/", null);
		}

		if (marked.getMarkers().size() > 0) {

			// Marked entries are written as FamilyObject pairs of url and description; other
			// MarkersItem fields are not sent.
			FamilyObject[] array = new FamilyObject[marked.getMarkers().size()];

			int i = 0;

			for (MarkersItem value : marked.getMarkers()) {
				array[i] = new FamilyObject(value.getUrl(), value.getDescrip());
				i++;
			}

			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "marked/", Arrays.asList(array));
		} else {
			updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "marked/", null);
		}

		// Both filter keys are always written from preferences, whatever the lists hold.
		updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "schoolfilter", prefs.getFamilySchoolFilter(devicekey));
		updates.put(DatabasePaths.getSaveFamilyPath(devicekey) + "basefilter", prefs.getFamilyBaseFilter(devicekey));
	}

	/**
	 * The database listener stays attached until the last SyncListener leaves.
	 */
	public static void stopFilterSync(SyncListener event) {
		try {
			synchronized (listeners) {
				listeners.remove(event);

				if (listeners.size() == 0) {
					if (filterRef != null) {
						filterRef.removeValueListener(filterListener);
						filterRef = null;
						lastFilter = "";
					}
				}
			}
		} catch (Exception ignored) {
		}
	}
}
