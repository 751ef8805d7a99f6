package com.pelrelio.parent.planner;

import static app.database.TestServer.await;

import app.attrs.InterfacePrefs;
import app.database.TestParent;

import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

/**
 * What the planner, listen-to-me and apps tests start from: a parent signed in with one device
 * selected as the home menu leaves it (home kind 1 in devices/), its family node, and two apps
 * that the child device reports under ap/.
 */
public final class PlannerParent {

    public static RainbowServer signIn(String device, long dv, String family) throws Exception {
        RainbowServer server = TestParent.signInWithDevice(device + "@planner.test", device, "Kid", dv);
        server.put("devices/" + device + "/kindhome", TestParent.json("1"));
        server.changed("devices/" + device);
        server.put("family/" + device, TestParent.json(family));
        server.put("ap/" + device, TestParent.json("[{'mName': 'com.kid.maps', 'mAction': 0, 'title': 'Maps'},"
                + " {'mName': 'com.kid.game', 'mAction': 0, 'title': 'Game'}]"));
        InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());
        await(() -> prefs.getDevicesKindHome(device) == 1);
        return server;
    }
}
