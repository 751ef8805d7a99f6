package threadmap;

import java.util.Arrays;

/**
 * Immutable map from thread ids to values, its keys sorted for a binary search.
 */
public final class ThreadMap {

    private final long[] keys;
    private final Object[] values;

    ThreadMap(long[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    /**
     * The value stored for the thread id, or null when there is none.
     */
    public Object get(long key) {
        int index = Arrays.binarySearch(keys, key);
        return index >= 0 ? values[index] : null;
    }
}
