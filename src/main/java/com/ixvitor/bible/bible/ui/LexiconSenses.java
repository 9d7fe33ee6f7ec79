/*
 * Turns a dictionary entry into an ordered list of distinct short meanings. from tries each source
 * in turn and returns as soon as one yields anything. Every source passes through add, which
 * splits the text on list items, paragraphs, numbering and semicolons and strips leading markers.
 * For every source except the body fallback, add also breaks short comma lists into separate
 * glosses. Labels and headings go through key, and that normalized form is compared against the
 * word lists in isSense, isOtherSection and isMetadata.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts short user-facing dictionary senses without treating Greek, Hebrew,
 * or transliteration display elements as definitions. Sense rows are tried
 * first, then sense headings, then p.n paragraphs, then the remaining body.
 */
final class LexiconSenses {
    /**
     * A private-use character marks block boundaries inside the text until the text is split on
     * it.
     */
    private static final String BREAK = "\uE000";
    private static final Pattern ROW = Pattern.compile("(?is)<tr\\b[^>]*>(.*?)</tr>");
    private static final Pattern CELL = Pattern.compile("(?is)<t[hd]\\b[^>]*>(.*?)</t[hd]>");
    private static final Pattern HEADING = Pattern.compile(
            "(?is)<(h[1-6]|b|strong)\\b[^>]*>(.*?)</\\1>");
    private static final Pattern PARAGRAPH = Pattern.compile(
            "(?is)<p\\b([^>]*)>(.*?)</p>");
    /**
     * Matches a class attribute holding the token n, whether double-quoted, single-quoted or bare.
     */
    private static final Pattern BODY_CLASS = Pattern.compile(
            "(?is)\\bclass\\s*=\\s*(?:\"[^\"]*\\bn\\b[^\"]*\"|'[^']*\\bn\\b[^']*'|n(?=\\s|$))");

    static List<String> from(DictionaryEntry entry) {
        if (entry == null) return Collections.emptyList();
        String html = entry.getDefinitionHtml();
        // The LinkedHashSet drops repeated senses and keeps first-seen order.
        LinkedHashSet<String> senses = new LinkedHashSet<>();
        Matcher rows = ROW.matcher(html);
        while (rows.find()) {
            Matcher cell = CELL.matcher(rows.group(1));
            // Only rows whose first cell is a sense label count, and every later cell in such a
            // row is a sense.
            if (!cell.find() || !isSense(key(cell.group(1)))) continue;
            while (cell.find()) add(senses, cell.group(1), true);
        }
        if (!senses.isEmpty()) return new ArrayList<>(senses);

        Matcher headings = HEADING.matcher(html);
        int start = -1;
        while (headings.find()) {
            String key = key(headings.group(2));
            // A sense heading opens a section that runs to the next sense heading, other-section
            // heading or h1 to h6 heading; a b or strong element with unrelated text does not end
            // it. When the boundary is not a sense heading, start becomes -1 and the text up to
            // the next sense heading is ignored.
            if (isSense(key) || isOtherSection(key) || headings.group(1).startsWith("h")) {
                if (start >= 0) add(senses, html.substring(start, headings.start()), true);
                start = isSense(key) ? headings.end() : -1;
            }
        }
        // A section still open at the end runs to the end of the HTML.
        if (start >= 0) add(senses, html.substring(start), true);
        if (!senses.isEmpty()) return new ArrayList<>(senses);

        Matcher paragraphs = PARAGRAPH.matcher(html);
        while (paragraphs.find()) {
            // Only class "n" paragraphs without divl, divr or cnt elements count as senses.
            if (BODY_CLASS.matcher(paragraphs.group(1)).find()
                    && !Pattern.compile("(?is)<(?:divl|divr|cnt)\\b")
                    .matcher(paragraphs.group(2)).find())
                add(senses, paragraphs.group(2), true);
        }
        if (!senses.isEmpty()) return new ArrayList<>(senses);

        StringBuffer withoutMetadata = new StringBuffer();
        Matcher rowsForFallback = ROW.matcher(html);
        while (rowsForFallback.find()) {
            Matcher cell = CELL.matcher(rowsForFallback.group(1));
            String key = cell.find() ? key(cell.group(1)) : "";
            // Metadata rows are removed; other rows, and anything outside rows, are kept.
            String replacement = isMetadata(key) ? "" : rowsForFallback.group();
            rowsForFallback.appendReplacement(withoutMetadata, Matcher.quoteReplacement(replacement));
        }
        rowsForFallback.appendTail(withoutMetadata);
        String fallback = withoutMetadata.toString();
        // Word display elements and cnt elements are dropped together with their content.
        fallback = fallback.replaceAll("(?is)<(el|he|grk|trl|cnt)\\b[^>]*>.*?</\\1>", "");
        // A titled section such as Etymology or References is removed up to the next h1 to h6
        // heading or the end.
        fallback = fallback.replaceAll("(?is)<(h[1-6]|b|strong)\\b[^>]*>\\s*"
                + "(?:Étymologie|Etymology|Origine|Origin|Références|References|Occurrences|Morphologie|Morphology)"
                + "\\s*:?</\\1>.*?(?=<h[1-6]\\b|$)", "");
        // Commas are not split here, so free body text stays in whole pieces.
        add(senses, fallback, false);
        // Fall back to the short definition when the body yielded nothing.
        if (senses.isEmpty()) add(senses, entry.getShortDefinition(), true);
        return new ArrayList<>(senses);
    }

