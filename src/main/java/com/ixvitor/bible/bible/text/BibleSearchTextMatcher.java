/*
 * Matches a search query against Bible verse text under user options: accent and case folding,
 * quote and dash folding, whole-word matching, terms in order or in any order, and matches
 * spanning several verses within a gap. The query and each verse go through the same normalize
 * step and the query is split on whitespace into terms. findMatchSpans then finds verse ranges
 * that hold every term. For style-only searches, each verse is first reduced to the segments
 * carrying the selected style. highlightRanges maps matches found in normalized text back to
 * character offsets in the original verse.
 */
package com.ixvitor.bible.bible.text;

import com.ixvitor.bible.bible.model.BibleSearchOptions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BibleSearchTextMatcher {
    private BibleSearchTextMatcher() { }

    /**
     * Both indexes are inclusive positions in the verse list passed to findMatchSpans; a
     * single-verse match has start equal to end.
     */
    public static final class MatchSpan {
        private final int startVerseIndex;
        private final int endVerseIndex;

        private MatchSpan(int startVerseIndex, int endVerseIndex) {
            this.startVerseIndex = startVerseIndex;
            this.endVerseIndex = endVerseIndex;
        }

        public int getStartVerseIndex() { return startVerseIndex; }
        public int getEndVerseIndex() { return endVerseIndex; }
    }

    /**
     * With only one verse, any verse-gap setting has no effect; the verse must contain every term
     * itself.
     */
    public static boolean matches(String query, String verseText, List<VerseMarkup.Segment> segments, BibleSearchOptions options) {
        return !findMatchSpans(query, Collections.singletonList(verseText),
                Collections.singletonList(segments), options).isEmpty();
    }

    /**
     * Works on the full verse text and returns one half-open [start, end) range per term
     * occurrence; ranges from different terms may overlap.
     */
    public static List<int[]> highlightRanges(String query, String verseText, BibleSearchOptions options) {
        boolean ignoreAccents = options.isIgnoreAccentsAndSimilarCharacters();
        boolean caseSensitive = options.isCaseSensitive();
        boolean distinguishQuotes = options.isDistinguishQuoteAndDashTypes();
        String normalizedVerse = normalize(verseText, ignoreAccents, caseSensitive, distinguishQuotes);
        ArrayList<Integer> starts = new ArrayList<>();
        ArrayList<Integer> ends = new ArrayList<>();
        // Builds a map from each normalized char to the source code point that produced it. If "é"
        // normalizes to "e", it gives one entry covering its source char. A code point that
        // expands to two chars under NFKD gives two entries that point to the same source range.
        for (int i = 0; i < verseText.length();) {
            int next = i + Character.charCount(verseText.codePointAt(i));
            int normalizedLength = normalize(verseText.substring(i, next), ignoreAccents, caseSensitive, distinguishQuotes).length();
            // A code point that normalizes to nothing, such as a lone combining mark, widens the
            // previous entry so highlights include it; at the very start it is simply skipped.
            if (normalizedLength == 0 && !ends.isEmpty()) {
                ends.set(ends.size() - 1, next);
            }
            for (int n = 0; n < normalizedLength; n++) {
                starts.add(i);
                ends.add(next);
            }
            i = next;
        }
        String normalizedQuery = normalize(query, ignoreAccents, caseSensitive, distinguishQuotes).trim();
        ArrayList<int[]> ranges = new ArrayList<>();
        for (String term : splitTerms(normalizedQuery)) {
            for (Integer position : termPositions(normalizedVerse, term, options.isWholeWords())) {
                int start = position;
                int end = start + term.length();
                // Skips any match whose normalized offsets fall outside the map built above.
                if (start >= starts.size() || end <= 0 || end > ends.size()) continue;
                // Example: for the verse "Dieu" and the term "ie", the position is 1 and the end
                // is 3, giving starts[1]=1 and ends[2]=3, so the range is [1,3).
                ranges.add(new int[]{starts.get(start), ends.get(end - 1)});
            }
        }
        return ranges;
    }

    public static List<MatchSpan> findMatchSpans(String query,
            List<String> verseTexts,
            List<List<VerseMarkup.Segment>> styleSegmentsByVerse,
            BibleSearchOptions options) {
        // A null or blank query, no verses, or no options gives no spans.
        if (query == null || query.trim().isEmpty()
                || verseTexts == null || verseTexts.isEmpty()
                || options == null) return Collections.emptyList();
        boolean styleOnly = options.isJesusWordsOnly() || options.isTranslatorInsertionsOnly();
        boolean ignoreAccents = options.isIgnoreAccentsAndSimilarCharacters();
        boolean distinguishQuotes = options.isDistinguishQuoteAndDashTypes();
        ArrayList<String> searchableVerses = new ArrayList<>(verseTexts.size());
        for (int verse = 0; verse < verseTexts.size(); verse++) {
            String source = verseTexts.get(verse) == null ? "" : verseTexts.get(verse);
            List<VerseMarkup.Segment> styles = styleSegmentsByVerse != null && verse < styleSegmentsByVerse.size()
                    ? styleSegmentsByVerse.get(verse) : null;
            // In style-only mode the plain verse text is replaced entirely, so a verse with no
            // styles or no selected segments becomes "" and never matches.
            if (styleOnly) source = styledText(styles, options);
            searchableVerses.add(normalize(source, ignoreAccents, options.isCaseSensitive(), distinguishQuotes));
        }
        List<String> terms = splitTerms(normalize(query, ignoreAccents, options.isCaseSensitive(),
                distinguishQuotes).trim());
        // The query was non-blank before normalization, but dropping combining marks can leave no
        // terms.
        if (terms.isEmpty()) return Collections.emptyList();
        // Indexed as positions[term][verse], listing every start offset of that term in that
        // verse's normalized text.
        ArrayList<List<List<Integer>>> positions = new ArrayList<>(terms.size());
        for (String term : terms) {
            ArrayList<List<Integer>> byVerse = new ArrayList<>(searchableVerses.size());
            for (String verse : searchableVerses) {
                byVerse.add(termPositions(verse, term, options.isWholeWords()));
            }
            positions.add(byVerse);
        }
        LinkedHashMap<String, MatchSpan> spans = new LinkedHashMap<>();
        // A gap of 0 keeps all terms in one verse. A gap g lets the next term appear up to g+1
        // verses after the previous one, skipping g verses: with g=1, terms in verses 3 and 5
        // match.
        int maximumVerseGap = options.getMaxVerseGap() == 0 ? 0 : options.getMaxVerseGap() + 1;
        // For each occurrence of the first term, every later term is taken at its earliest
        // position after the previous term, first in the same verse and then in following verses
        // within the gap.
        if (options.isWordsInOrder()) {
            for (int start = 0; start < searchableVerses.size(); start++) {
                for (Integer first : positions.get(0).get(start)) {
                    int lastVerse = start;
                    int after = first + terms.get(0).length();
                    boolean complete = true;
                    for (int term = 1; term < terms.size(); term++) {
                        boolean found = false;
                        int lastAllowed = Math.min(searchableVerses.size() - 1, lastVerse + maximumVerseGap);
                        for (int verse = lastVerse; verse <= lastAllowed; verse++) {
                            // In the same verse the search starts after the previous term ends, so
                            // terms cannot overlap; in later verses it starts at 0.
                            int searchStart = verse == lastVerse ? after : 0;
                            int match = findTerm(searchableVerses.get(verse), terms.get(term),
                                    searchStart, options.isWholeWords());
                            if (match >= 0) {
                                lastVerse = verse;
                                after = match + terms.get(term).length();
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) addSpan(spans, start, lastVerse);
                }
            }
        } else {
            for (int start = 0; start < searchableVerses.size(); start++) {
                // A span may only start at a verse that contains at least one term.
                if (!containsAny(positions, start)) continue;
                boolean[] matched = new boolean[terms.size()];
                int found = markTermsAtVerse(positions, start, matched);
                if (found == terms.size()) {
                    addSpan(spans, start, start);
                    continue;
                }
                // The gap is measured from the last verse that added a new term.
                int lastVerse = start;
                for (int verse = start + 1; verse < searchableVerses.size(); verse++) {
                    if (!containsAny(positions, verse)) continue;
                    // The gap check runs only on verses that contain a term; verses without terms
                    // are skipped, but they still count in the index difference.
                    if (verse - lastVerse > maximumVerseGap) break;
                    int addition = markTermsAtVerse(positions, verse, matched);
                    found += addition;
                    if (addition > 0) lastVerse = verse;
                    if (found == terms.size()) {
                        // The span ends at the first verse that completes the term set; later
                        // verses are not considered for this start.
                        addSpan(spans, start, verse);
                        break;
                    }
                }
            }
        }
        // LinkedHashMap keeps discovery order, which is ascending by start verse.
        return Collections.unmodifiableList(new ArrayList<>(spans.values()));
    }

    private static boolean containsAny(List<List<List<Integer>>> positions, int verse) {
        for (List<List<Integer>> termPositions : positions)
            if (!termPositions.get(verse).isEmpty()) return true;
        return false;
    }

    /**
     * Returns how many terms this verse newly supplies and marks them, so a term found in several
     * verses is counted only once.
     */
    private static int markTermsAtVerse(List<List<List<Integer>>> positions,
            int verse,
            boolean[] matched) {
        int added = 0;
        for (int term = 0; term < positions.size(); term++) {
            if (matched[term] || positions.get(term).get(verse).isEmpty()) continue;
            matched[term] = true;
            added++;
        }
        return added;
    }

    /**
     * Collects overlapping occurrences by stepping one code point past each hit: the term "aa" in
     * "aaa" gives 0 and 1.
     */
    private static List<Integer> termPositions(String source, String term, boolean wholeWords) {
        if (term.isEmpty()) return Collections.emptyList();
        ArrayList<Integer> result = new ArrayList<>();
        int from = 0;
        while (from <= source.length() - term.length()) {
            int position = findTerm(source, term, from, wholeWords);
            if (position < 0) break;
            result.add(position);
            from = position + Math.max(1, Character.charCount(source.codePointAt(position)));
        }
        return result;
    }

    /**
     * The key "start:end" removes duplicates from different first-term occurrences, and the first
     * span for that key is kept.
     */
    private static void addSpan(Map<String, MatchSpan> spans, int start, int end) {
        spans.putIfAbsent(start + ":" + end, new MatchSpan(start, end));
    }

    /**
     * Joins selected segments and puts a space wherever unselected text was skipped, so words do
     * not run together. "Jesus" (selected), "said" (not) and "Come" (selected) give "Jesus Come".
     * Adjacent selected segments are joined as they are.
     */
    private static String styledText(List<VerseMarkup.Segment> segments, BibleSearchOptions options) {
        if (segments == null || segments.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        boolean pendingSpace = false;
        for (VerseMarkup.Segment segment : segments) {
            if (segment == null || !matchesSelectedStyle(segment.getStyles(), options)) {
                // Set only when text already exists, so the result never begins with an added
                // space.
                pendingSpace = result.length() > 0;
                continue;
            }
            if (pendingSpace && !Character.isWhitespace(result.charAt(result.length() - 1))) {
                result.append(' ');
            }
            result.append(segment.getText());
            pendingSpace = false;
        }
        return result.toString();
    }

    private static boolean matchesSelectedStyle(Set<VerseMarkup.Style> styles, BibleSearchOptions options) {
        return (options.isJesusWordsOnly() && styles.contains(VerseMarkup.Style.JESUS_WORDS))
                || (options.isTranslatorInsertionsOnly() && styles.contains(VerseMarkup.Style.INSERTED));
    }

    /**
     * Splits on runs of any whitespace and never produces empty terms.
     */
    private static List<String> splitTerms(String query) {
        ArrayList<String> result = new ArrayList<>();
        int index = 0;
        while (index < query.length()) {
            while (index < query.length() && Character.isWhitespace(query.charAt(index))) index++;
            if (index >= query.length()) break;
            int start = index;
            while (index < query.length() && !Character.isWhitespace(query.charAt(index))) index++;
            result.add(query.substring(start, index));
        }
        return result;
    }

    /**
     * In whole-word mode, an occurrence that fails the boundary test is passed over and the search
     * resumes one code point later.
     */
    private static int findTerm(String source, String term, int from, boolean wholeWords) {
        if (term.isEmpty()) return -1;
        int searchFrom = Math.max(0, from);
        while (searchFrom <= source.length() - term.length()) {
            int position = source.indexOf(term, searchFrom);
            if (position < 0) return -1;
            int end = position + term.length();
            if (!wholeWords || hasWholeWordBoundaries(source, position, end, term))
                return position;
            searchFrom = position + Math.max(1, Character.charCount(source.codePointAt(position)));
        }
        return -1;
    }

    /**
     * Each side is checked only if the term itself starts or ends with a word character. "dieu" is
     * rejected inside "dieux", but "l'" matches at the start of "l'homme" because the apostrophe
     * is not a word character.
     */
    private static boolean hasWholeWordBoundaries(String source, int start, int end, String term) {
        int firstCodePoint = term.codePointAt(0);
        int lastCodePoint = term.codePointBefore(term.length());
        if (isWordCodePoint(firstCodePoint) && start > 0 && isWordCodePoint(source.codePointBefore(start)))
            return false;
        return !isWordCodePoint(lastCodePoint) || end >= source.length()
                || !isWordCodePoint(source.codePointAt(end));
    }

    /**
     * Letters, digits, combining marks and connector punctuation such as '_' count as word
     * characters.
     */
    private static boolean isWordCodePoint(int codePoint) {
        int type = Character.getType(codePoint);
        return Character.isLetterOrDigit(codePoint) || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK
                || type == Character.CONNECTOR_PUNCTUATION;
    }

    /**
     * Works in four steps: decompose (NFKD, which also folds compatibility forms, unless quote
     * types are distinguished), lowercase with the ROOT locale, drop marks, then fold quotes and
     * dashes. "É" becomes "E" plus a mark, then "e" plus a mark, then "e".
     */
    private static String normalize(String value, boolean ignoreAccents, boolean caseSensitive, boolean distinguishQuotes) {
        String result = value;
        if (ignoreAccents) {
            result = Normalizer.normalize(result, distinguishQuotes
                    ? Normalizer.Form.NFD : Normalizer.Form.NFKD);
        }
        if (!caseSensitive) result = result.toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(result.length());
        for (int index = 0; index < result.length();) {
            int codePoint = result.codePointAt(index);
            index += Character.charCount(codePoint);
            // Combining marks are dropped when accents are ignored.
            if (ignoreAccents && (Character.getType(codePoint) == Character.NON_SPACING_MARK
                    || Character.getType(codePoint) == Character.ENCLOSING_MARK
                    || Character.getType(codePoint) == Character.COMBINING_SPACING_MARK)) continue;
            // Quote and dash folding applies even when accents are kept.
            if (!distinguishQuotes) codePoint = canonicalQuoteOrDash(codePoint);
            normalized.appendCodePoint(codePoint);
        }
        return normalized.toString();
    }

    /**
     * Each listed code point folds to the ASCII character its case group returns, and all others
     * are unchanged. Every code point maps to exactly one char, so folding never changes length.
     */
    private static int canonicalQuoteOrDash(int codePoint) {
        switch (codePoint) {
            case 0x2018:
            case 0x2019:
            case 0x201A:
            case 0x201B:
            case 0x2032:
            case 0xFF07:
                return '\'';
            case 0x201C:
            case 0x201D:
            case 0x201E:
            case 0x201F:
            case 0x2033:
            case 0xFF02:
                return '"';
            case 0x2010:
            case 0x2011:
            case 0x2012:
            case 0x2013:
            case 0x2014:
            case 0x2015:
            case 0xFE58:
            case 0xFE63:
            case 0xFF0D:
            case 0xFE31:
            case 0xFE32:
            case 0x2E17:
            case 0x2E1A:
            case 0x2E3A:
            case 0x2E3B:
            case 0x058A:
            case 0x1400:
            case 0x1806:
            case 0x2E40:
            case 0x301C:
            case 0x3030:
            case 0x30A0:
                return '-';
            default:
                return codePoint;
        }
    }
}
