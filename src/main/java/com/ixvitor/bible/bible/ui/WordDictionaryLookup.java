/*
 * Gathers dictionary entries for a word from several dictionary modules and ranks them, reading
 * through the Source interface so no Android types are needed. For each dictionary, find fetches
 * the query and the exact topics directly, then fetches listed topics that contain the normalized
 * query as a whole word, keeping one entry per topic. A read failure marks that dictionary
 * unavailable without stopping the search. All matches are then ranked and sorted, and selected
 * picks one of them.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.i18n.AppLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Dictionary lookup for a word, independent of Android framework types. */
final class WordDictionaryLookup {
    interface Source {
        List<String> topics(String dictionaryId, String query)
                throws IOException;

        DictionaryEntry entry(String dictionaryId, String topic)
                throws IOException;
    }

    /**
     * Matches are sorted best first; unavailable counts dictionaries where any read failed, even
     * if some entries were still found there.
     */
    static final class Result {
        final List<StrongLexiconLookup.Match> matches = new ArrayList<>();
        int unavailable;
    }

    static Result find(Source source, List<ModuleDescriptor> dictionaries,
            String query, List<String> exactTopics) {
        Result result = new Result();
        String normalized = SearchTextProjection.normalize(query).trim();
        String appLanguage = AppLanguage.displayLocale().getLanguage();
        // Whole-word pattern: no letter or digit may touch the normalized query on either side, so
        // "love" matches "love of God" but not "beloved"; Pattern.quote keeps regex characters in
        // the query literal.
        Pattern exact = Pattern.compile("(?<![\\p{L}\\p{N}])"
                + Pattern.quote(normalized) + "(?![\\p{L}\\p{N}])");
        for (ModuleDescriptor descriptor : dictionaries) {
            boolean unavailable = false;
            Map<String, DictionaryEntry> entries = new LinkedHashMap<>();
            // The set drops repeated topics and keeps the raw query first.
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            candidates.add(query);
            candidates.addAll(exactTopics);
            for (String topic : candidates) {
                if (topic == null || topic.trim().isEmpty()) continue;
                try {
                    DictionaryEntry entry = source.entry(descriptor.getId(), topic);
                    // Entries are keyed by their own topic, so two candidates that resolve to the
                    // same entry are stored once.
                    if (entry != null) entries.put(entry.getTopic(), entry);
                } catch (IOException ignored) {
                    unavailable = true;
                }
            }
            try {
                for (String candidate : source.topics(descriptor.getId(), query)) {
                    if (!exact.matcher(SearchTextProjection.normalize(candidate)).find()
                            || entries.containsKey(candidate)) continue;
                    try {
                        DictionaryEntry entry = source.entry(descriptor.getId(), candidate);
                        if (entry != null) entries.put(entry.getTopic(), entry);
                    } catch (IOException ignored) {
                        unavailable = true;
                    }
                }
            } catch (IOException ignored) {
                unavailable = true;
            }
            for (DictionaryEntry entry : entries.values()) {
                result.matches.add(new StrongLexiconLookup.Match(descriptor, entry));
            }
            if (unavailable) result.unavailable++;
        }
        // Each match's rank is computed once and looked up by object identity while sorting, so
        // the comparator never normalizes text itself.
        Map<StrongLexiconLookup.Match, int[]> rank = new IdentityHashMap<>();
        for (StrongLexiconLookup.Match match : result.matches) {
            int relationship = relevance(match.entry.getTopic(), normalized, exactTopics);
            int lexicalDistance = relationship == 2
                    ? Math.abs(SearchTextProjection.normalize(match.entry.getTopic())
                    .length() - normalized.length()) : 0;
            int substance = SearchTextProjection.htmlVisibleText(match.entry.getDefinitionHtml()).length();
            boolean otherLanguage = !LanguageModuleDefaults.language(
                    match.dictionary.getMetadata().get("language")).equals(appLanguage);
            rank.put(match, new int[]{relationship, lexicalDistance, substance,
                    otherLanguage ? 1 : 0});
        }
        // Order: relationship (0 exact headword, 1 same Strong key, 2 other); then, for
        // relationship 2 only, the difference in normalized length from the query, so a distance
        // of 3 beats 7; then dictionaries in the app language before others; then longer visible
        // definitions first; then abbreviation ignoring case; then topic.
        result.matches.sort(Comparator.comparingInt((StrongLexiconLookup.Match match) ->
                rank.get(match)[0]).thenComparingInt(match -> rank.get(match)[1])
                .thenComparingInt(match -> rank.get(match)[3])
                .thenComparing(Comparator.comparingInt((StrongLexiconLookup.Match match) ->
                        rank.get(match)[2]).reversed())
                .thenComparing(match -> match.dictionary.getAbbreviation(),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(match -> match.entry.getTopic()));
        return result;
    }

    /**
     * Returns 0 when the normalized topic equals the normalized query, 1 when its canonical Strong
     * key is non-empty and equal to that of any exact topic, and 2 otherwise.
     */
    private static int relevance(String topic, String queryNormalized,
            List<String> exactTopics) {
        String headword = SearchTextProjection.normalize(topic).trim();
        if (headword.equals(queryNormalized)) return 0;
        String semanticKey = StrongLexiconKey.canonical(topic);
        if (!semanticKey.isEmpty()) {
            for (String exactTopic : exactTopics) {
                if (semanticKey.equals(StrongLexiconKey.canonical(exactTopic))) return 1;
            }
        }
        return 2;
    }

    /**
     * Returns the first match from the preferred dictionary, otherwise the overall best match, or
     * null when nothing matched.
     */
    static StrongLexiconLookup.Match selected(Result result, String selectedDictionaryId) {
        if (result == null || result.matches.isEmpty()) return null;
        if (selectedDictionaryId != null) {
            for (StrongLexiconLookup.Match match : result.matches) {
                if (selectedDictionaryId.equals(match.dictionary.getId())) return match;
            }
        }
        return result.matches.get(0);
    }
}
