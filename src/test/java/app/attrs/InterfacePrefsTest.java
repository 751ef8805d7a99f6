package app.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrelio.sync.LocalizedLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.SerialCodec;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterfacePrefsTest {

    @Test
    public void plannerListIsKeptAcrossANewInstanceAndOnlyWrittenWhenChanged() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<String> list = new ArrayList<>(Arrays.asList("1:08:00-09:00", "3:17:30-18:00"));
        assertTrue(InterfacePrefs.getInstance(context).savePlannerIfChanged("kid1", list));
        assertFalse(InterfacePrefs.getInstance(context).savePlannerIfChanged("kid1", list));

        InterfacePrefs reopened = InterfacePrefs.getInstance(context.getApplicationContext());
        assertEquals(list, reopened.getPlannerForGenioraList("kid1"));
        assertTrue(reopened.getPlannerForGenioraList("kid2").isEmpty());
        assertFalse(context.getSharedPreferences("interface", Context.MODE_PRIVATE).getString("plannerforgeniorakid1", "").isEmpty());
    }

    @Test
    public void settingsCategoriesAreReadBackAsLabels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<LocalizedLabel> labels = new ArrayList<>(Arrays.asList(new LocalizedLabel("games", "Games"), new LocalizedLabel("news", null)));
        context.getSharedPreferences("interface", Context.MODE_PRIVATE).edit()
                .putString("arraysettingscategories", SerialCodec.serialize(labels)).apply();

        ArrayList<LocalizedLabel> read = InterfacePrefs.getInstance(context).getSettingsCategories();
        assertEquals("games", read.get(0).name);
        assertEquals("Games", read.get(0).getDisplayTitle());
        assertEquals("news", read.get(1).getDisplayTitle());
    }

    @Test
    public void appActionsSkipSystemAppsAndTheLaterEntryWins() {
        assertEquals(1, InterfacePrefs.parseAppActions("com.android.settings:1;org.game:2;org.game:3").size());
        assertEquals(3, InterfacePrefs.parseAppActions("com.android.settings:1;org.game:2;org.game:3").get("org.game").getAction());
    }
}
