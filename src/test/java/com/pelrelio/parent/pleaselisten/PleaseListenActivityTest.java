package com.pelrelio.parent.pleaselisten;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.parent.planner.PlannerParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rainbowdb.RainbowServer;

@RunWith(RobolectricTestRunner.class)
public class PleaseListenActivityTest {

    @Test
    public void aStoredWindowShowsStopsAndANewOneStarts() throws Exception {
        long now = System.currentTimeMillis();
        RainbowServer server = PlannerParent.signIn("lis1", 0, "{'listen': {'start': '" + PleaseListenActivity.toStamp(now)
                + "', 'end': '" + PleaseListenActivity.toStamp(now + 3600000) + "', 'value': 3}}");
        PleaseListenActivity screen = Robolectric.buildActivity(PleaseListenActivity.class).setup().get();
        TextView state = screen.findViewById(R.id.listen_state);
        await(() -> state.getText().toString().startsWith("Listening to Family until"));

        screen.findViewById(R.id.listen_stop).performClick();
        await(() -> server.get("family/lis1/listen/value").asInt() == 0 && server.get("family/lis1/listen/end").asText().isEmpty());
        await(() -> state.getText().toString().equals(screen.getString(R.string.please_listen_none)));

        ((RadioGroup) screen.findViewById(R.id.listen_options)).getChildAt(5).performClick();
        ((Spinner) screen.findViewById(R.id.listen_until)).setSelection(1);
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.listen_start).performClick();
        await(() -> server.get("family/lis1/listen/value").asInt() == 6);
        String end = server.get("family/lis1/listen/end").asText();
        assertTrue(end, end.compareTo(PleaseListenActivity.toStamp(before + 3600000)) >= 0
                && end.compareTo(PleaseListenActivity.toStamp(System.currentTimeMillis() + 3600000)) <= 0);
        await(() -> state.getText().toString().startsWith("Listening to Doctor until"));
    }

    @Test
    public void startingWithoutChoosingWhomOnlyWarns() throws Exception {
        RainbowServer server = PlannerParent.signIn("lis2", 0, "{'nickname': 'Kid'}");
        PleaseListenActivity screen = Robolectric.buildActivity(PleaseListenActivity.class).setup().get();
        screen.findViewById(R.id.listen_start).performClick();
        assertEquals(screen.getString(R.string.please_listen_choose), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.get("family/lis2/listen").isNull());
    }
}
