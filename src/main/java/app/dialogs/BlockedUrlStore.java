package app.dialogs;

import android.content.Context;

import app.attrs.InterfacePrefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.internetperms.MarkersItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One of a device's twelve local filter lists, kept as JSON in the "interface" preferences. Types
 * 0 to 5 are the family lists that FamilySync fills from family/<device> and 6 to 11 their saved
 * copies from savefamily/<device>, each in the order shared, locked, words, wordsplus, bl and
 * marked; marked (5 and 11) holds MarkersItems, the others strings. The list is read when the
 * store is created; changes stay in memory until save().
 */
public class BlockedUrlStore {

	private static final String[] CATEGORIES = {"shared", "locked", "words", "wordsplus", "bl", "marked"};

	private final InterfacePrefs prefs;
	private final String device;
	private final int type;
	private ArrayList<String> items = new ArrayList<>();
	private ArrayList<MarkersItem> markers = new ArrayList<>();

	public BlockedUrlStore(Context context, String device, int type) {
		this.prefs = InterfacePrefs.getInstance(context.getApplicationContext());
		this.device = device;
		this.type = type;
		load();
	}

	/**
	 * The node name of this list under family/<device> (and savefamily/<device>).
	 */
	public String getCategory() {
		return CATEGORIES[type % 6];
	}

	private String read() {
		boolean saved = type >= 6;
		switch (type % 6) {
			case 0:
				return saved ? prefs.getArrayCategoriesSaved(device) : prefs.getArrayCategories(device);
			case 1:
				return saved ? prefs.getArrayWhitelistSaved(device) : prefs.getArrayWhitelist(device);
			case 2:
				return saved ? prefs.getArrayWordListSaved(device) : prefs.getArrayWordList(device);
			case 3:
				return saved ? prefs.getArrayUrlListSaved(device) : prefs.getArrayUrlList(device);
			case 4:
				return saved ? prefs.getArrayBlacklistSaved(device) : prefs.getArrayBlacklist(device);
			default:
				return saved ? prefs.getArrayMarkersSaved(device) : prefs.getArrayMarkers(device);
		}
	}

	public void load() {
		items = new ArrayList<>();
		markers = new ArrayList<>();
		try {
			String json = read();
			if (type % 6 == 5) {
				ArrayList<MarkersItem> stored = new Gson().fromJson(json, new TypeToken<ArrayList<MarkersItem>>() {}.getType());
				if (stored != null) markers = stored;
			} else {
				ArrayList<String> stored = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
				if (stored != null) items = stored;
			}
		} catch (Exception ignored) {
		}
	}

	public void save() {
		boolean saved = type >= 6;
		String json = new Gson().toJson(type % 6 == 5 ? markers : items);
		switch (type % 6) {
			case 0:
				if (saved) prefs.setArrayCategoriesSaved(device, json); else prefs.setArrayCategories(device, json);
				break;
			case 1:
				if (saved) prefs.setArrayWhitelistSaved(device, json); else prefs.setArrayWhitelist(device, json);
				break;
			case 2:
				if (saved) prefs.setArrayWordListSaved(device, json); else prefs.setArrayWordList(device, json);
				break;
			case 3:
				if (saved) prefs.setArrayUrlListSaved(device, json); else prefs.setArrayUrlList(device, json);
				break;
			case 4:
				if (saved) prefs.setArrayBlacklistSaved(device, json); else prefs.setArrayBlacklist(device, json);
				break;
			default:
				if (saved) prefs.setArrayMarkersSaved(device, json); else prefs.setArrayMarkers(device, json);
				break;
		}
	}

	public void clear() {
		items.clear();
		markers.clear();
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public boolean contains(String item) {
		return items.contains(item);
	}

	/**
	 * An item already in the list is not added twice.
	 */
	public void add(String item) {
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	public void remove(String item) {
		items.remove(item);
	}

	/**
	 * This list followed by the other one, as FamilySync writes a category back.
	 */
	public List<String> mergeWith(ArrayList<String> other) {
		ArrayList<String> merged = new ArrayList<>(items);
		if (other != null) {
			merged.addAll(other);
		}
		return merged;
	}

	/**
	 * The host of a URL and each domain above it down to two labels, lower-cased, as rules to
	 * choose from: "https://www.Example.com/a" gives www.example.com and example.com.
	 */
	public static ArrayList<String> getUrlParts(String url) {
		ArrayList<String> parts = new ArrayList<>();
		String host = url.toLowerCase().replaceFirst("^[a-z]+://", "").split("[/?#]", 2)[0];
		parts.add(host);
		while (host.indexOf('.') != host.lastIndexOf('.')) {
			host = host.substring(host.indexOf('.') + 1);
			parts.add(host);
		}
		return parts;
	}

	public ArrayList<MarkersItem> getMarkers() {
		return markers;
	}

	/**
	 * The stored marker with this url, ignoring case, or null.
	 */
	public MarkersItem getMarker(String url) {
		for (MarkersItem marker : markers) {
			if (marker.getUrl().equalsIgnoreCase(url)) {
				return marker;
			}
		}
		return null;
	}

	public void addMarker(MarkersItem marker) {
		if (getMarker(marker.getUrl()) == null) {
			markers.add(marker);
		}
	}

	public void removeMarker(MarkersItem marker) {
		markers.remove(marker);
	}
}
