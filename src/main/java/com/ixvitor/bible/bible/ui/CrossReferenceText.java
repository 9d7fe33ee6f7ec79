/*
 * Turns a verse range into a printable block made of a book-and-reference label, the verse text
 * one verse per line, and the abbreviation of the translation it came from. Reader picks a Bible
 * module whose numbering matches the range, preferring the module it was built with. It then loads
 * book names and chapters through the services and caches both per module, so repeated reads of
 * the same chapter use the maps instead of reloading. The resulting CrossReferenceText joins its
 * three parts with export.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CrossReferenceText {
    final String label;
    final String text;
    final String version;

    CrossReferenceText(String label, String text, String version) {
        this.label = label;
        this.text = text;
        this.version = version;
    }

    /**
     * An empty text or version is left out together with its leading newline, so a reference with
     * no text exports as just the label. A version "V" adds a last line "(V)". Both fields must be
     * non-null; read always passes non-null strings.
     */
    String export() {
        return label
            + (text.isEmpty() ? "" : "\n" + text)
            + (version.isEmpty() ? "" : "\n(" + version + ")");
    }

    static final class Reader {
        private final BibleServices services;
        private final ModuleDescriptor preferred;
        /**
         * Holds the module chosen for each numbering, including null when none was found, so a
         * failed lookup is not repeated on later reads.
         */
        private final Map<Numbering, ModuleDescriptor> translations = new HashMap<>();
        /**
         * Verses of one chapter, keyed "moduleId:book:chapter".
         */
        private final Map<String, java.util.List<Verse>> chapters = new HashMap<>();
        /**
         * Display book names per module id, indexed by book number.
         */
        private final Map<String, Map<Integer, String>> names = new HashMap<>();

        Reader(BibleServices services, String preferredModule) throws IOException {
            this.services = services;
            // The catalog lookup can throw IOException, which leaves the constructor.
            preferred = preferredModule == null ? null : services.catalog().get(preferredModule);
        }

        CrossReferenceText read(VerseRange range) {
            VerseRef start = range.getStart();
            VerseRef end = range.getEnd();
            // The book number as text is the label fallback when no module or no name is found.
            String book = Integer.toString(start.getBookNumber());
            String version = "";
            StringBuilder builder = new StringBuilder();
            try {
                ModuleDescriptor module = translation(start.getNumbering());
                if (module != null) {
                    version = module.getAbbreviation();
                    // Names are built once per module, using the long name and falling back to the
                    // short name when the long one is blank.
                    if (!names.containsKey(module.getId())) {
                        Map<Integer, String> values = new HashMap<>();
                        for (Book entry : services.modules().books(module.getId())) {
                            String name = entry.getLongName();
                            if (name == null || name.trim().isEmpty()) name = entry.getShortName();
                            values.put(entry.getBookNumber(), name);
                        }
                        names.put(module.getId(), values);
                    }
                    book = names.get(module.getId()).getOrDefault(start.getBookNumber(), book);
                    // Walks every chapter from start to end inclusive, always in the start book.
                    // Verses before the start verse in the first chapter and after the end verse
                    // in the last chapter are skipped.
                    for (int chapter = start.getChapter(); chapter <= end.getChapter(); chapter++) {
                        String key = module.getId() + ":" + start.getBookNumber() + ":" + chapter;
                        if (!chapters.containsKey(key)) {
                            chapters.put(key, services.modules().chapter(
                                module.getId(), start.getBookNumber(), chapter));
                        }
                        for (Verse verse : chapters.get(key)) {
                            int number = verse.getRef().getVerse();
                            if (chapter == start.getChapter() && number < start.getVerse()) continue;
                            if (chapter == end.getChapter() && number > end.getVerse()) continue;
                            String text = VerseTextParser.parse(verse.getRawText(),
                                start.getBookNumber(), module.getMetadata()).getVisibleText().trim();
                            // Verses whose visible text is empty after parsing are dropped
                            // entirely and get no number prefix.
                            if (text.isEmpty()) continue;
                            if (builder.length() > 0) builder.append('\n');
                            // A single verse gets no prefix. A range inside one chapter gets
                            // "number  ", and a range across chapters gets "chapter:number  ". For
                            // example, 3:16–4:2 yields lines starting "3:16  " through "4:2  ".
                            if (!start.equals(end)) {
                                builder.append(chapter == start.getChapter() && chapter == end.getChapter()
                                    ? Integer.toString(number) : chapter + ":" + number).append("  ");
                            }
                            builder.append(text);
                        }
                    }
                }
            } catch (IOException error) {
                // On a read failure, any partial text is discarded. The label and any version
                // already set are still returned.
                builder.setLength(0);
            }
            // A start of 3:16 with an end of 3:18 gives "book 3:16–18"; an end of 4:2 gives "book
            // 3:16–4:2".
            String label = book + " " + start.getChapter() + ":" + start.getVerse();
            if (!end.equals(start)) {
                label += "–" + (end.getChapter() == start.getChapter()
                    ? Integer.toString(end.getVerse()) : end.getChapter() + ":" + end.getVerse());
            }
            return new CrossReferenceText(label, builder.toString(), version);
        }

        /**
         * The preferred module is used only when it is active, a Bible and matches the numbering,
         * and it is never stored in translations. Otherwise findBible is asked once per numbering.
         */
        private ModuleDescriptor translation(Numbering numbering) throws IOException {
            if (preferred != null && preferred.isActive() && preferred.getType() == ModuleType.BIBLE
                && SqliteColumns.numbering(preferred) == numbering) return preferred;
            if (!translations.containsKey(numbering)) {
                String id = services.findBible(numbering);
                translations.put(numbering, id == null ? null : services.catalog().get(id));
            }
            return translations.get(numbering);
        }
    }
}
