/*
 * A single static reentrant lock that serializes Bible module sync; acquire waits and can be
 * interrupted, and tryAcquire returns at once.
 */
package com.ixvitor.bible.bible.sync;

import java.util.concurrent.locks.ReentrantLock;

/** Process-wide reentrant lock used to serialize Bible module synchronization work. */
public final class BibleModuleSyncLock {
    private static final ReentrantLock LOCK = new ReentrantLock();

    private BibleModuleSyncLock() {
    }

    public static void acquire() throws InterruptedException {
        LOCK.lockInterruptibly();
    }

    public static boolean tryAcquire() {
        return LOCK.tryLock();
    }

    /**
     * Does nothing on a thread that does not hold the lock, so a release after a failed tryAcquire
     * does not throw.
     */
    public static void release() {
        if (LOCK.isHeldByCurrentThread()) LOCK.unlock();
    }
}
