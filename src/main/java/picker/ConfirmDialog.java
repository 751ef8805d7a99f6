/*
 * Shows a dialog listing the stored devices. When one is tapped, it records that device as
 * selected and closes. The device list is read once in the constructor, and onCreate and the click
 * handler both work on that snapshot, with row positions indexing straight into it.
 */
package picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.parent.R;
import com.pelrelio.sync.DeviceRepository;
import com.pelrelio.sync.ParentRepository;
import com.pelrelio.sync.PhoneData;

import java.util.ArrayList;

public class ConfirmDialog extends Dialog implements ListView.OnItemClickListener {

    /**
     * Snapshot of the repository list taken at construction, in repository order.
     */
    private final ArrayList<PhoneData> phones;
    private DeviceRepository deviceManager = null;
    private DeviceListAdapter listAdapter = null;
    private Activity activity;
    private ListView listView = null;

    public ConfirmDialog(Activity a) {
        super(a);
        activity = a;
        deviceManager = new DeviceRepository(getContext());
        phones = new ArrayList<>();

        ArrayList<PhoneData> l = deviceManager.getList();
        for(int i = 0; i < l.size(); i++ ) {
            PhoneData pd = l.get(i);
            new ParentRepository(a, pd.snumber).getParent();
            phones.add(pd);
        }
	}

    /**
     * True only for two or more devices. A single device or none gives false.
     */
    public boolean hasMultiplePhones() {
        boolean hasPhones = false;
        try {
            if (phones.size() > 1) {
                hasPhones = true;
            }
        }
        catch (Exception ignore) {}
        return hasPhones;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// requestWindowFeature has to run before setContentView, which is why it comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_select_device);

			Window win = getWindow();
			// Full width, height fitted to content, a transparent window background, and centered
			// on screen.
			win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			win.setGravity(Gravity.CENTER);

			listAdapter = new DeviceListAdapter(activity, phones);
			listView = (ListView) findViewById(R.id.deviceList);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);
		}
		catch (Exception ignore) {}
	}

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
        try {
            PhoneData device = phones.get(i);
            String num = device.getSnumber();
            deviceManager.selectDevice(num);
            dismiss();
        }
        catch (Exception ignore){}
    }
}
