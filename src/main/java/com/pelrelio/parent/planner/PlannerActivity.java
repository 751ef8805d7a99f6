package com.pelrelio.parent.planner;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.attrs.InterfacePrefs;

import com.pelrelio.parent.pleaselisten.PleaseListenActivity;
import com.pelrelio.sync.DeviceRepository;

/**
 * Only the static that the internet screen calls, as issue 14's branch writes it beside its
 * planner screen: that branch's whole class replaces this one at merge.
 */
public class PlannerActivity extends AppCompatActivity {

    /**
     * Whether the planner is in force now: switched on (sa/gs 1) and its end (sa/g2), if any,
     * still ahead.
     */
    public static boolean isCutoffPassed(Context context) {
        InterfacePrefs prefs = InterfacePrefs.getInstance(context);
        String end = prefs.getPlannerForGenioraEnd(DeviceRepository.SELECTED);
        return prefs.getPlannerForGenioraState(DeviceRepository.SELECTED) == 1
                && (end.isEmpty() || end.compareTo(PleaseListenActivity.toStamp(System.currentTimeMillis())) > 0);
    }
}
