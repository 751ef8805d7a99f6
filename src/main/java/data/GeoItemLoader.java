package data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.parent.geo.GeoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.attrs.InterfacePrefs;

/**
 * Reads the positions that com.pelrelio.sync.GeoSync keeps for a device and returns those of the
 * last days days, ordered by date (fecha, yyyyMMddHHmmss in UTC), newest first when asked.
 */
public class GeoItemLoader {
    private final Context context;
    private final String device;
    private final boolean newestFirst;
    private final int days;

    public GeoItemLoader(Context context, String device, boolean newestFirst, int days) {
        this.context = context;
        this.device = device;
        this.newestFirst = newestFirst;
        this.days = days;
    }

    public ArrayList<GeoItem> load() {
        ArrayList<GeoItem> items = new ArrayList<>();
        try {
            ArrayList<GeoItem> kept = new Gson().fromJson(InterfacePrefs.getInstance(context).getArrayGeo(device),
                    new TypeToken<ArrayList<GeoItem>>() {}.getType());
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String since = format.format(new Date(System.currentTimeMillis() - days * 86400000L));
            if (kept != null) {
                for (GeoItem item : kept) {
                    if (item.getFecha() != null && item.getFecha().compareTo(since) >= 0)
                        items.add(item);
                }
            }
        } catch (Exception ignored) {
        }
        Collections.sort(items, new GeoItem.FechaDescComparator());
        if (!newestFirst)
            Collections.reverse(items);
        return items;
    }

    /**
     * The item marked selected ("1" in ip), or null.
     */
    public static GeoItem getSelected(ArrayList<GeoItem> items) {
        for (GeoItem item : items) {
            if ("1".equals(item.getIp()))
                return item;
        }
        return null;
    }
}
