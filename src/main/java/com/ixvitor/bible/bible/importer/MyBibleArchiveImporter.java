/*
 * Reads a MyBible user-data archive into profile records without writing anything to the profile.
 * analyze copies the chosen document into a private work folder (COPY), checks every ZIP entry
 * through ArchivePolicy (VERIFY), then reads each entry (ANALYZE) and deletes the work folder.
 *
 * The archive is a ZIP of SQLite databases, and of font files. A database is read by the tables it
 * holds, whatever its name, and each row becomes a payload whose fields are the row's columns in
 * camelCase (book_number gives bookNumber; NULL and BLOB values are left out, and the columns named
 * in BOOLEAN_COLUMNS become true or false):
 *   notes                                        one NOTE per row (title, text)
 *   word_annotations                             one WORD_ANNOTATION per row (module_abbreviation,
 *                                                book_number, chapter, verse, start_offset,
 *                                                end_offset, selected_text, color, comment)
 *   reading_positions                            one READING_POSITION per row
 *   reading_places                               one READING_PLACE per row (name, module_abbreviation,
 *                                                book_number, chapter, verse)
 *   reading_plans, reading_plan_items            one READING_PLAN_PROGRESS per plan (module_abbreviation,
 *                                                plan_title, start_date), its completedItemIds taken
 *                                                from the item_id of the plan's reading_plan_items
 *                                                rows; a plan with selected set also gives a
 *                                                SELECTED_READING_PLAN
 *   settings (key, value)                        one READING_PREFERENCES holding every key
 *   bookmark_categories, bookmarks               one BOOKMARK_SET per database, named after the file,
 *                                                each bookmark (book_number, start_chapter,
 *                                                start_verse, end_chapter, end_verse, comment) filed
 *                                                in the category whose id is its category_id
 * A .ttf or .otf file becomes a FONT named after the file. Rows whose id column is set keep it in
 * their record id; the record id also names the kind and the entry, so importing the same archive
 * again yields the same ids. An integer updated_at column gives the record's time, else the entry's.
 * A file whose name marks it as a conflicted copy ("conflict", "conflit", or a trailing " (2)")
 * gives recovered records: payload.recovered is true, so the screen imports them only on request.
 * Rows without a book, notes without any text, plans without an abbreviation, bookmarks without a
 * category and unknown files are counted under "Éléments ignorés".
 */
package com.ixvitor.bible.bible.importer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Analyzes a MyBible user-data archive and lists the profile records it holds. */
public final class MyBibleArchiveImporter {
    public enum Stage { COPY, VERIFY, ANALYZE, COUNT }

    /** Receives progress on the worker thread; a total of 0 means the total is unknown. */
    public interface ProgressListener {
        void onProgress(Stage stage, long completed, long total);
    }

    /** What the archive holds: counts by kind and by summary label, the records and warnings. */
    public static final class Analysis {
        public final JSONObject counts;
        public final JSONArray items;
        public final List<String> warnings;
        private final boolean recoveredCopies;

        Analysis(JSONObject counts, JSONArray items, List<String> warnings,
                 boolean recoveredCopies) {
            this.counts = counts;
            this.items = items;
            this.warnings = Collections.unmodifiableList(warnings);
            this.recoveredCopies = recoveredCopies;
        }

        public boolean hasRecoveredCopies() {
            return recoveredCopies;
        }
    }

    /** Summary labels the import screen shows in place of the kinds they stand for. */
    private static final Map<String, String> SUMMARY = new LinkedHashMap<>();
    static {
        SUMMARY.put("WORD_ANNOTATION", "Annotations mot par mot");
        SUMMARY.put("BOOKMARK_SET", "Collections");
        SUMMARY.put("READING_POSITION", "Positions de lecture");
        SUMMARY.put("READING_PLACE", "Emplacements de lecture");
        SUMMARY.put("READING_PLAN_PROGRESS", "Progressions de plans");
    }
    private static final String REFERENCES = "Références";
    private static final String IGNORED = "Éléments ignorés";
    private static final String CONFLICTS = "Copies conflictuelles";
    private static final Set<String> BOOLEAN_COLUMNS = new HashSet<>(Arrays.asList(
            "russian_numbering", "has_reference", "selected"));

    private final Context context;

