/*
 * Finds the first Strong dictionary that defines a given Strong number and returns that dictionary
 * together with its entry. Candidate modules come in the service's default order for the STRONG
 * role, with an optional preferred dictionary moved to the front. Results, including misses, are
 * stored in a cache map that the caller can pass in. The convenience overload uses a new map on
 * each call, so it never reuses earlier results.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.text.StrongLexiconKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StrongLexiconLookup {
    /**
     * Pairs the dictionary module that answered with the entry it returned.
     */
    static final class Match {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        Match(ModuleDescriptor dictionary, DictionaryEntry entry) {
            this.dictionary = dictionary;
            this.entry = entry;
        }
    }

    private StrongLexiconLookup() {
    }

    static Match find(BibleServices services,
                      List<ModuleDescriptor> modules,
                      String strong,
                      String preferredDictionaryId) throws IOException {
        return find(services, modules, strong, preferredDictionaryId, new HashMap<>());
    }

    static Match find(BibleServices services,
                      List<ModuleDescriptor> modules,
                      String strong,
                      String preferredDictionaryId,
                      Map<String, Match> cache) throws IOException {
        // Resolve the normalized Strong number once, then query Strong dictionaries
        // in a stable order and stop at the first definition found.
        String canonicalStrong = StrongLexiconKey.canonical(strong);
        // An input with no canonical form, such as a blank string, returns null without querying
        // any module.
        if (canonicalStrong.isEmpty()) return null;
        List<ModuleDescriptor> orderedModules = new ArrayList<>();
        ModuleDescriptor preferred = null;
        for (ModuleDescriptor module : services.orderDefaultModules(modules, LanguageModuleDefaults.Role.STRONG)) {
            // A preferred id that matches none of the ordered modules has no effect on the order.
            if (preferredDictionaryId != null && preferredDictionaryId.equals(module.getId())) {
                // A selected dictionary is consulted first, but it is never the only one.
                preferred = module;
            } else {
                orderedModules.add(module);
            }
        }
        if (preferred != null) orderedModules.add(0, preferred);
        // The key ties the result to the exact module order: with modules a then b it is the
        // canonical number, "/", then "a,b,". Reordering the modules therefore misses the cache.
        StringBuilder cacheKey = new StringBuilder(canonicalStrong).append('/');
        for (ModuleDescriptor module : orderedModules) cacheKey.append(module.getId()).append(',');
        String key = cacheKey.toString();
        // containsKey is used so that a cached null, meaning a known miss, is returned without
        // querying again.
        if (cache.containsKey(key)) return cache.get(key);
        IOException lastError = null;
        boolean lookedUp = false;
        for (ModuleDescriptor module : orderedModules) {
            // A previous module may lack the key and the next one may define it.
            try {
                // The lookup passes strong as received, while the canonical form is used only for
                // the empty check and the cache key.
                DictionaryEntry entry = services.dictionaryEntry(module.getId(), strong);
                lookedUp = true;
                if (entry != null) {
                    Match result = new Match(module, entry);
                    cache.put(key, result);
                    return result;
                }
            } catch (IOException error) {
                // Only the first failure is kept, and the loop continues to the remaining modules.
                if (lastError == null) lastError = error;
            }
        }
        // An error is thrown only when every module failed; in that case nothing is cached, so a
        // later call tries again. If at least one module answered without a match, earlier
        // failures are dropped.
        if (!lookedUp && lastError != null) throw lastError;
        // An empty module list also ends here with a cached null.
        cache.put(key, null);
        return null;
    }
}
