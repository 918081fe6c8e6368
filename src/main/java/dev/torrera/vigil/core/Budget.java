package dev.torrera.vigil.core;

/** Bookkeeping for the per-tick time budget. */
public class Budget {
    private long spentNanos;
    private long limitNanos = 1_000_000L;
    private long shedCalls; // incremented on every available() call made after the budget ran out
    private long totalTicks;

    /** Resets the spent time and sets the limit for a new tick. */
    public void beginTick(long limitMicros) {
        this.spentNanos = 0L;
        // A negative limit is clamped to zero, which available() treats as unlimited; 500 µs
        // becomes 500000 ns.
        this.limitNanos = Math.max(0L, limitMicros) * 1000L;
        totalTicks++;
    }

    /** Add nanoseconds spent on a check. */
    public void spend(long nanos) {
        spentNanos += nanos;
    }

    /** True while the tick still has budget left; a limit of zero means unlimited. */
    public boolean available() {
        if (limitNanos <= 0L) return true;
        boolean ok = spentNanos < limitNanos;
        if (!ok) shedCalls++;
        return ok;
    }

    public double spentMicros() {
        return spentNanos / 1000.0;
    }

    /**
     * shedCalls counts refused calls rather than ticks, so this ratio can exceed 1.0 when several
     * checks are refused in one tick.
     */
    public double shedRatio() {
        return totalTicks == 0 ? 0.0 : (double) shedCalls / totalTicks;
    }
}
