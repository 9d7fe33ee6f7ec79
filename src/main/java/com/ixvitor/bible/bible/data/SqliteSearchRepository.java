/*
 * Runs text search over a local SQLite search index in two separate ways. The SearchRequest path
 * pages BIBLE, COMMENTARY and DICTIONARY rows out of search_documents with one query that also
 * returns the total count, then fills the rest of the page with personal note hits. The
 * BibleSearchState path uses the index only to pick candidate verses by the query's first token,
 * re-checks each one against the full query with BibleSearchTextMatcher, caches the whole match
 * list under a key built from the state and the current index generations, and turns one page at a
 * time into hits by loading verses from the module reader. Cancellation reaches the inner steps
 * through thread-local holders that the wrapper overloads set, and modules that fail to read are
 * collected in a shared set that each page reports.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.BibleSearchOptions;
import com.ixvitor.bible.bible.model.BibleSearchPage;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchPage;
import com.ixvitor.bible.bible.model.SearchRequest;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.BibleSearchRepository;
import com.ixvitor.bible.bible.repository.ModuleCatalog;
import com.ixvitor.bible.bible.repository.ModuleRepository;
import com.ixvitor.bible.bible.repository.PersonalRepository;
import com.ixvitor.bible.bible.repository.PersonalSearchSource;
import com.ixvitor.bible.bible.repository.SearchRepository;
import com.ixvitor.bible.bible.text.BibleSearchTextMatcher;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** SearchRepository backed by the SQLite search index. */
public final class SqliteSearchRepository implements SearchRepository, BibleSearchRepository {
    /**
     * Page size for both search paths; it is also bound as the SQL LIMIT in readModulePage.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Maximum excerpt length, counted in code points rather than chars.
     */
    private static final int EXCERPT_LENGTH = 420;
    private final LibraryDatabase library;
    private final PersonalSearchSource personal;
    private final ModuleRepository bibleModules;
    private final ModuleCatalog moduleCatalog;
    private final PersonalRepository personalRepository;
    /**
     * Holds a signal only while search(request, signal) runs on this thread;
     * checkGlobalCancellation and the rawQuery in readModulePage read it, and it is null when
     * search(request) is called directly.
     */
    private final ThreadLocal<CancellationSignal> globalCancellation = new ThreadLocal<>();
    /**
     * Set only for the duration of the BooleanSupplier overload; checkCurrentSearch throws once
     * the supplier reports the search is no longer current.
     */
    private final ThreadLocal<BooleanSupplier> currentSearch = new ThreadLocal<>();
    /**
     * Modules that failed during matching or materializing in the current Bible search; cleared at
     * the start of every call, including cache hits, and copied into each returned page in
     * insertion order.
     */
    private final Set<String> unavailableModules = new LinkedHashSet<>();
    /**
     * Hook run after the module page is read and before notes are queried; only the
     * package-private constructor sets it, every public constructor passes null.
     */
    private final Runnable afterModuleCount;
    /**
     * Cache key and match list are written and read only inside the synchronized Bible-search
     * methods; the list is stored only when the search finished with no failed module and an
     * unchanged key.
     */
    private String cachedSearchKey;
    private List<SearchMatch> cachedSearchMatches;
    /**
     * Not final because only the profile constructor assigns it, after delegating; when null, no
     * profile word annotations are added and the search key carries no sync stamp.
     */
    private MyBibleProfileStore profile;

    /**
     * With no module reader or catalog, only the SearchRequest path works;
     * search(BibleSearchState) throws IOException for instances built here.
     */
    public SqliteSearchRepository(LibraryDatabase library, PersonalSearchSource personal) {
        this(library, personal, null, null, null, (Runnable) null);
    }
    SqliteSearchRepository(LibraryDatabase library, PersonalSearchSource personal, Runnable afterModuleCount) {
        this(library, personal, null, null, null, afterModuleCount);
    }
    public SqliteSearchRepository(LibraryDatabase library, PersonalSearchSource personal,
                           ModuleRepository bibleModules, ModuleCatalog moduleCatalog,
                           PersonalRepository personalRepository) {
        this(library, personal, bibleModules, moduleCatalog, personalRepository, (Runnable) null);
    }

    public SqliteSearchRepository(LibraryDatabase library, PersonalSearchSource personal,
                           ModuleRepository bibleModules, ModuleCatalog moduleCatalog,
                           PersonalRepository personalRepository, MyBibleProfileStore profile) {
        // The cast picks the private Runnable constructor; a bare null would match both
        // six-argument constructors and be ambiguous.
        this(library, personal, bibleModules, moduleCatalog, personalRepository, (Runnable) null);
        this.profile = profile;
    }
    private SqliteSearchRepository(LibraryDatabase library, PersonalSearchSource personal,
                                   ModuleRepository bibleModules, ModuleCatalog moduleCatalog,
                                   PersonalRepository personalRepository,
                                   Runnable afterModuleCount) {
        this.library = library;
        this.personal = personal;
        this.bibleModules = bibleModules;
        this.moduleCatalog = moduleCatalog;
        this.personalRepository = personalRepository;
        this.afterModuleCount = afterModuleCount;
    }

    /**
     * The signal is installed before any database work, and removed in finally so a later call on
     * the same thread never sees a stale signal.
     */
    public SearchPage search(SearchRequest request, CancellationSignal cancellationSignal)
            throws IOException {
        globalCancellation.set(cancellationSignal);
        try {
            // A signal that is already canceled throws here, before the index is opened.
            cancellationSignal.throwIfCanceled();
            return search(request);
        } finally {
            globalCancellation.remove();
        }
    }

