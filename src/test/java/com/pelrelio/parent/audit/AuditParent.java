package com.pelrelio.parent.audit;

import static app.database.TestServer.await;

import android.content.Context;

import app.attrs.InterfacePrefs;
import app.database.TestParent;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelrelio.sync.FamilySync;
import com.pelrelio.sync.SyncListener;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rainbowdb.RainbowServer;

/**
 * What the report tests start from: a parent signed in with one selected device as the home menu
 * leaves it (its home kind 1 in devices/, its family and plan read through FamilySync.register),
 * and history entries written as the child device writes them.
 */
final class AuditParent {

    static RainbowServer signIn(String device, long dv) throws Exception {
        RainbowServer server = TestParent.signInWithDevice(device + "@audit.test", device, "Kid", dv);
        Context context = RuntimeEnvironment.getApplication();
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        server.put("devices/" + device + "/kindhome", TestParent.json("1"));
        server.changed("devices/" + device);
        server.put("family/" + device, TestParent.json("{'filterkind': 3}"));
        List<String> heard = new ArrayList<>();
        SyncListener listener = TestParent.record(SyncListener.class, heard);
        FamilySync.register(context, device, listener, listener);
        await(() -> prefs.getDevicesKindHome(device) == 1 && prefs.getStatesDv(device) == dv
                && prefs.getInternetPermsBtn4(device) == 1);
        FamilySync.unregister(listener, listener);
        return server;
    }

    /** One history entry as the child device writes it, begun minutesAgo minutes ago. */
    static JsonNode entry(int tipoFiltro, String url, String valbloq, int minutesAgo) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() - minutesAgo * 60000L;
        return TestParent.json("{'tipoFiltro': " + tipoFiltro + ", 'url': '" + url + "', 'valbloq': '" + valbloq
                + "', 'fechaInicio': '" + format.format(new Date(start)) + "', 'fechaFin': '"
                + format.format(new Date(start + 90000)) + "', 'ip': '', 'duracion': 90, 'imgLogo': 0, 'accion': 2}");
    }
}
