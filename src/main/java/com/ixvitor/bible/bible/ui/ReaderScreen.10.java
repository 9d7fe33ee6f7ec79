/*
 * Builds the styled verse text for the reader: coloured theme dots from bookmarks, and Strong's
 * numbers shown either as inline superscript badges or as original-language words drawn over the
 * annotated word. Theme dots merge the user's bookmark categories with the categories found in
 * imported bookmark sets. In original-language mode each Strong topic is queued, and
 * `loadQueuedOriginalStrongLexemes` looks up the queued topics in one batch in the active
 * dictionaries. It stores the results in `originalStrongTerms` and then re-renders. The queue, the
 * requested set, the cache and the scheduled and in-flight flags are shared state, and the
 * callbacks that change them all go through the main-looper handler.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    private String moduleId;
    /**
     * Passed to `activity.isCurrent` so that lookup results and progress updates arriving after
     * the screen has moved on are not applied.
     */
    private long generation;
    private boolean parallelEnabled;
    private ImportedReaderStyle importedReaderStyle;
    private StrongDisplayButton strongDisplayButton;
    /**
     * Normalized topic keys still awaiting a lookup while the Strong display button shows loading;
     * entries are removed as each topic is looked up.
     */
    private final Set<String> strongLoadingTopics = new HashSet<>();
    private boolean strongDisplayLoading;
    private final Handler originalStrongLookupHandler = new Handler(Looper.getMainLooper());
    /**
     * Cache from normalized topic key (for example "H7225") to its original-language term; only
     * non-empty terms are ever stored here.
     */
    private final Map<String, String> originalStrongTerms = new HashMap<>();
    /**
     * Every key that has been queued, so a topic is looked up at most once; keys are removed again
     * only when a batch fails, so they can be retried.
     */
    private final Set<String> requestedOriginalStrongTopics = new HashSet<>();
    /**
     * Topics waiting for the next batch, keyed by normalized key with the topic as written as the
     * value; insertion order is the lookup order.
     */
    private final LinkedHashMap<String, String> queuedOriginalStrongTopics = new LinkedHashMap<>();
    /**
     * True while a batch load is posted but not yet started; together with the in-flight flag it
     * keeps at most one load pending or running.
     */
    private boolean originalStrongLookupScheduled;
    private boolean originalStrongLookupInFlight;
    /**
     * One coloured marker for a bookmark category on a verse; the subtitle collects the comments
     * of the matching bookmarks and is never null.
     */
    private static final class ThemeDot {
        final String id;
        final String name;
        final int color;
        final String subtitle;

        ThemeDot(String id, String name, int color) {
            this(id, name, color, "");
        }

        ThemeDot(String id, String name, int color, String subtitle) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.subtitle = subtitle == null ? "" : subtitle;
        }
    }
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<JSONObject> importedWordMarks = Collections.emptyList();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    private List<BookmarkCategory> bookmarkCategories = Collections.emptyList();
    private List<JSONObject> importedBookmarkSets = Collections.emptyList();

    /**
     * Keyed by category id, so a category that matches several bookmarks yields one dot whose
     * subtitle grows with each comment; `LinkedHashMap` keeps the first-seen order even when an
     * entry is replaced.
     */
    private List<ThemeDot> themeDotsFor(VerseRef ref, List<VerseAnnotation> annotations) {
        LinkedHashMap<String, ThemeDot> themes = new LinkedHashMap<>();
        for (VerseAnnotation annotation : annotations) {
            // Only bookmark annotations that belong to a category can produce a dot; other
            // annotation types are skipped.
            if (annotation.getType() != VerseAnnotation.Type.BOOKMARK
                    || annotation.getCategoryId() == null) continue;
            for (BookmarkCategory category : bookmarkCategories) {
                if (category.getId().equals(annotation.getCategoryId())) {
                    ThemeDot existing = themes.get(category.getId());
                    // Rebuilding the dot with the merged subtitle replaces the earlier one for the
                    // same id without moving its position.
                    themes.put(category.getId(), new ThemeDot(category.getId(),
                            ThemeNamePresentation.theme(category.getName()),
                            parseThemeColor(category.getColor()),
                            mergeThemeSubtitles(existing == null ? "" : existing.subtitle,
                                    annotation.getComment())));
                    break;
                }
            }
        }
        // Imported sets are expected as `payload.categories[].bookmarks[]`; any level that is
        // missing or not an object is skipped rather than failing.
        for (JSONObject set : importedBookmarkSets) {
            JSONObject payload = set.optJSONObject("payload");
            JSONArray categories = payload == null ? null
                    : payload.optJSONArray("categories");
            if (categories == null) continue;
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.optJSONObject(c);
                if (category == null) continue;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) continue;
                String subtitle = "";
                boolean marked = false;
                // All bookmarks of the category are scanned, so several matching ranges add their
                // subtitles to one dot instead of stopping at the first match.
                for (int b = 0; b < bookmarks.length(); b++) {
                    JSONObject bookmark = bookmarks.optJSONObject(b);
                    if (bookmark != null && importedBookmarkContains(bookmark, ref)) {
                        subtitle = mergeThemeSubtitles(subtitle,
                                importedBookmarkSubtitle(bookmark));
                        marked = true;
                    }
                }
                // Imported categories fall back to a localized default name and to the colour
                // "#E4DDFF" when the fields are absent.
                if (marked) { String category_id = MyBibleThemeIds.of(set.optString("id", ""), category, c);
                    themes.put(category_id, new ThemeDot(category_id,
                            ThemeNamePresentation.theme(category.optString("name",
                                    AppText.get(R.string.ui_sans_nom_645da93))),
                            parseThemeColor(category.optString("color", "#E4DDFF")),
                            subtitle)); }
            }
        }
        return new ArrayList<>(themes.values());
    }

    /**
     * Takes the first non-blank value among `comment`, `description`, `subtitle` and `note`, in
     * that order, and returns "" if all are blank.
     */
    private String importedBookmarkSubtitle(JSONObject bookmark) {
        if (bookmark == null) return "";
        for (String field : new String[] {"comment", "description", "subtitle", "note"}) {
            String value = bookmark.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Joins distinct texts with " · ": current "Faith" with incoming "Hope" gives "Faith · Hope".
     * Incoming "Faith" or "ait" leaves "Faith" unchanged, because the check is a substring test. A
     * blank incoming value always keeps current.
     */
    private String mergeThemeSubtitles(String current, String incoming) {
        String value = incoming == null ? "" : incoming.trim();
        if (value.isEmpty()) return current == null ? "" : current;
        if (current == null || current.trim().isEmpty()) return value;
        if (current.contains(value)) return current;
        return current + " · " + value;
    }

    /**
     * One chapter loaded into the reader, with its parsed markups and the per-chapter data
     * attached later; null verse or heading lists become empty lists.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        boolean hasStrongNumbers;
        List<VerseAnnotation> annotations = Collections.emptyList();
        final List<VerseMarkup> markups;
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        LinearLayout view;
        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            // Markups are stored as given; `primaryNeedsOriginalStrongForms` iterates them for
            // every loaded page.
            this.markups = markups;
        }
    }

    /**
     * Matches only when the numbering scheme and the book agree. Either key spelling is accepted
     * for each field, and a missing end defaults to its start. For a range 3:16–4:2, reference
     * 3:20 matches, while 3:10 and 4:5 do not.
     */
    private boolean importedBookmarkContains(JSONObject bookmark, VerseRef ref) {
        // The numbering flag falls back from `russianNumbering` to `isForRussianNumbering`, then
        // to standard numbering.
        if ((bookmark.optBoolean("russianNumbering",
                bookmark.optBoolean("isForRussianNumbering", false))
                ? Numbering.RUSSIAN : Numbering.STANDARD) != ref.getNumbering()
                || bookmark.optInt("bookNumber", -1) != ref.getBookNumber()) return false;
        int sc = bookmark.optInt("startChapter", bookmark.optInt("startChapterNumber", -1));
        int ec = bookmark.optInt("endChapter", bookmark.optInt("endChapterNumber", sc));
        int sv = bookmark.optInt("startVerse", bookmark.optInt("startVerseNumber", -1));
        int ev = bookmark.optInt("endVerse", bookmark.optInt("endVerseNumber", sv));
        // A missing start chapter or start verse (-1) never matches. The verse bounds are checked
        // only in the first and last chapter of the range, so every verse of a middle chapter
        // matches.
        return sc > 0 && sv > 0
                && ref.getChapter() >= sc && ref.getChapter() <= ec
                && (ref.getChapter() != sc || ref.getVerse() >= sv)
                && (ref.getChapter() != ec || ref.getVerse() <= ev);
    }

    private int parseThemeColor(String color) {
        // `Color.parseColor` throws on an unrecognized or null string; any such failure falls back
        // to the app's accent colour.
        try { return Color.parseColor(color); }
        catch (RuntimeException e) { return BibleUi.accent(activity); }
    }

    private List<JSONObject> importedWordMarksFor(VerseRef ref) {
        return ImportedWordMarkRenderer.forVerse(importedWordMarks, ref);
    }

    private void applyImportedWordMarks(TextView target, String visibleText, List<JSONObject> marks,
            VerseRef ref) {
        // Looks up the current module only to pass its abbreviation to the renderer; if `moduleId`
        // is not among `bibleModules`, "" is passed.
        ModuleDescriptor active = null;
        for (ModuleDescriptor module : bibleModules) {
            if (module.getId().equals(moduleId)) {
                active = module;
                break;
            }
        }
        ImportedWordMarkRenderer.apply(target, visibleText, marks,
                active == null ? "" : active.getAbbreviation(), ref);
    }

    /**
     * Variant without offset tracking; it delegates with a null offset list.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end) {
        return textWithStrongBadges(markup, size, badges, start, end, null);
    }

    /**
     * Variant with no verse reference that attributes the badges to the current `moduleId`.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end, List<Integer> originalOffsets) {
        return textWithStrongBadges(markup, size, badges, start, end, originalOffsets, null, moduleId);
    }

    /**
     * Renders `source[start, end)` and records a `StrongBadge` in `badges` for each Strong number
     * in range. `originalOffsets`, when given, gains one source offset per output character;
     * inserted characters take their Strong number's offset.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end, List<Integer> originalOffsets, VerseRef ref, String sourceModuleId) {
        String source = markup.getVisibleText();
        SpannableStringBuilder output = new SpannableStringBuilder();
        // One entry per output character: the source offset for copied text and -1 for inserted
        // badge text and thin spaces. The `displayWordBounds` calls use it to place the source
        // word ranges in the output.
        ArrayList<Integer> currentOffsets = new ArrayList<>();
        // Original-language mode leaves the verse text unchanged and marks whole words instead of
        // inserting number badges.
        if (services.appearance().getStrongDisplayMode()
                .showsOriginalLanguage()) {
            appendMappedText(output, originalOffsets, currentOffsets, source, start, end);
            for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                // Here the range is half-open and the word must lie entirely inside it. A word cut
                // by `start` or `end` gets no badge, so it is not annotated twice across split
                // ranges.
                if (strong.getVisibleOffset() >= start
                        && strong.getVisibleOffset() < end) {
                    int[] bounds = StrongWordProjection.wordBoundsAt(
                            source, strong.getVisibleOffset());
                    if (bounds[0] >= start && bounds[1] <= end) {
                        String topic = strong.getPrefix() + strong.getNumber();
                    StrongBadge badge = new StrongBadge(-1, -1, strong, topic,
                            wordAt(source, strong.getVisibleOffset()),
                            bounds[0], bounds[1], ref, sourceModuleId);
                    badges.add(badge);
                        // Queues the lookup even though the term may not be cached yet;
                        // `applyOriginalLanguageSpans` skips uncached topics, and a later
                        // re-render adds them.
                        queueOriginalStrongLexeme(topic);
                    }
                }
            }
            // Moves every badge in the list from source word bounds to output positions; badge and
            // word ranges are set to the same span.
            for (StrongBadge badge : badges) {
                int[] currentBounds = StrongWordProjection.displayWordBounds(
                        currentOffsets, badge.sourceWordStart, badge.sourceWordEnd);
                if (currentBounds != null) {
                    badge.start = currentBounds[0];
                    badge.end = currentBounds[1];
                    badge.wordStart = currentBounds[0];
                    badge.wordEnd = currentBounds[1];
                }
            }
            applyOriginalLanguageSpans(output, badges);
            return output;
        }
        // Inline mode: the text is copied in pieces between Strong numbers, with each number
        // inserted as a small bold superscript tag.
        int cursor = start;
        for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
            // The end bound is inclusive here, so a number attached to the last word of the range,
            // at offset `end`, is still shown.
            if (strong.getVisibleOffset() < start || strong.getVisibleOffset() > end) {
                continue;
            }
            // The offset is clamped into [cursor, end], so the copied pieces never overlap or run
            // backwards.
            int visible = Math.max(cursor, Math.min(end, strong.getVisibleOffset()));
            appendMappedText(output, originalOffsets, currentOffsets, source, cursor, visible);
            if (output.length() > 0
                    && !Character.isWhitespace(output.charAt(output.length() - 1))) {
                output.append('\u2009');
                if (originalOffsets != null) originalOffsets.add(strong.getVisibleOffset());
                currentOffsets.add(-1);
            }
            int badgeStart = output.length();
            String topic = strong.getPrefix() + strong.getNumber();
            output.append(topic);
            if (originalOffsets != null) {
                for (int i = 0; i < topic.length(); i++) {
                    originalOffsets.add(strong.getVisibleOffset());
                }
            }
            for (int i = 0; i < topic.length(); i++) currentOffsets.add(-1);
            int badgeEnd = output.length();
            output.setSpan(new RelativeSizeSpan(0.62f), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new SuperscriptSpan(), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new StyleSpan(Typeface.BOLD), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An imported reader style may supply the tag colour for the current light or dark
            // theme; otherwise a themed default is used.
            Integer customColor = importedReaderStyle == null ? null
                    : importedReaderStyle.strongColor(BibleUi.dark(activity));
            int dot = customColor == null ? BibleUi.textColor(activity, 0xFF493BD5) : customColor;
            output.setSpan(new ForegroundColorSpan(dot), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new BackgroundColorSpan(
                    BibleUi.dark(activity) ? 0xFF40395D : 0xFFE4DDFF), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Inline badges keep the output range of the tag in `start`/`end`; the word range is
            // resolved after all text is appended.
            int[] bounds = StrongWordProjection.wordBoundsAt(source, strong.getVisibleOffset());
            badges.add(new StrongBadge(badgeStart, badgeEnd, strong, topic,
                    wordAt(source, strong.getVisibleOffset()), bounds[0], bounds[1], ref,
                    sourceModuleId));
            // Adds a thin space after the tag only when the next source character is not a space,
            // so the tag does not run into the following text.
            if (visible < end && !Character.isWhitespace(source.charAt(visible))
                    && !Character.isSpaceChar(source.charAt(visible))) {
                output.append('\u2009');
                if (originalOffsets != null) originalOffsets.add(strong.getVisibleOffset());
                currentOffsets.add(-1);
            }
            cursor = visible;
        }
        appendMappedText(output, originalOffsets, currentOffsets, source, cursor, end);
        // Runs after the final append, so `currentOffsets` covers the whole output before the word
        // bounds are translated; a badge whose word is not found keeps -1.
        for (StrongBadge badge : badges) {
            int[] currentBounds = StrongWordProjection.displayWordBounds(
                    currentOffsets, badge.sourceWordStart, badge.sourceWordEnd);
            if (currentBounds != null) {
                badge.wordStart = currentBounds[0];
                badge.wordEnd = currentBounds[1];
            }
        }
        return output;
    }

    /**
     * Badges on the same output word are grouped, and their distinct cached terms are joined with
     * " · " into one span. Badges with no word range or no cached term are skipped.
     */
    private void applyOriginalLanguageSpans(SpannableStringBuilder output, List<StrongBadge> badges) {
        LinkedHashMap<String, OriginalWordGroup> groups = new LinkedHashMap<>();
        for (StrongBadge badge : badges) {
            if (badge.wordStart < 0 || badge.wordEnd <= badge.wordStart) continue;
            String original = originalStrongTerms.get(strongTopicKey(badge.topic));
            if (empty(original)) continue;
            String key = badge.wordStart + ":" + badge.wordEnd;
            OriginalWordGroup group = groups.get(key);
            if (group == null) {
                group = new OriginalWordGroup(badge.wordStart, badge.wordEnd,
                        "H".equalsIgnoreCase(badge.strong.getPrefix()));
                groups.put(key, group);
            }
            if (!group.terms.contains(original)) group.terms.add(original);
        }
        for (OriginalWordGroup group : groups.values()) {
            // Groups that reach past the current output are skipped, so a span is never set beyond
            // the text.
            if (group.end > output.length()) continue;
            String originalWord = TextUtils.join(" · ", group.terms);
            output.setSpan(new StrongOriginalLanguageSpan(originalWord, group.rightToLeft,
                            BibleUi.textColor(activity, 0xFF7052FF)), group.start, group.end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Does nothing for a blank topic or one already cached or requested. At most one load is
     * posted; while a batch is in flight, new topics wait until
     * `scheduleQueuedOriginalStrongLexemes` runs.
     */
    private void queueOriginalStrongLexeme(String topic) {
        String key = strongTopicKey(topic);
        if (key.isEmpty() || originalStrongTerms.containsKey(key)
                || requestedOriginalStrongTopics.contains(key)) return;
        requestedOriginalStrongTopics.add(key);
        queuedOriginalStrongTopics.put(key, topic);
        if (strongDisplayLoading) strongLoadingTopics.add(key);
        if (!originalStrongLookupScheduled && !originalStrongLookupInFlight) {
            originalStrongLookupScheduled = true;
            originalStrongLookupHandler.post(this::loadQueuedOriginalStrongLexemes);
        }
    }

    private void loadQueuedOriginalStrongLexemes() {
        // The scheduled flag is cleared first, so topics queued from now on can post another run.
        originalStrongLookupScheduled = false;
        if (originalStrongLookupInFlight || queuedOriginalStrongTopics.isEmpty()) return;
        // The queue is copied and emptied before loading, so topics queued during the lookup form
        // the next batch.
        LinkedHashMap<String, String> batch = new LinkedHashMap<>(queuedOriginalStrongTopics);
        queuedOriginalStrongTopics.clear();
        originalStrongLookupInFlight = true;
        load(() -> findOriginalStrongLexemes(batch), found -> {
            originalStrongLookupInFlight = false;
            // Must be computed before `putAll`: it compares the new results with the old cache,
            // and after merging it would always be false.
            boolean updatedLoadedChapter = primaryNeedsOriginalStrongForms(found);
            originalStrongTerms.putAll(found);
            // Results are always cached. Views are refreshed only while this screen generation is
            // current and original-language mode is on.
            if (!found.isEmpty() && activity.isCurrent(generation)
                    && services.appearance().getStrongDisplayMode()
                    == BibleAppearance.StrongDisplayMode.ORIGINAL_LANGUAGE) {
                if (updatedLoadedChapter) renderVerseRows();
                if (parallelEnabled) refreshParallelPane();
                for (TabletParallelPane pane : tabletParallelPanes) {
                    pane.refreshStrongVisibility();
                }
            }
            scheduleQueuedOriginalStrongLexemes();
            updateStrongLoadingProgress();
        }, error -> {
            originalStrongLookupInFlight = false;
            // Failed keys are forgotten so a later render can queue them again; this batch is not
            // re-queued automatically.
            requestedOriginalStrongTopics.removeAll(batch.keySet());
            if (strongDisplayLoading) {
                strongDisplayLoading = false;
                strongDisplayButton.finishLoading();
                updateStrongButton();
                activity.feedback(AppText.get(R.string.ui_les_formes_originales_nont_pas_pu_etre_chargees_reessayez_bda45af));
            }
            scheduleQueuedOriginalStrongLexemes();
        });
    }

    /**
     * Synchronous lookup of the topics in `markups` not yet in `preparedTopics`. Every attempted
     * key is in the result, with "" when no form was found, so callers can tell "tried, none" from
     * "not tried". Returns an empty map when nothing is pending or the lookup throws.
     */
    private Map<String, String> prepareOriginalStrongForms(
            List<VerseMarkup> markups, Set<String> preparedTopics) {
        Map<String, String> pending = new LinkedHashMap<>();
        for (VerseMarkup markup : markups) {
            for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                String topic = strong.getPrefix() + strong.getNumber();
                String key = strongTopicKey(topic);
                if (!preparedTopics.contains(key)) pending.put(key, topic);
            }
        }
        if (pending.isEmpty()) return Collections.emptyMap();
        try {
            Map<String, String> forms = findOriginalStrongLexemes(pending);
            for (String key : pending.keySet()) forms.putIfAbsent(key, "");
            return forms;
        } catch (IOException ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * True if the batch brings a non-empty term that is not yet cached for some Strong number in a
     * loaded chapter, which is when the primary rows need redrawing.
     */
    private boolean primaryNeedsOriginalStrongForms(Map<String, String> terms) {
        for (ChapterPage page : loadedChapters) {
            for (VerseMarkup markup : page.markups) {
                for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                    String key = strongTopicKey(strong.getPrefix() + strong.getNumber());
                    if (!empty(terms.get(key)) && empty(originalStrongTerms.get(key))) return true;
                }
            }
        }
        return false;
    }

    /**
     * For each topic, tries the active dictionary modules one at a time in catalog order and keeps
     * the first non-empty original term. One `lookupCache` is shared across the whole batch.
     * Topics without a term are left out of the result.
     */
    private Map<String, String> findOriginalStrongLexemes(Map<String, String> topics)
            throws IOException {
        ArrayList<ModuleDescriptor> dictionaries = new ArrayList<>();
        for (ModuleDescriptor module : services.catalog().list()) {
            if (module.isActive() && module.getType() == ModuleType.DICTIONARY) {
                dictionaries.add(module);
            }
        }
        Map<String, String> found = new HashMap<>();
        Map<String, StrongLexiconLookup.Match> lookupCache = new HashMap<>();
        for (Map.Entry<String, String> topic : topics.entrySet()) {
            String original = "";
            for (ModuleDescriptor dictionary : dictionaries) {
                try {
                    StrongLexiconLookup.Match match = StrongLexiconLookup.find(
                            services, Collections.singletonList(dictionary),
                            topic.getValue(), dictionary.getId(), lookupCache);
                    original = match == null ? "" : StrongWordProjection.originalTerm(match.entry);
                    if (!empty(original)) break;
                } catch (IOException ignored) {
                    // Try the next active dictionary.
                }
            }
            if (!empty(original)) found.put(topic.getKey(), original);
            // Progress is posted through the main-looper handler once per topic, found or not, and
            // applied only while still current and loading.
            originalStrongLookupHandler.post(() -> {
                if (activity.isCurrent(generation) && strongDisplayLoading) {
                    strongLoadingTopics.remove(topic.getKey());
                    updateStrongLoadingProgress();
                }
            });
        }
        return found;
    }

    /**
     * Starts the next batch only if topics are waiting and no load is already posted or running;
     * it is called when a batch ends, success or failure.
     */
    private void scheduleQueuedOriginalStrongLexemes() {
        if (queuedOriginalStrongTopics.isEmpty() || originalStrongLookupScheduled
                || originalStrongLookupInFlight) return;
        originalStrongLookupScheduled = true;
        originalStrongLookupHandler.post(this::loadQueuedOriginalStrongLexemes);
    }

    private static String strongTopicKey(String topic) {
        // Trims and upper-cases with `Locale.ROOT`, so " h7225 " and "H7225" share one key on
        // every device locale; null becomes "".
        return topic == null ? "" : topic.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Copies `source[start, end)` and adds one entry per copied character to each offset list,
     * keeping both lists in step with `output`.
     */
    private static void appendMappedText(SpannableStringBuilder output,
            List<Integer> originalOffsets, List<Integer> currentOffsets, String source,
            int start, int end) {
        output.append(source, start, end);
        if (originalOffsets != null) {
            for (int i = start; i < end; i++) originalOffsets.add(i);
        }
        for (int i = start; i < end; i++) currentOffsets.add(i);
    }

    /**
     * One Strong number in rendered text. `start`/`end` are the output range of an inline tag, or
     * the word range in original-language mode, and are -1 until set. `wordStart`/`wordEnd` are
     * the annotated word's output range, -1 if unmapped. The `sourceWord` bounds index the verse's
     * visible text.
     */
    private static final class StrongBadge {
        int start;
        int end;
        int wordStart = -1;
        int wordEnd = -1;
        final int sourceWordStart;
        final int sourceWordEnd;
        final VerseMarkup.StrongNumber strong;
        final String topic;
        final String word;
        final VerseRef reference;
        final String sourceModuleId;

        StrongBadge(int start, int end, VerseMarkup.StrongNumber strong, String topic,
                String word, int sourceWordStart, int sourceWordEnd, VerseRef reference,
                String sourceModuleId) {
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

    /**
     * A word range in the output with the distinct original terms collected for it, in first-seen
     * order.
     */
    private static final class OriginalWordGroup {
        final int start;
        final int end;
        final boolean rightToLeft;
        final ArrayList<String> terms = new ArrayList<>();

        OriginalWordGroup(int start, int end, boolean rightToLeft) {
            this.start = start;
            this.end = end;
            this.rightToLeft = rightToLeft;
        }
    }

}
