/*
 * Makes a Pools.SimplePool usable from several threads by running acquire and release under one
 * private lock.
 */
package app.core2;

import androidx.core.util.Pools;

/** Locks on every call to guarantee thread safety. */
public class SynchronizedPool<T> extends Pools.SimplePool<T> {

    /**
     * Guards the pool's internal storage; acquire still returns null when the pool is empty.
     */
    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(T instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

}