    public MyBibleArchiveImporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public Analysis analyze(Uri source, ProgressListener progress) throws IOException {
        File work = new File(new File(context.getCacheDir(), "mybible-import"),
                UUID.randomUUID().toString());
        if (!work.mkdirs()) throw new IOException(AppText.get(R.string.ui_impossible_de_conserver_le_fichier_recu_2752e9f));
        try {
            File archive = new File(work, "archive.zip");
            copy(source, archive, progress);
            Reader reader = new Reader();
            try (ZipFile zip = new ZipFile(archive)) {
                ArchivePolicy policy = new ArchivePolicy();
                List<ZipEntry> files = new ArrayList<>();
                List<ArchivePolicy.Entry> checked = new ArrayList<>();
                int total = zip.size();
                int index = 0;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    progress.onProgress(Stage.VERIFY, ++index, total);
                    if (entry.isDirectory()) continue;
                    ArchivePolicy.Entry inspected = ArchivePolicy.inspect(entry.getName(),
                            entry.getSize(), entry.getCompressedSize(), false, total);
                    policy.accept(inspected);
                    files.add(entry);
                    checked.add(inspected);
                }
                for (int i = 0; i < files.size(); i++) {
                    progress.onProgress(Stage.ANALYZE, i, files.size());
                    reader.read(zip, files.get(i), checked.get(i), policy, work);
                }
                progress.onProgress(Stage.ANALYZE, files.size(), files.size());
            } catch (JSONException error) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_nest_pas_une_archive_de_donnees_mybible_reconnu_0443dcf), error);
            }
            if (reader.items.length() == 0) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_nest_pas_une_archive_de_donnees_mybible_reconnu_0443dcf));
            }
            return new Analysis(reader.counts, reader.items, reader.warnings, reader.recovered);
        } finally {
            delete(work);
        }
    }

    /**
     * Streams the document into target, refusing more than ArchivePolicy.MAX_ZIP_BYTES and keeping
     * the storage reserve free, checked on the first block and then about every 8 MiB.
     */
    private void copy(Uri source, File target, ProgressListener progress) throws IOException {
        long size = 0L;
        try (Cursor cursor = context.getContentResolver().query(source,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0);
        }
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException(AppText.get(R.string.ui_le_fichier_selectionne_ne_peut_pas_etre_lu_477d98f));
            byte[] buffer = new byte[65536];
            long copied = 0L;
            long sinceSpaceCheck = ArchivePolicy.STORAGE_CHECK_INTERVAL_BYTES;
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (read > ArchivePolicy.MAX_ZIP_BYTES - copied) {
                    throw new ArchivePolicy.LimitExceededException(AppText.get(R.string.ui_le_fichier_depasse_la_limite_dimport_de_2_go_3b33cf4));
                }
                if (sinceSpaceCheck >= ArchivePolicy.STORAGE_CHECK_INTERVAL_BYTES) {
                    if (!ArchivePolicy.hasRoomFor(target.getParentFile().getUsableSpace(), read)) {
                        throw new IOException(AppText.get(R.string.ui_espace_insuffisant_pour_conserver_le_fichier_recu_3e9c92a));
                    }
                    sinceSpaceCheck = 0L;
                }
                out.write(buffer, 0, read);
                copied += read;
                sinceSpaceCheck += read;
                progress.onProgress(Stage.COPY, copied, Math.max(size, 0L));
            }
        }
    }

    /** Collects the records, counts and warnings of one archive. */
    private static final class Reader {
        final JSONObject counts = new JSONObject();
        final JSONArray items = new JSONArray();
        final List<String> warnings = new ArrayList<>();
        boolean recovered;
        private int databases;

        void read(ZipFile zip, ZipEntry entry, ArchivePolicy.Entry checked, ArchivePolicy policy,
                  File work) throws IOException, JSONException {
            String name = checked.displayName();
            String lower = name.toLowerCase(Locale.ROOT);
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name;
            boolean conflict = stem.toLowerCase(Locale.ROOT).matches(".*(conflict|conflit).*|.* \\(\\d+\\)");
            long entryTime = entry.getTime() > 0 ? entry.getTime() : System.currentTimeMillis();
            Source source = new Source(entry.getName(), stem, conflict, entryTime);
            int before = items.length();
            if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                byte[] bytes = extract(zip, entry, policy, null);
                JSONObject payload = new JSONObject().put("name", stem)
                        .put("sourcePath", entry.getName()).put("sha256", sha256(bytes))
                        .put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                add(source, "FONT", "", payload, entryTime);
            } else if (lower.endsWith(".sqlite3") || lower.endsWith(".sqlite") || lower.endsWith(".db")) {
                File file = new File(work, "database-" + (++databases) + ".sqlite");
                extract(zip, entry, policy, file);
                try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY)) {
                    readDatabase(database, source);
                } catch (SQLiteException unreadable) {
                    warnings.add(name + " : " + AppText.get(R.string.fichier_illisible_ignore));
                    count(IGNORED, 1);
                } finally {
                    SQLiteDatabase.deleteDatabase(file);
                }
            } else {
                warnings.add(name + " : " + AppText.get(R.string.fichier_non_reconnu_ignore));
                count(IGNORED, 1);
            }
            if (conflict && items.length() > before) {
                recovered = true;
                count(CONFLICTS, 1);
            }
        }

        private void readDatabase(SQLiteDatabase database, Source source) throws JSONException {
            Set<String> tables = new HashSet<>();
            try (Cursor cursor = database.rawQuery(
                    "SELECT lower(name) FROM sqlite_master WHERE type='table'", null)) {
                while (cursor.moveToNext()) tables.add(cursor.getString(0));
            }
            if (tables.contains("notes")) for (JSONObject row : rows(database, "notes")) {
                if (row.optString("title").trim().isEmpty() && row.optString("text").trim().isEmpty()) {
                    count(IGNORED, 1);
                } else {
                    addRow(source, "NOTE", row);
                }
            }
            for (String[] table : new String[][]{{"word_annotations", "WORD_ANNOTATION"},
                    {"reading_positions", "READING_POSITION"}, {"reading_places", "READING_PLACE"}}) {
                if (tables.contains(table[0])) for (JSONObject row : rows(database, table[0])) {
                    if (row.optInt("bookNumber", 0) < 1) count(IGNORED, 1);
                    else addRow(source, table[1], row);
                }
            }
            if (tables.contains("reading_plans")) readPlans(database, source,
                    tables.contains("reading_plan_items"));
            if (tables.contains("settings")) {
                JSONObject preferences = new JSONObject();
                for (JSONObject row : rows(database, "settings")) {
                    String key = row.optString("key").trim();
                    if (key.isEmpty()) count(IGNORED, 1);
                    else preferences.put(key, row.optString("value"));
                }
                if (preferences.length() > 0) {
                    add(source, "READING_PREFERENCES", "", preferences, source.time);
                }
            }
            if (tables.contains("bookmark_categories") && tables.contains("bookmarks")) {
                readBookmarks(database, source);
            }
        }

        private void readPlans(SQLiteDatabase database, Source source, boolean withItems)
                throws JSONException {
            List<JSONObject> planItems = withItems ? rows(database, "reading_plan_items")
                    : Collections.emptyList();
            for (JSONObject plan : rows(database, "reading_plans")) {
                String abbreviation = plan.optString("moduleAbbreviation").trim();
                if (abbreviation.isEmpty()) {
                    count(IGNORED, 1);
                    continue;
                }
                boolean selected = plan.optBoolean("selected", false);
                plan.remove("selected");
                JSONArray completed = new JSONArray();
                for (JSONObject item : planItems) {
                    if (abbreviation.equalsIgnoreCase(item.optString("moduleAbbreviation").trim())
                            && item.has("itemId")) completed.put(item.optInt("itemId"));
                }
                plan.put("completedItemIds", completed).put("skippedDates", new JSONArray());
                addRow(source, "READING_PLAN_PROGRESS", plan);
                if (selected) {
                    add(source, "SELECTED_READING_PLAN", abbreviation, new JSONObject()
                            .put("moduleAbbreviation", abbreviation)
                            .put("planTitle", plan.optString("planTitle")), updatedAt(plan, source));
                }
            }
        }

        private void readBookmarks(SQLiteDatabase database, Source source) throws JSONException {
            JSONArray categories = new JSONArray();
            Map<String, JSONArray> byCategory = new LinkedHashMap<>();
            for (JSONObject category : rows(database, "bookmark_categories")) {
                JSONArray bookmarks = new JSONArray();
                category.remove("rowKey");
                category.put("bookmarks", bookmarks);
                byCategory.put(category.optString("id"), bookmarks);
                categories.put(category);
            }
            int count = 0;
            long time = 0L;
            for (JSONObject bookmark : rows(database, "bookmarks")) {
                JSONArray target = byCategory.get(bookmark.optString("categoryId"));
                if (target == null || bookmark.optInt("bookNumber", 0) < 1) {
                    count(IGNORED, 1);
                    continue;
                }
                bookmark.remove("rowKey");
                target.put(bookmark);
                time = Math.max(time, bookmark.optLong("updatedAt", 0L));
                count++;
            }
            if (categories.length() == 0) return;
            add(source, "BOOKMARK_SET", "", new JSONObject().put("name", source.stem)
                    .put("sourcePath", source.path).put("categories", categories)
                    .put("bookmarkCount", count), time > 0 ? time : source.time);
            count(REFERENCES, count);
        }

        private void addRow(Source source, String kind, JSONObject row) throws JSONException {
            add(source, kind, row.optString("id", row.optString("rowKey")), row,
                    updatedAt(row, source));
        }

        private static long updatedAt(JSONObject row, Source source) {
            long time = row.optLong("updatedAt", 0L);
            return time > 0 ? time : source.time;
        }

        /** The id joins the kind, the entry and the row's own key, so a re-import meets it. */
        private void add(Source source, String kind, String key, JSONObject payload, long updatedAt)
                throws JSONException {
            payload.remove("rowKey");
            if (source.conflict) payload.put("recovered", true);
            String id = kind.toLowerCase(Locale.ROOT) + "-" + UUID.nameUUIDFromBytes(
                    (kind + "|" + source.path + "|" + key).getBytes(StandardCharsets.UTF_8));
            items.put(new JSONObject().put("id", id).put("kind", kind).put("payload", payload)
                    .put("updatedAt", updatedAt));
            count(kind, 1);
            if (SUMMARY.containsKey(kind)) count(SUMMARY.get(kind), 1);
        }

        private void count(String key, int amount) {
            try {
                counts.put(key, counts.optInt(key, 0) + amount);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        /** Every row of a table, keyed by its rowid in rowKey until add drops it. */
        private static List<JSONObject> rows(SQLiteDatabase database, String table)
                throws JSONException {
            List<JSONObject> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT rowid AS row_key, * FROM \""
                    + table + "\" ORDER BY rowid", null)) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String column = cursor.getColumnName(i).toLowerCase(Locale.ROOT);
                        String key = camelCase(column);
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                if (BOOLEAN_COLUMNS.contains(column)) row.put(key, cursor.getLong(i) != 0);
                                else row.put(key, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT: row.put(key, cursor.getDouble(i)); break;
                            case Cursor.FIELD_TYPE_STRING: row.put(key, cursor.getString(i)); break;
                            default: break;
                        }
                    }
                    result.add(row);
                }
            }
            return result;
        }

        private static String camelCase(String column) {
            StringBuilder result = new StringBuilder();
            boolean upper = false;
            for (char c : column.toCharArray()) {
                if (c == '_') { upper = result.length() > 0; continue; }
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
            return result.toString();
        }

        /**
         * Inflates one entry into file, or into memory when file is null, counting every byte
         * against the archive's expanded budget.
         */
        private static byte[] extract(ZipFile zip, ZipEntry entry, ArchivePolicy policy, File file)
                throws IOException {
            ByteArrayOutputStream memory = file == null ? new ByteArrayOutputStream() : null;
            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = file == null ? memory : new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    policy.recordBytes(read);
                    out.write(buffer, 0, read);
                }
            }
            return memory == null ? null : memory.toByteArray();
        }

        private static String sha256(byte[] bytes) throws IOException {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException error) {
                throw new IOException(AppText.get(R.string.ui_sha_256_nest_pas_disponible_c47fc53), error);
            }
        }
    }

    /** The entry a record comes from. */
    private static final class Source {
        final String path;
        final String stem;
        final boolean conflict;
        final long time;

        Source(String path, String stem, boolean conflict, long time) {
            this.path = path;
            this.stem = stem;
            this.conflict = conflict;
            this.time = time;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
