/*
 * Turns raw module language values into short language keys, then into readable labels,
 * abbreviations and sorted groups of items. key() normalizes: it lowercases, maps "any" and "all"
 * to the empty key, and reduces three-letter codes to their two-letter equivalents. label() names
 * a key in a given locale. groups() buckets items by key and sorts the buckets by size, then by
 * label, then by key. keys() applies the same normalization to a list of modules.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.function.Function;

/** Normalizes ISO language codes and groups items by their localized language label. */
final class ModuleLanguageGroups {
    static final class Group<T> {
        final String key;
        final String label;
        final List<T> items = new ArrayList<>();

        Group(String key, Locale locale) {
            this.key = key;
            label = label(key, locale);
        }
        /**
         * Shows the label and item count, for example "French · 4".
         */
        String heading() { return label + " · " + items.size(); }
    }

    static String language(ModuleDescriptor module) {
        return module.getMetadata().get("language");
    }

    static String key(String raw) {
        if (raw == null) return "";
        // Underscores become hyphens before matching, so "pt_BR" is handled as "pt-br".
        String normalized = raw.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("any") || normalized.equals("all")) return "";
        // Only tag-shaped values are reduced to their language subtag; anything else, such as
        // "english", is returned lowercased and unchanged.
        if (normalized.matches("[a-z]{2,3}(-[a-z0-9]{2,8})*")) {
            Locale locale = Locale.forLanguageTag(normalized);
            normalized = locale.getLanguage();
            // A three-letter code is matched against every two-letter ISO language's three-letter
            // form, so "fra" becomes "fr"; with no match it stays three letters.
            if (normalized.length() == 3) {
                for (String iso2 : Locale.getISOLanguages()) {
                    try {
                        if (Locale.forLanguageTag(iso2).getISO3Language()
                                .equals(normalized)) return iso2;
                    } catch (MissingResourceException ignored) {}
                }
            }
        }
        return normalized;
    }

    static String abbreviation(String languageKey) {
        // A null key means no language filter and shows the "all" label; an empty key means an
        // unknown language and shows "?".
        if (languageKey == null) return AppText.get(R.string.module_language_all);
        if (languageKey.isEmpty()) return "?";
        return languageKey.substring(0, Math.min(3, languageKey.length()))
                .toUpperCase(Locale.ROOT);
    }

    static String label(String languageKey) {
        return label(languageKey, AppLanguage.displayLocale());
    }

    static String label(String languageKey, Locale locale) {
        String key = key(languageKey);
        if (key.isEmpty()) return AppText.get(R.string.module_language_unspecified);
        // Only two- or three-letter keys are looked up as locale names; other keys are shown as
        // they are, so "de" in an English locale gives "German".
        String label = key.matches("[a-z]{2,3}")
                ? Locale.forLanguageTag(key).getDisplayLanguage(locale) : key;
        if (label.isEmpty()) label = key;
        // Uppercases the first character using the display locale's rules.
        return label.substring(0, 1).toUpperCase(locale) + label.substring(1);
    }

    static <T> List<Group<T>> groups(List<T> items, Function<T, String> languageFor) {
        Locale locale = AppLanguage.displayLocale();
        Map<String, Group<T>> map = new LinkedHashMap<>();
        for (T item : items) {
            String key = key(languageFor.apply(item));
            // Items are normalized first, so "en", "EN" and "eng" all land in the same group.
            map.computeIfAbsent(key, k -> new Group<>(k, locale)).items.add(item);
        }
        List<Group<T>> groups = new ArrayList<>(map.values());
        Collator collator = Collator.getInstance(locale);
        groups.sort((a, b) -> {
            // Bigger groups come first; equal sizes are ordered by collated label and then by key,
            // so the order never depends on input order.
            int count = Integer.compare(b.items.size(), a.items.size());
            int label = collator.compare(a.label, b.label);
            return count != 0 ? count : label != 0 ? label : a.key.compareTo(b.key);
        });
        return groups;
    }

    static String[] keys(List<ModuleDescriptor> modules) {
        String[] keys = new String[modules.size()];
        // Entry i holds the normalized key of module i, so the array stays parallel to the list.
        for (int i = 0; i < keys.length; i++) keys[i] = key(language(modules.get(i)));
        return keys;
    }

    private ModuleLanguageGroups() {}
}