    private void checkGlobalCancellation() {
        CancellationSignal cancellation = globalCancellation.get();
        if (cancellation != null) cancellation.throwIfCanceled();
    }

    @Override
    public SearchPage search(SearchRequest request) throws IOException {
        // A null request fails, while an empty normalized query or an empty scope set returns an
        // empty page whose next offset equals the requested offset, without opening the database.
        if (request == null) throw new IOException("Search request is required");
        String query = SearchTextProjection.normalize(request.getQuery());
        if (query.isEmpty() || request.getScopes().isEmpty()) {
            return new SearchPage(Collections.emptyList(), false, request.getOffset());
        }
        try {
            SQLiteDatabase database = library.getReadableDatabase();
            List<SearchScope> scopes = new ArrayList<>();
            // The fixed array copies requested scopes into the SQL in BIBLE, COMMENTARY,
            // DICTIONARY order whatever the set's order; NOTES is handled separately below.
            for (SearchScope scope : new SearchScope[]{SearchScope.BIBLE, SearchScope.COMMENTARY,
                    SearchScope.DICTIONARY}) {
                if (request.getScopes().contains(scope)) scopes.add(scope);
            }
            // With only NOTES requested, no index query runs and the module total is zero, so
            // every offset is passed straight to the notes source.
            ModuleResults moduleResults = scopes.isEmpty()
                    ? new ModuleResults(0, Collections.emptyList())
                    : readModulePage(database, request, scopes, query);
            checkGlobalCancellation();
            if (afterModuleCount != null) afterModuleCount.run();
            List<SearchHit> result = new ArrayList<>(PAGE_SIZE);
            result.addAll(moduleResults.hits);
            int moduleLimit = result.size();
            SearchPage personalResult = null;
            boolean personalHasMore = false;
            // Notes are read only when the module page is not full or this page reaches the end of
            // module results. Example: total 120, offset 100 gives 20 module hits, so notes are
            // fetched from note offset 0 to fill the remaining 30; the next offset 150 gives an
            // empty module page and note offset 30.
            if (request.getScopes().contains(SearchScope.NOTES) && personal != null
                    && (result.size() < PAGE_SIZE
                    || (request.getOffset() + moduleLimit) >= moduleResults.total)) {
                // The combined offset minus the module total is the note offset, clamped at zero
                // while module results are still being paged.
                int personalOffset = (int) Math.max(0L, request.getOffset() - moduleResults.total);
                checkGlobalCancellation();
                personalResult = personal.searchNotes(request.getQuery(), personalOffset);
                int remaining = PAGE_SIZE - result.size();
                for (SearchHit hit : personalResult.getHits()) {
                    // The post-decrement lets exactly the remaining slots be filled; one more note
                    // beyond them marks the notes as having more instead of being added. With 30
                    // slots and 40 notes, 30 are added and the 31st sets the flag.
                    if (remaining-- <= 0) {
                        personalHasMore = true;
                        break;
                    }
                    result.add(hit);
                }
            }
            // More results exist when module rows lie past this page, when notes were cut off
            // here, or when the notes source itself reports another page.
            boolean hasMore = request.getOffset() + moduleLimit < moduleResults.total
                    || personalHasMore
                    || personalResult != null && personalResult.hasMore();
            // The next offset counts module and note hits together, because the offset indexes the
            // combined list of module results followed by notes.
            return new SearchPage(result, hasMore, request.getOffset() + result.size());
        } catch (RuntimeException exception) {
            throw new IOException("Unable to search the module index", exception);
        } finally {
            // Pairs with getReadableDatabase above, on success and failure alike.
            library.close();
        }
    }

    /**
     * A no-op when no supplier is installed; InterruptedIOException is an IOException, which is
     * why the module-failure catch blocks call this again to rethrow it instead of recording a
     * failed module.
     */
    private void checkCurrentSearch() throws IOException {
        BooleanSupplier current = currentSearch.get();
        if (current != null && !current.getAsBoolean()) {
            throw new java.io.InterruptedIOException("Obsolete Bible search");
        }
    }

    /**
     * Uses the same monitor as search(state), which it re-enters, so installing the supplier,
     * searching and touching the cache never interleave with another Bible search.
     */
    @Override public synchronized BibleSearchPage search(BibleSearchState state,
                                                         BooleanSupplier current) throws IOException {
        currentSearch.set(current);
        try {
            return search(state);
        } finally {
            currentSearch.remove();
        }
    }