    private static boolean isSense(String key) {
        // Accepts a bare label or one followed by a number, roman numeral or single letter, such
        // as "sens 2", "meaning iv" or "definition a".
        return key.matches("(?:sens|definition|definitions|signification|significations|meaning|meanings)"
                + "(?:\\s*(?:[0-9]+|[ivxlcdm]+)|\\s+[a-z])?");
    }

    private static boolean isOtherSection(String key) {
        return key.matches("etymologie|etymology|origine|origin|references|occurrences|morphologie"
                + "|morphology|prononciation|pronunciation|translitteration|transliteration"
                + "|grammaire|grammar|traduction litterale|literal translation"
                + "|exemples?|examples?|notes?|usage");
    }

    private static boolean isMetadata(String key) {
        return isOtherSection(key)
                || key.matches("mot original|original word|lemma|lexeme|phonetique|phonetic"
                + "|categorie lexicale|category|part of speech|grammatical category|genre|gender"
                + "|nombre|number|grammatical number|langue|language|numero strong|strong number"
                + "|classe|class|twot/tdnt|mots lies|related words")
                || key.startsWith("traductions dans ") || key.startsWith("translations in ")
                || key.contains("occurr") || key.contains("occuren")
                || key.equals("frequence") || key.equals("frequency");
    }

    /**
     * A trailing ASCII or full-width colon is dropped, so a label gives the same key with or
     * without it.
     */
    private static String key(String html) {
        return SearchTextProjection.normalize(SearchTextProjection.htmlVisibleText(html))
                .replaceAll("[:：]$", "").trim();
    }

    private static void add(Set<String> senses, String html, boolean splitShortGlosses) {
        if (html == null) return;
        // Mark block boundaries with a private-use character before the markup is stripped.
        String text = html.replaceAll("(?is)<(?:li|p|div|br|dt|dd)\\b[^>]*>", "\n" + BREAK);
        text = SearchTextProjection.htmlVisibleText(text);
        // A number followed by "." or ")" at line start or after whitespace gets a break before
        // it, so inline numbering splits too. For example, "1. to give; to grant 2. gift" splits
        // into "1. to give", "to grant " and "2. gift", and the marker strip below leaves "to
        // give", "to grant" and "gift".
        text = text.replaceAll("(?m)(?<!\\S)([0-9]+[.)])\\s+", BREAK + "$1 ");
        for (String sense : text.split(
                "(?:\\s*;\\s*|" + BREAK + "|\\n\\s*(?:•|[0-9]+[.)])\\s*)")) {
            // Leading bullets, numbers, single letters and roman numerals followed by "." or ")"
            // are removed, and pieces left empty are dropped.
            sense = sense.replaceFirst("^\\s*(?:•|[0-9]+[.)]|[a-zA-Z][.)]|[ivxlcdmIVXLCDM]+[.)])\\s*", "").trim();
            if (!sense.isEmpty()) {
                if (splitShortGlosses) senses.addAll(shortCommaGlosses(sense));
                else senses.add(sense);
            }
        }
    }

    /**
     * Splits "give, grant, bestow" into three glosses. The sense stays whole when it has sentence
     * punctuation, brackets or quotes, an empty piece such as one after a trailing comma, or any
     * piece longer than four words.
     */
    private static List<String> shortCommaGlosses(String sense) {
        if (sense.indexOf(',') < 0 || sense.matches("(?s).*[.!?;:()\\[\\]«»\"].*"))
            return Collections.singletonList(sense);
        List<String> parts = new ArrayList<>();
        for (String part : sense.split(",", -1)) {
            part = part.trim();
            if (part.isEmpty() || part.split("\\s+").length > 4)
                return Collections.singletonList(sense);
            parts.add(part);
        }
        return parts;
    }
}
