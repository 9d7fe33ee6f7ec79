/*
 * Loads a reading-plan module, a separate read-only SQLite file, into an immutable Definition.
 * load first checks the catalog entry and the file on disk. It then reads descriptions and the
 * numbering flag from the module's info table and collects valid rows from its reading_plan table.
 * Each Definition holds Reading objects whose progressId gives each reading a distinct number.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Read-only access to reading-plan modules. */
public final class ReadingPlanRepository {
    /**
     * Days outside 1 to 730 are skipped during loading, not rejected.
     */
    public static final int MAX_DAYS = 730;
    /**
     * Caps accepted readings; one more valid-looking row after the cap makes load fail.
     */
    private static final int MAX_READINGS = 100_000;
    private final SqliteModuleCatalog catalog;
    private final ModuleFiles files;

    public ReadingPlanRepository(SqliteModuleCatalog catalog, ModuleFiles files) {
        this.catalog = catalog;
        this.files = files;
    }

    /**
     * Throws IOException with a localized message for a missing, inactive or wrong-type module, a
     * file shorter than 16 bytes, missing tables, too many readings or no valid readings. Any
     * RuntimeException during reading is wrapped the same way, and the database is always closed.
     */
    public Definition load(String moduleId) throws IOException {
        ModuleDescriptor descriptor = catalog.get(moduleId);
        if (descriptor == null || !descriptor.isActive() || descriptor.getType() != ModuleType.READING_PLAN) {
            throw new IOException(AppText.get(R.string.ui_ce_plan_nest_pas_installe_dans_la_bibliotheque_bible_c4d46ee));
        }
        File file = files.file(moduleId);
        if (!file.isFile() || file.length() < 16) {
            throw new IOException(AppText.get(R.string.ui_le_module_de_ce_plan_est_incomplet_b3a24ca));
        }
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            if (!SqliteColumns.hasTable(database, "info") || !SqliteColumns.hasTable(database, "reading_plan")) {
                throw new IOException(AppText.get(R.string.ui_le_module_ne_contient_pas_une_definition_de_plan_reconnue_1551b37));
            }
            String fallbackDescription = "";
            String localizedDescription = "";
            boolean russianNumbering = false;
            try (Cursor cursor = database.rawQuery("SELECT name,value FROM info", null)) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value = cursor.isNull(1) ? "" : cursor.getString(1);
                    // Keys are matched ignoring case. A key of description plus an underscore and
                    // the display language, such as description_fr, wins over plain description,
                    // but only when its value is not blank.
                    if ("description".equalsIgnoreCase(key)) {
                        fallbackDescription = value;
                    } else if (("description_" + AppLanguage.displayLocale().getLanguage()).equalsIgnoreCase(key)
                            && !value.trim().isEmpty()) {
                        localizedDescription = value;
                    } else if ("russian_numbering".equalsIgnoreCase(key)) {
                        russianNumbering = "true".equalsIgnoreCase(value);
                    }
                }
            }
            String description = localizedDescription.trim().isEmpty()
                    ? fallbackDescription : localizedDescription;
            // Rows arrive ordered by day, evening, then item, and readings keeps that order.
            ArrayList<Reading> readings = new ArrayList<>();
            int maximumDay = 0;
            try (Cursor cursor = database.rawQuery(
                    "SELECT day,evening,item,book_number,start_chapter,start_verse,"
                            + "end_chapter,end_verse FROM reading_plan ORDER BY day,evening,item",
                    null)) {
                while (cursor.moveToNext()) {
                    // The check counts accepted readings only, so skipped rows never reach the
                    // cap.
                    if (readings.size() >= MAX_READINGS) {
                        throw new IOException(AppText.get(R.string.ui_ce_plan_contient_trop_de_lectures_c199496));
                    }
                    long rawDay = cursor.getLong(0);
                    if (rawDay < 1 || rawDay > MAX_DAYS) continue;
                    int day = (int) rawDay;
                    int evening = cursor.getInt(1);
                    int item = cursor.getInt(2);
                    int bookNumber = cursor.getInt(3);
                    int startChapter = cursor.getInt(4);
                    // A NULL start or end verse becomes 0; the check below accepts 0.
                    int startVerse = cursor.isNull(5) ? 0 : cursor.getInt(5);
                    int endChapter = cursor.getInt(6);
                    int endVerse = cursor.isNull(7) ? 0 : cursor.getInt(7);
                    // Invalid rows are dropped silently: item must be 1 to 999, book and start
                    // chapter at least 1, and the end chapter not before the start chapter.
                    if (day >= 1 && item >= 1 && item <= 999 && bookNumber >= 1
                            && startChapter >= 1 && endChapter >= startChapter
                            && startVerse >= 0 && endVerse >= 0) {
                        readings.add(new Reading(day, evening != 0, item, bookNumber,
                                startChapter, startVerse, endChapter, endVerse));
                        maximumDay = Math.max(maximumDay, day);
                    }
                }
            }
            if (readings.isEmpty()) {
                throw new IOException(AppText.get(R.string.ui_ce_module_de_plan_ne_contient_aucune_lecture_valide_e82ee40));
            }
            // The title is the localized or plain description, or the abbreviation when both are
            // blank; the Definition's description field always gets the plain one.
            String title = description.trim().isEmpty() ? descriptor.getAbbreviation() : description;
            return new Definition(moduleId, descriptor.getAbbreviation(), title, fallbackDescription,
                    russianNumbering ? Numbering.RUSSIAN : Numbering.STANDARD, maximumDay, readings);
        } catch (RuntimeException exception) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_lire_la_definition_de_ce_plan_a7ad903), exception);
        } finally {
            if (database != null) database.close();
        }
    }

    /** One immutable module row. */
    public static final class Reading {
        public final int day;
        public final boolean evening;
        public final int item;
        public final int bookNumber;
        public final int startChapter;
        public final int startVerse;
        public final int endChapter;
        public final int endVerse;

        public Reading(int day, boolean evening, int item, int bookNumber, int startChapter,
                int startVerse, int endChapter, int endVerse) {
            this.day = day;
            this.evening = evening;
            this.item = item;
            this.bookNumber = bookNumber;
            this.startChapter = startChapter;
            this.startVerse = startVerse;
            this.endChapter = endChapter;
            this.endVerse = endVerse;
        }

        /** day*1000+item, plus 1000000 for evening readings. */
        public int progressId() { return day * 1000 + item + (evening ? 1_000_000 : 0); }
    }

    /** Immutable snapshot of one reading-plan module. */
    public static final class Definition {
        public final String moduleId;
        public final String abbreviation;
        public final String title;
        public final String description;
        public final Numbering numbering;
        /**
         * The largest day among accepted readings, not MAX_DAYS.
         */
        public final int maxDay;
        public final List<Reading> readings;

        public Definition(String moduleId, String abbreviation, String title, String description,
                Numbering numbering, int maxDay, List<Reading> readings) {
            this.moduleId = moduleId;
            this.abbreviation = abbreviation;
            this.title = title;
            this.description = description;
            this.numbering = numbering;
            this.maxDay = maxDay;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // reach this Definition.
            this.readings = Collections.unmodifiableList(new ArrayList<>(readings));
        }

        /**
         * Scans every reading and keeps those for the given day in load order; a day with no
         * readings gives an empty list.
         */
        public List<Reading> readingsForDay(int day) {
            ArrayList<Reading> result = new ArrayList<>();
            for (Reading reading : readings) if (reading.day == day) result.add(reading);
            return Collections.unmodifiableList(result);
        }
    }
}
