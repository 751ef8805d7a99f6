package com.pelrelio.sync;

import java.util.ArrayList;
import java.util.Map;

import database.wrapper.EmptyCallbacks;
import database.wrapper.TaskCallback;

/**
 * First step of the shared-category rewrite: it removes the marked node, then moves on to
 * removing the shared node through SharedMarkersCallback.
 */
class SharedCategorySync implements TaskCallback {
    final String ppn;
    final ArrayList manled;
    final Map tasks;
    final ArrayList fStrList;

    SharedCategorySync(String ppn, ArrayList manled, Map tasks, ArrayList fStrList) {
        this.ppn = ppn;
        this.manled = manled;
        this.tasks = tasks;
        this.fStrList = fStrList;
    }

    @Override
    public void onSuccess() {
        DatabasePaths.getFamilyRef(ppn).child("categories").child("0").child("shared").removeValue(new SharedMarkersCallback(this));
    }

    @Override
    public void onCanceled() {
        EmptyCallbacks.noOp(this);
    }

    @Override
    public void onFailure(Exception exception) {
        // A failed read stops the chain; no update is sent.
        FamilySync.notifyRequestFailed();
    }
}
