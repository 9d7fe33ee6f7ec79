/*
 * Starts eight threads together, three rounds in a row, each building its own SqliteModuleCatalog
 * and listing modules right after the library database was deleted, so every thread hits a first
 * open at the same moment. Any throwable from a thread is collected, and the test requires that
 * none were.
 */
package com.ixvitor.bible.bible.data;

import static org.junit.Assert.assertEquals;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

@RunWith(AppRunner.class)
public class LibraryDatabaseTest {
    /** Stores open their own helpers: first opens at once must create the schema only once. */
    @Test
    public void simultaneousFirstOpensCreateTheLibraryOnce() throws Exception {
        BibleActivity activity = AppDriver.start();
        List<Throwable> errors = new ArrayList<>();
        for (int round = 0; round < 3; round++) {
            // Deleting the database at the start of each round makes every round another first
            // open that has to create the schema.
            activity.deleteDatabase(LibraryDatabase.NAME);
            // The barrier size equals the thread count: all eight wait until the last one arrives
            // and are then released together.
            CyclicBarrier barrier = new CyclicBarrier(8);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Thread thread = new Thread(() -> {
                    try {
                        barrier.await();
                        new SqliteModuleCatalog(activity).list();
                    } catch (Throwable error) {
                        // errors is a plain ArrayList shared by the eight threads, so each add is
                        // done under its lock.
                        synchronized (errors) { errors.add(error); }
                    }
                });
                thread.start();
                threads.add(thread);
            }
            // Joining all threads before the next round keeps the next deletion from racing with
            // opens that are still running.
            for (Thread thread : threads) thread.join();
        }
        // Comparing against an empty list, rather than asserting isEmpty, prints the collected
        // throwables when the test fails.
        assertEquals(new ArrayList<Throwable>(), errors);
    }
}
