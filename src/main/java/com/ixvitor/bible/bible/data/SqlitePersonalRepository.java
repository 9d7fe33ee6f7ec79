package com.ixvitor.bible.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchPage;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.PersonalRepository;
import com.ixvitor.bible.bible.repository.PersonalSearchSource;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local SQLite implementation of private Bible data. */
public final class SqlitePersonalRepository implements PersonalRepository, PersonalSearchSource {
    private static final String MODULE_ID = "[0-9a-f]{64}";
    private static final int MAX_NOTE_BYTES = 8 * 1024 * 1024;
    private static final int NOTE_READ_CHUNK_BYTES = 1_000_000;
    private static final String[] NOTE_COLUMNS = {
            "id", "folder", "title", "content_format", "module_id", "numbering", "book_number",
            "chapter", "verse", "end_book_number", "end_chapter", "end_verse", "revision",
            "updated_at", "favorite", "card_style", "card_color", "card_icon"
    };
    private static final ConcurrentHashMap<String, AtomicLong> SYNC_REVISIONS =
            new ConcurrentHashMap<>();
    private final Context context;
    private final PersonalDatabase helper;

    /** One mutation counter per database file, shared by all instances. */
    private AtomicLong syncCounter() {
        String path = context.getDatabasePath("bible-user.db").getAbsolutePath();
        return SYNC_REVISIONS.computeIfAbsent(path, ignored -> new AtomicLong());
    }

    public long syncMutationSequence() { return syncCounter().get(); }

    public SqlitePersonalRepository(Context context) {
        this.context = context.getApplicationContext();
        helper = new PersonalDatabase(context);
    }

    public synchronized void close() {
        helper.close();
    }

    @Override public List<String> folders() throws IOException {
        return useDb(false, false, "Unable to list note folders", db -> {
            ArrayList<String> result = new ArrayList<>();
            try (Cursor c = db.query("folders", new String[]{"path"}, null, null, null, null,
                    "path COLLATE BINARY")) { while (c.moveToNext()) result.add(c.getString(0)); }
            if (result.isEmpty() || !result.contains("")) throw new IOException("The personal database is missing its root folder");
            return Collections.unmodifiableList(result);
        });
    }

    @Override public void createFolder(String path) throws IOException {
        String normalized = folderPath(path, false);
        useDb(true, true, "Unable to create a note folder", db -> {
            ensureParents(db, normalized);
            if (exists(db, "folders", normalized)) throw new IOException("Folder already exists: " + normalized);
            insertFolder(db, normalized);
            return null;
        });
    }

    @Override public void renameFolder(String path, String replacementPrefix) throws IOException {
        String oldPath = folderPath(path, false);
        String newPath = folderPath(replacementPrefix, false);
        if (oldPath.isEmpty() || newPath.isEmpty()) throw new IOException("The root folder cannot be renamed");
        if (newPath.equals(oldPath) || newPath.startsWith(oldPath + "/")) throw new IOException("A folder cannot be moved into itself");
        useDb(true, true, "Unable to rename a note folder", db -> {
            if (!exists(db, "folders", oldPath)) throw new IOException("Folder does not exist: " + oldPath);
            ArrayList<String> affected = new ArrayList<>();
            for (String folder : allFolders(db)) if (folder.equals(oldPath) || folder.startsWith(oldPath + "/")) affected.add(folder);
            HashSet<String> oldPaths = new HashSet<>(affected);
            HashSet<String> targets = new HashSet<>();
            for (String oldFolder : affected) {
                String target = newPath + oldFolder.substring(oldPath.length());
                if (!targets.add(target)) throw new IOException("Folder rename produces duplicate paths");
                if (exists(db, "folders", target) && !oldPaths.contains(target)) throw new IOException("Folder already exists: " + target);
            }
            ensureParents(db, newPath);
            Collections.sort(affected, (left, right) -> Integer.compare(right.length(), left.length()));
            for (String oldFolder : affected) {
                String target = newPath + oldFolder.substring(oldPath.length());
                ContentValues folder = new ContentValues(); folder.put("path", target);
                if (db.update("folders", folder, "path=? COLLATE BINARY", new String[]{oldFolder}) != 1) throw new IOException("Unable to move folder: " + oldFolder);
                db.execSQL("UPDATE notes SET folder=?,revision=revision+1,updated_at=MAX(updated_at+1,?) WHERE folder=? COLLATE BINARY", new Object[]{target, System.currentTimeMillis(), oldFolder});
            }
            return null;
        });
    }

    @Override public void deleteFolder(String path) throws IOException {
        String normalized = folderPath(path, false);
        if (normalized.isEmpty()) throw new IOException("The root folder cannot be deleted");
        useDb(true, true, "Unable to delete a note folder", db -> {
            if (!exists(db, "folders", normalized)) throw new IOException("Folder does not exist: " + normalized);
            for (String child : allFolders(db)) if (child.startsWith(normalized + "/")) throw new IOException("Folder is not empty: " + normalized);
            if (scalarLong(db, "SELECT COUNT(*) FROM notes WHERE folder=? COLLATE BINARY AND deleted=0", normalized) != 0)
                throw new IOException("Folder is not empty: " + normalized);
            db.delete("folders", "path=? COLLATE BINARY", new String[]{normalized});
            return null;
        });
    }

