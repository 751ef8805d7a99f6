package data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.geo.GeoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The drawer list of GeoActivity: one page of positions, each with its local date and time and
 * its coordinates; the selected one ("1" in ip) is shown activated.
 */
public class GeoItemAdapter extends ArrayAdapter<GeoItem> {

    public GeoItemAdapter(Context context, ArrayList<GeoItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_geo, parent, false);
        GeoItem item = getItem(position);

        String date = item.getFecha();
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss", Locale.US).format(utc.parse(date));
        } catch (Exception ignored) {
        }
        ((TextView) convertView.findViewById(R.id.geoDate)).setText(date);
        ((TextView) convertView.findViewById(R.id.geoPlace)).setText(
                String.format(Locale.US, "%.5f, %.5f", item.getLatitud(), item.getLongitud()));
        convertView.setActivated("1".equals(item.getIp()));
        return convertView;
    }
}
