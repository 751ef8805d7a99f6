/*
 * Holds a typed string value and a synced flag; the constructor leaves the attributes map null.
 */
package auth.session;

import java.util.HashMap;

public class StorageEntry {

    private String type;
    private String value;
    private boolean synced;
    private HashMap<String, Object> attributes;

    public StorageEntry(String type, String value, boolean synced) {
        this.type = type;
        this.value = value;
        this.attributes = null;
        this.synced = synced;
    }
}
