package threadmap;

public final class ThreadMaps {

    private static final ThreadMap EMPTY = new ThreadMap(new long[0], new Object[0]);

    /**
     * The map that holds no thread, shared by every caller.
     */
    public static ThreadMap empty() {
        return EMPTY;
    }
}
