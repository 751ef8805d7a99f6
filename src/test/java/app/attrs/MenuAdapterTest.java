package app.attrs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void mainMenuRowsShowNameIconAndTheDoneStyleForAction11() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        ArrayList<MainOption> options = new ArrayList<>();
        options.add(new MainOption("Apps", "Apps", R.drawable.ic_device, 3, true));
        options.add(new MainOption("Restriction", "Tap to lift it", R.drawable.ic_device, 11, true));
        MenuAdapter adapter = new MenuAdapter(context, 0, options);
        FrameLayout parent = new FrameLayout(context);

        View plain = adapter.getView(0, null, parent);
        assertEquals("Apps", ((CheckedTextView) plain.findViewById(R.id.optionText)).getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.etDescription).getVisibility());
        assertEquals(R.drawable.ic_device, plain.findViewById(R.id.optionIcon).getTag(R.id.id_bp_tag_id));

        View done = adapter.getView(1, null, parent);
        assertEquals(View.VISIBLE, done.findViewById(R.id.etDescription).getVisibility());
        assertEquals(R.drawable.ic_done_black_24dp, done.findViewById(R.id.optionIcon).getTag(R.id.id_bp_tag_id));
        assertEquals(ContextCompat.getColor(context, R.color.colorAccentHard),
                ((CheckedTextView) done.findViewById(R.id.optionText)).getCurrentTextColor());
    }
}
