package com.pelrelio.parent.audit;

import static app.database.TestServer.await;
import static com.pelrelio.parent.audit.AuditParent.entry;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.pelrelio.parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rainbowdb.RainbowServer;

/** The three report charts: the top ten of the device's history, largest first, in the pie and the bars. */
@RunWith(RobolectricTestRunner.class)
public class AuditChartsTest {

    /** Opens the screen and waits until both charts hold data; returns "label=count" of the pie, checked against the bars. */
    private static List<String> charted(Class<? extends Activity> screen, int pieId, int barId) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        PieChart pie = activity.findViewById(pieId);
        BarChart bars = activity.findViewById(barId);
        await(() -> pie.getData() != null && bars.getData() != null);
        List<String> shown = new ArrayList<>();
        List<Entry> values = pie.getData().getDataSet().getYVals();
        for (int i = 0; i < values.size(); i++) {
            shown.add(pie.getData().getXVals().get(i) + "=" + (int) values.get(i).getVal());
            assertEquals(values.get(i).getVal(), bars.getData().getDataSet().getYVals().get(i).getVal(), 0);
        }
        assertEquals(pie.getData().getXVals(), bars.getData().getXVals());
        return shown;
    }

    @Test
    public void blockedSitesAreCountedByDomain() throws Exception {
        RainbowServer server = AuditParent.signIn("auditSites", 128);
        server.put("navfamily/auditSites/k1", entry(2, "https://www.games.example.com/play/1", "games", 5));
        server.put("navfamily/auditSites/k2", entry(2, "http://news.example.com/a", "news", 6));
        server.put("navfamily/auditSites/k3", entry(3, "www.bad.org/page", "bad words", 7));
        server.put("navfamily/auditSites/k4", entry(1, "chat.example.net", "chat", 8));
        server.put("navfamily/auditSites/k5", entry(1, "bad.org", "chat", 9));
        assertEquals(List.of("example.com=2", "bad.org=2", "example.net=1"),
                charted(AnalysisBlockedSites.class, R.id.pie_chart, R.id.bar_chart));
    }

    @Test
    public void blockedTermsAreCountedByTerm() throws Exception {
        RainbowServer server = AuditParent.signIn("auditTerms", 128);
        server.put("navfamily/auditTerms/k1", entry(3, "search.example.com/?q=dice", "dice", 5));
        server.put("navfamily/auditTerms/k2", entry(2, "dice.example.com", "bet", 6));
        server.put("navfamily/auditTerms/k3", entry(3, "search.example.com/?q=bet", "bet", 7));
        assertEquals(List.of("bet=2", "dice=1"), charted(AnalysisBlockedTerms.class, R.id.chart, R.id.bar_chart));
    }

    @Test
    public void youtubeKeepsTheTenMostWatched() throws Exception {
        RainbowServer server = AuditParent.signIn("auditYt", 128);
        for (int i = 0; i < 12; i++) {
            server.put("searchfamily/auditYt/v" + i, entry(11, "youtube.com/watch?v=" + i, "", 5 + i));
        }
        server.put("searchfamily/auditYt/again1", entry(11, "youtube.com/watch?v=7", "", 30));
        server.put("searchfamily/auditYt/again2", entry(11, "youtube.com/watch?v=7", "", 31));
        List<String> shown = charted(AnalysisYT.class, R.id.chart1, R.id.chart);
        assertEquals(10, shown.size());
        assertEquals("youtube.com/watch?v=7=3", shown.get(0));
        assertEquals("youtube.com/watch?v=0=1", shown.get(1));
    }

    @Test
    public void entriesOfOtherKindsOrPastTheDaysLeftOutOfTheCharts() throws Exception {
        RainbowServer server = AuditParent.signIn("auditOld", 128);
        server.put("navfamily/auditOld/k1", entry(2, "kept.org/x", "kept", 5));
        server.put("navfamily/auditOld/k2", entry(2, "old.example.com", "old", 8 * 24 * 60));
        server.put("navfamily/auditOld/k3", entry(0, "seen.example.com", "", 5));
        server.put("navfamily/auditOld/k4", entry(1, "app.net", "app", 6));
        assertEquals(List.of("kept.org=1", "app.net=1"),
                charted(AnalysisBlockedSites.class, R.id.pie_chart, R.id.bar_chart));
        assertEquals(List.of("kept=1"), charted(AnalysisBlockedTerms.class, R.id.chart, R.id.bar_chart));
    }
}
