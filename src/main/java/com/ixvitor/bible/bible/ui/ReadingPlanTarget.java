/*
 * Finds the first active Bible module that can open a plan reading and returns its id together
 * with the verse to show. Candidates are gathered in priority order: the module that
 * services.findBible returns for the plan's numbering, then other Bibles with that numbering,
 * then, unless the book is versification-bound, any Bible with a known numbering. Each candidate
 * is probed by reading its book list and start chapter. Unreadable modules are skipped, and if
 * none matches, a MissingBibleException says why.
 */
package com.ixvitor.bible.bible.ui;

import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.ReadingPlanRepository;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Chooses an installed Bible and verse for a plan reading, preferring the plan's own numbering. */
public final class ReadingPlanTarget {
    /**
     * Id of the module the reading resolved to; reference is the verse within it to open.
     */
    public final String moduleId;
    public final VerseRef reference;

    /**
     * Only resolve creates instances, so both fields always describe a verse that was actually
     * read from that module.
     */
    private ReadingPlanTarget(String moduleId, VerseRef reference) {
        this.moduleId = moduleId;
        this.reference = reference;
    }

    public static ReadingPlanTarget resolve(BibleServices services,
                                     ReadingPlanRepository.Definition definition,
                                     ReadingPlanRepository.Reading reading) throws IOException {
        List<ModuleDescriptor> modules = services.catalog().list();
        ArrayList<ModuleDescriptor> candidates = new ArrayList<>();
        // This module may use another numbering; the probe loop still filters it out for
        // versification-bound books.
        String legacyId = services.findBible(definition.numbering);
        for (ModuleDescriptor module : modules) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE
                    && module.getId().equals(legacyId)) {
                candidates.add(module);
            }
        }
        // Modules already taken are skipped, so the priority order holds and no module is listed
        // twice.
        for (ModuleDescriptor module : modules) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE
                    && !candidates.contains(module)
                    && SqliteColumns.numbering(module) == definition.numbering) {
                candidates.add(module);
            }
        }
        // Books 220, 230 and 260 are only looked up in Bibles with the plan's own numbering.
        boolean versificationBound = reading.bookNumber == 220
                || reading.bookNumber == 230
                || reading.bookNumber == 260;
        // Other books may fall back to any Bible whose numbering is known; Bibles with UNKNOWN
        // numbering are never tried.
        if (!versificationBound) {
            for (ModuleDescriptor module : modules) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE
                        && !candidates.contains(module)
                        && SqliteColumns.numbering(module) != Numbering.UNKNOWN) {
                    candidates.add(module);
                }
            }
        }
        for (ModuleDescriptor module : candidates) {
            Numbering declared = SqliteColumns.numbering(module);
            // This check is needed even after the lists were filtered, because the first-pass
            // module was admitted by id alone.
            if (versificationBound && declared != definition.numbering) continue;
            try {
                for (Book book : services.modules().books(module.getId())) {
                    // Absent books and other book numbers are passed over, so only the first
                    // matching book leads to a chapter load.
                    if (!book.isPresent() || book.getBookNumber() != reading.bookNumber) continue;
                    List<Verse> verses =
                            services.modules().chapter(module.getId(), reading.bookNumber, reading.startChapter);
                    for (Verse verse : verses) {
                        // A start verse of 0 takes the chapter's first verse; otherwise that exact
                        // verse must exist, so startVerse 3 in a chapter holding verses 1 and 2
                        // finds nothing.
                        if (reading.startVerse == 0
                                || verse.getRef().getVerse() == reading.startVerse) {
                            return new ReadingPlanTarget(module.getId(), verse.getRef());
                        }
                    }
                    // The book was found but lacks the verse, so the search moves on to the next
                    // module instead of scanning more books.
                    break;
                }
            } catch (IOException unreadable) {
                // Try the next installed Bible instead of failing the whole plan.
                Log.w("BiblePlans", "Skipping unreadable Bible " + module.getId(), unreadable);
            }
        }
        // Reached when no candidate yields a verse; the message tells a numbering mismatch apart
        // from a reading that no active Bible holds.
        throw new MissingBibleException(versificationBound
                ? AppText.get(R.string.ui_cette_lecture_demande_une_bible_avec_la_meme_numerotation__870bff8)
                : AppText.get(R.string.ui_aucune_bible_active_ne_contient_cette_lecture_choisissez_u_8a3c152));
    }

    /**
     * Because this subclasses IOException, callers that catch IOException also receive it, and the
     * specific type lets them tell a missing Bible from a read failure.
     */
    public static final class MissingBibleException extends IOException {
        MissingBibleException(String message) { super(message); }
    }
}
