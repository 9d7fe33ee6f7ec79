package com.ixvitor.bible.bible.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyBibleCatalogRepositoryTest {
    @Test
    public void refreshListsTheRegistryModulesAndCachesThem() throws Exception {
        LocalServices.start();
        Context context = RuntimeEnvironment.getApplication();
        AppLanguage.bind(context);
        MyBibleCatalogRepository repository = new MyBibleCatalogRepository(context);
        MyBibleCatalogRepository.CatalogSnapshot fresh = repository.load(true);
        assertFalse(fresh.isFromCache());
        List<ModuleType> types = new ArrayList<>();
        for (MyBibleCatalogEntry entry : fresh.getEntries()) {
            types.add(entry.getType());
            assertTrue(entry.getDownloadUrls().get(0).startsWith("https://mybible.zone/"));
        }
        assertEquals(5, types.size());
        assertTrue(types.containsAll(List.of(ModuleType.BIBLE, ModuleType.COMMENTARY,
                ModuleType.DICTIONARY, ModuleType.READING_PLAN, ModuleType.DEVOTIONS)));

        MyBibleCatalogRepository.CatalogSnapshot cached = repository.load(false);
        assertTrue(cached.isFromCache());
        assertEquals(5, cached.getEntries().size());
    }
}
