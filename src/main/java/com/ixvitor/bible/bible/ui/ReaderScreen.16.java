/*
 * Renders a parallel Bible version beside the reader and keeps it paged by chapter. Verse rows get
 * optional Strong badges, imported colors and word marks, and selection and handle gestures.
 * maybeLoadParallelAdjacentChapters reads the scroll position and calls maybeLoadParallelChapter,
 * which hands a chapter load to load with success and failure callbacks.
 * applyParallelAdjacentChapter then inserts the new block, trims the window to
 * MAX_PARALLEL_CHAPTER_BLOCKS and shifts the scroll offset so visible text stays still. The
 * generation value and the request counters make late callbacks from a replaced screen or load do
 * nothing. The annotation helpers read a JSON style config and clamp each value.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class ReaderScreen {
  /**
   * A previous chapter is requested once scrollY is within this many dp of the top; at density 2
   * that is 440 px.
   */
  private static final int CHAPTER_PRELOAD_EDGE_DP = 220;
  /**
   * A next chapter is requested once the content left below the viewport is at most this many dp.
   */
  private static final int CHAPTER_PRELOAD_APPROACH_DP = 520;
  /**
   * Content no taller than the viewport plus this margin counts as too short to scroll, so the
   * next chapter is requested at once.
   */
  private static final int MIN_FOCUSABLE_CHAPTER_SCROLL_DP = 64;
  /**
   * Cap on loaded chapter blocks; adding one beyond it drops the block at the opposite end.
   */
  private static final int MAX_PARALLEL_CHAPTER_BLOCKS = 9;

  private BibleActivity activity;
  private BibleServices services;

  private Book book;
  /**
   * Passed to activity.isCurrent so callbacks started for an older screen state return without
   * touching views.
   */
  private long generation;
  private boolean parallelEnabled;
  private boolean loadingParallelPrevious;
  private boolean loadingParallelNext;
  private boolean reachedParallelBeginning;
  private boolean reachedParallelEnd;
  private boolean parallelStrongAvailable;
  /**
   * Snapshotted when a chapter load starts; a change before the result arrives marks that result
   * as stale.
   */
  private int parallelRequest;
  /**
   * Incremented for each previous-chapter load so only the latest one in this direction is
   * applied.
   */
  private int parallelPreviousRequest;
  private int parallelNextRequest;
  /**
   * Edge references of the first and last loaded blocks, used as anchors for the next load in each
   * direction.
   */
  private VerseRef parallelLoadedFrom;
  private VerseRef parallelLoadedThrough;
  private String parallelModuleId;
  private ModuleDescriptor parallelDescriptor;
  private List<Book> parallelBooks = Collections.emptyList();
  private Book parallelCurrentBook;
  private BibleReaderScrollView parallelScroll;
  private LinearLayout parallelContent;
  private ImportedReaderStyle importedReaderStyle;
  private List<JSONObject> importedWordMarks = Collections.emptyList();
  /**
   * Module, book, chapter and direction of the last reported failure, so repeated failures at the
   * same spot show feedback once.
   */
  private String lastParallelLoadFailureKey;
  /**
   * Chapter blocks in display order, top first; always kept at MAX_PARALLEL_CHAPTER_BLOCKS or
   * fewer after an insert.
   */
  private final ArrayList<ParallelChapterBlock> parallelChapterBlocks = new ArrayList<>();
  /**
   * Selection state for each reader scroll view; parallel rows are registered under
   * parallelScroll.
   */
  private final Map<BibleReaderScrollView, SelectionSurface> selectionSurfaces = new HashMap<>();

  private static final class StrongBadge {
    int start;
    int end;
    /**
     * wordStart and wordEnd start at -1, while start and end are always set by the constructor.
     */
    int wordStart = -1;
    int wordEnd = -1;
    final VerseMarkup.StrongNumber strong;
    final String topic;
    final String word;
    final int sourceWordStart;
    final int sourceWordEnd;
    final VerseRef reference;
    final String sourceModuleId;

    StrongBadge(int start, int end, VerseMarkup.StrongNumber strong, String topic, String word,
        int sourceWordStart, int sourceWordEnd, VerseRef reference, String sourceModuleId) {
      this.start = start;
      this.end = end;
      this.strong = strong;
      this.topic = topic;
      this.word = word;
      this.sourceWordStart = sourceWordStart;
      this.sourceWordEnd = sourceWordEnd;
      this.reference = reference;
      this.sourceModuleId = sourceModuleId;
    }
  }

  private static final class SelectionSurface {
    final BibleReaderScrollView scroll;
    final ReaderSelectionHost host;
    /**
     * Rows keyed by verse and kept in insertion order; removeParallelChapterBlock deletes entries
     * as blocks leave.
     */
    final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
    ModuleDescriptor descriptor;
    String moduleId;
    Book book;
    List<VerseAnnotation> annotations = Collections.emptyList();
    boolean annotationsLoaded;
    boolean loadingAnnotations;
    /**
     * Volatile so a write made on one thread is seen by reads on another.
     */
    volatile int annotationRequest;
    Runnable pendingRender;

    SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
      this.scroll = scroll;
      this.host = host;
    }
  }

  /** Result of loading one chapter of the parallel version. */
  private static final class ParallelResult {
    final ModuleDescriptor descriptor;
    final Book book;
    final List<Book> books;
    final int chapter;
    final List<Verse> verses;
    final List<ChapterHeading> headings;
    final String error;

    /**
     * Leaves books empty and chapter at 0, so it suits results that are not used for paging.
     */
    ParallelResult(ModuleDescriptor descriptor, Book book, List<Verse> verses, String error) {
      this(descriptor, book, Collections.emptyList(), 0, verses, Collections.emptyList(), error);
    }

    /**
     * Null lists become empty lists so callers can iterate without checks; error may stay null.
     */
    ParallelResult(ModuleDescriptor descriptor, Book book, List<Book> books, int chapter,
        List<Verse> verses, List<ChapterHeading> headings, String error) {
      this.descriptor = descriptor;
      this.book = book;
      this.books = books == null ? Collections.emptyList() : books;
      this.chapter = chapter;
      this.verses = verses == null ? Collections.emptyList() : verses;
      this.headings = headings == null ? Collections.emptyList() : headings;
      this.error = error;
    }

    int chapter() { return chapter; }
  }

  /** One loaded chapter with its verses, headings and rendered view. */
  private static final class ChapterPage {
    final VerseRef ref;
    final List<Verse> verses;
    final List<ChapterHeading> headings;
    final List<VerseMarkup> markups;
    boolean hasStrongNumbers;
    LinearLayout view;
    List<VerseAnnotation> annotations = Collections.emptyList();
    List<JSONObject> wordMarks = Collections.emptyList();
    Map<String, String> originalForms = Collections.emptyMap();

    /**
     * Null verses and headings become empty lists, while markups is stored exactly as passed.
     */
    ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
        List<VerseMarkup> markups) {
      this.ref = ref;
      this.verses = verses == null ? Collections.emptyList() : verses;
      this.headings = headings == null ? Collections.emptyList() : headings;
      this.markups = markups;
    }
  }

  /**
   * Strips markup down to visible text and returns null for a blank heading, so callers must skip
   * a null view. An imported heading color replaces the default color when one is set.
   */
  private View createParallelHeading(String rawText) {
    String text = SearchTextProjection.htmlVisibleText(rawText).trim();
    if (text.isEmpty()) return null;
    TextView heading = BibleUi.text(activity, text, 15, 0xFF7052FF);
    Integer imported = importedReaderStyle == null ? null
        : importedReaderStyle.headingColor(BibleUi.dark(activity));
    if (imported != null) heading.setTextColor(imported);
    heading.setTypeface(readerTypeface(true, 700));
    heading.setPadding(BibleUi.dp(activity, 2), BibleUi.dp(activity, 14), 0,
        BibleUi.dp(activity, 6));
    return heading;
  }

  /**
   * Builds one tappable verse row. The row is tagged with its VerseRef, which
   * removeParallelChapterBlock reads to drop selection rows. Text comes from the parsed markup
   * rather than the raw verse string.
   */
  private ParallelVerseRow buildParallelVerseRow(
      ParallelResult result, int chapter, Verse verse, boolean red, float size) {
    LinearLayout row = ContinuousVerseLayout.row(activity, services.appearance().isContinuousVerses());
    row.setGravity(Gravity.TOP);
    row.setTag(verse.getRef());

    TextView number = BibleUi.text(activity, Integer.toString(verse.getRef().getVerse()), 12,
        0xFF7052FF);
    Integer importedNumber = importedReaderStyle == null ? null
        : importedReaderStyle.verseNumberColor(BibleUi.dark(activity));
    if (importedNumber != null) number.setTextColor(importedNumber);
    number.setTypeface(BibleUi.sans(activity, 600));
    number.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    row.addView(number, new LinearLayout.LayoutParams(BibleUi.dp(activity, 22),
        LinearLayout.LayoutParams.WRAP_CONTENT));

    VerseMarkup markup = VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
        result.descriptor.getMetadata());
    boolean hasStrong = !markup.getStrongNumbers().isEmpty();
    String raw = markup.getVisibleText();
    // Leading and trailing line breaks are trimmed, but rawStart stays an offset into raw. For
    // example, raw "\nIn the beginning\n" gives rawStart 1, rawEnd 17 and source indexes 1 through
    // 16.
    int rawStart = 0;
    int rawEnd = raw.length();
    while (rawStart < rawEnd && isLineBreak(raw.charAt(rawStart))) rawStart++;
    while (rawEnd > rawStart && isLineBreak(raw.charAt(rawEnd - 1))) rawEnd--;
    String visibleText = raw.substring(rawStart, rawEnd);
    // An empty verse shows a localized placeholder; sourceMap then stays empty because rawStart
    // equals rawEnd.
    String displayText = visibleText.isEmpty()
        ? AppText.get(R.string.ui_verset_vide_787c439)
        : visibleText;
    TextView text = ContinuousVerseLayout.text(activity, displayText, size, 0xFF111111,
        services.appearance().isContinuousVerses());
    Integer importedText = importedReaderStyle == null ? null
        : importedReaderStyle.verseTextColor(BibleUi.dark(activity));
    if (importedText != null) text.setTextColor(importedText);
    text.setGravity(Gravity.TOP);
    text.setPadding(BibleUi.dp(activity, 5), BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3));
    text.setLineSpacing(BibleUi.dp(activity, 2), 1f);
    text.setTypeface(readerTypeface(red, 400));
    CharSequence rendered;
    ArrayList<StrongBadge> badges = new ArrayList<>();
    // Maps each rendered character back to its index in the raw visible text.
    ArrayList<Integer> sourceMap = new ArrayList<>();
    // Badges are built only when Strong display is on and the verse has Strong numbers;
    // textWithStrongBadges fills badges and sourceMap with the inserted badge text accounted for.
    if (services.appearance().isStrongDisplayEnabled() && hasStrong) {
      rendered = textWithStrongBadges(markup, size, badges, rawStart, rawEnd, sourceMap, verse.getRef(),
          result.descriptor.getId());
    } else {
      rendered = visibleText;
      for (int index = rawStart; index < rawEnd; index++) sourceMap.add(index);
    }
    // Copies the boxed index list into the int array the selection gesture takes.
    int[] map = new int[sourceMap.size()];
    for (int index = 0; index < map.length; index++) map[index] = sourceMap.get(index);
    // Set as SPANNABLE so spans can be added to the text afterwards, as ImportedWordMarkRenderer
    // does below.
    text.setText(rendered, TextView.BufferType.SPANNABLE);
    // The first callback selects the verse with the long-press flag; the second only switches the
    // book context.
    attachTextSelectionGesture(text, badges, raw, map, verse.getRef(), verse.getRef(),
        () -> {
          activatePhoneParallelBookContext(verse.getRef());
          selectVerseAtView(text, verse.getRef(), true);
        },
        () -> activatePhoneParallelBookContext(verse.getRef()));
    text.setOnClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), false);
    });
    row.addView(text, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.setContentDescription(result.book.getLongName() + " " + chapter + ":"
        + verse.getRef().getVerse() + AppText.get(R.string.ui_version_parallele_9f96f74));
    // Returning false lets the click and long-click listeners still run; ACTION_DOWN only updates
    // the book context first.
    row.setOnTouchListener((value, event) -> {
      if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
        activatePhoneParallelBookContext(verse.getRef());
      }
      return false;
    });
    row.setOnClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), false);
    });
    row.setOnLongClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), true);
      return true;
    });
    BibleUi.pressAnimation(row);
    // Word marks are matched against the trimmed visibleText, while the selection row below gets
    // the untrimmed raw, which the source map indexes.
    ImportedWordMarkRenderer.apply(text, visibleText,
        ImportedWordMarkRenderer.forVerse(importedWordMarks, verse.getRef()),
        result.descriptor.getAbbreviation(), verse.getRef());
    registerSelectionRow(parallelScroll, verse.getRef(), row, text, raw);
    attachParallelVerseHandle(number, verse.getRef());
    attachVerseHandleGesture(row, verse.getRef());
    return new ParallelVerseRow(row, hasStrong, markup);
  }

  private static final class ParallelVerseRow {
    final LinearLayout row;
    final boolean hasStrong;
    final VerseMarkup markup;

    ParallelVerseRow(LinearLayout row, boolean hasStrong, VerseMarkup markup) {
      this.row = row;
      this.hasStrong = hasStrong;
      this.markup = markup;
    }
  }

  /**
   * A previous chapter is considered only when the caller says it may be nearby and scrollY is
   * within the edge. A next chapter is considered when the remaining content is short or the
   * content is too short to scroll.
   */
  private void maybeLoadParallelAdjacentChapters(boolean previousChapterNearby) {
    if (!parallelEnabled || parallelScroll == null || parallelContent == null
        || parallelChapterBlocks.isEmpty()) return;
    int scrollY = parallelScroll.getScrollY();
    if (previousChapterNearby && scrollY <= BibleUi.dp(activity, CHAPTER_PRELOAD_EDGE_DP)) {
      maybeLoadParallelChapter(-1);
    }
    View child = parallelScroll.getChildAt(0);
    int viewportHeight = parallelScroll.getHeight();
    if (child == null || viewportHeight <= 0) return;
    // Example: content 5000 px, scrollY 3800, viewport 800 leaves 400 px; at density 2 the 520 dp
    // threshold is 1040 px, so the next chapter loads.
    int remaining = child.getHeight() - parallelScroll.getScrollY() - viewportHeight;
    // Example at density 2: viewport 800 plus 128 px gives 928, so content of 900 px counts as too
    // short.
    boolean chapterTooShortToFocus = child.getHeight() <= viewportHeight
        + BibleUi.dp(activity, MIN_FOCUSABLE_CHAPTER_SCROLL_DP);
    if ((chapterTooShortToFocus || remaining <= BibleUi.dp(activity, CHAPTER_PRELOAD_APPROACH_DP))) {
      maybeLoadParallelChapter(1);
    }
  }

  /**
   * Starts at most one load per direction. The reached flags stop requests past the first or last
   * chapter, and the anchor is the edge of the loaded range on that side.
   */
  private void maybeLoadParallelChapter(int direction) {
    if (!parallelEnabled || parallelModuleId == null || parallelDescriptor == null
        || parallelBooks.isEmpty() || parallelChapterBlocks.isEmpty()) return;
    boolean previous = direction < 0;
    if (previous ? loadingParallelPrevious || reachedParallelBeginning
        : loadingParallelNext || reachedParallelEnd) return;
    VerseRef anchor = previous ? parallelLoadedFrom : parallelLoadedThrough;
    if (anchor == null) return;
    if (previous) loadingParallelPrevious = true; else loadingParallelNext = true;
    // Snapshot of the request number so a result is dropped if the whole parallel view is reloaded
    // in the meantime.
    int sourceRequest = parallelRequest;
    int transitionRequest = previous ? ++parallelPreviousRequest : ++parallelNextRequest;
    // Module and book list are captured locally so the load uses the values from this call even if
    // the fields change.
    String moduleId = parallelModuleId;
    List<Book> books = parallelBooks;
    load(() -> {
          VerseRef adjacent = adjacentReference(moduleId, anchor, direction, books);
          // Null means there is no adjacent chapter; applyParallelAdjacentChapter then sets the
          // matching reached flag.
          if (adjacent == null) return null;
          ModuleDescriptor module = services.catalog().get(moduleId);
          if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
            throw new IOException(AppText.get(R.string.ui_cette_version_nest_plus_disponible_301e487));
          }
          Book book = findBook(books, adjacent.getBookNumber());
          if (book == null) {
            throw new IOException(AppText
                .get(R.string.ui_le_livre_suivant_nest_pas_disponible_dans_cette_version_74f52a8));
          }
          ChapterPage page = loadChapterPage(moduleId, adjacent);
          return new ParallelResult(module, book, books, page.ref.getChapter(), page.verses,
              page.headings, null);
        },
        result -> applyParallelAdjacentChapter(result, anchor, direction, sourceRequest,
            transitionRequest, moduleId),
        ignored -> {
          // A stale failure is ignored and leaves the loading flag alone. Otherwise the flag is
          // cleared, and feedback is shown only when the failure key differs from the last one.
          if (!activity.isCurrent(generation) || sourceRequest != parallelRequest
              || !moduleId.equals(parallelModuleId)) return;
          if (previous) loadingParallelPrevious = false;
          else loadingParallelNext = false;
          String failureKey = moduleId + '|' + anchor.getBookNumber() + '|' + anchor.getChapter()
              + '|' + direction;
          if (!failureKey.equals(lastParallelLoadFailureKey)) {
            lastParallelLoadFailureKey = failureKey;
            activity.feedback(previous
                ? AppText.get(R.string.ui_le_chapitre_precedent_na_pas_pu_etre_charge_c6643a4)
                : AppText.get(R.string.ui_le_chapitre_suivant_na_pas_pu_etre_charge_a356241));
          }
        });
  }

  /**
   * Applies a loaded chapter only if the screen, request numbers, enabled state and module all
   * still match. A stale result returns without clearing the loading flag, which then belongs to
   * the newer request.
   */
  private void applyParallelAdjacentChapter(ParallelResult result, VerseRef anchor, int direction,
      int sourceRequest, int transitionRequest, String moduleId) {
    if (!activity.isCurrent(generation) || sourceRequest != parallelRequest
        || transitionRequest != (direction < 0 ? parallelPreviousRequest : parallelNextRequest)
        || !parallelEnabled || !moduleId.equals(parallelModuleId)) {
      return;
    }
    // The anchor has moved, for example because trimming changed the edge, so the result no longer
    // fits and is dropped.
    if (direction < 0 ? !anchor.equals(parallelLoadedFrom) : !anchor.equals(parallelLoadedThrough)) {
      if (direction < 0) loadingParallelPrevious = false; else loadingParallelNext = false;
      return;
    }
    // A deferred render calls this method again later with the same arguments; it returns before
    // the flag reset, so the loading flag stays set until then.
    if (result != null && deferSelectionRender(parallelScroll, () -> applyParallelAdjacentChapter(result,
        anchor, direction, sourceRequest, transitionRequest, moduleId))) return;
    if (direction < 0) loadingParallelPrevious = false; else loadingParallelNext = false;
    if (result == null) {
      if (direction < 0) reachedParallelBeginning = true; else reachedParallelEnd = true;
      return;
    }
    // A success clears the failure key so a later failure at the same spot is reported again.
    lastParallelLoadFailureKey = null;
    ParallelChapterBlock block = buildParallelChapterBlock(result, result.chapter());
    // Fling is stopped before any scroll correction, which is needed when prepending or when a
    // block may be trimmed.
    if (direction < 0 || parallelChapterBlocks.size() >= MAX_PARALLEL_CHAPTER_BLOCKS) {
      parallelScroll.stopFlingBeforeRebase();
    }
    // Captured before any insert so the posted correction can add or subtract the changed height.
    int originalY = parallelScroll.getScrollY();
    if (direction < 0) {
      addParallelChapterBlock(block, true);
      parallelChapterBlocks.add(0, block);
      parallelLoadedFrom = block.edge;
      if (parallelChapterBlocks.size() > MAX_PARALLEL_CHAPTER_BLOCKS) {
        ParallelChapterBlock trailing = parallelChapterBlocks.remove(parallelChapterBlocks.size() - 1);
        removeParallelChapterBlock(trailing);
        parallelLoadedThrough = parallelChapterBlocks.get(parallelChapterBlocks.size() - 1).edge;
        // The trimmed end can now be loaded again, so its reached flag is cleared.
        reachedParallelEnd = false;
      }
      // Posted so the new block is laid out first. Example: originalY 200 plus a 1500 px block
      // gives 1700, keeping the same text on screen.
      parallelScroll.post(() -> {
        if (!activity.isCurrent(generation) || sourceRequest != parallelRequest) return;
        parallelScroll.scrollTo(0, originalY + block.measuredHeight());
        maybeLoadParallelAdjacentChapters(true);
      });
    } else {
      addParallelChapterBlock(block, false);
      parallelChapterBlocks.add(block);
      parallelLoadedThrough = block.edge;
      if (parallelChapterBlocks.size() > MAX_PARALLEL_CHAPTER_BLOCKS) {
        ParallelChapterBlock leading = parallelChapterBlocks.remove(0);
        // Height is read before removal; the correction then scrolls up by it, clamped at 0. For
        // example, 3000 minus 1200 gives 1800.
        int leadingHeight = leading.measuredHeight();
        removeParallelChapterBlock(leading);
        parallelLoadedFrom = parallelChapterBlocks.get(0).edge;
        reachedParallelBeginning = false;
        parallelScroll.post(() -> {
          if (!activity.isCurrent(generation) || sourceRequest != parallelRequest) return;
          parallelScroll.scrollTo(0, Math.max(0, originalY - leadingHeight));
          maybeLoadParallelAdjacentChapters(false);
        });
      } else {
        parallelScroll.post(() -> {
          if (activity.isCurrent(generation) && sourceRequest == parallelRequest) {
            maybeLoadParallelAdjacentChapters(false);
          }
        });
      }
    }
    // Once any block has Strong numbers the button is enabled; this method never clears the flag.
    if (block.hasStrong) {
      parallelStrongAvailable = true;
      updateStrongButton();
    }
    updateParallelSelectionAppearance();
    selectionSurfaceRendered(parallelScroll);
  }

  /**
   * Keeps the block's child order at either end by raising the insertion index after each add.
   */
  private void addParallelChapterBlock(ParallelChapterBlock block, boolean before) {
    int insertionIndex = before ? 0 : parallelContent.getChildCount();
    for (View child : block.children) {
      parallelContent.addView(child, insertionIndex);
      insertionIndex += 1;
    }
  }

  /**
   * Verse rows, recognized by their VerseRef tag, are dropped from the selection map. Views are
   * removed only if they are still children of parallelContent.
   */
  private void removeParallelChapterBlock(ParallelChapterBlock block) {
    SelectionSurface surface = selectionSurfaces.get(parallelScroll);
    for (View child : block.children) {
      if (child.getTag() instanceof VerseRef && surface != null) {
        surface.rows.remove((VerseRef) child.getTag());
      }
      ViewParent parent = child.getParent();
      if (parent == parallelContent) parallelContent.removeView(child);
    }
  }

  /**
   * When no verse is given, the reference comes from the content at the current scroll position
   * with a 72 dp offset. An unknown reference or a book missing from parallelBooks leaves the
   * context unchanged.
   */
  private void updatePhoneParallelBookContext(VerseRef visibleVerse) {
    VerseRef reference = visibleVerse;
    if (reference == null && parallelContent != null && parallelScroll != null) {
      ParallelScrollAnchor anchor = VerseScrollGeometry.capture(parallelContent, 0,
          parallelScroll.getScrollY(), BibleUi.dp(activity, 72));
      reference = anchor == null ? null : anchor.reference;
    }
    if (reference == null) return;
    Book visibleBook = findBook(parallelBooks, reference.getBookNumber());
    if (visibleBook == null) return;
    parallelCurrentBook = visibleBook;
    SelectionSurface surface = selectionSurfaces.get(parallelScroll);
    if (surface != null) surface.book = visibleBook;
  }

  private void activatePhoneParallelBookContext(VerseRef visibleVerse) {
    updatePhoneParallelBookContext(visibleVerse);
    activatePhoneParallelHeader();
  }

  /**
   * Clears selection state and Strong availability before replacing all content with the message.
   */
  private void renderParallelError(String message) {
    if (parallelContent == null) return;
    unregisterSelectionSurface(parallelScroll);
    parallelStrongAvailable = false;
    updateStrongButton();
    parallelContent.removeAllViews();
    parallelContent.addView(BibleUi.subtitle(activity, message));
  }

  /**
   * Case-insensitive match; false when either value is null, including when both are.
   */
  private static boolean sameName(String first, String second) {
    return first != null && second != null && first.equalsIgnoreCase(second);
  }

  /**
   * A color string that fails to parse falls back to the accent color.
   */
  private int annotationColor(VerseAnnotation annotation) {
    try { return BibleUi.themedSurface(activity, Color.parseColor(annotation.getColor())); }
    catch (RuntimeException invalid) { return BibleUi.accent(activity); }
  }

  /**
   * Without a style config the themed color is returned unchanged. Otherwise the opacity percent
   * becomes alpha; for example, 50 gives 50 * 255 / 100 = 127.
   */
  private int annotationFillColor(VerseAnnotation annotation) {
    if (annotation.getStyleConfig() == null) return annotationColor(annotation);
    int base = annotationColor(annotation);
    int percent = Math.max(20, Math.min(100, annotationOpacity(annotation)));
    return Color.argb(percent * 255 / 100, Color.red(base), Color.green(base), Color.blue(base));
  }

  /**
   * Clamped to 20 through 100 with a default of 100; any parse failure also yields 100.
   */
  private int annotationOpacity(VerseAnnotation annotation) {
    try {
      return Math.max(20, Math.min(100,
          new JSONObject(annotation.getStyleConfig()).optInt("opacity", 100)));
    } catch (Exception ignored) {
      return 100;
    }
  }

  /**
   * Clamped to 1 through 6 with a default of 2, so a value of 10 gives 6.
   */
  private float annotationThickness(VerseAnnotation annotation) {
    try {
      return (float) Math.max(1, Math.min(6,
          new JSONObject(annotation.getStyleConfig()).optDouble("thickness", 2)));
    } catch (Exception ignored) {
      return 2f;
    }
  }

  /**
   * Only exact uppercase DOTTED or DASHED pass through; anything else, including a parse failure,
   * gives SOLID.
   */
  private String annotationPattern(VerseAnnotation annotation) {
    try {
      String pattern = new JSONObject(annotation.getStyleConfig()).optString("pattern", "SOLID");
      return "DOTTED".equals(pattern) || "DASHED".equals(pattern) ? pattern : "SOLID";
    } catch (Exception ignored) {
      return "SOLID";
    }
  }
}
