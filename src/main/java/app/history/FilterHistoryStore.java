package app.history;

import android.content.Context;

import app.attrs.InterfacePrefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One device's history as com.pelrelio.sync.FbHistorySync copies it from the database, kept as
 * JSON in the "interface" preferences: kind 0 its navigations (keyarrayfiltereventshistory), kind 1
 * its blocks (keyarrayfilterhistory), kind 2 its videos (keyarraywordsfilterhistory,
 * SimpleFilterHistoryStore). The store holds every entry; what it hands out is limited to the last
 * days days and sorted newest first.
 */
public class FilterHistoryStore {

	private final InterfacePrefs prefs;
	private final String device;
	private final int kind;
	private final int days;
	private ArrayList<DataFilterHistory> items = new ArrayList<>();

	public FilterHistoryStore(Context context, String device, int kind, int days) {
		this.prefs = InterfacePrefs.getInstance(context.getApplicationContext());
		this.device = device;
		this.kind = kind;
		this.days = days;
		try {
			ArrayList<DataFilterHistory> stored = new Gson().fromJson(read(), new TypeToken<ArrayList<DataFilterHistory>>() {}.getType());
			if (stored != null) items = stored;
		} catch (Exception ignored) {
		}
	}

	private String read() {
		switch (kind) {
			case 0:
				return prefs.getKeyArrayFilterEventsHistory(device);
			case 1:
				return prefs.getKeyArrayFilterHistory(device);
			default:
				return prefs.getKeyArrayWordsFilterHistory(device);
		}
	}

	public void save() {
		String json = new Gson().toJson(items);
		switch (kind) {
			case 0:
				prefs.setKeyArrayFilterEventsHistory(device, json);
				break;
			case 1:
				prefs.setKeyArrayFilterHistory(device, json);
				break;
			default:
				prefs.setKeyArrayWordsFilterHistory(device, json);
				break;
		}
	}

	/**
	 * The entries of the last days days (by their start date, or their end date when they have
	 * none), newest first. Dates are yyyyMMddHHmmss in UTC, so they compare as text.
	 */
	public ArrayList<DataFilterHistory> getSortedCopy() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String since = format.format(new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L));
		ArrayList<DataFilterHistory> copy = new ArrayList<>();
		for (DataFilterHistory item : items) {
			String date = item.getFechaInicio().isEmpty() ? item.getFechaFin() : item.getFechaInicio();
			if (date.compareTo(since) >= 0) {
				copy.add(item);
			}
		}
		Collections.sort(copy, Collections.reverseOrder());
		return copy;
	}

	/**
	 * The entries of getSortedCopy whose filter type is one of types.
	 */
	public ArrayList<DataFilterHistory> filterByTypes(int[] types) {
		ArrayList<DataFilterHistory> list = new ArrayList<>();
		for (DataFilterHistory item : getSortedCopy()) {
			for (int type : types) {
				if (item.getTipoFiltro() == type) {
					list.add(item);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Replaces every entry; save() stores them.
	 */
	public void setItems(ArrayList<DataFilterHistory> items) {
		this.items = items;
	}

	/**
	 * Removes the entry with the same key; save() stores the change.
	 */
	public void remove(DataFilterHistory item) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getKey().equals(item.getKey())) {
				items.remove(i);
			}
		}
	}
}
