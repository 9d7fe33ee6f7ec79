/*
 * Decides which verse collections are shown and groups labels that differ only in accents, case or
 * spacing. groupKey is the shared normalisation, and compact strips it further to letters and
 * digits for matching. visibleCollection ties a collection to an active installed module by ID, by
 * abbreviation, file stem or metadata title, with a special "goldenverses" reference for
 * collections whose cleaned name or source file denotes golden verses.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.model.ModuleDescriptor;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

final class ThemeCatalogPolicy {
    private ThemeCatalogPolicy() {
    }

    /**
     * Decomposes to NFD and drops combining marks before lowercasing, so "  Épître  aux Romains"
     * becomes "epitre aux romains"; null becomes "".
     */
    static String groupKey(String label) {
        return Normalizer.normalize(label == null ? "" : label, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Group keys and the values within each group keep first-seen input order.
     */
    static <T> LinkedHashMap<String, List<T>> groups(
            List<T> values, Function<T, String> labelOf) {
        LinkedHashMap<String, List<T>> result = new LinkedHashMap<>();
        for (T value : values) {
            String label = labelOf.apply(value);
            result.computeIfAbsent(groupKey(label), ignored -> new ArrayList<>()).add(value);
        }
        return result;
    }

    static boolean visibleCollection(
            JSONObject collection, List<ModuleDescriptor> installedModules) {
        if (collection == null) return false;
        String moduleId = collection.optString("moduleId", "").trim();
        String moduleAbbreviation = collection.optString("moduleAbbreviation", "").trim();
        String name = collection.optString("name", "");
        boolean goldenVerses = isGolden(name) || isGolden(stem(
                collection.optString("sourcePath", "")));
        // A collection tied to no module and not recognised as golden verses is always visible.
        if (moduleId.isEmpty() && moduleAbbreviation.isEmpty() && !goldenVerses) return true;
        for (ModuleDescriptor module : installedModules) {
            if (!module.isActive()) continue;
            // When a module ID is given, only an exact ID match against an active module counts;
            // abbreviation and metadata are not consulted.
            if (!moduleId.isEmpty()) {
                if (moduleId.equals(module.getId())) return true;
                continue;
            }
            // Golden-verse collections without an abbreviation are matched by the fixed reference
            // "goldenverses" instead.
            String reference = goldenVerses && moduleAbbreviation.isEmpty()
                    ? "goldenverses"
                    : compact(moduleAbbreviation);
            if (reference.equals(compact(module.getAbbreviation()))
                    || reference.equals(compact(stem(module.getOriginalFilename())))) {
                return true;
            }
            Map<String, ?> metadata = module.getMetadata();
            // Metadata name, title and description are tried in turn; a missing value compacts to
            // "" and matches no non-empty reference.
            for (String key : new String[]{"name", "title", "description"}) {
                String title = compact((String) metadata.get(key));
                if (reference.equals(title)
                        || (goldenVerses && moduleAbbreviation.isEmpty()
                        && title.startsWith("goldenverses"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name goes through the same cleanup used for display, then a trailing parenthesised
     * suffix is removed, so "Golden Verses (2)" compacts to "goldenverses".
     */
    private static boolean isGolden(String label) {
        return "goldenverses".equals(compact(ThemeNamePresentation.collection(label)
                .replaceAll("\\s*\\([^)]*\\)\\s*$", "")));
    }

    /**
     * Keeps only letters and digits of the group key, so "K.J.V." and "kjv" compare equal.
     */
    private static String compact(String value) {
        return groupKey(value).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Takes the last path segment across either slash style and strips any run of known extensions
     * at the end, so "mods\\KJV.bible.zip" gives "KJV".
     */
    private static String stem(String path) {
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return normalized.substring(slash + 1)
                .replaceFirst("(?i)(?:\\.(?:sqlite3|readingplans|devotions|bible|mbb|json|zip))+$", "");
    }
}
