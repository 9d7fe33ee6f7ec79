/*
 * Serves Bible, commentary, cross-reference and dictionary content from read-only SQLite module
 * files that the catalog describes and the file store locates. Every public call resolves and
 * type-checks the descriptor, opens the database read-only, finds out which optional tables and
 * columns exist, builds quoted SQL, and closes the database in a finally block, wrapping runtime
 * failures in IOException. Large text columns are never selected directly. Queries return only
 * their byte length, and getBounded then fetches the bytes in chunks, finding the row again by
 * rowid or by its offset under the same filter and order. Chapter lists and dictionary topic lists
 * are cached across calls under keys that include the file's length and modification time. The
 * search-document streams build ids that commentaryEntry later parses back.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.LruCache;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.CrossReference;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.ModuleCatalog;
import com.ixvitor.bible.bible.repository.ModuleRepository;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads immutable SQLite modules with point lookups and strict size caps.
 */
public final class SqliteModuleRepository implements ModuleRepository, SearchDocumentSource {
    /**
     * Upper bound, in UTF-8 bytes, for any one article read through getBounded. It is also the
     * weight budget of the two topic caches, whose sizeOf methods roughly estimate bytes.
     */
    static final int MAX_ARTICLE_BYTES = 8 * 1024 * 1024;
    /**
     * Byte size of each substr slice that getBounded fetches. It is also the size up to which
     * forEachVerse takes a verse's text inline from the main query.
     */
    static final int READ_CHUNK_BYTES = 1_000_000;

    private final ModuleCatalog catalog;
    /**
     * Maps a module id to its file. The file's length and modification time become part of the
     * chapter and dictionary cache keys.
     */
    private final ModuleFiles files;
    /**
     * Chapter lists per book, keyed by reference, file length and modification time. Insertion
     * order lets chapters() evict the oldest entry once there are more than four, and the map is
     * only touched inside that synchronized method.
     */
    private final LinkedHashMap<String, Map<Integer, List<Integer>>> chapterCatalogs = new LinkedHashMap<>();
    /**
     * Holds every topic of a dictionary file together with its normalized form. Each index is
     * weighted by an estimate of its memory, so only about MAX_ARTICLE_BYTES of indexes stay
     * cached.
     */
    private final LruCache<String, TopicIndex> dictionaryTopicIndexes = new LruCache<String, TopicIndex>(MAX_ARTICLE_BYTES) {
        @Override protected int sizeOf(String key, TopicIndex value) {
            // The estimate is 64 fixed, plus for each topic two bytes per char of both strings and
            // 80 overhead. One 4-char topic that normalizes to 4 chars weighs 64 + 16 + 80 = 160.
            // The result is clamped because LruCache sizes are ints.
            long bytes = 64L;
            for (int index = 0; index < value.originals.size(); index++) {
                bytes += ((long) value.originals.get(index).length()
                        + value.normalized.get(index).length()) * 2L + 80L;
            }
            return (int) Math.min(Integer.MAX_VALUE, bytes);
        }
    };
    /**
     * Filtered topic lists keyed by the index key plus the normalized query, so a repeated search
     * skips the scan. Each list is weighed the same way, at 40 overhead per entry.
     */
    private final LruCache<String, List<String>> dictionaryTopicResults =
            new LruCache<String, List<String>>(MAX_ARTICLE_BYTES) {
        @Override protected int sizeOf(String key, List<String> value) {
            long bytes = 64L;
            for (String topic : value) bytes += (long) topic.length() * 2L + 40L;
            return (int) Math.min(Integer.MAX_VALUE, bytes);
        }
    };

    public SqliteModuleRepository(ModuleCatalog catalog, ModuleFiles files) {
        this.catalog = catalog;
        this.files = files;
    }