    /**
     * Builds a cache key from the serialized state with offset reset to 0, so every page of one
     * query shares the key; the state must be Serializable or ObjectOutputStream throws. Index
     * generations, module activity, annotation revisions and the profile sync stamp are appended
     * so any change to them produces a different key.
     */
    private String searchKey(BibleSearchState state) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream output = new java.io.ObjectOutputStream(bytes)) {
            output.writeObject(state.withOffset(0));
        }
        StringBuilder key = new StringBuilder(android.util.Base64.encodeToString(bytes.toByteArray(),
                android.util.Base64.NO_WRAP));
        SQLiteDatabase database = library.getReadableDatabase();
        // Binary ordering by module id makes identical index states always produce identical keys.
        try (Cursor generations = database.rawQuery(
                "SELECT module_id,generation_id FROM search_current ORDER BY module_id COLLATE BINARY",
                null)) {
            while (generations.moveToNext()) key.append('|').append(generations.getString(0))
                    .append(':').append(generations.getLong(1));
        } finally {
            library.close();
        }
        for (String moduleId : state.getModuleIds()) {
            ModuleDescriptor module = moduleCatalog.get(moduleId);
            // Appending the active flag makes deactivating or reinstalling a requested module
            // invalidate the cache.
            key.append('|').append(moduleId).append(':')
                    .append(module != null && module.isActive());
            if (state.getOptions().isHighlightedOrUnderlinedOnly() && personalRepository != null) {
                // Annotation ids and revisions are part of the key only when the highlight filter
                // is on, so edits to highlights invalidate only searches that depend on them.
                for (VerseAnnotation annotation : personalRepository.annotations(null, moduleId)) {
                    key.append('|').append(annotation.getId()).append(':')
                            .append(annotation.getRevision());
                }
            }
        }
        if (profile != null && state.getOptions().isHighlightedOrUnderlinedOnly()) {
            key.append('|').append(profile.syncCacheStamp());
        }
        return key.toString();
    }

    /**
     * Turns matches from the state's offset into hits. For a match shared by several modules, the
     * modules are tried in order and the first that materializes wins; a module that fails is
     * added to unavailableModules and skipped for all later matches.
     */
    private BibleSearchPage searchPage(BibleSearchState state, List<SearchMatch> matches)
            throws IOException {
        checkCurrentSearch();
        // An offset past the end clamps to the list size and yields an empty page with no more
        // results.
        int index = Math.min(state.getOffset(), matches.size());
        List<BibleSearchHit> hits = new ArrayList<>();
        // The index counts matches consumed, not hits made, so a match whose modules all fail
        // still advances it and the next offset stays correct.
        for (; index < matches.size()
                && hits.size() < PAGE_SIZE; index++) {
            checkCurrentSearch();
            SearchMatch match = matches.get(index);
            for (String moduleId : match.moduleIds) {
                if (unavailableModules.contains(moduleId)) continue;
                try {
                    // The stored excerpt belongs to the primary module's text, so it is reused
                    // only for that module; other modules get an empty excerpt and materialize
                    // rebuilds it from their own verses.
                    hits.add(materialize(new SearchMatch(moduleId, match.moduleIds, match.range,
                            moduleId.equals(match.primaryModuleId) ? match.excerpt : "")));
                    break;
                } catch (IOException moduleFailure) {
                    checkCurrentSearch();
                    unavailableModules.add(moduleId);
                }
            }
        }
        // More results exist while unconsumed matches remain, and the index reached becomes the
        // next offset.
        return new BibleSearchPage(hits, index < matches.size(), index,
                new ArrayList<>(unavailableModules));
    }

    @Override public synchronized BibleSearchPage search(BibleSearchState state) throws IOException {
        // Null state fails; a blank query or an empty module list returns an empty page before the
        // reader connection is checked.
        if (state == null) throw new IOException("Bible search state is required");
        if (state.getQuery().trim().isEmpty() || state.getModuleIds().isEmpty()) {
            return new BibleSearchPage(Collections.emptyList(), false, state.getOffset());
        }
        if (bibleModules == null || moduleCatalog == null) {
            throw new IOException("Bible search is not connected to the installed module reader");
        }
        checkCurrentSearch();
        // Cleared before the cache check so the reported unavailable modules reflect only this
        // call.
        unavailableModules.clear();
        String key = searchKey(state);
        // On a cache hit only paging and materializing run, which is how later pages avoid
        // re-scanning the index.
        if (key.equals(cachedSearchKey) && cachedSearchMatches != null) {
            return searchPage(state, cachedSearchMatches);
        }
        List<SearchMatch> matches = new ArrayList<>();
        try {
            for (String moduleId : state.getModuleIds()) {
                checkCurrentSearch();
                ModuleDescriptor module = moduleCatalog.get(moduleId);
                // Missing, inactive and non-Bible modules are skipped silently and are not
                // reported as unavailable.
                if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
                    continue;
                }
                try {
                    List<SearchMatch> moduleMatches = new ArrayList<>();
                    Set<Integer> books = allowedBooks(moduleId, state);
                    // Null books means no restriction, while an empty set means the testament
                    // filter selected nothing in this module, so the module is skipped.
                    if (books != null && books.isEmpty()) continue;
                    List<VerseAnnotation> annotations = annotationsFor(moduleId, state.getOptions());
                    SQLiteDatabase database = library.getReadableDatabase();
                    try {
                        // A positive verse gap switches to book-wide span matching, where one
                        // match may cover several verses.
                        if (state.getOptions().getMaxVerseGap() > 0) {
                            searchAcrossBook(database, state, module, books, annotations, moduleMatches);
                        } else {
                            searchSingleVerses(database, state, module, books, annotations, moduleMatches);
                        }
                    } finally {
                        library.close();
                    }
                    // Matches are collected per module first so a module that fails midway adds
                    // none of its partial matches.
                    matches.addAll(moduleMatches);
                } catch (IOException moduleFailure) {
                    // Re-checked so an obsolete-search interruption propagates instead of being
                    // logged as an unreadable module.
                    checkCurrentSearch();
                    unavailableModules.add(moduleId);
                    android.util.Log.w("BibleSearch", "Skipping unreadable Bible " + moduleId,
                            moduleFailure);
                }
            }
            if (state.getOptions().isDeduplicateVerseAcrossModules()) {
                // Deduplication runs over all modules' matches, after every module has been
                // searched.
                matches = deduplicateByReference(matches);
            }
            checkCurrentSearch();
            // The key is rebuilt after searching; the result is cached only if no module failed
            // and nothing in the key changed during the search, otherwise any older cache is
            // dropped.
            if (unavailableModules.isEmpty() && key.equals(searchKey(state))) {
                cachedSearchKey = key;
                cachedSearchMatches = Collections.unmodifiableList(new ArrayList<>(matches));
            } else {
                cachedSearchKey = null;
                cachedSearchMatches = null;
            }
            return searchPage(state, matches);
        } catch (RuntimeException exception) {
            throw new IOException("Unable to search installed Bible modules", exception);
        } finally {
            library.close();
        }
    }

    /**
     * Candidates come from the index filtered by the query's first token and are re-checked
     * against the full query. Without markup-dependent options the indexed visible text is matched
     * directly with no segments; with Jesus-words or translator-insertion options the parsed verse
     * is needed, so candidates are grouped by chapter and each chapter is loaded once.
     */
    private void searchSingleVerses(SQLiteDatabase database, BibleSearchState state,
                                    ModuleDescriptor module, Set<Integer> books,
                                    List<VerseAnnotation> annotations,
                                    List<SearchMatch> matches) throws IOException {
        String moduleId = module.getId();
        boolean needsParsedMarkup = state.getOptions().isJesusWordsOnly()
                || state.getOptions().isTranslatorInsertionsOnly();
        try (Cursor cursor = database.rawQuery(candidateSql(false, books),
                candidateArgs(moduleId, state.getQuery(), books))) {
            if (!needsParsedMarkup) {
                while (cursor.moveToNext()) {
                    checkCurrentSearch();
                    VerseRef ref = candidateRef(cursor);
                    // The annotation filter runs before text matching so filtered-out verses are
                    // never matched.
                    if (ref == null
                            || !passesAnnotationFilter(ref, annotations, state.getOptions())) continue;
                    // A null indexed text is matched as empty.
                    String text = cursor.isNull(4) ? "" : cursor.getString(4);
                    if (BibleSearchTextMatcher.matches(state.getQuery(), text, null,
                            state.getOptions())) {
                        matches.add(new SearchMatch(moduleId, Collections.singletonList(moduleId),
                                new com.ixvitor.bible.bible.model.VerseRange(ref, ref), text));
                    }
                }
            } else {
                // Markup-dependent filters need the parsed verse, so candidates are loaded per chapter.
                CandidateChapter chapter = null;
                while (cursor.moveToNext()) {
                    checkCurrentSearch();
                    VerseRef ref = candidateRef(cursor);
                    if (ref == null) continue;
                    // Grouping depends on the SQL ordering by book, chapter and verse, which keeps
                    // each chapter's candidates contiguous; a change of book or chapter flushes
                    // the previous group.
                    if (chapter != null && (chapter.bookNumber != ref.getBookNumber()
                            || chapter.chapter != ref.getChapter())) {
                        searchCandidateChapter(state, module, annotations, chapter, matches);
                        chapter = null;
                    }
                    if (chapter == null) chapter = new CandidateChapter(ref.getBookNumber(),
                            ref.getChapter());
                    chapter.candidates.add(new Candidate(ref));
                }
                // Flushes the last group, which no later chapter change would trigger.
                if (chapter != null) {
                    searchCandidateChapter(state, module, annotations, chapter, matches);
                }
            }
        }
    }

    /**
     * Loads the candidate group's chapter from the module reader and maps its verses by reference;
     * a candidate whose reference is not in the loaded chapter is skipped, and the lookup relies
     * on VerseRef equality. The excerpt stored is the parsed visible text, not the raw markup.
     */
    private void searchCandidateChapter(BibleSearchState state, ModuleDescriptor module,
                                        List<VerseAnnotation> annotations,
                                        CandidateChapter group,
                                        List<SearchMatch> matches) throws IOException {
        List<Verse> chapter = bibleModules.chapter(module.getId(), group.bookNumber, group.chapter);
        Map<VerseRef, Verse> chapterVerses = new LinkedHashMap<>();
        for (Verse verse : chapter) chapterVerses.put(verse.getRef(), verse);
        for (Candidate candidate : group.candidates) {
            if (!passesAnnotationFilter(candidate.ref, annotations, state.getOptions())) continue;
            Verse verse = chapterVerses.get(candidate.ref);
            if (verse == null) continue;
            VerseMarkup markup = VerseTextParser.parse(verse.getRawText(), candidate.ref.getBookNumber(),
                    module.getMetadata());
            if (BibleSearchTextMatcher.matches(state.getQuery(), markup.getVisibleText(),
                    markup.getSegments(), state.getOptions())) {
                matches.add(new SearchMatch(module.getId(), Collections.singletonList(module.getId()),
                        new com.ixvitor.bible.bible.model.VerseRange(candidate.ref, candidate.ref),
                        markup.getVisibleText()));
            }
        }
    }

    /**
     * Uses the index only to list distinct books containing the first token, then loads each such
     * book chapter by chapter and matches across verses. texts and markup are parallel to verses,
     * so findMatchSpans returns spans as verse indexes.
     */
    private void searchAcrossBook(SQLiteDatabase database, BibleSearchState state,
                                  ModuleDescriptor module, Set<Integer> books,
                                  List<VerseAnnotation> annotations,
                                  List<SearchMatch> matches) throws IOException {
        String moduleId = module.getId();
        LinkedHashSet<Integer> candidateBooks = new LinkedHashSet<>();
        try (Cursor cursor = database.rawQuery(candidateSql(true, books),
                candidateArgs(moduleId, state.getQuery(), books))) {
            while (cursor.moveToNext()) if (!cursor.isNull(0)) candidateBooks.add(cursor.getInt(0));
        }
        for (int bookNumber : candidateBooks) {
            checkCurrentSearch();
            List<Verse> verses = new ArrayList<>();
            for (int chapter : bibleModules.chapters(module.getId(), bookNumber)) {
                checkCurrentSearch();
                verses.addAll(bibleModules.chapter(module.getId(), bookNumber, chapter));
            }
            List<String> texts = new ArrayList<>(verses.size());
            // Kept raw because it holds segment lists for the matcher, one per verse at the same
            // index as texts.
            List markup = new ArrayList<>(verses.size());
            for (Verse verse : verses) {
                checkCurrentSearch();
                VerseRef ref = verse.getRef();
                // Filtered-out verses keep their slot with empty text and no segments, so indexes
                // stay aligned while those verses cannot match.
                if (!passesAnnotationFilter(ref, annotations, state.getOptions())) {
                    texts.add("");
                    markup.add(Collections.emptyList());
                } else {
                    VerseMarkup parsed = VerseTextParser.parse(verse.getRawText(), ref.getBookNumber(),
                            module.getMetadata());
                    texts.add(parsed.getVisibleText());
                    markup.add(parsed.getSegments());
                }
            }
            for (Object item : BibleSearchTextMatcher.findMatchSpans(
                    state.getQuery(), texts, markup, state.getOptions())) {
                // Span indexes point into verses, giving the first and last verse of the match;
                // the excerpt joins the texts across the same inclusive range.
                BibleSearchTextMatcher.MatchSpan span = (BibleSearchTextMatcher.MatchSpan) item;
                VerseRef start = verses.get(span.getStartVerseIndex()).getRef();
                VerseRef end = verses.get(span.getEndVerseIndex()).getRef();
                matches.add(new SearchMatch(module.getId(), Collections.singletonList(module.getId()),
                        new com.ixvitor.bible.bible.model.VerseRange(start, end),
                        excerpt(texts, span.getStartVerseIndex(), span.getEndVerseIndex())));
            }
        }
    }

    /**
     * Returns nothing when the highlight filter is off, where every verse passes anyway; with the
     * filter on but no personal repository, the empty list makes every verse fail. Profile word
     * annotations are added when the module abbreviation matches case-insensitively and the
     * numbering agrees.
     */
    private List<VerseAnnotation> annotationsFor(String moduleId, BibleSearchOptions options)
            throws IOException {
        if (!options.isHighlightedOrUnderlinedOnly() || personalRepository == null) {
            return Collections.emptyList();
        }
        List<VerseAnnotation> annotations = new ArrayList<>(personalRepository.annotations(null, moduleId));
        if (profile != null) {
            ModuleDescriptor module = moduleCatalog.get(moduleId);
            if (module != null) {
                com.ixvitor.bible.bible.model.Numbering expectedNumbering = SqliteColumns
                        .numbering(module);
                for (org.json.JSONObject item : profile.items("WORD_ANNOTATION")) {
                    org.json.JSONObject payload = item.optJSONObject("payload");
                    if (payload == null || !module.getAbbreviation().equalsIgnoreCase(
                            payload.optString("moduleAbbreviation").trim())) continue;
                    // An explicit numbering name must equal the module's; otherwise the older
                    // boolean is compared with whether the module numbering is RUSSIAN, and
                    // UNKNOWN numbering never matches. Example: no numbering key, russianNumbering
                    // true, module RUSSIAN gives a match.
                    boolean numberingMatches = payload.has("numbering")
                            ? expectedNumbering.name().equals(payload.optString("numbering"))
                            : (expectedNumbering != com.ixvitor.bible.bible.model.Numbering.UNKNOWN
                            && payload.optBoolean("russianNumbering", false)
                            == (expectedNumbering == com.ixvitor.bible.bible.model.Numbering.RUSSIAN));
                    if (!numberingMatches) continue;
                    try {
                        // Missing types default to HIGHLIGHT; an unknown name makes valueOf throw
                        // IllegalArgumentException, and the catch below skips that item.
                        VerseAnnotation.Type type = VerseAnnotation.Type.valueOf(
                                payload.optString("annotationType", "HIGHLIGHT"));
                        if (type != VerseAnnotation.Type.HIGHLIGHT
                                && type != VerseAnnotation.Type.UNDERLINE) continue;
                        VerseRef ref = new VerseRef(expectedNumbering,
                                payload.optInt("bookNumber"), payload.optInt("chapter"),
                                payload.optInt("verse"));
                        // Each profile item becomes a single-verse annotation with revision 0, so
                        // only the profile sync stamp tracks its changes in the search key.
                        annotations.add(new VerseAnnotation(item.optString("id"),
                                new com.ixvitor.bible.bible.model.VerseRange(ref, ref), moduleId,
                                payload.optString("categoryId", null), payload.optString("color"), "",
                                type, 0L));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return annotations;
    }

    /**
     * Null means all books. SELECTED_BOOKS copies the state's numbers unchecked, while other
     * testament filters keep only books the module reports present and the filter contains.
     */
    private Set<Integer> allowedBooks(String moduleId, BibleSearchState state) throws IOException {
        switch (state.getTestamentFilter()) {
            case ALL:
                return null;
            case SELECTED_BOOKS:
                return new LinkedHashSet<>(state.getBookNumbers());
            default:
                LinkedHashSet<Integer> result = new LinkedHashSet<>();
                for (Book book : bibleModules.books(moduleId)) {
                    if (book.isPresent() && state.getTestamentFilter()
                            .containsBook(book.getBookNumber())) {
                        result.add(book.getBookNumber());
                    }
                }
                return result;
        }
    }

    /**
     * Builds the candidate query over the current generation of an active module's BIBLE rows with
     * a numbering and book. Placeholders are module id, LIKE pattern, then one per book, the same
     * order candidateArgs produces from the same set.
     */
    private static String candidateSql(boolean distinctBooks, Set<Integer> books) {
        StringBuilder sql = new StringBuilder(distinctBooks ? "SELECT DISTINCT d.book_number"
                : "SELECT d.book_number,d.chapter,d.verse,d.numbering,d.visible_text");
        sql.append(" FROM search_documents d JOIN search_current c ON " +
                "c.module_id=d.module_id AND c.generation_id=d.generation_id " +
                "JOIN bible_modules m ON m.module_id=d.module_id AND m.active=1 " +
                "WHERE d.scope='BIBLE' AND d.numbering IS NOT NULL " +
                "AND d.book_number IS NOT NULL AND d.module_id=? " +
                "AND d.normalized_text LIKE ? ESCAPE '\\'");
        if (books != null && !books.isEmpty()) {
            sql.append(" AND d.book_number IN (");
            for (int index = 0; index < books.size(); index++) {
                if (index > 0) sql.append(',');
                sql.append('?');
            }
            sql.append(')');
        } else if (books != null) {
            sql.append(" AND 0=1");
        }
        // The verse ordering is what lets searchSingleVerses group candidates by chapter.
        sql.append(distinctBooks ? " ORDER BY d.book_number"
                : " ORDER BY d.book_number,d.chapter,d.verse");
        return sql.toString();
    }

    /**
     * Only the first letter-or-digit token is used as an index prefilter, so candidates are a
     * superset that the full-query matcher narrows. Example: query "  love, one" filters on
     * "love".
     */
    private static String[] candidateArgs(String moduleId, String query, Set<Integer> books) {
        List<String> arguments = new ArrayList<>();
        arguments.add(moduleId);
        String firstToken = firstSearchToken(query);
        arguments.add(SearchTextProjection.likePattern(
                firstToken.isEmpty() ? "" : SearchTextProjection.normalize(firstToken)));
        if (books != null) {
            // Iterating the same set that sized the IN list keeps each book argument aligned with
            // its placeholder.
            for (int book : books) arguments.add(Integer.toString(book));
        }
        return arguments.toArray(new String[0]);
    }

    /**
     * Works on code points so supplementary characters are kept whole; leading non-letters are
     * skipped and the first separator after a token ends it. Example: "«Grace» and" gives "Grace".
     */
    private static String firstSearchToken(String text) {
        StringBuilder token = new StringBuilder();
        for (int index = 0; index < text.length();) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            if (Character.isLetterOrDigit(code)) {
                token.appendCodePoint(code);
            } else if (token.length() > 0) {
                break;
            }
        }
        return token.toString();
    }

    /**
     * Reads book, chapter, verse and numbering from columns 0 to 3, returning null when any is
     * missing or the numbering name is not a known constant.
     */
    private static VerseRef candidateRef(Cursor cursor) {
        if (cursor.isNull(0) || cursor.isNull(1) || cursor.isNull(2)) return null;
        try {
            com.ixvitor.bible.bible.model.Numbering numbering = cursor.isNull(3) ? null
                    : com.ixvitor.bible.bible.model.Numbering.valueOf(cursor.getString(3));
            if (numbering == null) return null;
            return new VerseRef(numbering, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * With the filter on, a verse passes only when some HIGHLIGHT or UNDERLINE annotation of an
     * included type, in a selected category when categories are chosen, covers it; with both types
     * excluded nothing passes.
     */
    private static boolean passesAnnotationFilter(VerseRef ref, List<VerseAnnotation> annotations,
                                                  BibleSearchOptions options) {
        if (!options.isHighlightedOrUnderlinedOnly()) return true;
        if (ref == null || annotations == null || annotations.isEmpty()) return false;
        if (!options.isIncludeHighlights() && !options.isIncludeUnderlines()) return false;
        for (VerseAnnotation annotation : annotations) {
            VerseAnnotation.Type type = annotation.getType();
            if (type == VerseAnnotation.Type.HIGHLIGHT && !options.isIncludeHighlights()) continue;
            if (type == VerseAnnotation.Type.UNDERLINE && !options.isIncludeUnderlines()) continue;
            if (type != VerseAnnotation.Type.HIGHLIGHT && type != VerseAnnotation.Type.UNDERLINE) {
                continue;
            }
            if (!options.getAnnotationCategoryIds().isEmpty()
                    && !options.getAnnotationCategoryIds().contains(annotation.getCategoryId())) {
                continue;
            }
            if (rangeContains(annotation.getRange(), ref)) return true;
        }
        return false;
    }

    /**
     * Only the start's numbering and book are compared, so a range is treated as lying within one
     * book.
     */
    private static boolean rangeContains(com.ixvitor.bible.bible.model.VerseRange range,
                                         VerseRef ref) {
        return range.getStart().getNumbering() == ref.getNumbering()
                && range.getStart().getBookNumber() == ref.getBookNumber()
                && compareRefs(range.getStart(), ref) <= 0
                && compareRefs(ref, range.getEnd()) <= 0;
    }

    /**
     * Orders by chapter then verse and ignores book and numbering. Example: 3:16 against 4:1 is
     * negative.
     */
    private static int compareRefs(VerseRef left, VerseRef right) {
        int chapter = Integer.compare(left.getChapter(), right.getChapter());
        return chapter != 0 ? chapter : Integer.compare(left.getVerse(), right.getVerse());
    }

    private static final class Candidate {
        final VerseRef ref;
        Candidate(VerseRef ref) { this.ref = ref; }
    }

    /**
     * Candidates of one chapter, gathered so the chapter is loaded and parsed once.
     */
    private static final class CandidateChapter {
        final int bookNumber;
        final int chapter;
        final List<Candidate> candidates = new ArrayList<>();
        CandidateChapter(int bookNumber, int chapter) {
            this.bookNumber = bookNumber;
            this.chapter = chapter;
        }
    }

    /**
     * Joins the inclusive range of verse texts, adding a space only once some text has been
     * written, then truncates the result.
     */
    private static String excerpt(List<String> texts, int first, int last) {
        StringBuilder builder = new StringBuilder();
        for (int index = first; index <= last; index++) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(texts.get(index));
        }
        return excerpt(builder.toString());
    }

    /**
     * Matches with the same numbering, start book and start and end verse merge into the first one
     * seen, whose module list gains the later modules. Example: modules A and B both matching a
     * verse give one match with primary A and modules A, B.
     */
    private static List<SearchMatch> deduplicateByReference(List<SearchMatch> matches) {
        LinkedHashMap<String, SearchMatch> byReference = new LinkedHashMap<>();
        for (SearchMatch match : matches) {
            VerseRef start = match.range.getStart();
            VerseRef end = match.range.getEnd();
            String key = start.getNumbering().name() + ':' + start.getBookNumber()
                    + ':' + start.getChapter() + ':' + start.getVerse()
                    + ':' + end.getChapter() + ':' + end.getVerse();
            SearchMatch current = byReference.get(key);
            if (current == null) {
                // Copied so adding modules never changes the list of the match taken from the
                // module scan.
                byReference.put(key, match.copy());
            } else {
                current.addModules(match.moduleIds);
            }
        }
        return new ArrayList<>(byReference.values());
    }

    /**
     * The module list is a mutable, order-preserving copy with duplicates removed; a null excerpt
     * becomes empty so callers can test isEmpty.
     */
    private static final class SearchMatch {
        final String primaryModuleId;
        final List<String> moduleIds;
        final com.ixvitor.bible.bible.model.VerseRange range;
        final String excerpt;

        SearchMatch(String primaryModuleId, List<String> moduleIds,
                    com.ixvitor.bible.bible.model.VerseRange range, String excerpt) {
            this.primaryModuleId = primaryModuleId;
            this.moduleIds = new ArrayList<>(new LinkedHashSet<>(moduleIds));
            this.range = range;
            this.excerpt = excerpt == null ? "" : excerpt;
        }

        /**
         * A fresh list is made, so addModules on the copy never affects the original.
         */
        SearchMatch copy() {
            return new SearchMatch(primaryModuleId, moduleIds, range, excerpt);
        }

        void addModules(List<String> additional) {
            for (String moduleId : additional) {
                if (!moduleIds.contains(moduleId)) moduleIds.add(moduleId);
            }
        }
    }

    /**
     * Loads every chapter from start to end in the start's book from the primary module and keeps
     * verses inside the range. A missing or inactive module or an empty result throws IOException,
     * which searchPage treats as that module being unavailable.
     */
    private BibleSearchHit materialize(SearchMatch match) throws IOException {
        java.util.ArrayList<Verse> verses = new java.util.ArrayList<>();
        VerseRef start = match.range.getStart();
        VerseRef end = match.range.getEnd();
        ModuleDescriptor primary = moduleCatalog.get(match.primaryModuleId);
        if (primary == null || !primary.isActive()) {
            throw new IOException("The selected Bible module is no longer installed");
        }
        for (int chapter = start.getChapter(); chapter <= end.getChapter(); chapter++) {
            for (Verse verse : bibleModules.chapter(match.primaryModuleId,
                    start.getBookNumber(), chapter)) {
                if (compareRefs(verse.getRef(), start) < 0
                        || compareRefs(verse.getRef(), end) > 0) continue;
                verses.add(verse);
            }
        }
        if (verses.isEmpty()) {
            throw new IOException("A matching verse disappeared from its Bible module");
        }
        String excerpt = match.excerpt;
        // An empty excerpt means the match came from another module or carried none, so it is
        // rebuilt from the parsed visible text of the loaded verses.
        if (excerpt.isEmpty()) {
            java.util.ArrayList<String> parts = new java.util.ArrayList<>(verses.size());
            for (Verse verse : verses) {
                parts.add(VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
                        primary.getMetadata()).getVisibleText());
            }
            excerpt = excerpt(String.join(" ", parts));
        }
        java.util.ArrayList<String> moduleIds = new java.util.ArrayList<>(match.moduleIds);
        // Failed modules are dropped from the hit's module list so it names only modules that can
        // still be read.
        moduleIds.removeAll(unavailableModules);
        return new BibleSearchHit(match.primaryModuleId, moduleIds,
                match.range, verses, excerpt);
    }

    /**
     * Truncation uses offsetByCodePoints so a surrogate pair is never split; no marker is added to
     * cut text.
     */
    private static String excerpt(String text) {
        if (text.codePointCount(0, text.length()) <= EXCERPT_LENGTH) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0,
                EXCERPT_LENGTH));
    }

    /**
     * Total count of matching module rows plus the hits of the current page.
     */
    private static final class ModuleResults {
        final long total;
        final List<SearchHit> hits;
        ModuleResults(long total, List<SearchHit> hits) { this.total = total; this.hits = hits; }
    }

    /**
     * The matching CTE feeds a paged CTE, and the outer select left-joins the page to a single
     * anchor row, so at least one row always returns carrying the total in column 10. Example:
     * offset 200 with 120 matches returns one all-null page row, total 120, no hits.
     */
    private ModuleResults readModulePage(SQLiteDatabase database, SearchRequest request,
                                         List<SearchScope> scopes, String query) {
        boolean allModules = request.getModuleIds().isEmpty();
        // The anchor row keeps the total count available even when the page itself is empty.
        StringBuilder sql = new StringBuilder(
                "WITH matching AS (SELECT d.document_key,d.scope,d.module_id,d.numbering," +
                        "d.book_number,d.chapter,d.verse,d.topic,d.note_id,d.excerpt")
                .append(fromAndWhere(!allModules, scopes))
                .append("), page AS (SELECT * FROM matching ORDER BY ").append(orderBy())
                .append(" LIMIT ? OFFSET ?)")
                .append(" SELECT p.document_key,p.scope,p.module_id,p.numbering,p.book_number," +
                        "p.chapter,p.verse,p.topic,p.note_id,p.excerpt," +
                        "(SELECT COUNT(*) FROM matching) AS total" +
                        " FROM (SELECT 1) anchor LEFT JOIN page p ON 1=1 ORDER BY ")
                .append(orderBy());
        List<String> arguments = new ArrayList<>();
        // Unlike the Bible path, the full normalized query is the pattern here; argument order is
        // pattern, optional module list, limit, offset.
        arguments.add(SearchTextProjection.likePattern(query));
        if (!allModules) arguments.add(encodeModuleIds(request.getModuleIds()));
        arguments.add(Integer.toString(PAGE_SIZE));
        arguments.add(Integer.toString(request.getOffset()));
        List<SearchHit> result = new ArrayList<>();
        long total = 0;
        try (Cursor cursor = database.rawQuery(sql.toString(),
                arguments.toArray(new String[0]), globalCancellation.get())) {
            if (cursor.moveToFirst()) {
                total = cursor.getLong(10);
                do {
                    // The null key marks the anchor row of an empty page, which carries only the
                    // total.
                    if (cursor.isNull(0)) continue;
                    String key = cursor.getString(0);
                    String moduleId = cursor.getString(2);
                    // Unexpected scope or numbering names throw IllegalArgumentException, which
                    // search reports as IOException.
                    SearchScope scope = SearchScope.valueOf(cursor.getString(1));
                    VerseRef verseRef = cursor.isNull(4) || cursor.isNull(5) || cursor.isNull(6) ? null
                            : new VerseRef(
                            com.ixvitor.bible.bible.model.Numbering.valueOf(
                                    cursor.getString(3)), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6));
                    String topic = cursor.isNull(7) ? null : cursor.getString(7);
                    String noteId = cursor.isNull(8) ? null : cursor.getString(8);
                    // The hit id is prefixed with the module id so equal document keys from
                    // different modules stay distinct.
                    result.add(new SearchHit(moduleId + ':' + key, scope, moduleId, verseRef,
                            topic, noteId, cursor.getString(9)));
                } while (cursor.moveToNext());
            }
        }
        return new ModuleResults(total, result);
    }

    /**
     * Scope names come from enum constants and are inlined as literals. The optional module filter
     * hex-encodes each row's module id, wraps it in pipes and looks it up in the bound list, so
     * one id can never match as part of another.
     */
    private static String fromAndWhere(boolean filtered, List<SearchScope> scopes) {
        StringBuilder value = new StringBuilder(
                " FROM search_documents d JOIN search_current c ON " +
                        "c.module_id=d.module_id AND c.generation_id=d.generation_id " +
                        "JOIN bible_modules m ON m.module_id=d.module_id AND m.active=1" +
                        " WHERE d.normalized_text LIKE ? ESCAPE '\\' AND d.scope IN (");
        for (int index = 0; index < scopes.size(); index++) {
            if (index > 0) value.append(',');
            value.append('\'').append(scopes.get(index).name()).append('\'');
        }
        value.append(')');
        if (filtered) value.append(" AND instr(?,'|' || hex(CAST(d.module_id AS BLOB)) || '|') > 0");
        return value.toString();
    }

    /**
     * Ordering by scope rank, module and key is used in both the page CTE and the outer select so
     * the page keeps the same order after the join.
     */
    private static String orderBy() {
        return "CASE scope WHEN 'BIBLE' THEN 0 WHEN 'COMMENTARY' THEN 1 " +
                "WHEN 'DICTIONARY' THEN 2 ELSE 3 END,module_id,document_key";
    }

    /** Hex-encodes each id between '|' separators, matching the instr() filter in the SQL. */
    private static String encodeModuleIds(List<String> moduleIds) {
        StringBuilder result = new StringBuilder(2 + moduleIds.size() * 65).append('|');
        for (String id : moduleIds) {
            for (byte value : id.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                // Masking turns the signed byte into 0 to 255 so each byte becomes exactly two
                // uppercase hex digits, the same form SQLite's hex() produces. Example: byte -61
                // becomes 195, written C3.
                int item = value & 0xff;
                result.append("0123456789ABCDEF".charAt(item >>> 4))
                        .append("0123456789ABCDEF".charAt(item & 15));
            }
            // Every id is closed by a pipe, so the list both starts and ends with one and the
            // first and last ids can be found.
            result.append('|');
        }
        return result.toString();
    }
}
