/*
 * Picks the Bible module to open. The first of preferred, secondPreferred and saved that names an
 * active Bible module in the list wins, tried in that order with null ids skipped. Otherwise it
 * takes the first active Bible module in the language-default ordering for the display locale's
 * language, or returns null when there is none.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;

import java.util.List;

/** Chooses an active Bible module, preferring the given ids, then the display language defaults. */
final class ReaderModuleChoice {
    static ModuleDescriptor choose(List<ModuleDescriptor> active,
                                   String preferred, String secondPreferred, String saved) {
        for (String id : new String[]{preferred, secondPreferred, saved}) {
            if (id == null) continue;
            for (ModuleDescriptor module : active) {
                // All three conditions must hold, so an id naming an inactive or non-Bible module
                // falls through to the next id.
                if (module.isActive() && module.getType() == ModuleType.BIBLE && id.equals(module.getId())) {
                    return module;
                }
            }
        }
        for (ModuleDescriptor module : LanguageModuleDefaults.ordered(active,
                AppLanguage.displayLocale().getLanguage(), LanguageModuleDefaults.Role.BIBLE)) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE) return module;
        }
        return null;
    }

    private ReaderModuleChoice() {
    }
}
