/*
 * Builds the two home-page data sets without touching any view. loadResume reads the last-read
 * module id from the appearance settings and checks its catalog entry. It then loads the saved
 * position, finds that verse in its chapter, and turns it into a percentage over every chapter of
 * the module. loadDailyVerse ranks the active Bible modules and tries, for each in turn, the
 * configured daily book, then Psalm 23, then the first available verse. An unreadable module is
 * skipped for the next one. Both methods only read through BibleServices and return immutable
 * holders.
 */
package com.ixvitor.bible.bible.ui;

import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Données nécessaires à la page d'accueil, séparées de son interface. */
public final class HomeReadingData {
    private HomeReadingData() {
    }

    /** Localise la reprise de lecture du dernier module lu. */
    public static Resume loadResume(BibleServices services) throws IOException {
        String moduleId = services.appearance().getLastReadModule();
        // No reading history at all: everything is empty and missing stays false.
        if (moduleId == null) return new Resume(null, null, null, null, 0, false);

        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        // The module is unknown, inactive or not a Bible. Unlike the no-history case, the id is
        // kept and missing is set to true.
        if (descriptor == null || !descriptor.isActive() || descriptor.getType() != ModuleType.BIBLE) {
            return new Resume(moduleId, null, null, null, 0, true);
        }

        VerseRef position = services.positions().load(moduleId);
        // The module is valid but has no saved position, so only the abbreviation is filled and
        // progress stays 0.
        if (position == null) return new Resume(moduleId, descriptor.getAbbreviation(), null, null, 0, false);

        List<Book> books = services.modules().books(moduleId);
        Book book = findBook(books, position.getBookNumber());
        List<Verse> verses = services.modules().chapter(moduleId, position.getBookNumber(), position.getChapter());
        // verseIndex stays -1 when the saved verse is not in the loaded chapter. readingProgress
        // then counts no partial progress inside that chapter.
        int verseIndex = -1;
        for (int index = 0; index < verses.size(); index++) {
            if (verses.get(index).getRef().equals(position)) {
                verseIndex = index;
                break;
            }
        }

        int progress = readingProgress(services, moduleId, books, position, verseIndex, verses.size());
        // If the book list lacks the position's book, the title falls back to the reference label.
        String bookTitle = book == null ? services.referenceLabel(moduleId, position)
                : book.getLongName();
        return new Resume(moduleId, descriptor.getAbbreviation(), position, bookTitle, progress, false);
    }

    /** Calcule la progression en pourcentage sur l'ensemble des chapitres du module, dans l'ordre de ses livres. */
    private static int readingProgress(BibleServices services, String moduleId,
                                       List<Book> books, VerseRef position,
                                       int positionIndex, int positionChapterVerses)
            throws IOException {
        // First pass: collects each book's chapter list in book order and sums them. Absent books
        // add an empty list so that chaptersByBook indexes stay aligned with books.
        List<List<Integer>> chaptersByBook = new ArrayList<>();
        int totalChapters = 0;

        for (Book book : books) {
            List<Integer> chapters = book.isPresent()
                    ? services.modules().chapters(moduleId, book.getBookNumber())
                    : Collections.emptyList();
            chaptersByBook.add(chapters);
            totalChapters += chapters.size();
        }
        // A module with no chapters gives 0, which also avoids dividing by zero below.
        if (totalChapters == 0) return 0;

        int completedChapters = 0;
        for (int index = 0; index < books.size(); index++) {
            Book book = books.get(index);
            List<Integer> chapters = chaptersByBook.get(index);
            if (book.getBookNumber() == position.getBookNumber()) {
                int currentChapterIndex = chapters.indexOf(position.getChapter());
                // If the saved chapter is not listed for its book, the result is 0 rather than a
                // guess.
                if (currentChapterIndex < 0) return 0;

                float progressInChapter = 0;
                // Fraction of the current chapter read, counting the saved verse itself. For
                // example, index 4 of 10 verses gives 0.5. An unknown index or an empty chapter
                // gives 0.
                if (positionChapterVerses > 0 && positionIndex >= 0) {
                    progressInChapter = Math.min(1f,
                            (positionIndex + 1f) / positionChapterVerses);
                }

                // Example: 1189 chapters in total, 20 completed in earlier books, chapter index 2,
                // and 0.5 within the chapter. That gives 22.5 * 100 / 1189 ≈ 1.89, which rounds to
                // 2.
                float progress = (completedChapters + currentChapterIndex
                        + progressInChapter) * 100f / totalChapters;
                return Math.max(0, Math.min(100, Math.round(progress)));
            }
            completedChapters += chapters.size();
        }
        // The position's book is not in the module's book list.
        return 0;
    }

