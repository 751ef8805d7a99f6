/*
 * Immutable value that records one startup moment as three clock readings: epoch milliseconds,
 * elapsed realtime and uptime. Equality accepts any StartupTime with the same three readings, and
 * hashCode mixes all three longs.
 */
package app.startup;

import com.google.firebase.StartupTime;

final class StartupTimeData extends StartupTime {

    private final long epochMillis;
    private final long elapsedRealtime;
    private final long uptimeMillis;

    StartupTimeData(long epochMillis, long elapsedRealtime, long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    @Override
    public long getEpochMillis() {
        return epochMillis;
    }

    @Override
    public long getUptimeMillis() {
        return uptimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the getters rather than fields, so any StartupTime subtype with the
        // same three values counts as equal.
        if (o instanceof StartupTime) {
            StartupTime that = (StartupTime) o;
            return (this.epochMillis == that.getEpochMillis())
                    && (this.elapsedRealtime == that.getElapsedRealtime())
                    && (this.uptimeMillis == that.getUptimeMillis());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its high and low halves, then mixed in with xor
        // and multiply steps by 1000003. For example, epochMillis 1 folds to 1, and 1 ^ 1000003
        // gives 1000002 before the first multiply.
        long h$ = this.epochMillis;
        int h = (int) (h$ ^ (h$ >>> 32));
        h ^= 1000003;
        h *= 1000003;
        h$ = this.elapsedRealtime;
        h ^= (int) (h$ ^ (h$ >>> 32));
        h *= 1000003;
        h$ = this.uptimeMillis;
        h ^= (int) (h$ ^ (h$ >>> 32));
        return h;
    }

    @Override
    public String toString() {
        return "StartupTime{epochMillis=" + this.epochMillis
                + ", elapsedRealtime=" + this.elapsedRealtime
                + ", uptimeMillis=" + this.uptimeMillis + "}";
    }
}
