/*
 * Writes a failure report made of a screen label and an exception, reads it back through a second
 * NavigationFailureLog on the same path, then clears it. The report's subfolder does not exist
 * before the write, so reading it back depends on the write creating it; read returns null both
 * before the write and after clear.
 */
package com.ixvitor.bible.bible.diagnostics;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** The failure report written by the crash handler is read back on the next start, then cleared. */
public class NavigationFailureLogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenReportIsReadBackUntilCleared() throws Exception {
        NavigationFailureLog log = new NavigationFailureLog(
                new File(folder.getRoot(), "bible-diagnostics/navigation-failure.txt"));
        assertNull(log.read());

        log.write("Écran : Notes", new IllegalStateException("boom"));
        // A fresh instance shows that the report lives in the file, not in the first object's
        // memory.
        String report = new NavigationFailureLog(
                new File(folder.getRoot(), "bible-diagnostics/navigation-failure.txt")).read();
        assertTrue(report.startsWith("Écran : Notes"));
        assertTrue(report.contains("IllegalStateException: boom"));

        log.clear();
        assertNull(log.read());
    }
}
