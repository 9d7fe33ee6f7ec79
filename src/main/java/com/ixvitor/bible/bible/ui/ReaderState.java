/*
 * Holds an immutable, serializable snapshot of the reader screen. It records the selected tab and
 * route, the current module and verse, the open panel, draft and import ids, parallel-reading
 * settings, scroll offsets, extra tablet panes and search state. Every shorter constructor and
 * every with-method funnels into the last constructor, so clamping, filtering and list copying
 * always happen on the way in. Nested types carry sub-states: ArticleIdentity pins an opened
 * article or commentary entry by position, range and a SHA-256 of its body. DraftMetadata
 * describes an edited note and its verse range, and TabletPaneState describes one extra tablet
 * pane.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All fields are final and changed copies come only from the with-methods, so an instance is never
 * altered after construction. Java serialization fails on any field value that is not
 * serializable, which is why the nested types also implement Serializable.
 */
public final class ReaderState implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * These are the codes stored in tabletPanelLayoutMode. clampTabletLayout maps any other int to
     * TABLET_LAYOUT_SIDE_BY_SIDE, so 0 is also the fallback.
     */
    public static final int TABLET_LAYOUT_SIDE_BY_SIDE = 0;
    public static final int TABLET_LAYOUT_STACKED = 1;
    public static final int TABLET_LAYOUT_GRID = 2;
    public static final int TABLET_LAYOUT_CORNER = 3;

    /**
     * Identifies an article shown in the reader precisely enough to find it again after restore.
     * TOPIC, COMMENTARY_ENTRY and COMMENTARY_HIT are the possible values of kind and tell which
     * factory built it. Position fields come from a VerseRef, range fields from a CommentaryEntry,
     * and bodySha256 lets matches reject an entry whose text differs.
     */
    public static final class ArticleIdentity implements Serializable {
        public static final String TOPIC = "topic";
        public static final String COMMENTARY_ENTRY = "commentary-entry";
        public static final String COMMENTARY_HIT = "commentary-hit";
        private static final long serialVersionUID = 1L;

        private final String kind;
        private final String moduleId;
        private final String topic;
        private final String sourceModuleId;
        private final String searchHitId;
        private final String noteId;
        private final String bodySha256;
        private final Numbering numbering;
        private final int bookNumber;
        private final int chapter;
        private final int verse;
        private final int fromChapter;
        private final int fromVerse;
        private final int toChapter;
        private final int toVerse;
        /**
         * Boxed so that an identity built without an entry stores null here, which differs from an
         * entry whose flag is false.
         */
        private final Boolean preceding;
        private final String marker;

        /**
         * Builds from live objects. A null position or entry leaves the related numbers at 0 and
         * the related boxed or string fields at null, and 0 is the value getPosition and matches
         * treat as absent.
         */
        private ArticleIdentity(String kind, String moduleId, String topic, String sourceModuleId,
                String searchHitId, String noteId, VerseRef position, CommentaryEntry entry,
                String bodySha256) {
            this.kind = kind;
            this.moduleId = moduleId;
            this.topic = topic;
            this.sourceModuleId = sourceModuleId;
            this.searchHitId = searchHitId;
            this.noteId = noteId;
            this.bodySha256 = bodySha256;
            numbering = position == null ? null : position.getNumbering();
            bookNumber = position == null ? 0 : position.getBookNumber();
            chapter = position == null ? 0 : position.getChapter();
            verse = position == null ? 0 : position.getVerse();
            // The from-chapter is read without a null check, while the other three bounds are
            // boxed values whose null is stored as 0. For an entry with fromChapter 3, fromVerse
            // 16 and no end, the stored range is 3, 16, 0, 0.
            fromChapter = entry == null ? 0 : entry.getFromChapter();
            fromVerse = entry == null || entry.getFromVerse() == null ? 0 : entry.getFromVerse();
            toChapter = entry == null || entry.getToChapter() == null ? 0 : entry.getToChapter();
            toVerse = entry == null || entry.getToVerse() == null ? 0 : entry.getToVerse();
            preceding = entry == null ? null : entry.getIsPreceding();
            marker = entry == null ? null : entry.getMarker();
        }

        /**
         * Topic articles carry no entry, search hit or note id. Their bodySha256 stays null
         * because no body is hashed.
         */
        public static ArticleIdentity topic(String moduleId, String topic, String sourceModuleId,
                VerseRef position) {
            return new ArticleIdentity(TOPIC, moduleId, topic, sourceModuleId, null, null,
                    position, null, null);
        }

        /**
         * Hashes the entry's raw HTML, so a later matches call accepts only the same text at the
         * same range. The entry must be non-null because getRawHtml is called on it directly.
         */
        public static ArticleIdentity commentaryEntry(String moduleId, String topic,
                String sourceModuleId, VerseRef position, CommentaryEntry entry) {
            return new ArticleIdentity(COMMENTARY_ENTRY, moduleId, topic, sourceModuleId, null, null,
                    position, entry, digest(entry.getRawHtml()));
        }

        /**
         * Takes module, topic, hit id, note id and verse from the hit. The hash comes from
         * bodyHtml, which the caller supplies separately from the hit.
         */
        public static ArticleIdentity commentaryHit(SearchHit hit, String sourceModuleId,
                String bodyHtml) {
            // Only commentary-scope hits are accepted. A null hit or any other scope throws
            // IllegalArgumentException with a localized message from AppText before anything is
            // built.
            if (hit == null || hit.getScope() != SearchScope.COMMENTARY) {
                throw new IllegalArgumentException(AppText.get(R.string.ui_a_commentary_hit_is_required_a647bb8));
            }
            return new ArticleIdentity(COMMENTARY_HIT, hit.getModuleId(), hit.getTopic(),
                    sourceModuleId, hit.getId(), hit.getNoteId(), hit.getRef(), null,
                    digest(bodyHtml));
        }

        public String getKind() { return kind; }
        public String getModuleId() { return moduleId; }
        public String getTopic() { return topic; }
        public String getSourceModuleId() { return sourceModuleId; }
        public String getSearchHitId() { return searchHitId; }
        public String getNoteId() { return noteId; }
        public String getBodySha256() { return bodySha256; }
        public Numbering getNumbering() { return numbering; }
        public int getBookNumber() { return bookNumber; }
        public int getChapter() { return chapter; }
        public int getVerse() { return verse; }
        public int getFromChapter() { return fromChapter; }
        public int getFromVerse() { return fromVerse; }
        public int getToChapter() { return toChapter; }
        public int getToVerse() { return toVerse; }
        public Boolean getPreceding() { return preceding; }
        public String getMarker() { return marker; }

        /**
         * Rebuilds an identity from already flattened fields, such as values read back from
         * storage. It needs no VerseRef, CommentaryEntry or body text, and kind is not checked
         * against the three constants.
         */
        public static ArticleIdentity restoreCompact(String kind, String moduleId, String topic,
                String sourceModuleId, String searchHitId, String noteId, String bodySha256,
                Numbering numbering, int bookNumber, int chapter, int verse, int fromChapter,
                int fromVerse, int toChapter, int toVerse, Boolean preceding, String marker) {
            return new ArticleIdentity(kind, moduleId, topic, sourceModuleId, searchHitId, noteId,
                    bodySha256, numbering, bookNumber, chapter, verse, fromChapter, fromVerse,
                    toChapter, toVerse, preceding, marker);
        }

        /**
         * Unlike the first constructor, this one stores the numbers exactly as given and adjusts
         * only bodySha256.
         */
        private ArticleIdentity(String kind, String moduleId, String topic, String sourceModuleId,
                String searchHitId, String noteId, String bodySha256, Numbering numbering,
                int bookNumber, int chapter, int verse, int fromChapter, int fromVerse,
                int toChapter, int toVerse, Boolean preceding, String marker) {
            this.kind = kind;
            this.moduleId = moduleId;
            this.topic = topic;
            this.sourceModuleId = sourceModuleId;
            this.searchHitId = searchHitId;
            this.noteId = noteId;
            // A null hash becomes the empty string, so getBodySha256 on a restored identity never
            // returns null and matches can call equals on it. An empty hash never equals a digest,
            // which is always 64 hex characters, so such an identity matches no entry.
            this.bodySha256 = bodySha256 == null ? "" : bodySha256;
            this.numbering = numbering;
            this.bookNumber = bookNumber;
            this.chapter = chapter;
            this.verse = verse;
            this.fromChapter = fromChapter;
            this.fromVerse = fromVerse;
            this.toChapter = toChapter;
            this.toVerse = toVerse;
            this.preceding = preceding;
            this.marker = marker;
        }

        /**
         * Returns null unless numbering is set and book, chapter and verse are all positive, so a
         * 0 stored for a missing position never becomes a verse. A new VerseRef is built on each
         * call.
         */
        public VerseRef getPosition() {
            return numbering == null || bookNumber <= 0 || chapter <= 0 || verse <= 0
                    ? null : new VerseRef(numbering, bookNumber, chapter, verse);
        }

        /**
         * Only commentary-hit identities turn back into a SearchHit, and every other kind gives
         * null. The last argument is passed as an empty string because no value for it is stored.
         */
        public SearchHit toSearchHit() {
            return COMMENTARY_HIT.equals(kind) ? new SearchHit(searchHitId, SearchScope.COMMENTARY,
                    moduleId, getPosition(), topic, noteId, "") : null;
        }

        /**
         * True only when the range bounds, the preceding flag, the marker and the body hash all
         * agree with the entry. Boxed bounds go through value, so a null end verse on the entry
         * equals a stored 0. Preceding and marker go through same, so two nulls count as equal.
         */
        public boolean matches(CommentaryEntry entry) {
            return entry != null
                    && entry.getFromChapter() == fromChapter
                    && value(entry.getFromVerse()) == fromVerse
                    && value(entry.getToChapter()) == toChapter
                    && value(entry.getToVerse()) == toVerse
                    && same(preceding, entry.getIsPreceding())
                    && same(marker, entry.getMarker())
                    && digest(entry.getRawHtml()).equals(bodySha256);
        }

        /**
         * Maps a null Integer to 0, the same value the first constructor stores for an absent
         * bound.
         */
        private static int value(Integer value) { return value == null ? 0 : value; }
        /**
         * Null-aware equality: null equals only null, otherwise left.equals(right) decides.
         */
        private static boolean same(Object left, Object right) {
            return left == null ? right == null : left.equals(right);
        }

        /**
         * Returns the SHA-256 of the text's UTF-8 bytes as lowercase hex, always 64 characters for
         * the 32 digest bytes. Null text is hashed as the empty string, so a null body and an
         * empty body give the same digest.
         */
        private static String digest(String text) {
            try {
                byte[] bytes = MessageDigest.getInstance("SHA-256")
                        .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
                StringBuilder output = new StringBuilder(64);
                for (byte value : bytes) {
                    // Masking with 0xFF turns the signed byte into 0..255 before formatting, so a
                    // byte of -1 prints as ff rather than a sign-extended ffffffff. Locale.ROOT
                    // keeps the hex output independent of the device locale.
                    output.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
                }
                return output.toString();
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform is required to provide SHA-256, so a missing algorithm is
                // treated as impossible. It is raised as an AssertionError instead of a checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Describes a note draft: its id, title, folder, module, a start verse, an end verse and a
     * revision counter. noteThemeId is the only non-final field, and it is set only on a fresh
     * copy inside withNoteThemeId.
     */
    public static final class DraftMetadata implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String noteId;
        private final String title;
        private final String folder;
        private final String moduleId;
        private final Numbering numbering;
        private final int bookNumber;
        private final int chapter;
        private final int verse;
        private final int endBookNumber;
        private final int endChapter;
        private final int endVerse;
        private final long revision;
        /**
         * No constructor assigns this, so it stays null until withNoteThemeId produces a copy that
         * carries a value.
         */
        private String noteThemeId;

        /**
         * Single-verse form: the start position is passed again as the end, so the draft covers
         * exactly one verse.
         */
        public DraftMetadata(String noteId, String title, String folder, String moduleId,
                             Numbering numbering, int bookNumber, int chapter, int verse,
                             long revision) {
            this(noteId, title, folder, moduleId, numbering, bookNumber, chapter, verse,
                    bookNumber, chapter, verse, revision);
        }

        /**
         * End values of 0 or less are stored as given. The getEnd getters then fall back to the
         * start, so 0 means "same as start".
         */
        public DraftMetadata(String noteId, String title, String folder, String moduleId,
                             Numbering numbering, int bookNumber, int chapter, int verse,
                             int endBookNumber, int endChapter, int endVerse, long revision) {
            this.noteId = noteId;
            this.title = title;
            this.folder = folder;
            this.moduleId = moduleId;
            this.numbering = numbering;
            this.bookNumber = bookNumber;
            this.chapter = chapter;
            this.verse = verse;
            this.endBookNumber = endBookNumber;
            this.endChapter = endChapter;
            this.endVerse = endVerse;
            this.revision = revision;
        }

        public String getNoteThemeId() { return noteThemeId; }
        /**
         * Returns a copy with every other field carried over and the theme id replaced. The
         * receiver keeps its own theme id.
         */
        public DraftMetadata withNoteThemeId(String noteThemeId) {
            DraftMetadata copy = new DraftMetadata(noteId, title, folder, moduleId, numbering,
                    bookNumber, chapter, verse, endBookNumber, endChapter, endVerse, revision);
            copy.noteThemeId = noteThemeId;
            return copy;
        }
        public String getNoteId() { return noteId; }
        public String getTitle() { return title; }
        public String getFolder() { return folder; }
        public String getModuleId() { return moduleId; }
        public Numbering getNumbering() { return numbering; }
        public int getBookNumber() { return bookNumber; }
        public int getChapter() { return chapter; }
        public int getVerse() { return verse; }
        /**
         * Each non-positive end part falls back to its start part on its own. With start 43, 3,
         * 16, an end of 0, 0, 0 reads as 43, 3, 16, while an end of 0, 5, 0 reads as 43, 5, 16.
         */
        public int getEndBookNumber() { return endBookNumber > 0 ? endBookNumber : bookNumber; }
        public int getEndChapter() { return endChapter > 0 ? endChapter : chapter; }
        public int getEndVerse() { return endVerse > 0 ? endVerse : verse; }
        /**
         * Returns null when the start verse is incomplete. Otherwise the start comes from the
         * stored fields and the end from the fallback getters, so a draft with only a start verse
         * yields a one-verse range.
         */
        public VerseRange getRange() {
            if (numbering == null || bookNumber <= 0 || chapter <= 0 || verse <= 0) {
                return null;
            }
            VerseRef start = new VerseRef(numbering, bookNumber, chapter, verse);
            int endBook = getEndBookNumber();
            if (endBook != bookNumber) {
                // A range ending in another book collapses to the start verse.
                return new VerseRange(start, start);
            }
            return new VerseRange(start, new VerseRef(numbering, endBook, getEndChapter(), getEndVerse()));
        }
        public long getRevision() { return revision; }
    }

    /**
     * Describes one extra tablet pane: a kind, the module and verse it shows, a query, a topic and
     * its scroll offset. The constructor normalizes its inputs, so getters never return a blank
     * id, an unknown kind, a null query or a negative number.
     */
    public static final class TabletPaneState implements Serializable {
        private static final long serialVersionUID = 1L;
        public static final String BIBLE = "bible";
        public static final String LEXICON = "lexicon";
        public static final String COMMENTARY = "commentary";
        public static final String MAP = "map";

        private final String id;
        private final String kind;
        private final String moduleId;
        private final Numbering numbering;
        private final int bookNumber;
        private final int chapter;
        private final int verse;
        private final String query;
        private final String topic;
        private final int scrollY;

        public TabletPaneState(String id, String kind, String moduleId,
                Numbering numbering, int bookNumber, int chapter, int verse,
                String query, String topic, int scrollY) {
            // A null, empty or whitespace-only id gets a random UUID, so two panes built without
            // ids still differ. An id that is given is kept untrimmed.
            this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id;
            this.kind = normalizeKind(kind);
            this.moduleId = moduleId;
            this.numbering = numbering;
            // Negative book, chapter, verse and scroll values are raised to 0. moduleId, numbering
            // and topic are stored as given and may be null; query never is.
            this.bookNumber = Math.max(0, bookNumber);
            this.chapter = Math.max(0, chapter);
            this.verse = Math.max(0, verse);
            this.query = query == null ? "" : query;
            this.topic = topic;
            this.scrollY = Math.max(0, scrollY);
        }

        public String getId() { return id; }
        public String getKind() { return kind; }
        public String getModuleId() { return moduleId; }
        public Numbering getNumbering() { return numbering; }
        public int getBookNumber() { return bookNumber; }
        public int getChapter() { return chapter; }
        public int getVerse() { return verse; }
        public String getQuery() { return query; }
        public String getTopic() { return topic; }
        public int getScrollY() { return scrollY; }

        /**
         * Any value other than the three non-Bible constants, including null or an unknown string,
         * becomes BIBLE.
         */
        private static String normalizeKind(String value) {
            if (LEXICON.equals(value)) return LEXICON;
            if (COMMENTARY.equals(value)) return COMMENTARY;
            if (MAP.equals(value)) return MAP;
            return BIBLE;
        }
    }

    /**
     * Upper bound on stored tablet panes. The main constructor keeps only the first three non-null
     * panes it is given.
     */
    private static final int MAX_TABLET_PANES = 3;
    private final String selectedTab;
    private final String route;
    private final String moduleId;
    private final Numbering numbering;
    private final int bookNumber;
    private final int chapter;
    private final int verse;
    private final String panel;
    private final String importSessionId;
    private final String draftId;
    private final DraftMetadata draftMetadata;
    private final ArticleIdentity articleIdentity;
    private final boolean parallelEnabled;
    private final String parallelModuleId;
    private final int parallelOrientation;
    private final int readerScrollY;
    private final int parallelScrollY;
    /**
     * Declared as ArrayList so the field itself is serializable. It is filled only in the
     * constructor and never handed out directly, since getTabletPanes returns a copy.
     */
    private final ArrayList<TabletPaneState> tabletPanes;
    private final boolean parallelSyncEnabled;
    private final float tabletColumnRatio;
    private final float tabletRowRatio;
    private final int tabletPanelLayoutMode;
    private final BibleSearchState bibleSearchState;
    /**
     * Keys are trimmed, non-empty and at most 160 characters, with at most 64 entries. Values are
     * clamped to 0.2..0.8, and the map is read-only and keeps insertion order.
     */
    private final Map<String, Float> tabletSplitRatios;

    /**
     * Shortest form: no article, parallel reading off with no module and orientation 0, and zero
     * scroll offsets. The remaining defaults come from the longer constructors it chains to.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, null, false, null, 0, 0, 0);
    }

    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, false, null, 0, 0, 0);
    }

    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, 0, 0);
    }

    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, readerScrollY, parallelScrollY,
                Collections.<TabletPaneState>emptyList());
    }

    /**
     * Adds the pane list. Sync stays off and both tablet ratios start at 0.5.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY, List<TabletPaneState> tabletPanes) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, readerScrollY, parallelScrollY,
                tabletPanes, false, 0.5f, 0.5f);
    }

    /**
     * Derives the layout mode from the orientation: 1 gives TABLET_LAYOUT_STACKED and anything
     * else gives TABLET_LAYOUT_SIDE_BY_SIDE. Callers that pass only an orientation therefore get a
     * matching tablet layout.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY, List<TabletPaneState> tabletPanes,
                       boolean parallelSyncEnabled, float tabletColumnRatio,
                       float tabletRowRatio) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, readerScrollY, parallelScrollY, tabletPanes,
                parallelSyncEnabled, tabletColumnRatio, tabletRowRatio,
                parallelOrientation == 1
                        ? TABLET_LAYOUT_STACKED : TABLET_LAYOUT_SIDE_BY_SIDE);
    }

    /**
     * Search state starts as null here.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY, List<TabletPaneState> tabletPanes,
                       boolean parallelSyncEnabled, float tabletColumnRatio,
                       float tabletRowRatio, int tabletPanelLayoutMode) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, readerScrollY, parallelScrollY, tabletPanes,
                parallelSyncEnabled, tabletColumnRatio, tabletRowRatio, tabletPanelLayoutMode, null);
    }

    /**
     * The split-ratio map starts empty here.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY, List<TabletPaneState> tabletPanes,
                       boolean parallelSyncEnabled, float tabletColumnRatio,
                       float tabletRowRatio, int tabletPanelLayoutMode,
                       BibleSearchState bibleSearchState) {
        this(selectedTab, route, moduleId, numbering, bookNumber, chapter, verse, panel,
                importSessionId, draftId, draftMetadata, articleIdentity, parallelEnabled,
                parallelModuleId, parallelOrientation, readerScrollY, parallelScrollY, tabletPanes,
                parallelSyncEnabled, tabletColumnRatio, tabletRowRatio, tabletPanelLayoutMode,
                bibleSearchState, Collections.<String, Float>emptyMap());
    }

    /**
     * The only constructor that assigns fields. Every other constructor and every with-method ends
     * here, so each rule below applies to all instances.
     */
    public ReaderState(String selectedTab, String route, String moduleId,
                       Numbering numbering, int bookNumber, int chapter, int verse, String panel,
                       String importSessionId, String draftId, DraftMetadata draftMetadata,
                       ArticleIdentity articleIdentity, boolean parallelEnabled,
                       String parallelModuleId, int parallelOrientation, int readerScrollY,
                       int parallelScrollY, List<TabletPaneState> tabletPanes,
                       boolean parallelSyncEnabled, float tabletColumnRatio,
                       float tabletRowRatio, int tabletPanelLayoutMode,
                       BibleSearchState bibleSearchState, Map<String, Float> tabletSplitRatios) {
        this.selectedTab = selectedTab;
        this.route = route;
        this.moduleId = moduleId;
        this.numbering = numbering;
        this.bookNumber = bookNumber;
        this.chapter = chapter;
        this.verse = verse;
        this.panel = panel;
        this.importSessionId = importSessionId;
        this.draftId = draftId;
        this.draftMetadata = draftMetadata;
        this.articleIdentity = articleIdentity;
        this.parallelEnabled = parallelEnabled;
        this.parallelModuleId = parallelModuleId;
        // Orientation is reduced to 0 or 1: 1 is kept, and any other value, such as 2 or -1,
        // becomes 0.
        this.parallelOrientation = parallelOrientation == 1 ? 1 : 0;
        this.readerScrollY = Math.max(0, readerScrollY);
        this.parallelScrollY = Math.max(0, parallelScrollY);
        // The caller's list is copied, so later changes to it do not reach this state. Null
        // entries are skipped and only the first MAX_TABLET_PANES non-null panes are taken, so a
        // list of null, a, b, c, d stores a, b, c.
        this.tabletPanes = new ArrayList<>();
        if (tabletPanes != null) {
            for (TabletPaneState pane : tabletPanes) {
                if (pane != null && this.tabletPanes.size() < MAX_TABLET_PANES) this.tabletPanes.add(pane);
            }
        }
        this.parallelSyncEnabled = parallelSyncEnabled;
        // clampRatio holds the column and row ratios between 0.3 and 0.7. For example, 0.9 becomes
        // 0.7, 0.1 becomes 0.3 and NaN becomes 0.5.
        this.tabletColumnRatio = clampRatio(tabletColumnRatio);
        this.tabletRowRatio = clampRatio(tabletRowRatio);
        // Unknown layout codes, such as 7, fall back to TABLET_LAYOUT_SIDE_BY_SIDE.
        this.tabletPanelLayoutMode = clampTabletLayout(tabletPanelLayoutMode);
        this.bibleSearchState = bibleSearchState;
        // LinkedHashMap keeps the caller's iteration order, so that order decides which entries
        // survive the 64-entry cap.
        LinkedHashMap<String, Float> clampedSplitRatios = new LinkedHashMap<>();
        if (tabletSplitRatios != null) {
            for (Map.Entry<String, Float> entry : tabletSplitRatios.entrySet()) {
                // Keys are trimmed before use, so " left " and "left" land on the same key and the
                // later one in iteration order overwrites the earlier value. A null key becomes
                // empty and is then dropped.
                String key = entry.getKey() == null ? "" : entry.getKey().trim();
                Float value = entry.getValue();
                // An entry is kept only with a non-empty key of at most 160 characters and a
                // non-null value, and only while fewer than 64 keys are stored. Once 64 are
                // stored, even a key already present is skipped.
                if (!key.isEmpty() && key.length() <= 160 && value != null
                        && clampedSplitRatios.size() < 64) {
                    clampedSplitRatios.put(key, clampSplitRatio(value));
                }
            }
        }
        // Wrapped read-only, so getTabletSplitRatios can return the field itself without copying.
        this.tabletSplitRatios = Collections.unmodifiableMap(clampedSplitRatios);
    }

    /**
     * Starting state: home tab and home route with no module, position, panel, draft, import
     * session or article. Every other setting takes the constructor-chain defaults.
     */
    public static ReaderState empty() {
        return new ReaderState("home", "home", null, null, 0, 0, 0, null, null, null, null);
    }

    public String getSelectedTab() { return selectedTab; }
    public String getRoute() { return route; }
    public String getModuleId() { return moduleId; }
    public Numbering getNumbering() { return numbering; }
    public int getBookNumber() { return bookNumber; }
    public int getChapter() { return chapter; }
    public int getVerse() { return verse; }
    public String getPanel() { return panel; }
    public String getImportSessionId() { return importSessionId; }
    public String getDraftId() { return draftId; }
    public DraftMetadata getDraftMetadata() { return draftMetadata; }
    public ArticleIdentity getArticleIdentity() { return articleIdentity; }
    public boolean isParallelEnabled() { return parallelEnabled; }
    public String getParallelModuleId() { return parallelModuleId; }
    public int getParallelOrientation() { return parallelOrientation; }

    public int getReaderScrollY() { return readerScrollY; }

    public int getParallelScrollY() { return parallelScrollY; }

    /**
     * Returns a new read-only copy on each call, so callers can neither change this state nor
     * observe it through the returned list. A null field yields an empty list.
     */
    public List<TabletPaneState> getTabletPanes() {
        return tabletPanes == null
                ? Collections.<TabletPaneState>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(tabletPanes));
    }

    public boolean isParallelSyncEnabled() { return parallelSyncEnabled; }

    public float getTabletColumnRatio() { return tabletColumnRatio; }

    public float getTabletRowRatio() { return tabletRowRatio; }

    public int getTabletPanelLayoutMode() { return tabletPanelLayoutMode; }

    /**
     * Unlike getTabletPanes, this returns the stored map itself, which is already read-only. A
     * null field yields an empty map.
     */
    public Map<String, Float> getTabletSplitRatios() {
        return tabletSplitRatios == null
                ? Collections.<String, Float>emptyMap() : tabletSplitRatios;
    }

    public BibleSearchState getBibleSearchState() { return bibleSearchState; }

    /**
     * Rebuilds through the main constructor with only the search state replaced. getTabletPanes
     * supplies a copy of the panes, and the stored split map is filtered again, which leaves its
     * already valid entries unchanged.
     */
    public ReaderState withBibleSearchState(BibleSearchState bibleSearchState) {
        return new ReaderState(selectedTab, route, moduleId, numbering, bookNumber, chapter,
                verse, panel, importSessionId, draftId, draftMetadata, articleIdentity,
                parallelEnabled, parallelModuleId, parallelOrientation, readerScrollY,
                parallelScrollY, getTabletPanes(), parallelSyncEnabled, tabletColumnRatio,
                tabletRowRatio, tabletPanelLayoutMode, bibleSearchState, tabletSplitRatios);
    }

    /**
     * Same full rebuild with only the module id replaced. The parallel module, the position, the
     * draft and the article identity are carried over unchanged.
     */
    public ReaderState withModuleId(String moduleId) {
        return new ReaderState(selectedTab, route, moduleId, numbering, bookNumber, chapter,
                verse, panel, importSessionId, draftId, draftMetadata, articleIdentity,
                parallelEnabled, parallelModuleId, parallelOrientation, readerScrollY,
                parallelScrollY, getTabletPanes(), parallelSyncEnabled, tabletColumnRatio,
                tabletRowRatio, tabletPanelLayoutMode, bibleSearchState, tabletSplitRatios);
    }

    /**
     * The new ratios pass through the key, count and 0.2..0.8 rules in the main constructor, and
     * null gives an empty map.
     */
    public ReaderState withTabletSplitRatios(Map<String, Float> tabletSplitRatios) {
        return new ReaderState(selectedTab, route, moduleId, numbering, bookNumber, chapter,
                verse, panel, importSessionId, draftId, draftMetadata, articleIdentity,
                parallelEnabled, parallelModuleId, parallelOrientation, readerScrollY,
                parallelScrollY, getTabletPanes(), parallelSyncEnabled, tabletColumnRatio,
                tabletRowRatio, tabletPanelLayoutMode, bibleSearchState, tabletSplitRatios);
    }

    /**
     * NaN and infinities become 0.5. Finite values are held to 0.3..0.7.
     */
    private static float clampRatio(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.5f;
        return Math.max(0.3f, Math.min(0.7f, value));
    }

    /**
     * Same guard as clampRatio with the wider 0.2..0.8 bounds, so 0.1 becomes 0.2 and 0.95 becomes
     * 0.8.
     */
    private static float clampSplitRatio(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.5f;
        return Math.max(0.2f, Math.min(0.8f, value));
    }

    /**
     * STACKED, GRID and CORNER are kept as they are. Every other value, including SIDE_BY_SIDE
     * itself, yields SIDE_BY_SIDE.
     */
    private static int clampTabletLayout(int value) {
        return value == TABLET_LAYOUT_STACKED || value == TABLET_LAYOUT_GRID
                || value == TABLET_LAYOUT_CORNER ? value : TABLET_LAYOUT_SIDE_BY_SIDE;
    }
}
