package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the first run installs the bundled Bible and cross-references and indexes them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BibleServicesFirstRunTest {
    @Test
    public void firstRunInstallsAndIndexesBundledModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixvitor.bible.androidx-startup");
        AppText.invalidate();
        BibleServices services = new BibleServices(app);
        assertTrue(services.firstPreparation().blocking());

        long deadline = System.currentTimeMillis() + 60_000;
        FirstRunPreparation.State state = services.firstPreparation().state();
        while (!state.ready && state.error == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            state = services.firstPreparation().state();
        }
        assertNull(state.error);
        assertTrue(state.ready);

        ModuleDescriptor bible = null, references = null;
        for (ModuleDescriptor module : services.catalog().list()) {
            if (module.getType() == ModuleType.BIBLE && "LSG".equals(module.getAbbreviation())) bible = module;
            if (module.getType() == ModuleType.CROSS_REFERENCES
                    && "OBX-Compact".equals(module.getAbbreviation())) references = module;
        }
        assertNotNull(bible);
        assertNotNull(references);
        assertTrue(bible.isActive() && references.isActive());
        assertTrue(new SearchIndexer(new LibraryDatabase(app), services.modules(), services.catalog())
                .isIndexed(bible.getId()));
        assertEquals(18, services.modules().chapter(bible.getId(), 500, 3).size());
        assertEquals(520, services.modules().crossReferences(references.getId(),
                new VerseRef(Numbering.STANDARD, 500, 3, 16)).get(0).getTarget().getStart().getBookNumber());
    }
}
