/*
 * Reads a dictionary entry's definition HTML into labeled display fields without changing the
 * entry. The constructor collects table rows into a map keyed by the normalized first cell. Each
 * field then comes from the entry's own getters first and the table rows next; the original word
 * and transliteration can also come from inline el, he, grk or trl elements. The lexical category
 * is replaced by a localized label when a known word class appears in it, and gender can be
 * inferred from that category. sense is the definition body with these metadata rows and leading
 * word elements removed.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.i18n.AppText;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts metadata already present in dictionary HTML. */
final class LexiconEntryMetadata {
    /**
     * Each field holds an empty string when nothing was found.
     */
    final String original;
    final String transliteration;
    final String pronunciation;
    final String category;
    final String gender;
    final String number;
    final String language;
    final String occurrences;
    final String literalTranslation;
    final String sense;

    private static final Pattern ROW = Pattern.compile("(?is)<tr\\b[^>]*>(.*?)</tr>");
    private static final Pattern CELL = Pattern.compile("(?is)<t[hd]\\b[^>]*>(.*?)</t[hd]>");

    LexiconEntryMetadata(DictionaryEntry entry) {
        // A null entry yields empty HTML, so every field ends up empty.
        String html = entry == null ? "" : entry.getDefinitionHtml();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher rows = ROW.matcher(html);
        while (rows.find()) {
            Matcher cells = CELL.matcher(rows.group(1));
            // The first cell is the label, and rows with a single cell add nothing. A later row
            // with the same label replaces the earlier value.
            if (!cells.find()) continue;
            String key = SearchTextProjection.normalize(text(cells.group(1)));
            if (cells.find()) fields.put(key, text(cells.group(1)));
        }

        original = first(entry == null ? null : entry.getLexeme(),
                field(fields, "mot original", "original word", "lemma", "lexeme"),
                tag(html, "el|he|grk"));
        transliteration = first(entry == null ? null : entry.getTransliteration(),
                field(fields, "translitteration", "transliteration"),
                tag(html, "trl").replaceAll("^\\(|\\)$", ""));
        pronunciation = first(entry == null ? null : entry.getPronunciation(),
                field(fields, "phonetique", "pronunciation", "phonetic"));
        String categoryValue = field(fields, "categorie lexicale", "category", "part of speech",
                "grammatical category");
        String normalizedCategory = SearchTextProjection.normalize(categoryValue);
        // The first word class found as a whole word in the normalized value picks the localized
        // label; a category with none of them keeps its original text.
        if (normalizedCategory.matches(".*\\b(nom|noun)\\b.*")) categoryValue = AppText.get(R.string.grammar_noun);
        else if (normalizedCategory.matches(".*\\b(verbe|verb)\\b.*")) categoryValue = AppText.get(R.string.ui_verbe_c244db0);
        else if (normalizedCategory.matches(".*\\b(adjectif|adjective)\\b.*")) categoryValue = AppText.get(R.string.ui_adjectif_41a7847);
        else if (normalizedCategory.matches(".*\\b(adverbe|adverb)\\b.*")) categoryValue = AppText.get(R.string.ui_adverbe_846ac85);
        else if (normalizedCategory.matches(".*\\b(pronom|pronoun)\\b.*")) categoryValue = AppText.get(R.string.ui_pronom_4bd9e19);
        else if (normalizedCategory.matches(".*\\b(preposition)\\b.*")) categoryValue = AppText.get(R.string.ui_preposition_2ba0ad5);
        else if (normalizedCategory.matches(".*\\b(conjonction|conjunction)\\b.*")) categoryValue = AppText.get(R.string.ui_conjonction_79ba375);
        category = categoryValue;
        // With no gender row, gender is taken from words in the category: a category normalized to
        // "nom masculin" gives the masculine label, and one with no gender word leaves gender
        // empty.
        gender = first(field(fields, "genre", "gender"),
                normalizedCategory.contains("feminin") || normalizedCategory.contains("feminine")
                        ? AppText.get(R.string.ui_feminin_b78f527)
                        : normalizedCategory.contains("masculin") ? AppText.get(R.string.ui_masculin_ceb7806)
                        : normalizedCategory.contains("neutre") || normalizedCategory.contains("neuter")
                        ? AppText.get(R.string.ui_neutre_8984c07) : "");
        number = field(fields, "nombre", "number", "grammatical number");
        language = field(fields, "langue", "language");
        occurrences = occurrenceField(fields);
        literalTranslation = field(fields, "traduction litterale", "literal translation");
        // The cleaned HTML body wins over the entry's short definition.
        sense = first(definitionText(html), entry == null ? null : entry.getShortDefinition());
    }

    /**
     * Returns the first non-empty value among the label variants, in the order given.
     */
    private static String field(Map<String, String> fields, String... names) {
        for (String name : names) {
            String value = fields.get(name);
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Occurrence labels vary, so any label containing one of these fragments counts; the map's
     * insertion order makes the earliest such row win.
     */
    private static String occurrenceField(Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String label = field.getKey();
            if ((label.contains("occurr") || label.contains("occuren")
                    || label.contains("frequence") || label.contains("frequency"))
                    && !field.getValue().isEmpty()) return field.getValue();
        }
        return "";
    }

    /**
     * names is inserted as a regex alternation such as "el|he|grk", and only the first matching
     * element is read.
     */
    private static String tag(String html, String names) {
        Matcher match = Pattern.compile("(?is)<(?:" + names + ")\\b[^>]*>(.*?)</(?:" + names + ")>")
                .matcher(html);
        return match.find() ? text(match.group(1)) : "";
    }

    private static String definitionText(String html) {
        /*
         * If nothing but <el>, <he>, <grk> and <trl> elements is left, there is no definition.
         * Such elements are only dropped while they lead the HTML; later ones stay in the body.
         */
        if (text(html.replaceAll("(?is)<(el|he|grk|trl)\\b[^>]*>.*?</\\1>", "")).isEmpty()) return "";
        html = html.replaceFirst("(?is)^\\s*(?:<(el|he|grk|trl)\\b[^>]*>.*?</\\1>\\s*)+", "");
        Matcher rows = ROW.matcher(html);
        StringBuffer body = new StringBuffer();
        while (rows.find()) {
            Matcher cells = CELL.matcher(rows.group(1));
            String key = cells.find() ? SearchTextProjection.normalize(text(cells.group(1))) : "";
            // Rows whose label is one the constructor reads are removed so they don't repeat in
            // the definition; other rows stay as written.
            String rowReplacement = key.matches("mot original|original word|lemma|lexeme|translitteration"
                    + "|transliteration|phonetique|pronunciation|phonetic|categorie lexicale|category"
                    + "|part of speech|grammatical category|genre|gender|nombre|number|grammatical number"
                    + "|langue|language|traduction litterale|literal translation")
                    || key.contains("occurr") || key.contains("occuren")
                    || key.contains("frequence") || key.contains("frequency")
                    ? "" : rows.group();
            // quoteReplacement keeps a "$" or "\" inside a row from being read as a group
            // reference.
            rows.appendReplacement(body, Matcher.quoteReplacement(rowReplacement));
        }
        rows.appendTail(body);
        // Each <li> becomes a new line with a bullet so list items stay separate in the plain
        // text.
        return text(body.toString().replaceAll("(?is)<li\\b[^>]*>", "\n• "));
    }

    private static String text(String html) {
        return SearchTextProjection.htmlVisibleText(html).trim();
    }

    private static String first(String... values) {
        // Null and blank values are skipped; the result is trimmed, and it is empty when every
        // value is blank.
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }
}