    @Override public List<BookmarkCategory> categories() throws IOException {
        return useDb(false, false, "Unable to list bookmark categories", db -> {
            ArrayList<BookmarkCategory> result = new ArrayList<>();
            try (Cursor c = db.query("bookmark_categories", null, "deleted=0", null, null, null,
                    "name COLLATE BINARY,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readCategory(c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public BookmarkCategory saveCategory(BookmarkCategory category, long expectedRevision)
            throws IOException {
        if (category == null) throw new IOException("Bookmark category is required");
        requireUuid(category.getId(), "category ID");
        if (category.getName().trim().isEmpty()) throw new IOException("Bookmark category name must be visible");
        return useDb(true, true, "Unable to save bookmark category", db -> {
            long revision = nextRevision(db, "bookmark_categories", category.getId(), expectedRevision);
            db.execSQL("UPDATE note_themes SET theme_name=?,revision=revision+1,updated_at=MAX(updated_at+1,?) WHERE theme_id=? AND theme_name<>?",
                    new Object[]{category.getName(), System.currentTimeMillis(), category.getId(), category.getName()});
            ContentValues row = new ContentValues(); row.put("id", category.getId());
            row.put("name", category.getName()); row.put("color", category.getColor());
            row.put("group_name", category.getGroupName()); row.put("card_style", category.getCardStyle());
            row.put("card_icon", category.getCardIcon()); row.put("revision", revision);
            row.put("updated_at", System.currentTimeMillis()); row.put("deleted", 0);
            db.insertWithOnConflict("bookmark_categories", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            return new BookmarkCategory(category.getId(), category.getName(), category.getColor(),
                    category.getGroupName(), category.getCardStyle(), category.getCardIcon(), revision);
        });
    }

    @Override public void deleteCategory(String id, long expectedRevision) throws IOException {
        requireUuid(id, "category ID");
        useDb(true, true, "Unable to delete bookmark category", db -> {
            long revision = currentRevision(db, "bookmark_categories", id, expectedRevision);
            if (scalarLong(db, "SELECT COUNT(*) FROM note_themes t JOIN notes n ON n.id=t.id WHERE t.deleted=0 AND n.deleted=0 AND t.theme_id=?", id) != 0)
                throw new IOException(AppText.get(R.string.note_theme_in_use));
            if (scalarLong(db, "SELECT COUNT(*) FROM annotations WHERE deleted=0 AND category_id=?", id) != 0)
                throw new IOException("Bookmark category is in use: " + id);
            ContentValues values = new ContentValues(); values.put("deleted", 1);
            values.put("revision", revision + 1); values.put("updated_at", System.currentTimeMillis());
            db.update("bookmark_categories", values, "id=?", new String[]{id});
            return null;
        });
    }

    @Override public List<Note> notes(String folder) throws IOException {
        String normalized = folder == null ? null : folderPath(folder, true);
        return useDb(true, true, "Unable to list notes", db -> {
            ArrayList<Note> result = new ArrayList<>();
            try (Cursor c = db.query("notes", NOTE_COLUMNS,
                    normalized == null ? "deleted=0" : "deleted=0 AND folder=? COLLATE BINARY",
                    normalized == null ? null : new String[]{normalized}, null, null,
                    "updated_at DESC,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readNote(db, c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public Note note(String id) throws IOException {
        requireUuid(id, "note ID");
        return useDb(true, true, "Unable to read note", db -> {
            try (Cursor c = db.query("notes", NOTE_COLUMNS, "id=? AND deleted=0",
                    new String[]{id}, null, null, null)) { return c.moveToFirst() ? readNote(db, c) : null; }
        });
    }

    @Override public Note saveNote(Note note, long expectedRevision) throws IOException {
        return saveNote(note, expectedRevision, false, false);
    }

    /** Persists a note and creates its folder, if missing, in the same transaction. */
    public Note saveNoteCreatingFolder(Note note, long expectedRevision) throws IOException {
        return saveNote(note, expectedRevision, true, false);
    }

    /** Persists a note using the theme it carries, creating its folder if missing. */
    public Note saveNoteWithTheme(Note note, long expectedRevision) throws IOException {
        return saveNote(note, expectedRevision, true, true);
    }

    private Note saveNote(Note note, long expectedRevision, boolean createMissingFolder,
            boolean explicitTheme) throws IOException {
        validateNote(note);
        return useDb(true, true, "Unable to save note", db -> {
            Note saved = note;
            String folder = folderPath(note.getFolder(), true);
            String storedFolder = createMissingFolder && !exists(db, "folders", folder)
                    ? folderPath(note.getFolder().trim(), true) : folder;
            if (!createMissingFolder && !exists(db, "folders", storedFolder))
                throw new IOException(AppText.get(R.string.ui_note_folder_does_not_exist_2edb2a5)
                        + storedFolder);
            long revision = nextRevision(db, "notes", note.getId(), expectedRevision);
            if (createMissingFolder && !exists(db, "folders", storedFolder)) {
                ensureParents(db, storedFolder); insertFolder(db, storedFolder);
            }
            long timestamp = System.currentTimeMillis();
            if (explicitTheme || note.getThemeId() != null) {
                String[] theme = resolveNoteTheme(db, note.getThemeId(), note.getThemeName());
                saved = note.withTheme(theme[0], theme[1]);
                writeNoteTheme(db, note.getId(), theme[0], theme[1], revision, timestamp, false);
            } else if (scalarLong(db, "SELECT COUNT(*) FROM note_themes WHERE id=? AND deleted=0",
                    note.getId()) > 0) {
                String[] theme = noteTheme(db, note.getId());
                saved = note.withTheme(theme[0], theme[1]);
            } else if (!storedFolder.isEmpty()) {
                String[] theme = resolveNoteTheme(db, null, storedFolder);
                saved = note.withTheme(theme[0], theme[1]);
                writeNoteTheme(db, note.getId(), theme[0], theme[1], revision, timestamp, false);
            }
            String visibleText = note.getRawContent();
            if (note.getContentFormat() == Note.ContentFormat.MYBIBLE_TEXT) {
                int book = note.getRef() == null ? 0 : note.getRef().getBookNumber();
                visibleText = VerseTextParser.parse(
                        note.getRawContent(), book, Collections.emptyMap()).getVisibleText();
            }
            db.insertWithOnConflict("notes", null,
                    noteValues(note, storedFolder, revision, timestamp, false, visibleText,
                            SearchTextProjection.normalize(note.getTitle().isEmpty()
                                    ? visibleText : note.getTitle() + "\n" + visibleText)),
                    SQLiteDatabase.CONFLICT_REPLACE);
            return copyNote(saved, storedFolder, revision, timestamp);
        });
    }

    @Override public void deleteNote(String id, long expectedRevision) throws IOException {
        requireUuid(id, "note ID");
        useDb(true, true, "Unable to delete note", db -> {
            long revision = currentRevision(db, "notes", id, expectedRevision);
            ContentValues values = new ContentValues(); values.put("deleted", 1);
            values.put("revision", revision + 1); values.put("updated_at", System.currentTimeMillis());
            values.put("visible_text", ""); values.put("normalized_text", "");
            db.update("notes", values, "id=?", new String[]{id}); return null;
        });
    }

    @Override public List<VerseAnnotation> annotations(VerseRef reference, String moduleId)
            throws IOException {
        if (moduleId != null) requireModuleId(moduleId);
        StringBuilder where = new StringBuilder("deleted=0");
        ArrayList<String> args = new ArrayList<>();
        if (reference != null) {
            where.append(" AND numbering=? AND start_book=? AND ((start_chapter<?) OR (start_chapter=? AND start_verse<=?)) AND ((end_chapter>?) OR (end_chapter=? AND end_verse>=?))");
            args.add(reference.getNumbering().name()); args.add(Integer.toString(reference.getBookNumber()));
            args.add(Integer.toString(reference.getChapter())); args.add(Integer.toString(reference.getChapter()));
            args.add(Integer.toString(reference.getVerse())); args.add(Integer.toString(reference.getChapter()));
            args.add(Integer.toString(reference.getChapter())); args.add(Integer.toString(reference.getVerse()));
        }
        if (moduleId != null) {
            where.append(" AND (module_id=? OR (module_id IS NULL AND type='BOOKMARK'))"); args.add(moduleId);
        }
        return useDb(false, false, "Unable to list verse annotations", db -> {
            ArrayList<VerseAnnotation> result = new ArrayList<>();
            try (Cursor c = db.query("annotations", null, where.toString(), args.toArray(new String[0]),
                    null, null, "module_id COLLATE BINARY,type,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readAnnotation(c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public List<VerseAnnotation> annotationsForChapter(VerseRef chapter, String moduleId)
            throws IOException {
        if (chapter == null) throw new IOException("A chapter is required");
        if (moduleId != null) requireModuleId(moduleId);
        ArrayList<String> args = new ArrayList<>();
        args.add(chapter.getNumbering().name()); args.add(Integer.toString(chapter.getBookNumber()));
        args.add(Integer.toString(chapter.getChapter())); args.add(Integer.toString(chapter.getChapter()));
        String sql = moduleId == null ? "deleted=0 AND numbering=? AND start_book=? AND start_chapter<=? AND end_chapter>=?"
                : "deleted=0 AND numbering=? AND start_book=? AND start_chapter<=? AND end_chapter>=? AND (module_id=? OR (module_id IS NULL AND type='BOOKMARK'))";
        if (moduleId != null) args.add(moduleId);
        return useDb(false, false, "Unable to list chapter annotations", db -> {
            ArrayList<VerseAnnotation> result = new ArrayList<>();
            try (Cursor c = db.query("annotations", null, sql, args.toArray(new String[0]), null, null,
                    "module_id COLLATE BINARY,type,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readAnnotation(c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public VerseAnnotation saveAnnotation(VerseAnnotation annotation, long expectedRevision)
            throws IOException {
        validateAnnotation(annotation);
        return useDb(true, true, "Unable to save verse annotation", db -> {
            long revision = nextRevision(db, "annotations", annotation.getId(), expectedRevision);
            long updatedAt = System.currentTimeMillis();
            db.insertWithOnConflict("annotations", null,
                    annotationValues(annotation, revision, updatedAt, false),
                    SQLiteDatabase.CONFLICT_REPLACE);
            return copyAnnotation(annotation, revision, updatedAt);
        });
    }

    @Override public List<VerseAnnotation> saveNewAnnotations(List<VerseAnnotation> annotations)
            throws IOException {
        if (annotations == null) throw new IOException("Missing annotations");
        HashSet<String> ids = new HashSet<>();
        for (VerseAnnotation annotation : annotations) {
            validateAnnotation(annotation);
            if (!ids.add(annotation.getId())) throw new IOException("Duplicate annotation ID");
        }
        return useDb(true, true, "Unable to save annotation batch", db -> {
            ArrayList<VerseAnnotation> saved = new ArrayList<>();
            long updatedAt = System.currentTimeMillis();
            for (VerseAnnotation annotation : annotations) {
                long revision = nextRevision(db, "annotations", annotation.getId(), 0L);
                db.insertOrThrow("annotations", null,
                        annotationValues(annotation, revision, updatedAt, false));
                saved.add(copyAnnotation(annotation, revision, updatedAt));
            }
            return Collections.unmodifiableList(saved);
        });
    }

    @Override public void deleteAnnotation(String id, long expectedRevision) throws IOException {
        requireUuid(id, "annotation ID");
        useDb(true, true, "Unable to delete verse annotation", db -> {
            long revision = currentRevision(db, "annotations", id, expectedRevision);
            ContentValues values = new ContentValues(); values.put("deleted", 1);
            values.put("revision", revision + 1); values.put("updated_at", System.currentTimeMillis());
            db.update("annotations", values, "id=?", new String[]{id}); return null;
        });
    }

    @Override public List<PersonalCrossReference> personalCrossReferencesForSource(VerseRange range)
            throws IOException {
        if (range == null) throw new IOException(AppText.get(R.string.ui_source_passage_is_required_07f1953));
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        String[] args = {
                start.getNumbering().name(), Integer.toString(start.getBookNumber()),
                Integer.toString(start.getBookNumber()), Integer.toString(end.getChapter()),
                Integer.toString(end.getChapter()), Integer.toString(end.getVerse()),
                Integer.toString(start.getChapter()), Integer.toString(start.getChapter()),
                Integer.toString(start.getVerse())
        };
        return useDb(false, false, "Unable to list personal cross references", db -> {
            ArrayList<PersonalCrossReference> result = new ArrayList<>();
            try (Cursor c = db.query("personal_cross_references", null,
                    "deleted=0 AND source_numbering=? AND source_start_book=? AND source_end_book=?"
                            + " AND (source_start_chapter<? OR (source_start_chapter=? AND source_start_verse<=?))"
                            + " AND (source_end_chapter>? OR (source_end_chapter=? AND source_end_verse>=?))",
                    args, null, null,
                    "source_start_chapter,source_start_verse,source_end_chapter,source_end_verse,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readPersonalCrossReference(c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public List<PersonalCrossReference> personalCrossReferences() throws IOException {
        return useDb(false, false, "Unable to list personal cross references", db -> {
            ArrayList<PersonalCrossReference> result = new ArrayList<>();
            try (Cursor c = db.query("personal_cross_references", null, "deleted=0", null, null, null,
                    "source_numbering,source_start_book,source_start_chapter,source_start_verse,id COLLATE BINARY")) {
                while (c.moveToNext()) result.add(readPersonalCrossReference(c));
            }
            return Collections.unmodifiableList(result);
        });
    }

    @Override public PersonalCrossReference savePersonalCrossReference(
            PersonalCrossReference reference, long expectedRevision) throws IOException {
        validatePersonalCrossReference(reference);
        return useDb(true, true, "Unable to save personal cross reference", db -> {
            long revision = nextRevision(db, "personal_cross_references", reference.getId(),
                    expectedRevision);
            long updatedAt = System.currentTimeMillis();
            db.insertWithOnConflict("personal_cross_references", null,
                    personalCrossReferenceValues(reference, revision, updatedAt, false),
                    SQLiteDatabase.CONFLICT_REPLACE);
            return copyPersonalCrossReference(reference, revision, updatedAt);
        });
    }

    @Override public void deletePersonalCrossReference(String id, long expectedRevision)
            throws IOException {
        requireUuid(id, "personal cross reference ID");
        useDb(true, true, "Unable to delete personal cross reference", db -> {
            long revision = currentRevision(db, "personal_cross_references", id, expectedRevision);
            ContentValues values = new ContentValues(); values.put("deleted", 1);
            values.put("revision", revision + 1); values.put("updated_at", System.currentTimeMillis());
            db.update("personal_cross_references", values, "id=?", new String[]{id});
            return null;
        });
    }

    public long searchNoteCount(String query) throws IOException {
        String normalized = SearchTextProjection.normalize(query);
        if (normalized.isEmpty()) return 0;
        return useDb(false, false, "Unable to count matching notes",
                db -> scalarLong(db, "SELECT COUNT(*) FROM notes WHERE deleted=0 AND normalized_text LIKE ? ESCAPE '\\'",
                        SearchTextProjection.likePattern(normalized)));
    }

    @Override public SearchPage searchNotes(String query, int offset) throws IOException {
        if (query == null) throw new IOException("Search query is required");
        if (offset < 0) throw new IOException("Search offset must be nonnegative");
        String normalized = SearchTextProjection.normalize(query);
        if (normalized.isEmpty()) return new SearchPage(Collections.emptyList(), false, offset);
        return useDb(false, false, "Unable to search notes", db -> {
            ArrayList<SearchHit> hits = new ArrayList<>();
            String pattern = SearchTextProjection.likePattern(normalized);
            SQLiteDatabase indexed = db;
            // One extra row is fetched to tell whether another page exists.
            try (Cursor c = indexed.rawQuery("SELECT id,module_id,numbering,book_number,chapter,verse,"
                    + "substr(visible_text,1,240) FROM notes WHERE deleted=0 AND normalized_text LIKE ? ESCAPE '\\' "
                    + "ORDER BY updated_at DESC,id COLLATE BINARY LIMIT ? OFFSET ?",
                    new String[]{pattern, Integer.toString(51),
                            Integer.toString(offset)})) {
                while (c.moveToNext() && hits.size() < 50) {
                    String id = c.getString(0);
                    String module = c.isNull(1) ? null : c.getString(1);
                    VerseRef reference = c.isNull(2) ? null : new VerseRef(Numbering.valueOf(c.getString(2)),
                            c.getInt(3), c.getInt(4), c.getInt(5));
                    hits.add(new SearchHit(id, SearchScope.NOTES, module, reference, null, id, snippet(c.getString(6))));
                }
                boolean more = c.getCount() > 50;
                return new SearchPage(hits, more, offset + hits.size());
            }
        });
    }

    /** Builds a JSON snapshot of the selected scopes. */
    public synchronized JSONObject exportSyncData(boolean includeNotes, boolean includeBookmarks,
            boolean includeVisuals) throws IOException {
        return useDb(false, false, AppText.get(R.string.ui_unable_to_prepare_bible_sync_data_21a9acf), db -> {
            JSONObject root = new JSONObject();
            try {
                root.put("schemaVersion", 1);
                if (includeVisuals) root.put("visualsIncluded", true);
                if (includeNotes) {
                    JSONArray folders = new JSONArray();
                    try (Cursor c = db.query("folders", new String[]{"path"}, null, null, null, null,
                            "path COLLATE BINARY")) { while (c.moveToNext()) folders.put(c.getString(0)); }
                    root.put("folders", folders);
                    root.put("notes", tableRows(db, "notes", new String[]{"id", "folder", "title",
                            "raw_content", "raw_content_utf8", "content_format", "module_id",
                            "numbering", "book_number", "chapter", "verse", "end_book_number",
                            "end_chapter", "end_verse", "revision", "updated_at", "deleted",
                            "visible_text", "normalized_text", "favorite", "card_style", "card_color",
                            "card_icon"},
                            null, null));
                    root.put("noteThemes", tableRows(db, "note_themes", null, null, null));
                    root.put("crossReferences", tableRows(db, "personal_cross_references", null, null, null));
                }
                if (includeBookmarks) root.put("categories", tableRows(db, "bookmark_categories",
                        new String[]{"id", "name", "color", "group_name", "revision",
                                "updated_at", "deleted", "card_style", "card_icon"}, null, null));
                if (includeBookmarks && includeVisuals) {
                    root.put("annotations", tableRows(db, "annotations", null, null, null));
                } else if (includeBookmarks) {
                    root.put("annotations", tableRows(db, "annotations", null, "type='BOOKMARK'", null));
                } else if (includeVisuals) {
                    root.put("annotations", tableRows(db, "annotations", null,
                            "type IN ('HIGHLIGHT','UNDERLINE','CIRCLE')", null));
                }
                return root;
            } catch (JSONException error) {
                throw new IOException(AppText.get(R.string.ui_unable_to_encode_bible_sync_data_2ed8f24), error);
            }
        });
    }

    /** Merges snapshots into local data, keeping the newest version of each row. */
    public synchronized void mergeSyncData(List<JSONObject> snapshots, boolean includeNotes,
            boolean includeBookmarks, boolean includeVisuals)
            throws IOException {
        JSONObject local = exportSyncData(includeNotes, includeBookmarks, includeVisuals);
        TreeSet<String> folders = new TreeSet<>();
        JSONArray localFolders = local.optJSONArray("folders");
        if (localFolders != null) for (int i=0;i<localFolders.length();i++) folders.add(localFolders.optString(i));
        JSONArray notes = local.optJSONArray("notes");
        JSONArray themes = local.optJSONArray("noteThemes");
        JSONArray crossReferences = local.optJSONArray("crossReferences");
        JSONArray categories = local.optJSONArray("categories");
        JSONArray annotations = local.optJSONArray("annotations");
        for (JSONObject snapshot : snapshots) {
            if (snapshot == null || snapshot.optInt("schemaVersion", -1) != 1)
                throw new IOException("A remote Bible backup has an unsupported format");
            JSONArray remoteFolders = snapshot.optJSONArray("folders");
            if (includeNotes && remoteFolders != null) {
                for (int i=0;i<remoteFolders.length();i++) folders.add(remoteFolders.optString(i));
            }
            if (includeNotes) notes = mergeRows(notes, snapshot.optJSONArray("notes"), null,
                    new String[]{"favorite", "card_style", "card_color", "card_icon"});
            if (includeNotes) themes = mergeRows(themes, noteThemeRows(snapshot), null, new String[0]);
            if (includeNotes) crossReferences = mergeRows(crossReferences,
                    snapshot.optJSONArray("crossReferences"), null,
                    new String[]{"relation_type"});
            if (includeBookmarks) categories = mergeRows(categories,
                    snapshot.optJSONArray("categories"), null, new String[]{"card_style", "card_icon"});
            if (includeBookmarks || includeVisuals)
                annotations = mergeRows(annotations, snapshot.optJSONArray("annotations"),
                        annotationFilter(includeBookmarks, includeVisuals), new String[0]);
        }
        if (includeNotes) validatePersonalCrossReferenceRows(crossReferences);
        JSONArray finalNotes = notes; JSONArray finalThemes = themes;
        JSONArray finalCrossReferences = crossReferences;
        JSONArray finalCategories = categories;
        JSONArray finalAnnotations = annotations;
        useDb(true, true, "Unable to merge Bible sync data", db -> {
            if (includeNotes) { for (String folder : folders) { String normalized = folderPath(folder, true);
                    if (!exists(db, "folders", normalized)) insertFolder(db, normalized); }
                db.delete("notes", null, null); insertRows(db, "notes", finalNotes, true);
                db.delete("note_themes", null, null); insertRows(db, "note_themes", finalThemes, false);
                db.delete("personal_cross_references", null, null);
                insertRows(db, "personal_cross_references", finalCrossReferences, false); }
            if (includeBookmarks) { db.delete("bookmark_categories", null, null);
                insertRows(db, "bookmark_categories", finalCategories, false); }
            if (includeBookmarks || includeVisuals) {
                if (includeBookmarks && includeVisuals) db.delete("annotations", null, null);
                else db.delete("annotations", includeBookmarks ? "type=?" : "type IN ('HIGHLIGHT','UNDERLINE','CIRCLE')",
                        includeBookmarks ? new String[]{"BOOKMARK"} : null);
                insertRows(db, "annotations", finalAnnotations, false); }
            migrateLegacyNoteThemes(db);
            return null;
        });
    }

    /** Selects the annotation rows a sync scope covers; null means all of them. */
    private static String annotationFilter(boolean bookmarks, boolean visuals) {
        return bookmarks && visuals ? null : bookmarks ? "BOOKMARK" : "VISUAL";
    }

    /**
     * Replaces exactly the requested persistence scope inside one SQL transaction.
     * A malformed snapshot therefore cannot leave a partially restored database.
     */
    public synchronized void replaceSyncData(JSONObject snapshot, boolean notesScope,
                                             boolean bookmarksScope, boolean visualsScope) throws IOException {
        if (snapshot == null || snapshot.optInt("schemaVersion", -1) != 1)
            throw new IOException("Invalid personal snapshot");
        // A requested scope is restored only when the snapshot carries its rows.
        boolean restoreNotes = notesScope && snapshot.has("notes");
        boolean restoreCategories = bookmarksScope && snapshot.has("categories");
        boolean restoreVisuals = visualsScope && includesVisuals(snapshot);
        boolean restoreBookmarks = bookmarksScope && snapshot.has("categories");
        boolean restoreAnnotations = (restoreBookmarks || restoreVisuals)
                && snapshot.has("annotations");
        JSONArray notes = restoreNotes ? mergeRows(new JSONArray(), requireArray(snapshot, "notes"), null,
                new String[]{"favorite", "card_style", "card_color", "card_icon"}) : null;
        JSONArray themes = restoreNotes ? noteThemeRows(snapshot) : null;
        JSONArray crossReferences = restoreNotes ? mergeRows(new JSONArray(),
                requireArray(snapshot, "crossReferences"), null, new String[]{"relation_type"}) : null;
        JSONArray categories = restoreCategories ? mergeRows(new JSONArray(),
                requireArray(snapshot, "categories"), null,
                new String[]{"card_style", "card_icon"}) : null;
        JSONArray annotations = restoreAnnotations ? mergeRows(new JSONArray(),
                requireArray(snapshot, "annotations"), annotationFilter(restoreBookmarks, restoreVisuals),
                new String[0]) : null;
        TreeSet<String> folders = new TreeSet<>();
        folders.add("");
        if (restoreNotes) {
            JSONArray snapshotFolders = requireArray(snapshot, "folders");
            for (int i = 0; i < snapshotFolders.length(); i++) {
                if (!(snapshotFolders.opt(i) instanceof String))
                    throw new IOException("Invalid note folder");
                folders.add(folderPath(snapshotFolders.optString(i), true));
            }
            validatePersonalCrossReferenceRows(crossReferences);
        }
        useDb(true, true, "Unable to replace Bible personal data", db -> {
            if (restoreNotes) {
                db.delete("notes", null, null);
                db.delete("personal_cross_references", null, null); db.delete("folders", null, null);
                for (String folder : folders) insertFolder(db, folder);
                db.delete("note_themes", null, null);
                insertRows(db, "note_themes", themes, false);
                insertRows(db, "notes", notes, true);
                insertRows(db, "personal_cross_references", crossReferences, false);
            }
            if (restoreCategories) { db.delete("bookmark_categories", null, null);
                insertRows(db, "bookmark_categories", categories, false); }
            if (restoreAnnotations) {
                if (restoreBookmarks && restoreVisuals) db.delete("annotations", null, null);
                else db.delete("annotations", restoreBookmarks ? "type=?" : "type IN ('HIGHLIGHT','UNDERLINE','CIRCLE')",
                        restoreBookmarks ? new String[]{"BOOKMARK"} : null);
                insertRows(db, "annotations", annotations, false);
            }
            // Restored notes without a theme row get one derived from their folder.
            migrateLegacyNoteThemes(db);
            return null;
        });
    }

    public static boolean includesVisuals(JSONObject snapshot) throws IOException {
        if (snapshot == null) return false;
        if (snapshot.has("visualsIncluded")) {
            if (!(snapshot.opt("visualsIncluded") instanceof Boolean))
                throw new IOException("Invalid annotation scope marker");
            return snapshot.optBoolean("visualsIncluded");
        }
        JSONArray annotations = snapshot.optJSONArray("annotations"); if (annotations == null) return false;
        for (int i=0;i<annotations.length();i++) {
            JSONObject row = annotations.optJSONObject(i);
            if (row != null && Arrays.asList("HIGHLIGHT", "UNDERLINE", "CIRCLE")
                    .contains(row.optString("type"))) return true;
        }
        return false;
    }

    private static JSONArray requireArray(JSONObject root, String name) throws IOException {
        JSONArray array = root.optJSONArray(name);
        if (array == null) throw new IOException("Incomplete personal snapshot: " + name);
        return array;
    }

    /** Exports each row as a JSON object keyed by column name. */
    private static JSONArray tableRows(SQLiteDatabase db, String table, String[] columns,
                                        String where, String[] args) throws IOException {
        JSONArray rows = new JSONArray();
        try (Cursor c = columns == null ? db.query(table, null, where, args, null, null, "id COLLATE BINARY")
                : db.query(table, columns, where, args, null, null, "id COLLATE BINARY")) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < c.getColumnCount(); i++) switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(c.getColumnName(i), JSONObject.NULL); break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(c.getColumnName(i), c.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // Only the notes' UTF-8 content blob is exported; other blobs are skipped.
                            if ("notes".equals(table) && "raw_content_utf8".equals(c.getColumnName(i))) {
                                row.put(c.getColumnName(i), Base64.encodeToString(
                                        c.getBlob(i), Base64.NO_WRAP));
                            }
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            row.put(c.getColumnName(i), c.getString(i)); break;
                    }
                } catch (JSONException error) {
                    throw new IOException("Unable to encode a Bible record", error);
                }
                rows.put(row);
            }
        }
        return rows;
    }

    private static JSONArray mergeRows(JSONArray local, JSONArray remote, String annotationType,
                                       String[] extraFields) throws IOException {
        TreeMap<String, JSONObject> selected = new TreeMap<>();
        addRows(selected, local, annotationType, extraFields);
        addRows(selected, remote, annotationType, extraFields);
        JSONArray merged = new JSONArray();
        for (JSONObject row : selected.values()) merged.put(row);
        return merged;
    }

    private static void addRows(Map<String, JSONObject> selected, JSONArray rows,
                                String annotationType, String[] extraFields) throws IOException {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IOException("A Bible backup contains a malformed record");
            String id = row.optString("id", "");
            if (id.isEmpty()) throw new IOException("A Bible backup record is missing its identifier");
            if (annotationType != null) {
                // VISUAL stands for every highlight style.
                boolean matches = "VISUAL".equals(annotationType)
                        ? isVisualType(row.optString("type"))
                        : annotationType.equals(row.optString("type"));
                if (!matches) continue;
            }
            JSONObject existing = selected.get(id);
            if (existing == null) selected.put(id, row);
            else {
                long remoteTime = row.optLong("updated_at", 0);
                long localTime = existing.optLong("updated_at", 0);
                boolean remoteWins = remoteTime > localTime || (remoteTime == localTime
                        && canonicalRow(row).compareTo(canonicalRow(existing)) > 0);
                JSONObject winner = remoteWins ? row : existing;
                JSONObject compatibleSource = remoteWins ? existing : row;
                // Fields the winning row lacks are taken from the other copy.
                selected.put(id, preserveMissingFields(winner, compatibleSource, extraFields));
            }
        }
    }

    private static JSONObject preserveMissingFields(JSONObject row, JSONObject source, String[] fields)
            throws IOException {
        if (fields == null || fields.length == 0) return row;
        try {
            JSONObject preserving = new JSONObject(row.toString());
            for (String name : fields) {
                if ((!preserving.has(name) || preserving.isNull(name))
                        && source.has(name) && !source.isNull(name))
                    preserving.put(name, source.get(name));
            }
            return preserving;
        } catch (JSONException error) {
            throw new IOException("Unable to preserve compatible Bible sync fields", error);
        }
    }

    /** Equal-timestamp ties use a stable total order instead of member ordering. */
    private static String canonicalRow(JSONObject row) {
        TreeMap<String, String> canonical = new TreeMap<>();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.opt(key);
            canonical.put(key, value == null ? "" : value.toString());
        }
        return canonical.toString();
    }

    private static boolean isVisualType(String type) {
        return "HIGHLIGHT".equals(type) || "UNDERLINE".equals(type) || "CIRCLE".equals(type);
    }

    private static void insertRows(SQLiteDatabase db, String table, JSONArray rows, boolean note)
            throws IOException {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IOException("A Bible backup contains a malformed record");
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String column = keys.next(); Object value = row.opt(column);
                if ("raw_content_utf8".equals(column) && note && value instanceof String) {
                    try { values.put(column, Base64.decode((String) value, Base64.DEFAULT)); }
                    catch (IllegalArgumentException error) {
                        throw new IOException("A Bible backup contains invalid note bytes", error);
                    }
                } else if (value == null || value == JSONObject.NULL) values.putNull(column);
                else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
                else values.put(column, value.toString());
            }
            if (note && !values.containsKey("raw_content_utf8")) {
                values.put("raw_content_utf8", row.optString("raw_content", "").getBytes(StandardCharsets.UTF_8));
            }
            if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0)
                throw new IOException("Unable to restore a Bible record");
        }
    }

    private interface DbWork<T> { T run(SQLiteDatabase db) throws IOException; }

    private synchronized <T> T useDb(boolean writable, boolean transaction, String failure, DbWork<T> work)
            throws IOException {
        SQLiteDatabase db = null; IOException problem = null; boolean began = false;
        try {
            db = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
            if (transaction) {db.beginTransaction(); began = true;}
            T result = work.run(db);
            if (transaction) db.setTransactionSuccessful();
            return result;
        } catch (IOException error) { throw problem = error; }
          catch (RuntimeException error) { throw problem = new IOException(failure, error); }
        finally {
            if (writable) syncCounter().incrementAndGet();
            IOException cleanup = null;
            if (db != null && began) try { db.endTransaction(); }
                catch (RuntimeException error) { cleanup = new IOException("Unable to finish " + failure, error); }
            try { helper.close(); }
            catch (RuntimeException error) { IOException wrapped = new IOException("Unable to close the personal database after " + failure, error);
                if (cleanup == null) cleanup = wrapped; else cleanup.addSuppressed(wrapped); }
            if (writable) syncCounter().incrementAndGet();
            if (cleanup != null) { if (problem == null) throw cleanup; problem.addSuppressed(cleanup); }
            if (writable && problem == null) BibleSyncActivitySignals.interaction(context);
        }
    }

    private static JSONArray noteThemeRows(JSONObject snapshot) throws IOException {
        if (!snapshot.has("noteThemes")) return null;
        JSONArray source = requireArray(snapshot, "noteThemes"); JSONArray result = new JSONArray();
        for (int i=0;i<source.length();i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null || !(row.opt("id") instanceof String)
                    || !(row.opt("theme_id") instanceof String)
                    || !(row.opt("theme_name") instanceof String))
                throw new IOException("Invalid note theme record");
            String noteId = row.optString("id"); String themeId = row.optString("theme_id");
            String themeName = row.optString("theme_name");
            requireUuid(noteId, "note ID");
            if (!themeId.isEmpty()) {
                // Imported MyBible themes use a composite "MYBIBLE:...|..." identity;
                // every other non-empty identity must be a category UUID.
                if (themeId.startsWith("MYBIBLE:")) {
                    int separator = themeId.lastIndexOf('|');
                    if (separator <= 8 || separator == themeId.length() - 1
                            || themeId.indexOf('\u0000') >= 0)
                        throw new IOException("Invalid imported note theme");
                } else requireUuid(themeId, "theme ID");
                if (themeName.trim().isEmpty()) throw new IOException("A note theme name is required");
            } else if (!themeName.isEmpty()) {
                throw new IOException("Invalid empty note theme");
            }
            long revision = row.optLong("revision", -1), updated = row.optLong("updated_at", -1);
            int deleted = row.optInt("deleted", 0);
            if (revision < 1 || updated < 0 || (deleted != 0 && deleted != 1)
                    || themeName.indexOf('\u0000') >= 0)
                throw new IOException("Invalid note theme metadata");
            try { result.put(new JSONObject().put("id", noteId).put("theme_id", themeId)
                    .put("theme_name", themeName).put("revision", revision)
                    .put("updated_at", updated).put("deleted", deleted)); }
            catch (JSONException error) { throw new IOException("Invalid note theme record", error); }
        }
        return result;
    }

    private static String themeKey(String value) {
        return java.text.Normalizer.normalize(value.trim(), java.text.Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }

    /** Returns {themeId,themeName}, creating a category for an unknown theme name. */
    private static String[] resolveNoteTheme(SQLiteDatabase db, String themeId, String requestedName)
            throws IOException {
        String name = java.text.Normalizer.normalize(
                requestedName == null ? "" : requestedName.trim(), java.text.Normalizer.Form.NFC);
        if (name.isEmpty()) return new String[]{"", ""};
        if (name.indexOf('\u0000') >= 0) throw new IOException("Invalid note theme name");
        if (themeId != null && !themeId.isEmpty()) {
            if (themeId.startsWith("MYBIBLE:") && themeId.indexOf('|') > 8)
                return new String[]{themeId, name};
            requireUuid(themeId, "theme ID");
            try (Cursor c = db.rawQuery("SELECT name FROM bookmark_categories WHERE id=? AND deleted=0",
                    new String[]{themeId})) {
                if (c.moveToFirst()) return new String[]{themeId, c.getString(0)};
            }
            throw new IOException(AppText.get(R.string.note_theme_unavailable));
        }
        String[] best = null;
        try (Cursor c = db.rawQuery("SELECT id,name FROM bookmark_categories WHERE deleted=0 ORDER BY id",
                null)) {
            while (c.moveToNext()) if (themeKey(c.getString(1)).equals(themeKey(name))) {
                if (best != null) throw new IOException(AppText.get(R.string.note_theme_ambiguous));
                best = new String[]{c.getString(0), c.getString(1)};
            }
        }
        if (best != null) return best;
        // Stable ID: normalization-equivalent typed forms converge without random churn.
        String id = UUID.nameUUIDFromBytes(("bible-note-theme:" + themeKey(name))
                .getBytes(StandardCharsets.UTF_8)).toString();
        if (scalarLong(db, "SELECT COUNT(*) FROM bookmark_categories WHERE id=?", id) != 0)
            id = UUID.randomUUID().toString();
        createNoteCategory(db, id, name); return new String[]{id, name};
    }

    private static void createNoteCategory(SQLiteDatabase db, String id, String name) {
        ContentValues category = new ContentValues(); category.put("id", id);
        category.put("name", name); category.put("color", "#E4DDFF"); category.put("revision", 1);
        category.put("updated_at", System.currentTimeMillis()); category.put("deleted", 0);
        db.insertOrThrow("bookmark_categories", null, category);
    }

    private static void writeNoteTheme(SQLiteDatabase db, String noteId, String themeId, String themeName,
                                       long noteRevision, long timestamp, boolean deleted) {
        // Revision and timestamp never go backwards for an existing theme row.
        long revision = Math.max(noteRevision, scalarLong(db,
                "SELECT COALESCE(MAX(revision),0)+1 FROM note_themes WHERE id=?", noteId));
        long updated = Math.max(timestamp, scalarLong(db,
                "SELECT COALESCE(MAX(updated_at),0)+1 FROM note_themes WHERE id=?", noteId));
        ContentValues row = new ContentValues(); row.put("id", noteId);
        row.put("theme_id", themeId); row.put("theme_name", themeName);
        row.put("revision", revision); row.put("updated_at", updated);
        row.put("deleted", deleted ? 1 : 0);
        db.insertWithOnConflict("note_themes", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String[] noteTheme(SQLiteDatabase db, String noteId) {
        try (Cursor c = db.rawQuery("SELECT t.theme_id,COALESCE(c.name,t.theme_name) FROM note_themes t LEFT JOIN bookmark_categories c ON c.id=t.theme_id AND c.deleted=0 WHERE t.id=? AND t.deleted=0",
                new String[]{noteId})) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)}
                    : new String[]{null, ""};
        }
    }

    /** Notes in a folder but without a theme row get a theme named after their folder. */
    static void migrateLegacyNoteThemes(SQLiteDatabase db) throws IOException {
        try (Cursor c = db.rawQuery("SELECT id,folder,revision,updated_at FROM notes n WHERE deleted=0 AND folder<>'' AND NOT EXISTS(SELECT 1 FROM note_themes t WHERE t.id=n.id)", null)) {
            while (c.moveToNext()) {
                String[] theme = resolveNoteTheme(db, null, c.getString(1));
                writeNoteTheme(db, c.getString(0), theme[0], theme[1],
                        c.getLong(2), c.getLong(3), false);
            }
        }
        // Themes of live notes whose category is missing get it recreated;
        // MyBible themes have no category and are skipped.
        try (Cursor c = db.rawQuery("SELECT t.theme_id,t.theme_name FROM note_themes t JOIN notes n ON n.id=t.id WHERE n.deleted=0 AND t.deleted=0 AND t.theme_id<>'' AND NOT EXISTS(SELECT 1 FROM bookmark_categories b WHERE b.id=t.theme_id)", null)) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                if (id.startsWith("MYBIBLE:")) continue;
                requireUuid(id, "note theme ID");
                createNoteCategory(db, id, c.getString(1));
            }
        }
    }

    private static ContentValues noteValues(Note note, String folder, long revision, long updatedAt, boolean deleted, String visibleText, String normalizedText) {
        ContentValues values = new ContentValues();
        values.put("id", note.getId()); values.put("folder", folder); values.put("title", note.getTitle());
        values.put("raw_content", note.getRawContent());
        values.put("raw_content_utf8", note.getRawContent().getBytes(StandardCharsets.UTF_8));
        values.put("content_format", note.getContentFormat().name());
        if (note.getModuleId() == null) values.putNull("module_id"); else values.put("module_id", note.getModuleId());
        if (note.getRange() == null) {values.putNull("numbering"); values.putNull("book_number"); values.putNull("chapter"); values.putNull("verse"); values.putNull("end_book_number"); values.putNull("end_chapter"); values.putNull("end_verse");}
        else {VerseRef start = note.getRange().getStart(), end = note.getRange().getEnd(); values.put("numbering",start.getNumbering().name()); values.put("book_number",start.getBookNumber()); values.put("chapter",start.getChapter()); values.put("verse",start.getVerse()); values.put("end_book_number",end.getBookNumber()); values.put("end_chapter",end.getChapter()); values.put("end_verse",end.getVerse());}
        values.put("revision",revision); values.put("updated_at",updatedAt); values.put("deleted",deleted?1:0);
        values.put("favorite", note.isFavorite() ? 1 : 0); values.put("card_style", note.getCardStyle());
        values.put("card_color", note.getCardColor()); values.put("card_icon", note.getCardIcon());
        values.put("visible_text", visibleText); values.put("normalized_text", normalizedText);
        return values;
    }

    private static Note readNote(SQLiteDatabase db, Cursor c) throws IOException {
        int numberingColumn = c.getColumnIndexOrThrow("numbering");
        VerseRef start=null,end=null;
        if(!c.isNull(numberingColumn)){Numbering n=Numbering.valueOf(c.getString(numberingColumn));
            start=new VerseRef(n,c.getInt(c.getColumnIndexOrThrow("book_number")),c.getInt(c.getColumnIndexOrThrow("chapter")),c.getInt(c.getColumnIndexOrThrow("verse")));
            int endColumn=c.getColumnIndexOrThrow("end_book_number");
            end=endColumn<0 || c.isNull(endColumn)?start:new VerseRef(n,c.getInt(endColumn),c.getInt(c.getColumnIndexOrThrow("end_chapter")),c.getInt(c.getColumnIndexOrThrow("end_verse")));
        }
        try {
            String raw = readRawContent(db, c.getString(c.getColumnIndexOrThrow("id")));
            String[] theme=noteTheme(db,c.getString(c.getColumnIndexOrThrow("id")));
            return new Note(c.getString(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("folder")), c.getString(c.getColumnIndexOrThrow("title")),
                raw, Note.ContentFormat.valueOf(c.getString(c.getColumnIndexOrThrow("content_format"))),
                c.isNull(c.getColumnIndexOrThrow("module_id"))?null:c.getString(c.getColumnIndexOrThrow("module_id")), start, end,
                c.getInt(c.getColumnIndexOrThrow("favorite")) != 0, c.getString(c.getColumnIndexOrThrow("card_style")),
                c.getString(c.getColumnIndexOrThrow("card_color")), c.getString(c.getColumnIndexOrThrow("card_icon")),
                c.getLong(c.getColumnIndexOrThrow("revision")), c.getLong(c.getColumnIndexOrThrow("updated_at")))
                    .withTheme(theme[0], theme[1]);
        } catch (RuntimeException error) {throw new IOException("The personal database contains an invalid note", error);}
    }

    private static String readRawContent(SQLiteDatabase db, String id) throws IOException {
        int length;
        try (Cursor c=db.rawQuery("SELECT length(raw_content_utf8) FROM notes WHERE id=?",
                new String[]{id})) {
            if(!c.moveToFirst()) throw new IOException(AppText.get(R.string.ui_note_content_disappeared_while_being_read_3f3f16f)); length=c.getInt(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        for (int offset = 1; offset <= length; offset += NOTE_READ_CHUNK_BYTES) {
            try (Cursor c=db.rawQuery("SELECT substr(raw_content_utf8,?,?) FROM notes WHERE id=?",
                    new String[]{Integer.toString(offset), Integer.toString(NOTE_READ_CHUNK_BYTES), id})) {
                if(!c.moveToFirst()) throw new IOException(AppText.get(R.string.ui_note_content_disappeared_while_being_read_3f3f16f));
                byte[] chunk=c.getBlob(0); if(chunk!=null)bytes.write(chunk,0,chunk.length);
            }
        }
        try { return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray())).toString(); }
        catch (CharacterCodingException error) {throw new IOException("Stored note UTF-8 content is invalid", error);}
    }

    private static BookmarkCategory readCategory(Cursor c) { return new BookmarkCategory(c.getString(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("color")), c.getString(c.getColumnIndexOrThrow("group_name")), c.getString(c.getColumnIndexOrThrow("card_style")), c.getString(c.getColumnIndexOrThrow("card_icon")), c.getLong(c.getColumnIndexOrThrow("revision"))); }

    private static ContentValues annotationValues(VerseAnnotation annotation, long revision, long updatedAt, boolean deleted) {
        VerseRange range=annotation.getRange(); VerseRef start=range.getStart(), end=range.getEnd(); ContentValues values=new ContentValues();
        values.put("id",annotation.getId());
        if(annotation.getModuleId()==null)values.putNull("module_id");else values.put("module_id",annotation.getModuleId());
        values.put("numbering",start.getNumbering().name()); values.put("start_book",start.getBookNumber()); values.put("start_chapter",start.getChapter()); values.put("start_verse",start.getVerse());
        values.put("end_book",end.getBookNumber()); values.put("end_chapter",end.getChapter()); values.put("end_verse",end.getVerse());
        if(annotation.getCategoryId()==null)values.putNull("category_id");else values.put("category_id",annotation.getCategoryId());
        if(annotation.getColor()==null)values.putNull("color");else values.put("color",annotation.getColor());
        if(annotation.getComment()==null)values.putNull("comment");else values.put("comment",annotation.getComment());
        if (annotation.getStyleConfig()==null) values.putNull("style_config"); else values.put("style_config", annotation.getStyleConfig());
        values.put("type",annotation.getType().name());
        values.put("revision",revision); values.put("updated_at",updatedAt); values.put("deleted",deleted?1:0);
        return values;
    }

    private static ContentValues personalCrossReferenceValues(PersonalCrossReference reference,
            long revision, long updatedAt, boolean deleted) {
        VerseRef sourceStart = reference.getSource().getStart();
        VerseRef sourceEnd = reference.getSource().getEnd();
        VerseRef targetStart = reference.getTarget().getStart();
        VerseRef targetEnd = reference.getTarget().getEnd();
        ContentValues values = new ContentValues();
        values.put("id", reference.getId());
        values.put("source_numbering", sourceStart.getNumbering().name());
        values.put("source_start_book", sourceStart.getBookNumber());
        values.put("source_start_chapter", sourceStart.getChapter());
        values.put("source_start_verse", sourceStart.getVerse());
        values.put("source_end_book", sourceEnd.getBookNumber());
        values.put("source_end_chapter", sourceEnd.getChapter());
        values.put("source_end_verse", sourceEnd.getVerse());
        values.put("target_numbering", targetStart.getNumbering().name());
        values.put("target_start_book", targetStart.getBookNumber());
        values.put("target_start_chapter", targetStart.getChapter());
        values.put("target_start_verse", targetStart.getVerse());
        values.put("target_end_book", targetEnd.getBookNumber());
        values.put("target_end_chapter", targetEnd.getChapter());
        values.put("target_end_verse", targetEnd.getVerse());
        if (reference.getNote()==null)values.putNull("note");else values.put("note", reference.getNote());
        values.put("relation_type", reference.getRelationType().name());
        values.put("revision", revision);
        values.put("updated_at", updatedAt);
        values.put("deleted", deleted ? 1 : 0);
        return values;
    }

    private static PersonalCrossReference readPersonalCrossReference(Cursor c) {
        Numbering sourceNumbering = Numbering.valueOf(
                c.getString(c.getColumnIndexOrThrow("source_numbering")));
        Numbering targetNumbering = Numbering.valueOf(
                c.getString(c.getColumnIndexOrThrow("target_numbering")));
        VerseRef source = new VerseRef(sourceNumbering,
                c.getInt(c.getColumnIndexOrThrow("source_start_book")),
                c.getInt(c.getColumnIndexOrThrow("source_start_chapter")),
                c.getInt(c.getColumnIndexOrThrow("source_start_verse")));
        VerseRef sourceEnd = new VerseRef(sourceNumbering,
                c.getInt(c.getColumnIndexOrThrow("source_end_book")),
                c.getInt(c.getColumnIndexOrThrow("source_end_chapter")),
                c.getInt(c.getColumnIndexOrThrow("source_end_verse")));
        VerseRef target = new VerseRef(targetNumbering,
                c.getInt(c.getColumnIndexOrThrow("target_start_book")),
                c.getInt(c.getColumnIndexOrThrow("target_start_chapter")),
                c.getInt(c.getColumnIndexOrThrow("target_start_verse")));
        VerseRef targetEnd = new VerseRef(targetNumbering,
                c.getInt(c.getColumnIndexOrThrow("target_end_book")),
                c.getInt(c.getColumnIndexOrThrow("target_end_chapter")),
                c.getInt(c.getColumnIndexOrThrow("target_end_verse")));
        int noteColumn=c.getColumnIndexOrThrow("note");
        return new PersonalCrossReference(
                c.getString(c.getColumnIndexOrThrow("id")),
                new VerseRange(source, sourceEnd), new VerseRange(target, targetEnd),
                c.isNull(noteColumn) ? null : c.getString(noteColumn),
                PersonalCrossReference.RelationType.fromStorage(
                        c.getString(c.getColumnIndexOrThrow("relation_type"))),
                c.getLong(c.getColumnIndexOrThrow("revision")),
                c.getLong(c.getColumnIndexOrThrow("updated_at")));
    }

    private static PersonalCrossReference readPersonalCrossReference(JSONObject row)
            throws IOException {
        try {
            Numbering sourceNumbering = Numbering.valueOf(row.getString("source_numbering"));
            Numbering targetNumbering = Numbering.valueOf(row.getString("target_numbering"));
            VerseRef source = new VerseRef(sourceNumbering, row.getInt("source_start_book"),
                    row.getInt("source_start_chapter"), row.getInt("source_start_verse"));
            VerseRef sourceEnd = new VerseRef(sourceNumbering, row.getInt("source_end_book"),
                    row.getInt("source_end_chapter"), row.getInt("source_end_verse"));
            VerseRef target = new VerseRef(targetNumbering, row.getInt("target_start_book"),
                    row.getInt("target_start_chapter"), row.getInt("target_start_verse"));
            VerseRef targetEnd = new VerseRef(targetNumbering, row.getInt("target_end_book"),
                    row.getInt("target_end_chapter"), row.getInt("target_end_verse"));
            String note=row.isNull("note")?null:row.getString("note");
            return new PersonalCrossReference(row.getString("id"),
                    new VerseRange(source, sourceEnd), new VerseRange(target, targetEnd),
                    note,
                    PersonalCrossReference.RelationType.fromStorage(row.optString("relation_type", "OTHER")),
                    row.getLong("revision"), row.getLong("updated_at"));
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("A Bible backup contains an invalid personal cross reference", error);
        }
    }

    private static void validatePersonalCrossReferenceRows(JSONArray rows) throws IOException {
        if (rows == null) return;
        for (int i=0;i<rows.length();i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) throw new IOException("A Bible backup contains a malformed personal cross reference");
            PersonalCrossReference reference = readPersonalCrossReference(row);
            validatePersonalCrossReference(reference);
            if (reference.getRevision() <= 0 || reference.getUpdatedAt() < 0)
                throw new IOException("A Bible backup contains invalid personal cross reference metadata");
            int deleted=row.optInt("deleted", -1); if(deleted!=0&&deleted!=1)
                throw new IOException("A Bible backup contains an invalid personal cross reference state");
        }
    }

    private static VerseAnnotation readAnnotation(Cursor c) { Numbering n=Numbering.valueOf(c.getString(c.getColumnIndexOrThrow("numbering"))); VerseRef start=new VerseRef(n,c.getInt(c.getColumnIndexOrThrow("start_book")),c.getInt(c.getColumnIndexOrThrow("start_chapter")),c.getInt(c.getColumnIndexOrThrow("start_verse"))); VerseRef end=new VerseRef(n,c.getInt(c.getColumnIndexOrThrow("end_book")),c.getInt(c.getColumnIndexOrThrow("end_chapter")),c.getInt(c.getColumnIndexOrThrow("end_verse"))); int moduleColumn=c.getColumnIndexOrThrow("module_id"), categoryColumn=c.getColumnIndexOrThrow("category_id"), colorColumn=c.getColumnIndexOrThrow("color"), commentColumn=c.getColumnIndexOrThrow("comment"); int styleColumn=c.getColumnIndexOrThrow("style_config"); return new VerseAnnotation(c.getString(c.getColumnIndexOrThrow("id")),new VerseRange(start,end),c.isNull(moduleColumn)?null:c.getString(moduleColumn),c.isNull(categoryColumn)?null:c.getString(categoryColumn),c.isNull(colorColumn)?null:c.getString(colorColumn),c.isNull(commentColumn)?null:c.getString(commentColumn),VerseAnnotation.Type.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),c.isNull(styleColumn)?null:c.getString(styleColumn),c.getLong(c.getColumnIndexOrThrow("revision")),c.getLong(c.getColumnIndexOrThrow("updated_at"))); }

    private static long nextRevision(SQLiteDatabase db, String table, String id, long expected) throws IOException {
        try (Cursor c=db.rawQuery("SELECT revision,deleted FROM "+table+" WHERE id=?",new String[]{id})){
            if(!c.moveToFirst()){if(expected!=0)throw new RevisionConflictException("Object does not exist at expected revision "+expected);return 1;}
            if(c.getInt(1)!=0)throw new RevisionConflictException("Deleted object cannot be recreated");long current=c.getLong(0);if(current!=expected)throw new RevisionConflictException("Expected revision "+expected+" but found "+current);return current+1;
        }
    }

    private static long currentRevision(SQLiteDatabase db,String table,String id,long expected)throws IOException{try(Cursor c=db.rawQuery("SELECT revision,deleted FROM "+table+" WHERE id=?",new String[]{id})){if(!c.moveToFirst()||c.getInt(1)!=0)throw new RevisionConflictException("Object is missing or deleted");long current=c.getLong(0);if(current!=expected)throw new RevisionConflictException("Expected revision "+expected+" but found "+current);return current;}}
    private static long scalarLong(SQLiteDatabase db,String sql,String arg){try(Cursor c=db.rawQuery(sql,new String[]{arg})){return c.moveToFirst()?c.getLong(0):0;}}
    private static boolean exists(SQLiteDatabase db,String table,String value){try(Cursor c=db.rawQuery("SELECT 1 FROM "+table+" WHERE "+(table.equals("folders")?"path=? COLLATE BINARY":"id=?")+" LIMIT 1",new String[]{value})){return c.moveToFirst();}}
    private static ArrayList<String> allFolders(SQLiteDatabase db){ArrayList<String>result=new ArrayList<>();try(Cursor c=db.query("folders",new String[]{"path"},null,null,null,null,"path COLLATE BINARY")){while(c.moveToNext())result.add(c.getString(0));}return result;}
    private static void ensureParents(SQLiteDatabase db,String path)throws IOException{for(int slash=path.indexOf('/');slash>=0;slash=path.indexOf('/',slash+1)){String parent=path.substring(0,slash);if(!exists(db,"folders",parent))insertFolder(db,parent);}}
    private static void insertFolder(SQLiteDatabase db,String path)throws IOException{ContentValues row=new ContentValues();row.put("path",path);if(db.insertWithOnConflict("folders",null,row,SQLiteDatabase.CONFLICT_IGNORE)==-1)throw new IOException("Folder already exists: "+path);}

    private static String folderPath(String path, boolean allowRoot) throws IOException {
        if (path == null) throw new IOException("Folder path is required");
        String normalized = java.text.Normalizer.normalize(path, java.text.Normalizer.Form.NFC);
        if (normalized.isEmpty()) { if (allowRoot) return normalized; throw new IOException("Folder path must not be empty"); }
        if (normalized.startsWith("/") || normalized.endsWith("/") || normalized.indexOf('\\') >= 0
                || normalized.indexOf('\u0000') >= 0) throw new IOException("Invalid folder path");
        for (String segment : normalized.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) throw new IOException("Invalid folder path segment");
            for (int i = 0; i < segment.length();) { int cp = segment.codePointAt(i); i += Character.charCount(cp); if (Character.isISOControl(cp)) throw new IOException("Folder path contains a control character"); }
        }
        return normalized;
    }

    private static void validateNote(Note note) throws IOException { if (note == null) throw new IOException(AppText.get(R.string.ui_note_is_required_9976ba3)); requireUuid(note.getId(), "note ID"); if (note.getRawContent().getBytes(StandardCharsets.UTF_8).length > MAX_NOTE_BYTES) throw new IOException(AppText.get(R.string.ui_note_exceeds_the_8_mib_limit_bfd5947)); if (note.getModuleId() != null) requireModuleId(note.getModuleId()); }
    private static void validateAnnotation(VerseAnnotation annotation) throws IOException { if(annotation==null)throw new IOException("Annotation is required"); requireUuid(annotation.getId(),"annotation ID"); if(annotation.getModuleId()!=null)requireModuleId(annotation.getModuleId()); if(VerseAnnotation.isVisualStyle(annotation.getType())&&annotation.getModuleId()==null)throw new IOException("Highlights require a Bible module"); if(annotation.getCategoryId()!=null)requireUuid(annotation.getCategoryId(),"category ID"); }

    private static void validatePersonalCrossReference(PersonalCrossReference reference)
            throws IOException {
        if (reference == null) throw new IOException("Personal cross reference is required");
        requireUuid(reference.getId(), "personal cross reference ID");
        validatePersonalCrossReferenceRange(reference.getSource(), "source");
        validatePersonalCrossReferenceRange(reference.getTarget(), "target");
    }

    private static void validatePersonalCrossReferenceRange(VerseRange range, String label)
            throws IOException {
        if (range == null) throw new IOException("Personal cross reference " + label
                + " passage is required");
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        if (start.getBookNumber() != end.getBookNumber()
                || start.getNumbering() != end.getNumbering()) {
            throw new IOException("Personal cross reference " + label
                    + " range must stay in one book and numbering system");
        }
    }
    private static void requireModuleId(String value)throws IOException{if(value==null||!value.matches(MODULE_ID))throw new IOException("Invalid Bible module ID");}
    private static void requireUuid(String value,String label)throws IOException{try{if(value==null||!UUID.fromString(value).toString().equals(value))throw new IllegalArgumentException();}catch(RuntimeException error){throw new IOException("Invalid "+label,error);}}
    private static Note copyNote(Note note,String folder,long revision,long updated){VerseRef start=note.getRange()==null?null:note.getRange().getStart(),end=note.getRange()==null?null:note.getRange().getEnd();return new Note(note.getId(),folder,note.getTitle(),note.getRawContent(),note.getContentFormat(),note.getModuleId(),start,end,note.isFavorite(),note.getCardStyle(),note.getCardColor(),note.getCardIcon(),revision,updated).withTheme(note.getThemeId(), note.getThemeName());}
    private static VerseAnnotation copyAnnotation(VerseAnnotation annotation,long revision,long updated){return new VerseAnnotation(annotation.getId(),annotation.getRange(),annotation.getModuleId(),annotation.getCategoryId(),annotation.getColor(),annotation.getComment(),annotation.getType(),annotation.getStyleConfig(),revision,updated);}
    private static PersonalCrossReference copyPersonalCrossReference(
            PersonalCrossReference reference, long revision, long updated) {
        return new PersonalCrossReference(
                reference.getId(), reference.getSource(), reference.getTarget(),
                reference.getNote(), reference.getRelationType(), revision, updated);
    }
    private static String snippet(String text){int end=text.offsetByCodePoints(0,Math.min(text.codePointCount(0,text.length()),240));return text.substring(0,end);}
}