    /**
     * Returns the first book with that number, or null.
     */
    private static Book findBook(List<Book> books, int bookNumber) {
        for (Book book : books) {
            if (book.getBookNumber() == bookNumber) return book;
        }
        return null;
    }

    /**
     * Choisit le passage du jour dans la Bible configurée, sinon un verset du
     * psaume 23 selon le jour de l'année, sinon le premier verset disponible.
     */
    public static DailyVerse loadDailyVerse(BibleServices services) throws IOException {
        // Candidates keep the order given by orderDefaultModules for the Bible role.
        List<ModuleDescriptor> modules = services.orderDefaultModules(services.catalog().list(),
                LanguageModuleDefaults.Role.BIBLE);
        String current = services.appearance().getLastReadModule();
        // Without a last-read module, the default translation becomes the module to prefer.
        if (current == null) current = services.appearance().getDefaultTranslation();
        String preferredDaily = services.appearance().getDailyVerseModule();

        ArrayList<ModuleDescriptor> candidates = new ArrayList<>();
        for (ModuleDescriptor module : modules) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE) candidates.add(module);
        }
        if (candidates.isEmpty()) return null;
        // The daily-verse setting overrides the current module only when it names an active Bible
        // candidate.
        for (ModuleDescriptor module : candidates) {
            if (module.getId().equals(preferredDaily)) {
                current = preferredDaily;
                break;
            }
        }

        final String preferred = current;
        // Collections.sort is stable, so this only moves the preferred module to the front (false
        // sorts before true) and keeps the others in their order.
        Collections.sort(candidates, (left, right) -> Boolean.compare(!left.getId().equals(preferred),
                !right.getId().equals(preferred)));

        IOException lastFailure = null;
        for (ModuleDescriptor module : candidates) {
            try {
                List<Book> books = services.modules().books(module.getId());
                // The configured daily book is honoured only in the module chosen for the daily
                // verse.
                if (module.getId().equals(preferredDaily)) {
                    DailyVerse configured = configuredDaily(services, module, books,
                            services.appearance().getDailyVerseBook());
                    if (configured != null) return configured;
                }
                Book psalms = findPsalms(books);
                if (psalms != null && services.modules().chapters(module.getId(), psalms.getBookNumber())
                        .contains(23)) {
                    // Cycles verses 1 to 6 by day of the year. Day 1 gives verse 1, day 6 gives 6,
                    // day 7 gives 1 again, and day 32 gives floorMod(31, 6) + 1 = 2.
                    int verse = Math.floorMod(LocalDate.now().getDayOfYear() - 1, 6) + 1;
                    DailyVerse psalm23 = findDaily(services, module, psalms, 23, verse);
                    if (psalm23 != null) return psalm23;
                }
                // Last resort: the first verse of the first chapter of the first present book that
                // has chapters.
                for (Book book : books) {
                    if (!book.isPresent()) continue;
                    List<Integer> chapters = services.modules().chapters(module.getId(), book.getBookNumber());
                    if (chapters.isEmpty()) continue;
                    List<Verse> verses = services.modules().chapter(module.getId(), book.getBookNumber(), chapters.get(0));
                    if (!verses.isEmpty()) return dailyFrom(services, module, verses.get(0));
                }
            } catch (IOException exception) {
                // A read failure only skips this module; the loop goes on with the next candidate.
                lastFailure = exception;
                Log.w("BibleHome", "Skipping unreadable daily Bible " + module.getId(), exception);
            }
        }
        // Throws only when some module failed and none produced a verse. Returns null when nothing
        // failed but no verse was found.
        if (lastFailure != null) throw new IOException(
                AppText.get(R.string.ui_aucune_bible_disponible_pour_le_passage_du_jour_1bf4203),
                lastFailure);
        return null;
    }

    /**
     * selectedBook 0 means any present book. If the selected book is not present, every present
     * book is used instead.
     */
    private static DailyVerse configuredDaily(BibleServices services, ModuleDescriptor module,
            List<Book> books, int selectedBook) throws IOException {
        ArrayList<Book> candidateBooks = new ArrayList<>();
        for (Book book : books) {
            if (book.isPresent() && (selectedBook == 0 || book.getBookNumber() == selectedBook)) candidateBooks.add(book);
        }
        if (candidateBooks.isEmpty()) for (Book book : books) if (book.isPresent()) candidateBooks.add(book);
        // The epoch day makes the choice change once per day and repeat for the whole day.
        long seed = LocalDate.now().toEpochDay();
        for (int offset = 0; offset < candidateBooks.size(); offset++) {
            // Book index is seed mod book count; for example, seed 20000 with 3 books gives index
            // 2. The offset moves on to the next book when a book yields no verse.
            Book book = candidateBooks.get(Math.floorMod(seed + offset, candidateBooks.size()));
            List<Integer> chapters = services.modules().chapters(module.getId(), book.getBookNumber());
            for (int chapterOffset = 0; chapterOffset < chapters.size(); chapterOffset++) {
                // Divides the seed by the book count so that the chapter moves forward once per
                // full rotation through the books.
                int chapter = chapters.get(Math.floorMod(seed / candidateBooks.size() + chapterOffset, chapters.size()));
                List<Verse> verses = services.modules().chapter(module.getId(), book.getBookNumber(), chapter);
                // The verse index divides by books times chapters. This product is never zero
                // here, because both loops run only on non-empty lists.
                if (!verses.isEmpty()) return dailyFrom(services, module,
                        verses.get(Math.floorMod(seed / ((long) candidateBooks.size() * chapters.size()), verses.size())));
            }
        }
        return null;
    }

    /**
     * Prefers the verse whose number matches. Otherwise it wraps the requested number onto the
     * list: verse 5 in a 3-verse chapter gives index floorMod(4, 3) = 1. Returns null only for an
     * empty chapter.
     */
    private static DailyVerse findDaily(BibleServices services, ModuleDescriptor module, Book book,
            int chapter, int verse)
            throws IOException {
        List<Verse> verses = services.modules().chapter(module.getId(), book.getBookNumber(), chapter);
        Verse selected = null;
        for (Verse candidate : verses) {
            if (candidate.getRef().getVerse() == verse) {
                selected = candidate;
                break;
            }
        }
        if (selected == null && !verses.isEmpty()) {
            selected = verses.get(Math.floorMod(verse - 1, verses.size()));
        }
        return selected == null ? null : dailyFrom(services, module, selected);
    }

    private static DailyVerse dailyFrom(BibleServices services, ModuleDescriptor module,
                                        Verse source) throws IOException {
        // Converts the raw module text to its visible text, using the book number and the module
        // metadata.
        String rendered = VerseTextParser.parse(source.getRawText(),
                source.getRef().getBookNumber(), module.getMetadata()).getVisibleText();
        return new DailyVerse(rendered, services.referenceLabel(module.getId(), source.getRef()),
                module.getAbbreviation(), module.getId(), source.getRef());
    }

    /**
     * Matches the lower-cased short and long names together. It tries the substrings first, then
     * the whole word "ps" or "psa". The first matching book in list order wins.
     */
    private static Book findPsalms(List<Book> books) {
        for (Book book : books) {
            String label = (book.getShortName() + " " + book.getLongName()).toLowerCase(Locale.ROOT);
            if (label.contains("psalm")
                    || label.contains("psaume")
                    || label.contains("salmo")
                    || label.matches(".*\\bps[a]?\\b.*")) {
                return book;
            }
        }
        return null;
    }

    /** Résultat immuable de la reprise de lecture. */
    public static final class Resume {
        public final String moduleId;
        public final String abbreviation;
        /**
         * Null unless a saved position was loaded.
         */
        public final VerseRef position;
        public final String bookTitle;
        /**
         * Between 0 and 100; it is 0 whenever no position or chapter could be placed.
         */
        public final int progressPercent;
        /**
         * True only when the last-read id points to a module that is unknown, inactive or not a
         * Bible.
         */
        public final boolean missing;

        Resume(String moduleId, String abbreviation, VerseRef position,
               String bookTitle, int progressPercent, boolean missing) {
            this.moduleId = moduleId;
            this.abbreviation = abbreviation;
            this.position = position;
            this.bookTitle = bookTitle;
            this.progressPercent = progressPercent;
            this.missing = missing;
        }
    }

    /** Verset du jour déjà extrait du format de rendu de ce module. */
    public static final class DailyVerse {
        /**
         * Visible text produced by VerseTextParser, not the raw module text.
         */
        public final String text;
        /**
         * Label built by referenceLabel for this module and verse.
         */
        public final String reference;
        public final String abbreviation;
        public final String moduleId;
        public final VerseRef ref;
        DailyVerse(String text, String reference, String abbreviation, String moduleId, VerseRef ref) {
            this.text = text;
            this.reference = reference;
            this.abbreviation = abbreviation;
            this.moduleId = moduleId;
            this.ref = ref;
        }
    }
}
