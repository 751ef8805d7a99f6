/*
 * Names one path under a Storage instance and forwards downloads to that instance.
 */
package app.storage;

import java.io.File;

public class StorageReference {

    private final Storage owner;
    private String path;

    public StorageReference(Storage owner, String reference) {
        this.owner = owner;
        // Paths are normalized to begin with a slash, so "a/b" and "/a/b" name the same location.
        this.path = !reference.startsWith("/") ? "/" + reference : reference;
    }

    public int comparePath(StorageReference otherLocation) {
        // Orders by plain String.compareTo of the normalized paths; the owners are not compared.
        return this.path.compareTo(otherLocation.path);
    }

    public String getBaseUrl() {
        // The owner's root path, always ending with a slash.
        return this.owner.getRootPath();
    }

    public StorageRequest downloadTo(File file) {
        return this.owner.readToFile(this, file);
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return "rb://" + this.owner.getRootPath() + this.path;
    }
}
