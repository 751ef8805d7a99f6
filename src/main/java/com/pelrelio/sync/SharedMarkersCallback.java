/*
 * Second step of the shared-category rewrite. Once the shared node is removed, it fills the
 * owner's tasks map with the marker list as marked/<i>/url and marked/<i>/description and the
 * shared list as categories/0/shared/<i>. It then sends the map, and SharedSyncDoneCallback
 * reports the result.
 */
package com.pelrelio.sync;

import com.pelrelio.parent.internetperms.MarkersItem;

import database.wrapper.EmptyCallbacks;
import database.wrapper.TaskCallback;

class SharedMarkersCallback implements TaskCallback {
    final SharedCategorySync owner;

    SharedMarkersCallback(SharedCategorySync owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // An empty list maps the whole node to null instead of writing indexed entries. For
        // example, two markers give indices 0 and 1, while no markers give a single null entry.
        if (owner.manled.isEmpty()) {
            String key = DatabasePaths.getFamilyPath(owner.ppn) + "marked/";
            owner.tasks.put(key, null);
        } else {
            for (int i = 0; i < owner.manled.size(); i++) {
                String urlKey = DatabasePaths.getFamilyPath(owner.ppn) + "marked/" + i + "/url";
                String descKey = DatabasePaths.getFamilyPath(owner.ppn) + "marked/" + i + "/description";
                owner.tasks.put(urlKey,
                        ((MarkersItem) owner.manled.get(i)).getUrl());
                owner.tasks.put(descKey,
                        ((MarkersItem) owner.manled.get(i)).getDescrip());
            }
        }
        if (owner.fStrList.isEmpty()) {
            String key = DatabasePaths.getFamilyPath(owner.ppn) + "categories/0/shared/";
            owner.tasks.put(key, null);
        } else {
            for (int i = 0; i < owner.fStrList.size(); i++) {
                String key = DatabasePaths.getFamilyPath(owner.ppn) + "categories/0/shared/" + i;
                owner.tasks.put(key, owner.fStrList.get(i));
            }
        }
        // Both lists go out in a single update.
        DatabasePaths.getRegionRef().getReference().updateChildren(owner.tasks, new SharedSyncDoneCallback(this));
    }

    @Override
    public void onCanceled() {
        EmptyCallbacks.noOp(this);
    }

    @Override
    public void onFailure(Exception exception) {
        FamilySync.notifyRequestFailed();
    }
}