    /** Reports whether any verse row of a Bible contains Strong numbers. */
    public boolean containsStrongNumbers(String moduleId) throws IOException {
        // Rows are first filtered in SQL by a lower-cased '<s' substring, then each candidate is
        // parsed, so only rows whose parsed text really yields Strong numbers count. The method
        // returns on the first such row, so the scan ends early on modules that use them.
        ModuleDescriptor descriptor = descriptor(moduleId, ModuleType.BIBLE);
        SQLiteDatabase database = open(descriptor);
        try (Cursor cursor = database.rawQuery(
                "SELECT book_number,text FROM verses WHERE instr(lower(text),'<s')>0", null)) {
            while (cursor.moveToNext()) {
                if (!VerseTextParser.parse(cursor.getString(1), cursor.getInt(0),
                        Collections.emptyMap()).getStrongNumbers().isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException exception) {
            throw io("Unable to inspect Strong numbers", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Reads the book list from books_all when that table exists, otherwise from books. Rows are
     * ordered by sort order and then by book number.
     */
    @Override
    public List<Book> books(String reference) throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.BIBLE);
        SQLiteDatabase database = open(descriptor);
        try {
            String table = SqliteColumns.hasTable(database, "books_all") ? "books_all" : "books";
            if (!SqliteColumns.hasTable(database, table)) {
                throw new IOException("Bible module has no books table");
            }
            Set<String> columns = SqliteColumns.columns(database, table);
            String number = required(columns, "book_number");
            String shortName = required(columns, "short_name");
            String longName = required(columns, "long_name");
            // Optional columns come back null from choose and are replaced in the SQL by
            // constants: NULL title, present = 1, and the book number as sort order. This keeps
            // the six-column layout the reader loop depends on.
            String title = SqliteColumns.choose(columns, "title");
            String present = SqliteColumns.choose(columns, "is_present");
            String sort = SqliteColumns.choose(columns, "sorting_order");
            String sql = "SELECT " + q(number) + " AS book_no,"
                    + q(shortName) + " AS short_name,"
                    + q(longName) + " AS long_name,"
                    + (title == null ? "NULL" : q(title)) + " AS title,"
                    + (present == null ? "1" : q(present)) + " AS is_present,"
                    + (sort == null ? q(number) : q(sort)) + " AS sort_order FROM "
                    + q(table) + " ORDER BY sort_order,book_no";
            ArrayList<Book> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    // Null short or long names become empty strings. A null title stays null, and
                    // any nonzero is_present counts as present.
                    result.add(new Book(cursor.getInt(0), safe(cursor.getString(1)),
                            safe(cursor.getString(2)),
                            cursor.isNull(3) ? null : cursor.getString(3),
                            cursor.getInt(4) != 0, cursor.getInt(5)));
                }
            }
            return Collections.unmodifiableList(result);
        } catch (RuntimeException exception) {
            throw io("Unable to read Bible books", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Synchronized because chapterCatalogs is a plain LinkedHashMap shared between callers. The
     * first call for a module file loads every distinct book and chapter pair in one query and
     * caches the whole map, so later calls for any book of that file are answered from memory.
     */
    @Override
    public synchronized List<Integer> chapters(String reference, int bookNumber) throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.BIBLE);
        File file = files.file(reference);
        // The key joins the reference with the file's length and modification time. A replaced
        // file with a new size or timestamp therefore misses the cache instead of returning the
        // old chapters.
        String cacheKey = reference + ":" + file.length() + ":" + file.lastModified();
        Map<Integer, List<Integer>> cached = chapterCatalogs.get(cacheKey);
        // A book with no verses yields an empty list, not null.
        if (cached != null) return cached.getOrDefault(bookNumber, Collections.emptyList());
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "verses");
            String book = required(columns, "book_number");
            String chapter = required(columns, "chapter");
            Map<Integer, List<Integer>> byBook = new HashMap<>();
            // DISTINCT plus ORDER BY makes each book's chapter list ascending and free of
            // duplicates.
            try (Cursor cursor = database.rawQuery("SELECT DISTINCT " + q(book) + ","
                    + q(chapter) + " FROM verses ORDER BY " + q(book) + ","
                    + q(chapter), null)) {
                while (cursor.moveToNext()) {
                    byBook.computeIfAbsent(cursor.getInt(0),
                            ignored -> new ArrayList<>()).add(cursor.getInt(1));
                }
            }
            Map<Integer, List<Integer>> immutable = new HashMap<>();
            for (Map.Entry<Integer, List<Integer>> entry : byBook.entrySet()) {
                immutable.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
            }
            // When a fifth file is cached, the first-inserted key is removed. The map uses
            // insertion order, so reading an entry does not make it newer.
            chapterCatalogs.put(cacheKey, immutable);
            while (chapterCatalogs.size() > 4) {
                chapterCatalogs.remove(chapterCatalogs.keySet().iterator().next());
            }
            return immutable.getOrDefault(bookNumber, Collections.emptyList());
        } catch (RuntimeException exception) {
            throw io("Unable to read Bible chapters", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns one chapter's verses ordered by verse number. The text column is selected only as a
     * byte length, and each verse's text is read through getBounded.
     */
    @Override
    public List<Verse> chapter(String reference, int bookNumber, int chapterNumber) throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.BIBLE);
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "verses");
            String book = required(columns, "book_number");
            String chapter = required(columns, "chapter");
            String number = required(columns, "verse");
            String text = required(columns, "text");
            // A WITHOUT ROWID table has no rowid. The query then selects 0 in its place, and each
            // row is found again by its position under the same condition and order.
            boolean hasRowId = SqliteColumns.supportsRowId(database, "verses");
            String condition = q(book) + "=? AND " + q(chapter) + "=?";
            String order = q(number);
            String sql = "SELECT " + rowIdentity(hasRowId) + "," + q(number)
                    + "," + bounded(q(text), "raw_text")
                    + " FROM verses WHERE " + condition + " ORDER BY " + order;
            ArrayList<Verse> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(sql,
                    new String[] {Integer.toString(bookNumber),
                            Integer.toString(chapterNumber)})) {
                // position must advance exactly once per row in SQL order, because getBounded uses
                // it as the OFFSET when no rowid exists.
                int position = 0;
                while (cursor.moveToNext()) {
                    // Cursor column 2 holds the text's byte length. Because nullable is false, a
                    // NULL text becomes an empty string.
                    String raw = getBounded(database, "verses", text,
                            rowLocator(hasRowId, cursor.getLong(0), condition,
                                    new String[] {Integer.toString(bookNumber),
                                            Integer.toString(chapterNumber)},
                                    order, position), cursor, 2, false);
                    result.add(new Verse(new VerseRef(SqliteColumns.numbering(descriptor),
                            bookNumber, chapterNumber, cursor.getInt(1)), raw));
                    position++;
                }
            }
            return Collections.unmodifiableList(result);
        } catch (RuntimeException exception) {
            throw io("Unable to read a Bible chapter", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Streams every verse of a Bible to the consumer in book, chapter and verse order without
     * building a list. The database stays open until the consumer has handled the last verse.
     */
    @Override
    public void forEachVerse(String reference, Consumer<Verse> consumer) throws IOException {
        if (consumer == null) throw new IllegalArgumentException("A verse consumer is required");
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.BIBLE);
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "verses");
            String book = required(columns, "book_number");
            String chapter = required(columns, "chapter");
            String verse = required(columns, "verse");
            String text = required(columns, "text");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "verses");
            String order = q(book) + ',' + q(chapter) + ',' + q(verse);
            // Short texts come inline; longer ones are read back in chunks.
            String sql = "SELECT " + rowIdentity(hasRowId) + ',' + q(book) + ','
                    + q(chapter) + ',' + q(verse) + ',' + bounded(q(text), "raw_text")
                    + ",CASE WHEN length(CAST(" + q(text) + " AS BLOB))<=" + READ_CHUNK_BYTES
                    + " THEN CAST(" + q(text) + " AS BLOB) ELSE NULL END AS inline_text"
                    + " FROM verses ORDER BY " + order;
            String[] noArguments = new String[0];
            Numbering numbering = SqliteColumns.numbering(descriptor);
            // Counts every row in the full-table order, so that it matches the OFFSET used by the
            // "1=1" locator when verses has no rowid.
            int position = 0;
            try (Cursor cursor = database.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    int bookNumber = cursor.getInt(1);
                    int chapterNumber = cursor.getInt(2);
                    int verseNumber = cursor.getInt(3);
                    // A 300-byte verse arrives as a blob in column 5 and is decoded as UTF-8
                    // directly. A 1,500,000-byte verse has NULL there and is fetched by its length
                    // in column 4, in chunks of 1,000,000 and 500,000 bytes.
                    String raw = !cursor.isNull(5)
                            ? new String(cursor.getBlob(5), StandardCharsets.UTF_8)
                            : getBounded(database, "verses", text,
                                    rowLocator(hasRowId, cursor.getLong(0), "1=1",
                                            noArguments, order, position), cursor, 4,
                                    false);
                    position++;
                    consumer.accept(new Verse(new VerseRef(numbering, bookNumber,
                            chapterNumber, verseNumber), raw));
                }
            }
        } catch (RuntimeException exception) {
            throw io("Unable to scan Bible verses", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the introduction row of the book, or null when the module has no introductions table
     * or no row for that book.
     */
    @Override
    public String introduction(String reference, int bookNumber) throws IOException {
        SQLiteDatabase database = open(descriptor(reference, ModuleType.BIBLE));
        try {
            if (!SqliteColumns.hasTable(database, "introductions")) return null;
            Set<String> columns = SqliteColumns.columns(database, "introductions");
            String book = required(columns, "book_number");
            String text = required(columns, "introduction");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "introductions");
            String condition = q(book) + "=?";
            String order = q(book);
            String[] arguments = new String[] {Integer.toString(bookNumber)};
            try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(hasRowId) + ","
                    + bounded(q(text), "raw_text") + " FROM introductions WHERE "
                    + condition + " LIMIT 1", arguments)) {
                return cursor.moveToFirst() ? getBounded(database, "introductions", text,
                        rowLocator(hasRowId, cursor.getLong(0), condition, arguments,
                                order, 0), cursor, 1, false) : null;
            }
        } catch (RuntimeException exception) {
            throw io("Unable to read a Bible introduction", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns one chapter's section titles ordered by verse and then by order_if_several. Without
     * that column each heading sorts on the constant 0, so only verse order applies. A module
     * without a stories table has no headings.
     */
    @Override
    public List<ChapterHeading> headings(String reference, int bookNumber, int chapterNumber)
            throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.BIBLE);
        SQLiteDatabase database = open(descriptor);
        try {
            if (!SqliteColumns.hasTable(database, "stories")) return Collections.emptyList();
            Set<String> columns = SqliteColumns.columns(database, "stories");
            String book = required(columns, "book_number");
            String chapter = required(columns, "chapter");
            String verse = required(columns, "verse");
            String title = required(columns, "title");
            String order = SqliteColumns.choose(columns, "order_if_several");
            String sql = "SELECT " + q(verse) + "," + (order == null ? "0" : q(order))
                    + "," + q(title) + " FROM stories WHERE "
                    + q(book) + "=? AND " + q(chapter) + "=? ORDER BY "
                    + q(verse) + "," + (order == null ? "0" : q(order));
            ArrayList<ChapterHeading> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(sql,
                    new String[] {Integer.toString(bookNumber),
                            Integer.toString(chapterNumber)})) {
                while (cursor.moveToNext()) {
                    result.add(new ChapterHeading(new VerseRef(SqliteColumns.numbering(descriptor),
                            bookNumber, chapterNumber, cursor.getInt(0)),
                            cursor.getInt(1), safe(cursor.getString(2))));
                }
            }
            return Collections.unmodifiableList(result);
        } catch (RuntimeException exception) {
            throw io("Unable to read Bible headings", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns every commentary entry of the position's book whose range covers the verse. Rows are
     * filtered by book in SQL and by range in Java through CommentaryEntry.covers, so every row of
     * the book is read, text included. A commentary whose numbering differs from the position's
     * yields an empty list without opening the file.
     */
    @Override
    public List<CommentaryEntry> commentaries(String reference, VerseRef position)
            throws IOException {
        if (position == null) throw new IOException("A commentary position is required");
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.COMMENTARY);
        if (SqliteColumns.numbering(descriptor) != position.getNumbering()) {
            return Collections.emptyList();
        }
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "commentaries");
            String book = required(columns, "book_number");
            // choose tries the alternatives in the order given. required throws, naming the first
            // alternative, when none exists.
            String fromChapter = required(columns, "chapter_number_from", "from_chapter");
            String fromVerse = SqliteColumns.choose(columns, "verse_number_from", "from_verse");
            String toChapter = SqliteColumns.choose(columns, "chapter_number_to", "to_chapter");
            String toVerse = SqliteColumns.choose(columns, "verse_number_to", "to_verse");
            String marker = SqliteColumns.choose(columns, "marker");
            String preceding = SqliteColumns.choose(columns, "is_preceding");
            String text = required(columns, "text", "commentary", "html");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "commentaries");
            // With a rowid, rows come back in rowid order. Otherwise the range columns and marker
            // give the order, and that same string drives the OFFSET lookup in getBounded.
            String order = hasRowId ? "rowid"
                    : q(fromChapter) + ',' + (fromVerse == null ? "NULL" : q(fromVerse))
                    + ',' + (toChapter == null ? "NULL" : q(toChapter)) + ','
                    + (toVerse == null ? "NULL" : q(toVerse))
                    + (marker == null ? "" : ',' + q(marker));
            hasRowId = SqliteColumns.supportsRowId(database, "commentaries");
            String condition = q(book) + "=?";
            String sql = "SELECT " + rowIdentity(hasRowId) + ',' + q(book) + ',' + q(fromChapter) + ','
                    + (fromVerse == null ? "NULL" : q(fromVerse)) + ','
                    + (toChapter == null ? "NULL" : q(toChapter)) + ','
                    + (toVerse == null ? "NULL" : q(toVerse)) + ','
                    + (preceding == null ? "NULL" : q(preceding)) + ','
                    + (marker == null ? "NULL" : q(marker))
                    + "," + bounded(q(text), "raw_text")
                    + " FROM commentaries WHERE " + condition + " ORDER BY " + order;
            ArrayList<CommentaryEntry> candidates = new ArrayList<>();
            String[] arguments = new String[] {Integer.toString(position.getBookNumber())};
            try (Cursor cursor = database.rawQuery(sql, arguments)) {
                // rowIndex counts every row returned, covered or not, so it matches the row's
                // OFFSET in the locator's query.
                int rowIndex = 0;
                while (cursor.moveToNext()) {
                    String raw = getBounded(database, "commentaries", text,
                            rowLocator(hasRowId, cursor.getLong(0), condition, arguments,
                                    order, rowIndex), cursor, 8, false);
                    rowIndex++;
                    // A 0 in the from-verse, to-chapter or to-verse column is treated like NULL,
                    // meaning that bound is absent. The preceding flag stays null when its column
                    // is missing.
                    CommentaryEntry entry = new CommentaryEntry(
                            cursor.getInt(1), cursor.getInt(2), nullableZeroAsNull(cursor, 3),
                            nullableZeroAsNull(cursor, 4), nullableZeroAsNull(cursor, 5),
                            nullableBoolean(cursor, 6), cursor.isNull(7) ? null
                                    : cursor.getString(7), raw);
                    if (entry.covers(position)) candidates.add(entry);
                }
            }
            return Collections.unmodifiableList(candidates);
        } catch (RuntimeException exception) {
            throw io("Unable to read commentary entries", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Lists the distinct book numbers that have commentary rows, in ascending order.
     */
    public List<Integer> commentaryBooks(String reference) throws IOException {
        return commentaryCoordinates(reference, null);
    }

    /**
     * Lists the distinct starting chapters of one book, in ascending order.
     */
    public List<Integer> commentaryChapters(String reference, int bookNumber)
            throws IOException {
        return commentaryCoordinates(reference, bookNumber);
    }

    /**
     * A null bookNumber makes the selected column the book column itself and drops the WHERE
     * clause, so one query shape serves both listings. NULL values are skipped.
     */
    private List<Integer> commentaryCoordinates(String reference, Integer bookNumber)
            throws IOException {
        SQLiteDatabase database = open(descriptor(reference, ModuleType.COMMENTARY));
        try {
            Set<String> columns = SqliteColumns.columns(database, "commentaries");
            String book = required(columns, "book_number");
            String chapter = bookNumber == null ? book : required(columns, "chapter_number_from", "from_chapter");
            String sql = "SELECT DISTINCT " + q(chapter) + " FROM commentaries"
                    + (bookNumber == null ? "" : " WHERE " + q(book) + "=?")
                    + " ORDER BY " + q(chapter);
            ArrayList<Integer> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(sql, bookNumber == null ? null
                    : new String[] {bookNumber.toString()})) {
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(0)) result.add(cursor.getInt(0));
                }
            }
            return result;
        } catch (RuntimeException exception) {
            throw io("Unable to browse commentary coordinates", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Lists one page of up to 51 commentary entries without their text, starting at offset. The
     * page can be filtered by book, by starting chapter and by a substring of the text or marker.
     */
    public List<CommentaryEntry> commentaryTopics(String reference, Integer bookNumber,
            Integer chapter, String query, int offset) throws IOException {
        return browseCommentary(reference, bookNumber, chapter, query, offset, false);
    }

    /**
     * Loads the single entry at position index, with its text, in the same filtered order that
     * commentaryTopics uses. It returns null when the index is past the last match.
     */
    public CommentaryEntry commentaryArticle(String reference, Integer bookNumber,
            Integer chapter, String topic, int index) throws IOException {
        List<CommentaryEntry> result = browseCommentary(reference, bookNumber, chapter,
                topic, index, true);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Both modes share one filter and one order, so an offset seen in a listing addresses the same
     * row when the article is fetched.
     */
    private List<CommentaryEntry> browseCommentary(String reference, Integer bookNumber,
            Integer chapter, String query, int offset, boolean includePayload)
            throws IOException {
        // Negative offsets are rejected before any file is opened.
        if (offset < 0) throw new IOException("Commentary offset must be nonnegative");
        SQLiteDatabase database = open(descriptor(reference, ModuleType.COMMENTARY));
        try {
            Set<String> columns = SqliteColumns.columns(database, "commentaries");
            String book = required(columns, "book_number");
            String fromChapter = required(columns, "chapter_number_from", "from_chapter");
            String fromVerse = SqliteColumns.choose(columns, "verse_number_from", "from_verse");
            String toChapter = SqliteColumns.choose(columns, "chapter_number_to", "to_chapter");
            String toVerse = SqliteColumns.choose(columns, "verse_number_to", "to_verse");
            String marker = SqliteColumns.choose(columns, "marker");
            String preceding = SqliteColumns.choose(columns, "is_preceding");
            String text = required(columns, "text", "commentary", "html");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "commentaries");
            String fromVerseSql = fromVerse == null ? "NULL" : q(fromVerse);
            String markerSql = marker == null ? "NULL" : q(marker);
            String filter = "1=1";
            ArrayList<String> arguments = new ArrayList<>();
            if (bookNumber != null) {
                filter += " AND " + q(book) + "=?";
                arguments.add(bookNumber.toString());
            }
            if (chapter != null) {
                filter += " AND " + q(fromChapter) + "=?";
                arguments.add(chapter.toString());
            }
            // A blank query adds no filter. Otherwise the trimmed query goes through
            // SearchTextProjection.escapeLikeLiteral, is wrapped in % on both sides, and is
            // matched with backslash as the LIKE escape character. SQLite's LIKE ignores case only
            // for ASCII letters.
            if (query != null && !query.trim().isEmpty()) {
                // With no marker column, markerSql is the literal NULL. NULL LIKE ? is never true,
                // so only the text can match.
                filter += " AND (" + q(text) + " LIKE ? ESCAPE '\\' OR "
                        + markerSql + " LIKE ? ESCAPE '\\')";
                String pattern = "%" + SearchTextProjection.escapeLikeLiteral(query.trim()) + "%";
                arguments.add(pattern);
                arguments.add(pattern);
            }
            // With a rowid, the order ends in rowid and has no ties. Without one, it falls back to
            // the end range, the marker and the text itself as tie-breakers.
            String order = q(book) + ',' + q(fromChapter) + ',' + fromVerseSql + ',' + (hasRowId ? "rowid"
                    : (toChapter == null ? "NULL" : q(toChapter)) + ','
                    + (toVerse == null ? "NULL" : q(toVerse)) + ',' + markerSql + ',' + q(text));
            // In listing mode the text column is replaced by an empty literal, so no article bytes
            // are measured or read.
            String rawText = includePayload ? bounded(q(text), "raw_text") : "''";
            String sql = "SELECT " + rowIdentity(hasRowId) + ',' + q(book) + ',' + q(fromChapter) + ','
                    + fromVerseSql + ',' + (toChapter == null ? "NULL" : q(toChapter))
                    + ',' + (toVerse == null ? "NULL" : q(toVerse)) + ','
                    + (preceding == null ? "NULL" : q(preceding)) + ',' + markerSql
                    + ',' + rawText + " FROM commentaries WHERE " + filter
                    + " ORDER BY " + order + " LIMIT " + (includePayload ? 1 : 51)
                    + " OFFSET " + offset;
            String[] values = arguments.toArray(new String[0]);
            ArrayList<CommentaryEntry> result = new ArrayList<>();
            try (Cursor cursor = database.rawQuery(sql, values)) {
                while (cursor.moveToNext()) {
                    // In payload mode the locator reuses the filter, its arguments, the order and
                    // offset as the row position. A table without rowid therefore finds the same
                    // row through LIMIT 1 OFFSET offset.
                    String raw = includePayload ? getBounded(database, "commentaries", text,
                            rowLocator(hasRowId, cursor.getLong(0), filter, values,
                                    order, offset), cursor, 8, false) : "";
                    result.add(new CommentaryEntry(cursor.getInt(1), cursor.getInt(2),
                            nullableZeroAsNull(cursor, 3), nullableZeroAsNull(cursor, 4),
                            nullableZeroAsNull(cursor, 5), nullableBoolean(cursor, 6),
                            nullableString(cursor, 7), raw));
                }
            }
            return result;
        } catch (RuntimeException exception) {
            throw io("Unable to browse commentary articles", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the passages linked from a verse, most relevant first. A row matches when its source
     * range spans the verse. Modules flagged for reverse processing also match rows whose target
     * range spans it, and those yield the source passage. When a passage appears more than once,
     * the highest vote count is kept.
     */
    @Override
    public List<CrossReference> crossReferences(String reference, VerseRef position)
            throws IOException {
        if (position == null) throw new IOException("A cross-reference position is required");
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.CROSS_REFERENCES);
        if (SqliteColumns.numbering(descriptor) != position.getNumbering()) {
            return Collections.emptyList();
        }
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "cross_references");
            String fromBook = required(columns, "book");
            String fromChapter = required(columns, "chapter");
            String fromVerse = required(columns, "verse");
            String toBook = required(columns, "book_to");
            String toChapter = required(columns, "chapter_to");
            String toVerse = required(columns, "verse_to_start");
            String fromEnd = SqliteColumns.choose(columns, "verse_end");
            String toEnd = SqliteColumns.choose(columns, "verse_to_end");
            // A missing, NULL, zero or negative end verse collapses the range to its start. For
            // example, verse 5 with end 0 spans only verse 5, while verse 5 with end 8 spans
            // verses 5 to 8.
            String fromEndSql = fromEnd == null ? q(fromVerse) : "CASE WHEN COALESCE("
                    + q(fromEnd) + ",0)>0 THEN " + q(fromEnd) + " ELSE "
                    + q(fromVerse) + " END";
            String toEndSql = toEnd == null ? q(toVerse) : "CASE WHEN COALESCE("
                    + q(toEnd) + ",0)>0 THEN " + q(toEnd) + " ELSE " + q(toVerse) + " END";
            String votes = SqliteColumns.choose(columns, "votes");
            // Missing votes count as 0, so rows tie on relevance and the SQL order by target
            // decides.
            String votesSql = votes == null ? "0" : "COALESCE(" + q(votes) + ",0)";
            LinkedHashMap<String, CrossReference> result = new LinkedHashMap<>();
            // The arguments are book, chapter, then the verse twice: once for start <= verse and
            // once for end >= verse. CAST AS INTEGER makes these string arguments compare as
            // numbers.
            String[] arguments = new String[] {Integer.toString(position.getBookNumber()),
                    Integer.toString(position.getChapter()), Integer.toString(position.getVerse()),
                    Integer.toString(position.getVerse())};
            readCrossReferenceTargets(database, "SELECT " + q(toBook) + ',' + q(toChapter) + ',' + q(toVerse)
                    + ',' + toEndSql + ',' + votesSql + " FROM cross_references WHERE "
                    + q(fromBook) + "=? AND " + q(fromChapter) + "=? AND "
                    + q(fromVerse) + "<=CAST(? AS INTEGER) AND "
                    + fromEndSql + ">=CAST(? AS INTEGER) ORDER BY "
                    + votesSql + " DESC," + q(toBook) + ',' + q(toChapter)
                    + ',' + q(toVerse), arguments, position.getNumbering(), result);
            if (requiresReverseProcessing(descriptor.getMetadata())) {
                // The reverse query uses the same values but tests them against the target columns
                // and their range.
                String reverseArguments[] = new String[] {Integer.toString(position.getBookNumber()),
                        Integer.toString(position.getChapter()), Integer.toString(position.getVerse()),
                        Integer.toString(position.getVerse())};
                readCrossReferenceTargets(database, "SELECT " + q(fromBook) + ',' + q(fromChapter) + ',' + q(fromVerse)
                        + ',' + fromEndSql + ',' + votesSql + " FROM cross_references WHERE "
                        + q(toBook) + "=? AND " + q(toChapter) + "=? AND "
                        + q(toVerse) + "<=CAST(? AS INTEGER) AND "
                        + toEndSql + ">=CAST(? AS INTEGER) ORDER BY "
                        + votesSql + " DESC," + q(fromBook) + ',' + q(fromChapter)
                        + ',' + q(fromVerse), reverseArguments, position.getNumbering(), result);
            }
            // List.sort is stable, so passages with equal relevance keep the order in which they
            // first entered the LinkedHashMap.
            ArrayList<CrossReference> sorted = new ArrayList<>(result.values());
            sorted.sort((left, right) -> Integer.compare(
                    right.getRelevance(), left.getRelevance()));
            return Collections.unmodifiableList(sorted);
        } catch (RuntimeException exception) {
            throw io("Unable to read cross references", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns which of the requested verses of one chapter have at least one cross reference,
     * without building the references themselves. The chapter ref supplies only the numbering,
     * book and chapter.
     */
    public Set<Integer> crossReferenceVerses(String reference, VerseRef chapter,
            Collection<Integer> verses) throws IOException {
        ModuleDescriptor descriptor =
                descriptor(reference, ModuleType.CROSS_REFERENCES);
        if (SqliteColumns.numbering(descriptor) != chapter.getNumbering()) {
            return Collections.emptySet();
        }
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database,
                    "cross_references");
            String fromBook = required(columns, "book");
            String fromChapter = required(columns, "chapter");
            String fromVerse = required(columns, "verse");
            String toBook = required(columns, "book_to");
            String toChapter = required(columns, "chapter_to");
            String toVerse = required(columns, "verse_to_start");
            String fromEnd = SqliteColumns.choose(columns, "verse_end");
            String toEnd = SqliteColumns.choose(columns, "verse_to_end");
            String fromEndSql = fromEnd == null ? q(fromVerse)
                    : "CASE WHEN COALESCE(" + q(fromEnd) + ",0)>0 THEN "
                    + q(fromEnd) + " ELSE " + q(fromVerse) + " END";
            String toEndSql = toEnd == null ? q(toVerse)
                    : "CASE WHEN COALESCE(" + q(toEnd) + ",0)>0 THEN "
                    + q(toEnd) + " ELSE " + q(toVerse) + " END";
            HashSet<Integer> availableVerses = new HashSet<>();
            String[] args = new String[] {Integer.toString(chapter.getBookNumber()),
                    Integer.toString(chapter.getChapter())};
            // Only the source range and the target coordinates are selected. DISTINCT removes
            // repeated ranges before the Java check.
            String sql = "SELECT DISTINCT " + q(fromVerse) + ',' + fromEndSql + ',' + q(toBook)
                    + ',' + q(toChapter) + ',' + q(toVerse) + " FROM cross_references WHERE "
                    + q(fromBook) + "=? AND " + q(fromChapter) + "=?";
            readAvailability(database, sql, args, verses, availableVerses);
            if (requiresReverseProcessing(descriptor.getMetadata())) {
                String reverseSql = "SELECT DISTINCT " + q(toVerse) + ',' + toEndSql + ',' + q(fromBook)
                        + ',' + q(fromChapter) + ',' + q(fromVerse) + " FROM cross_references WHERE "
                        + q(toBook) + "=? AND " + q(toChapter) + "=?";
                // Uses the same book and chapter arguments, now matched against the target
                // columns, with the target range tested.
                readAvailability(database, reverseSql, args, verses, availableVerses);
            }
            return availableVerses;
        } catch (RuntimeException exception) {
            throw io("Unable to locate cross-reference indicators", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Adds each requested verse that lies inside a row's range to availableVerses. Rows are
     * skipped when the start is nonpositive, the end is before the start, or any linked book,
     * chapter or verse is nonpositive. For example, requested verses {1, 2, 3} and a row spanning
     * 2 to 5 add 2 and 3.
     */
    private static void readAvailability(
            SQLiteDatabase database, String sql, String[] arguments,
            Collection<Integer> requestedVerses, Set<Integer> availableVerses) {
        try (Cursor cursor = database.rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                int start = cursor.getInt(0);
                int end = cursor.getInt(1);
                if (start <= 0 || end < start || cursor.getInt(2) <= 0
                        || cursor.getInt(3) <= 0 || cursor.getInt(4) <= 0) continue;
                for (Integer requested : requestedVerses) {
                    if (requested >= start && requested <= end) {
                        availableVerses.add(requested);
                    }
                }
            }
        }
    }

    /**
     * Reads rows of book, chapter, start verse, end verse and relevance into result, keyed per
     * passage. Rows with a nonpositive coordinate are dropped, and an end before the start is
     * raised to the start. A later row for the same passage replaces the earlier one only if its
     * relevance is strictly higher, and the replaced key keeps its insertion slot.
     */
    private static void readCrossReferenceTargets(
            SQLiteDatabase database, String sql, String[] arguments,
            Numbering numbering, Map<String, CrossReference> result) throws IOException {
        try (Cursor cursor = database.rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                int book = cursor.getInt(0);
                int chapter = cursor.getInt(1);
                int verse = cursor.getInt(2);
                int endVerse = cursor.isNull(3) ? verse : cursor.getInt(3);
                int relevance = cursor.isNull(4) ? 0 : cursor.getInt(4);
                if (book <= 0 || chapter <= 0 || verse <= 0) continue;
                if (endVerse < verse) endVerse = verse;
                VerseRef start = new VerseRef(numbering, book, chapter, verse);
                VerseRef end = new VerseRef(numbering, book, chapter, endVerse);
                // Book 43, chapter 3, verse 16 with end 17 gives the key "43:3:16-17".
                String key = book + ":" + chapter + ':' + verse + '-' + endVerse;
                CrossReference existing = result.get(key);
                if (existing != null && relevance <= existing.getRelevance()) continue;
                result.put(key, new CrossReference(new VerseRange(start, end),
                        relevance));
            }
        }
    }

    /**
     * The metadata key matches without regard to case. Only the value "true", in any case, enables
     * reverse lookup, and the first matching key decides.
     */
    private static boolean requiresReverseProcessing(Map<String, String> metadata) {
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if ("requires_reverse_processing".equalsIgnoreCase(entry.getKey())) {
                return "true".equalsIgnoreCase(entry.getValue());
            }
        }
        return false;
    }

    /**
     * Pages over the full list of matching topics, 50 at a time. With 120 matches, offset 100
     * returns entries 100 to 119. Offset 500 clamps both start and end to 120 and returns an empty
     * list.
     */
    @Override
    public List<String> dictionaryTopics(String reference, String query, int offset)
            throws IOException {
        if (offset < 0) throw new IOException("Dictionary offset must be nonnegative");
        List<String> matches = dictionaryMatchingTopics(reference, query);
        int start = Math.min(offset, matches.size());
        int end = (int) Math.min((long) start + 50L, matches.size());
        return Collections.unmodifiableList(new ArrayList<>(matches.subList(start, end)));
    }

    /**
     * Synchronized so that the cache checks, the index build and the puts happen as one step per
     * caller. The topic index is built once per module file. Each distinct normalized query then
     * scans it once, and the filtered list is cached.
     */
    public synchronized List<String> dictionaryMatchingTopics(String reference, String query)
            throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.DICTIONARY);
        // Dictionaries marked dependency_only expose no topics, entries or search documents.
        if ("dependency_only".equals(
                descriptor.getMetadata().get("bible.content_state"))) {
            return Collections.emptyList();
        }
        File file = files.file(reference);
        String normalizedQuery = SearchTextProjection.normalize(query == null ? "" : query.trim());
        // The index key changes with the descriptor's source hash, the file's modification time or
        // its length. Appending the normalized query gives the result key, so queries that
        // normalize to the same string share one cached list.
        String indexKey = reference + "/" + descriptor.getSourceSha256() + "/"
                + file.lastModified() + "/" + file.length() + "/";
        String resultKey = indexKey + normalizedQuery;
        List<String> cachedResult = dictionaryTopicResults.get(resultKey);
        if (cachedResult != null) return cachedResult;
        TopicIndex index = dictionaryTopicIndexes.get(indexKey);
        if (index == null) {
            SQLiteDatabase database = open(descriptor);
            try {
                String topic = required(SqliteColumns.columns(database, "dictionary"), "topic");
                ArrayList<String> originals = new ArrayList<>();
                ArrayList<String> normalized = new ArrayList<>();
                try (Cursor cursor = database.rawQuery("SELECT CAST(" + q(topic)
                        + " AS TEXT) FROM dictionary ORDER BY CAST("
                        + q(topic) + " AS TEXT)", null)) {
                    while (cursor.moveToNext()) {
                        // NULL topics are skipped in both lists at once, which keeps the two lists
                        // aligned by index.
                        if (!cursor.isNull(0)) {
                            String original = cursor.getString(0);
                            originals.add(original);
                            normalized.add(SearchTextProjection.normalize(original));
                        }
                    }
                }
                index = new TopicIndex(originals, normalized);
                dictionaryTopicIndexes.put(indexKey, index);
            } catch (RuntimeException exception) {
                throw io("Unable to list dictionary topics", exception);
            } finally {
                database.close();
            }
        }
        ArrayList<String> result = new ArrayList<>();
        for (int position = 0; position < index.originals.size(); position++) {
            // An empty normalized query matches every topic; this includes a null or blank query.
            // Otherwise a topic matches when its normalized form contains the normalized query
            // anywhere.
            if (normalizedQuery.isEmpty()
                    || index.normalized.get(position).contains(normalizedQuery)) {
                result.add(index.originals.get(position));
            }
        }
        List<String> immutable = Collections.unmodifiableList(result);
        dictionaryTopicResults.put(resultKey, immutable);
        return immutable;
    }

    /**
     * Looks up the article whose topic, read as text, equals the given topic exactly. It returns
     * null when nothing matches or when the dictionary is dependency_only.
     */
    @Override
    public DictionaryEntry dictionaryEntry(String reference, String topic) throws IOException {
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.DICTIONARY);
        if ("dependency_only".equals(
                descriptor.getMetadata().get("bible.content_state"))) {
            return null;
        }
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "dictionary");
            String key = required(columns, "topic");
            String definition = required(columns, "definition");
            String shortDefinition = SqliteColumns.choose(columns, "short_definition");
            String lexeme = SqliteColumns.choose(columns, "lexeme");
            String transliteration = SqliteColumns.choose(columns, "transliteration");
            // Either spelling of the pronunciation column is accepted, and the first one found
            // wins.
            String pronunciation = SqliteColumns.choose(columns, "pronunciation", "pronunciaton");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "dictionary");
            String condition = "CAST(" + q(key) + " AS TEXT)=?";
            String order = "CAST(" + q(key) + " AS TEXT)";
            try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(hasRowId)
                    + "," + bounded(q(definition), "definition_html") + ","
                    + (shortDefinition == null ? "NULL" : boundedCast(q(shortDefinition), "short_definition")) + ','
                    + (lexeme == null ? "NULL" : "CAST(" + q(lexeme) + " AS TEXT)") + ','
                    + (transliteration == null ? "NULL" : "CAST(" + q(transliteration) + " AS TEXT)") + ','
                    + (pronunciation == null ? "NULL" : "CAST(" + q(pronunciation) + " AS TEXT)")
                    + " FROM dictionary WHERE CAST(" + q(key) + " AS TEXT)=? LIMIT 1",
                    new String[] {topic})) {
                if (!cursor.moveToFirst()) return null;
                // The locator repeats the exact-topic condition, so a table without rowid finds
                // the row again at offset 0 of that order.
                RowLocator locator = rowLocator(hasRowId, cursor.getLong(0), condition,
                        new String[] {topic}, order, 0);
                // The short definition is read like the definition but may stay null. A missing
                // column also gives null.
                String details = shortDefinition == null ? null : getBoundedNullable(
                        database, "dictionary", shortDefinition, locator, cursor, 2);
                return new DictionaryEntry(topic,
                        getBounded(database, "dictionary", definition, locator, cursor, 1, false),
                        details, nullableString(cursor, 3), nullableString(cursor, 4),
                        nullableString(cursor, 5));
            }
        } catch (RuntimeException exception) {
            throw io("Unable to read a dictionary article", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Resolves a Strong key by trying the topic candidates that StrongLexiconKey derives from it,
     * comparing upper-cased topics. An empty candidate list falls back to an exact lookup of the
     * key as given.
     */
    @Override
    public DictionaryEntry dictionaryStrongEntry(String reference, String strongKey)
            throws IOException {
        List<String> topics = StrongLexiconKey.topicCandidates(strongKey);
        if (topics.isEmpty()) return dictionaryEntry(reference, strongKey);
        ModuleDescriptor descriptor = descriptor(reference, ModuleType.DICTIONARY);
        if ("dependency_only".equals(
                descriptor.getMetadata().get("bible.content_state"))) {
            return null;
        }
        SQLiteDatabase database = open(descriptor);
        try {
            Set<String> columns = SqliteColumns.columns(database, "dictionary");
            String key = required(columns, "topic");
            String definition = required(columns, "definition");
            String shortDefinition = SqliteColumns.choose(columns, "short_definition");
            String lexeme = SqliteColumns.choose(columns, "lexeme");
            String transliteration = SqliteColumns.choose(columns, "transliteration");
            String pronunciation = SqliteColumns.choose(columns, "pronunciation", "pronunciaton");
            boolean hasRowId = SqliteColumns.supportsRowId(database, "dictionary");
            String normalizedKey = "UPPER(CAST(" + q(key) + " AS TEXT))";
            StringBuilder condition = new StringBuilder();
            // Ranks rows by which candidate they matched, so earlier candidates win. For
            // candidates X and Y the order reads CASE … WHEN 'X' THEN 0 WHEN 'Y' THEN 1 ELSE 2
            // END, then the topic text. Single quotes inside a candidate are doubled so the
            // literal stays intact.
            StringBuilder order = new StringBuilder("CASE ").append(normalizedKey);
            String[] arguments = new String[topics.size()];
            for (int index = 0; index < topics.size(); index++) {
                if (index > 0) condition.append(',');
                // Candidates are upper-cased with the root locale, so the result does not depend
                // on the device language.
                String topic = topics.get(index).toUpperCase(Locale.ROOT);
                condition.append('?');
                arguments[index] = topic;
                order.append(" WHEN '").append(topic.replace("'", "''")).append("' THEN ").append(index);
            }
            order.append(" ELSE ").append(topics.size()).append(" END,CAST(")
                    .append(q(key)).append(" AS TEXT)");
            String where = normalizedKey + " IN (" + condition + ')';
            String orderBy = order.toString();
            try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(hasRowId)
                    + ",CAST(" + q(key) + " AS TEXT),"
                    + bounded(q(definition), "definition_html") + ","
                    + (shortDefinition == null ? "NULL"
                    : boundedCast(q(shortDefinition), "short_definition")) + ','
                    + (lexeme == null ? "NULL" : "CAST(" + q(lexeme) + " AS TEXT)") + ','
                    + (transliteration == null ? "NULL" : "CAST(" + q(transliteration) + " AS TEXT)") + ','
                    + (pronunciation == null ? "NULL" : "CAST(" + q(pronunciation) + " AS TEXT)")
                    + " FROM dictionary WHERE " + where + " ORDER BY " + orderBy + " LIMIT 1",
                    arguments)) {
                if (!cursor.moveToFirst()) return null;
                // The where clause and order passed to the locator match the query's, so a table
                // without rowid finds the same first row at offset 0.
                RowLocator locator = rowLocator(hasRowId, cursor.getLong(0), where,
                        arguments, orderBy, 0);
                String details = shortDefinition == null ? null : getBoundedNullable(
                        database, "dictionary", shortDefinition, locator, cursor, 3);
                // The entry carries the topic as it is stored, not the candidate that matched it.
                return new DictionaryEntry(cursor.getString(1),
                        getBounded(database, "dictionary", definition, locator, cursor, 2, false),
                        details, nullableString(cursor, 4), nullableString(cursor, 5),
                        nullableString(cursor, 6));
            }
        } catch (RuntimeException exception) {
            throw io("Unable to resolve a Strong entry in the dictionary", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Returns one content fragment after checking the id length, table presence
     * and UTF-8 byte limit before materializing it.
     */
    @Override
    public String dictionaryFragment(String reference, String fragmentId)
            throws IOException {
        if (fragmentId == null || fragmentId.trim().isEmpty()
                || fragmentId.length() > 512) return null;
        SQLiteDatabase database = open(descriptor(reference, ModuleType.DICTIONARY));
        try {
            // A dictionary without a content_fragments table yields null rather than an error, the
            // same as an unknown id.
            if (!SqliteColumns.hasTable(database, "content_fragments")) return null;
            Set<String> columns = SqliteColumns.columns(database, "content_fragments");
            String id = required(columns, "id");
            String html = required(columns, "fragment");
            boolean hasRowId = SqliteColumns.supportsRowId(database,
                    "content_fragments");
            String condition = "CAST(" + q(id) + " AS TEXT)=?";
            String order = "CAST(" + q(id) + " AS TEXT)";
            String[] arguments = new String[] {fragmentId};
            try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(hasRowId) + ","
                    + bounded(q(html), "fragment_html") + " FROM content_fragments WHERE "
                    + condition + " LIMIT 1", arguments)) {
                return cursor.moveToFirst() ? getBounded(database, "content_fragments", html,
                        rowLocator(hasRowId, cursor.getLong(0), condition, arguments,
                                order, 0), cursor, 1, false) : null;
            }
        } catch (RuntimeException exception) {
            throw io("Unable to read a dictionary content fragment", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Resolves one commentary search hit through the exact {@code rowid} carried
     * in its id.
     */
    public CommentaryEntry commentaryEntry(SearchHit hit) throws IOException {
        // The hit must be commentary-scoped and name a module. Its id must then be the module id,
        // ":c1:" and a positive rowid, which is the form indexCommentaries emits through doc. For
        // example, "abc:c1:42" resolves row 42 of module abc.
        if (hit == null || hit.getScope() != SearchScope.COMMENTARY
                || hit.getModuleId() == null) {
            throw new IOException("Invalid commentary search hit scope or module");
        }
        ModuleDescriptor descriptor = descriptor(hit.getModuleId(), ModuleType.COMMENTARY);
        String expectedPrefix = descriptor.getId() + ":c1:";
        if (!hit.getId().startsWith(expectedPrefix)) {
            throw new IOException("Invalid commentary search hit identity");
        }
        final long rowId;
        try {
            rowId = Long.parseLong(hit.getId().substring(expectedPrefix.length()));
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid commentary search hit identity", exception);
        }
        if (rowId <= 0) throw new IOException("Invalid commentary search hit identity");
        SQLiteDatabase database = open(descriptor);
        try {
            // The id carries a rowid, so only tables that have rowids can be addressed this way.
            if (!SqliteColumns.supportsRowId(database, "commentaries")) {
                throw new IOException("Unsupported commentary index identity: "
                        + "WITHOUT ROWID table has no P1 row identity");
            }
            Set<String> columns = SqliteColumns.columns(database, "commentaries");
            String book = required(columns, "book_number");
            String fromChapter = required(columns, "chapter_number_from", "from_chapter");
            String fromVerse = SqliteColumns.choose(columns, "verse_number_from", "from_verse");
            String toChapter = SqliteColumns.choose(columns, "chapter_number_to", "to_chapter");
            String toVerse = SqliteColumns.choose(columns, "verse_number_to", "to_verse");
            String marker = SqliteColumns.choose(columns, "marker");
            String preceding = SqliteColumns.choose(columns, "is_preceding");
            String html = required(columns, "text", "commentary", "html");
            try (Cursor cursor = database.rawQuery("SELECT rowid," + q(book) + ','
                    + q(fromChapter) + ',' + (fromVerse == null ? "NULL" : q(fromVerse))
                    + ',' + (toChapter == null ? "NULL" : q(toChapter)) + ','
                    + (toVerse == null ? "NULL" : q(toVerse)) + ','
                    + (preceding == null ? "NULL" : q(preceding)) + ','
                    + (marker == null ? "NULL" : q(marker)) + ','
                    + bounded(q(html), "raw_text") + " FROM commentaries WHERE rowid=? LIMIT 1",
                    new String[] {Long.toString(rowId)})) {
                // A rowid with no matching row gives null.
                if (!cursor.moveToFirst()) return null;
                return new CommentaryEntry(cursor.getInt(1), cursor.getInt(2),
                        nullableZeroAsNull(cursor, 3), nullableZeroAsNull(cursor, 4),
                        nullableZeroAsNull(cursor, 5), nullableBoolean(cursor, 6),
                        nullableString(cursor, 7), getBounded(database, "commentaries",
                        html, rowId, cursor, 8, false));
            }
        } catch (RuntimeException exception) {
            throw io("Unable to resolve the commentary search result", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Counts the documents forEachSearchDocument emits: one per verse plus one per introduction
     * for Bibles, one per row for commentaries and dictionaries, and zero for dependency_only
     * dictionaries. Unlike the readers above, it requires the module to be active. Cancellation is
     * checked once, before any work.
     */
    @Override
    public long searchDocumentCount(String reference, CancellationSignal signal)
            throws IOException {
        cancel(signal);
        ModuleDescriptor descriptor = catalog.get(reference);
        if (descriptor == null || !descriptor.isActive()) {
            throw new IOException("Search indexing requires an active module");
        }
        if (descriptor.getType() == ModuleType.DICTIONARY && "dependency_only".equals(
                descriptor.getMetadata().get("bible.content_state"))) {
            return 0L;
        }
        SQLiteDatabase database = open(descriptor);
        try {
            String table;
            switch (descriptor.getType()) {
                case BIBLE: table = "verses"; break;
                case COMMENTARY: table = "commentaries"; break;
                case DICTIONARY: table = "dictionary"; break;
                default:
                    throw new IOException("This module type has no searchable documents");
            }
            long count = DatabaseUtils.longForQuery(database,
                    "SELECT COUNT(*) FROM " + q(table), null);
            if (descriptor.getType() == ModuleType.BIBLE
                    && SqliteColumns.hasTable(database, "introductions")) {
                count += DatabaseUtils.longForQuery(database,
                        "SELECT COUNT(*) FROM introductions", null);
            }
            return count;
        } catch (RuntimeException exception) {
            throw io("Unable to count search documents", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Streams every searchable document of one active module, reading each
     * article in chunks of at most {@link #READ_CHUNK_BYTES}.
     */
    @Override
    public void forEachSearchDocument(String reference, CancellationSignal signal,
            DocumentConsumer consumer) throws IOException {
        // Only active modules are streamed, and the module type chooses the indexer. Cancellation
        // inside the loops surfaces as an IOException.
        ModuleDescriptor descriptor = catalog.get(reference);
        if (descriptor == null || !descriptor.isActive()) {
            throw new IOException("Search indexing requires an active module");
        }
        SQLiteDatabase database = open(descriptor);
        try {
            switch (descriptor.getType()) {
                case BIBLE: indexBible(database, descriptor, signal, consumer); break;
                case COMMENTARY: indexCommentaries(database, descriptor, signal, consumer); break;
                case DICTIONARY: indexDictionary(database, descriptor, signal, consumer); break;
                default:
                    throw new IOException("This module type has no P1 searchable articles");
            }
        } catch (RuntimeException exception) {
            throw io("Unable to stream module search documents", exception);
        } finally {
            database.close();
        }
    }

    /**
     * Emits one document per verse, with id "b1:book:chapter:verse" and text projected through
     * bibleVisibleText. It then emits one document per introduction, with id "b1:i:book" and no
     * verse reference. Cancellation is checked before each row and before each chunk.
     */
    private void indexBible(SQLiteDatabase database, ModuleDescriptor descriptor,
            CancellationSignal signal, DocumentConsumer consumer) throws IOException {
        Set<String> columns = SqliteColumns.columns(database, "verses");
        String book = required(columns, "book_number");
        String chapter = required(columns, "chapter");
        String verse = required(columns, "verse");
        String text = required(columns, "text");
        boolean hasRowId = SqliteColumns.supportsRowId(database, "verses");
        String order = q(book) + ',' + q(chapter) + ',' + q(verse);
        try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(hasRowId) + ','
                + q(book) + ',' + q(chapter) + ',' + q(verse) + ','
                + bounded(q(text), "raw_text") + " FROM verses ORDER BY " + order, null)) {
            // rowIndex mirrors the row's OFFSET in the full-table order, and is used only when
            // verses has no rowid.
            int rowIndex = 0;
            while (cursor.moveToNext()) {
                cancel(signal);
                String raw = getBounded(database, "verses", text,
                        rowLocator(hasRowId, cursor.getLong(0), "1=1", new String[0],
                                order, rowIndex), cursor, 4, false, signal);
                rowIndex++;
                int bookNumber = cursor.getInt(1);
                int chapterNumber = cursor.getInt(2);
                int verseNumber = cursor.getInt(3);
                String projection = SearchTextProjection.bibleVisibleText(
                        raw, bookNumber, descriptor.getMetadata());
                String localId = "b1:" + bookNumber + ':' + chapterNumber + ':' + verseNumber;
                consumer.accept(doc(descriptor, SearchScope.BIBLE, localId,
                        new VerseRef(SqliteColumns.numbering(descriptor), bookNumber,
                                chapterNumber, verseNumber), null, projection));
            }
        }

        // Introductions are optional. When present they are counted the same way in
        // searchDocumentCount.
        if (SqliteColumns.hasTable(database, "introductions")) {
            Set<String> introColumns = SqliteColumns.columns(database, "introductions");
            String introBook = required(introColumns, "book_number");
            String introText = required(introColumns, "introduction");
            boolean introRowId = SqliteColumns.supportsRowId(database, "introductions");
            String introOrder = q(introBook);
            try (Cursor cursor = database.rawQuery("SELECT " + rowIdentity(introRowId)
                    + ',' + q(introBook) + ',' + bounded(q(introText), "raw_text")
                    + " FROM introductions ORDER BY " + introOrder, null)) {
                int introIndex = 0;
                while (cursor.moveToNext()) {
                    cancel(signal);
                    int bookNumber = cursor.getInt(1);
                    String raw = getBounded(database, "introductions", introText,
                            rowLocator(introRowId, cursor.getLong(0), "1=1",
                                    new String[0], introOrder, introIndex), cursor, 2,
                            false, signal);
                    introIndex++;
                    String projection = SearchTextProjection.bibleVisibleText(
                            raw, bookNumber, descriptor.getMetadata());
                    consumer.accept(doc(descriptor, SearchScope.BIBLE,
                            "b1:i:" + bookNumber, null, null, projection));
                }
            }
        }
    }

    /**
     * Emits one document per commentary row with id "c1:rowid", the form commentaryEntry later
     * parses. A rowid is required because it is the only identity the id stores.
     */
    private void indexCommentaries(SQLiteDatabase database, ModuleDescriptor descriptor,
            CancellationSignal signal, DocumentConsumer consumer) throws IOException {
        Set<String> columns = SqliteColumns.columns(database, "commentaries");
        String book = required(columns, "book_number");
        String chapter = required(columns, "chapter_number_from", "from_chapter");
        if (!SqliteColumns.supportsRowId(database, "commentaries")) {
            throw new IOException("Unsupported commentary index identity: "
                    + "WITHOUT ROWID table has no P1 row identity");
        }
        String verse = SqliteColumns.choose(columns, "verse_number_from", "from_verse");
        String html = required(columns, "text", "commentary", "html");
        try (Cursor cursor = database.rawQuery("SELECT rowid," + q(book) + ','
                + q(chapter) + ',' + (verse == null ? "NULL" : q(verse)) + ','
                + bounded(q(html), "raw_text") + " FROM commentaries ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                cancel(signal);
                long rowId = cursor.getLong(0);
                int bookNumber = cursor.getInt(1);
                int chapterNumber = cursor.getInt(2);
                Integer verseNumber = nullableInt(cursor, 3);
                String projection = SearchTextProjection.htmlVisibleText(getBounded(
                        database, "commentaries", html, rowId, cursor, 4, false, signal));
                // A verse reference is attached only when book, chapter and starting verse are all
                // positive. Otherwise the document has none.
                VerseRef verseReference = bookNumber > 0 && chapterNumber > 0
                        && verseNumber != null && verseNumber > 0
                        ? new VerseRef(SqliteColumns.numbering(descriptor), bookNumber,
                                chapterNumber, verseNumber) : null;
                consumer.accept(doc(descriptor, SearchScope.COMMENTARY,
                        "c1:" + rowId, verseReference, null, projection));
            }
        }
    }

    /**
     * Emits one document per dictionary row, with id "d1:rowid" and the topic as title. The
     * indexed text joins, with spaces, the topic, the visible text of the definition and the short
     * definition as stored.
     */
    private void indexDictionary(SQLiteDatabase database, ModuleDescriptor descriptor,
            CancellationSignal signal, DocumentConsumer consumer) throws IOException {
        if ("dependency_only".equals(
                descriptor.getMetadata().get("bible.content_state"))) {
            return;
        }
        Set<String> columns = SqliteColumns.columns(database, "dictionary");
        String topic = required(columns, "topic");
        String definition = required(columns, "definition");
        if (!SqliteColumns.supportsRowId(database, "dictionary")) {
            throw new IOException("Unsupported dictionary index identity: "
                    + "WITHOUT ROWID table has no P1 row identity");
        }
        String shortDefinition = SqliteColumns.choose(columns, "short_definition");
        // Ordering by topic and then rowid gives a fixed order even among equal topics.
        try (Cursor cursor = database.rawQuery("SELECT rowid,CAST(" + q(topic)
                + " AS TEXT)," + bounded(q(definition), "definition_html") + ','
                + (shortDefinition == null ? "NULL"
                : boundedCast(q(shortDefinition), "short_definition"))
                + " FROM dictionary ORDER BY CAST(" + q(topic) + " AS TEXT),rowid", null)) {
            while (cursor.moveToNext()) {
                cancel(signal);
                long rowId = cursor.getLong(0);
                String title = safe(cursor.getString(1));
                String definitionText = getBounded(database, "dictionary", definition,
                        rowId, cursor, 2, false, signal);
                String shortText = shortDefinition == null ? null : getBounded(
                        database, "dictionary", shortDefinition, rowId, cursor, 3, true,
                        signal);
                String projection = title + ' ' + SearchTextProjection.htmlVisibleText(definitionText)
                        + (shortText == null ? "" : ' ' + shortText);
                consumer.accept(doc(descriptor, SearchScope.DICTIONARY,
                        "d1:" + rowId, null, title, projection));
            }
        }
    }

    /**
     * The global id puts the module id before the local id, so module "m" with local id "b1:1:1:1"
     * gives "m:b1:1:1:1". The excerpt is at most the first 240 code points of the text.
     */
    private static Document doc(ModuleDescriptor descriptor, SearchScope scope,
            String localId, VerseRef verse, String title, String text) {
        return new Document(descriptor.getId() + ':' + localId, descriptor.getId(),
                localId, scope, verse, title, text, excerpt(text));
    }

    /**
     * Resolves the catalog entry and insists on the expected type, so each reader only opens
     * modules of its own kind.
     */
    private ModuleDescriptor descriptor(String reference, ModuleType type) throws IOException {
        ModuleDescriptor descriptor = catalog.get(reference);
        if (descriptor == null) throw new IOException("Bible module is not in the catalog");
        if (descriptor.getType() != type) {
            throw new IOException("The selected module has the wrong content type");
        }
        return descriptor;
    }

    /**
     * Opens the file read-only. A missing file or a failure to open becomes an IOException with a
     * localized message. The caller owns the returned database and closes it in finally.
     */
    private SQLiteDatabase open(ModuleDescriptor descriptor) throws IOException {
        try {
            File file = files.file(descriptor.getId());
            if (!file.isFile()) throw new IOException(AppText.get(R.string.ui_bible_module_file_is_missing_df3018d));
            return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (RuntimeException exception) {
            throw io(AppText.get(R.string.ui_unable_to_open_immutable_bible_module_9e32617), exception);
        }
    }

    /**
     * Returns the first alternative the table has. The error message names only the first
     * alternative.
     */
    private static String required(Set<String> columns, String... alternatives) throws IOException {
        String column = SqliteColumns.choose(columns, alternatives);
        if (column == null) {
            throw new IOException("Unsupported module schema; missing " + alternatives[0]);
        }
        return column;
    }

    /**
     * Every table and column name placed in the generated SQL goes through this quoting, because
     * the names come from the module's own schema.
     */
    private static String q(String identifier) { return SqliteColumns.quote(identifier); }
    /**
     * Selects the byte length of a value instead of the value, so the cursor never carries an
     * article. getBounded reads the bytes afterwards. A NULL value gives a NULL length, which
     * getBounded treats as absent.
     */
    private static String bounded(String sqlExpression, String alias) {
        return "length(CAST(" + sqlExpression + " AS BLOB)) AS " + q(alias + "_bytes");
    }

    /**
     * Builds the same expression as bounded.
     */
    private static String boundedCast(String sqlExpression, String alias) {
        return bounded(sqlExpression, alias);
    }

    private static RowLocator rowLocator(boolean hasRowId, long rowId, String where,
            String[] arguments, String order, int rowOffset) {
        return new RowLocator(hasRowId, rowId, where, arguments, order, rowOffset);
    }

    /**
     * Without a rowid, a constant 0 fills column 0, which keeps every later column index
     * unchanged.
     */
    private static String rowIdentity(boolean hasRowId) { return hasRowId ? "rowid" : "0"; }

    /**
     * Same as the full form, with no cancellation signal.
     */
    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            RowLocator locator,
            Cursor cursor,
            int index,
            boolean nullable) throws IOException {
        return getBounded(database, table, column, locator, cursor, index, nullable, null);
    }

    /**
     * Reads a column whose byte length sits at {@code index} in chunks, finding
     * the row again by rowid or by its offset in the located ordering.
     */
    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            RowLocator locator,
            Cursor cursor,
            int index,
            boolean nullable,
            CancellationSignal signal) throws IOException {
        // A NULL length means a NULL value, which returns null when nullable and an empty string
        // otherwise.
        if (cursor.isNull(index)) return nullable ? null : "";
        long totalBytes = cursor.getLong(index);
        // The length is checked before any bytes are fetched, so an article over 8 MiB fails
        // without allocating its buffer.
        if (totalBytes > MAX_ARTICLE_BYTES) {
            throw new IOException("Module article exceeds the 8 MiB UTF-8 limit");
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream((int) totalBytes);
        // substr on a blob takes 1-based byte positions. For 2,500,000 bytes the starts are 1,
        // 1,000,001 and 2,000,001, returning 1,000,000, 1,000,000 and 500,000 bytes. A length of
        // zero runs no iteration and yields "".
        for (long start = 1L; start <= totalBytes; start += READ_CHUNK_BYTES) {
            cancel(signal);
            String where = locator.hasRowId ? "rowid=?" : locator.where;
            String paging = locator.hasRowId ? "" : " ORDER BY " + locator.order + " LIMIT 1 OFFSET ?";
            // The arguments are the start and the chunk size, followed by either the rowid, or the
            // locator's own arguments and then the offset for LIMIT 1 OFFSET ?. That makes 3 for a
            // rowid table, and 5 for a locator with two arguments.
            String[] arguments = new String[2 + (locator.hasRowId ? 1 : locator.args.length
                    + (locator.hasRowId ? 0 : 1))];
            arguments[0] = Long.toString(start);
            arguments[1] = Integer.toString(READ_CHUNK_BYTES);
            if (locator.hasRowId) {
                arguments[2] = Long.toString(locator.rowId);
            } else {
                System.arraycopy(locator.args, 0, arguments, 2, locator.args.length);
                arguments[2 + locator.args.length] = Integer.toString(locator.offset);
            }
            try (Cursor chunk = database.rawQuery(
                    "SELECT substr(CAST(" + q(column) + " AS BLOB),?,?) FROM "
                            + q(table) + " WHERE " + where + paging, arguments)) {
                // A missing row or a NULL slice means the row no longer matches. An empty slice
                // before the end means fewer bytes exist than were measured.
                if (!chunk.moveToFirst() || chunk.isNull(0)) {
                    throw new IOException("Module article row changed while it was being read");
                }
                byte[] bytes = chunk.getBlob(0);
                if (bytes == null || bytes.length == 0) {
                    throw new IOException("Unable to read a module article chunk");
                }
                encoded.write(bytes, 0, bytes.length);
            }
        }
        // The slices must add up exactly to the measured length. Any difference means the value
        // changed between the two reads.
        if (encoded.size() != totalBytes) {
            throw new IOException("Module article changed while it was being read");
        }
        // Slices are joined as bytes before decoding, so a multibyte UTF-8 character split across
        // a chunk boundary still decodes intact.
        return new String(encoded.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            RowLocator locator,
            Cursor cursor,
            int index) throws IOException {
        return getBounded(database, table, column, locator, cursor, index, false);
    }

    private static String getBoundedNullable(
            SQLiteDatabase database,
            String table,
            String column,
            RowLocator locator,
            Cursor cursor,
            int index) throws IOException {
        return getBounded(database, table, column, locator, cursor, index, true);
    }

    /**
     * The rowid-only overloads build a locator with no condition or order, because the rowid path
     * never reads those fields.
     */
    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            long rowId,
            Cursor cursor,
            int index,
            boolean nullable) throws IOException {
        return getBounded(database, table, column,
                rowLocator(true, rowId, "", new String[0], "", 0), cursor, index, nullable);
    }

    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            long rowId,
            Cursor cursor,
            int index,
            boolean nullable,
            CancellationSignal signal) throws IOException {
        return getBounded(database, table, column,
                rowLocator(true, rowId, "", new String[0], "", 0), cursor, index,
                nullable, signal);
    }

    private static String getBounded(
            SQLiteDatabase database,
            String table,
            String column,
            long rowId,
            Cursor cursor,
            int index) throws IOException {
        return getBounded(database, table, column, rowId, cursor, index, false);
    }

    private static String getBoundedNullable(
            SQLiteDatabase database,
            String table,
            String column,
            long rowId,
            Cursor cursor,
            int index) throws IOException {
        return getBounded(database, table, column,
                rowLocator(true, rowId, "", new String[0], "", 0), cursor, index, true);
    }

    private static Integer nullableInt(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Treats 0 the same as NULL. It is used for the optional verse and end coordinates, where 0
     * means unset.
     */
    private static Integer nullableZeroAsNull(Cursor cursor, int index) {
        Integer value = nullableInt(cursor, index);
        return value == null || value == 0 ? null : value;
    }

    private static Boolean nullableBoolean(Cursor cursor, int index) {
        // Any nonzero integer counts as true.
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    private static String nullableString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * A null signal means the call cannot be cancelled. Cancellation is turned into an IOException
     * so callers handle a single exception type.
     */
    private static void cancel(CancellationSignal signal) throws IOException {
        if (signal == null) return;
        try {
            signal.throwIfCanceled();
        } catch (OperationCanceledException exception) {
            throw new IOException("Search indexing was cancelled", exception);
        }
    }

    /**
     * Counts code points rather than chars, so a surrogate pair is never split. A 300-code-point
     * text gives its first 240.
     */
    private static String excerpt(String value) {
        return value.codePointCount(0, value.length()) <= 240 ? value
                : value.substring(0, value.offsetByCodePoints(0, 240));
    }

    private static IOException io(String message, Exception exception) {
        return new IOException(message, exception);
    }

    /**
     * Two parallel lists in topic order: entry i of normalized is the normalized form of entry i
     * of originals.
     */
    private static final class TopicIndex {
        final List<String> originals;
        final List<String> normalized;
        TopicIndex(List<String> originals, List<String> normalized) {
            this.originals = originals;
            this.normalized = normalized;
        }
    }

    /**
     * Tells getBounded how to find a row again: by rowid when hasRowId is set, otherwise by where
     * and args, sorted by order, at position offset. The order must be the one the caller iterated
     * in, or the offset points at a different row.
     */
    private static final class RowLocator {
        final boolean hasRowId;
        final long rowId;
        final String where;
        final String[] args;
        final String order;
        final int offset;

        RowLocator(
                boolean hasRowId,
                long rowId,
                String where,
                String[] args,
                String order,
                int offset) {
            this.hasRowId = hasRowId;
            this.rowId = rowId;
            this.where = where;
            this.args = args;
            this.order = order;
            this.offset = offset;
        }
    }
}
