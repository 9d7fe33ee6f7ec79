/*
 * Forwards user interactions to the application, or to BibleSyncConfig when the app is another
 * type, while internal suppresses those signals for the duration of a block on the current thread.
 * A per-thread depth counter allows nested internal blocks, and other threads keep reporting
 * normally.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.util.Log;

import com.ixvitor.bible.BibleSyncApplication;

import java.io.IOException;

/**
 * Records local user interactions, ignoring those that happen inside internal work on the
 * current thread.
 */
public final class BibleSyncActivitySignals {
    private static final ThreadLocal<Integer> INTERNAL_DEPTH = ThreadLocal.withInitial(() -> 0);

    private BibleSyncActivitySignals() { }

    public static void interaction(Context context) {
        // Any depth above 0 means the call came from inside internal work on this thread, so it is
        // not counted as user activity.
        if (context == null || INTERNAL_DEPTH.get() > 0) return;
        try {
            Context app = context.getApplicationContext();
            if (app instanceof BibleSyncApplication) {
                ((BibleSyncApplication) app).noteUserActivity();
            } else {
                new BibleSyncConfig(context).noteUserActivity();
            }
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Could not record local activity", error);
        }
    }

    @FunctionalInterface
    public interface Work<T> { T run() throws IOException; }

    /**
     * The previous depth is restored rather than decremented, so even after an exception nested
     * calls return the counter to the outer level, for example 2 back to 1.
     */
    public static <T> T internal(Work<T> work) throws IOException {
        int depth = INTERNAL_DEPTH.get();
        INTERNAL_DEPTH.set(depth + 1);
        try {
            return work.run();
        } finally {
            INTERNAL_DEPTH.set(depth);
        }
    }

    public static void internal(Runnable work) {
        int depth = INTERNAL_DEPTH.get();
        INTERNAL_DEPTH.set(depth + 1);
        try {
            work.run();
        } finally {
            INTERNAL_DEPTH.set(depth);
        }
    }
}
