/*
 * Builds the Bible reader's verse rows and the toolbar shown while verses or a word are selected.
 * addVerse turns one verse's markup and annotations into a row with a number column, a body text
 * and optional theme dots, applies any imported style overrides, and then records the row in maps
 * keyed by VerseRef and registers it for selection. selectionToolbar assembles the selection
 * actions and hands the row to configureSelectionActionRow, which repopulates it only when its
 * layout signature changes. Whether a Strong-numbered version is available is worked out from
 * in-memory flags, module metadata, a preference cache and, as a last resort, a background check
 * that later refreshes the Strong button. Callbacks that can run after the screen changes compare
 * the generation field with activity.isCurrent before they touch the UI.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    private BibleReaderScrollView readerScroll;
    private TextView selectionCountView;
    private View activeSelectionToolbar;
    /**
     * Screen generation that callbacks compare with activity.isCurrent; work started under an
     * older generation is dropped instead of updating views.
     */
    private long generation;
    private SelectionSurface selectionSurface;
    private WordSelection wordSelection;
    /**
     * These inline flags are reset to false every time selectionToolbar rebuilds the toolbar.
     */
    private boolean selectionBookmarkInline;
    private boolean selectionCarnetInline;
    private boolean selectionCopyInline;
    private boolean selectionReferencesInline;
    private boolean selectionShareInline;

    /**
     * Module ids whose background Strong check returned true; versionHasStrong consults this
     * before metadata and preferences.
     */
    private final Set<String> modulesWithObservedStrong = new HashSet<>();
    /**
     * Insertion-ordered set handed to ReaderSelectionToolbar.populate along with the action row.
     */
    private final Set<String> visibleSelectionActionIds = new LinkedHashSet<>();
    /**
     * These three maps are filled at the end of addVerse; a second verse with the same ref
     * replaces the earlier entry.
     */
    private final Map<VerseRef, TextView> verseTextViews = new HashMap<>();
    private final Map<VerseRef, LinearLayout> verseRows = new HashMap<>();
    private final Map<VerseRef, LinearLayout> verseParents = new HashMap<>();
    /**
     * Preference keys ("id:sha256") whose Strong check is still running; an entry is removed on
     * both success and error.
     */
    private final Set<String> pendingStrongChecks = new HashSet<>();
    private ModuleDescriptor currentDescriptor;
    private String moduleId;
    private String parallelModuleId;
    private ImportedReaderStyle importedReaderStyle;
    private boolean parallelEnabled;
    private boolean tabletLayout;
    private boolean primaryStrongAvailable;
    private boolean parallelStrongAvailable;
    private boolean tabletStrongAvailable;

    /**
     * Per-scroll selection state: the host view, the selectable rows in insertion order, and the
     * annotation-loading status for the shown book.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        ModuleDescriptor descriptor;
        Book book;
        List<VerseAnnotation> annotations = Collections.emptyList();
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        Runnable pendingRender;
        /**
         * Volatile, so a write from one thread is visible to reads on another.
         */
        volatile int annotationRequest;
        String moduleId;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * One theme linked to a verse, drawn as a colored dot; the id is what gets opened in the
     * carnet when the theme is chosen.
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
            // A null subtitle becomes empty so showVerseThemes can trim it without a null check.
            this.subtitle = subtitle == null ? "" : subtitle;
        }
    }

    /**
     * Checks the cached flags and the current descriptor first, then the parallel module when
     * parallel reading is on, then every tablet pane of kind "bible". A false result can be
     * temporary, because versionHasStrong may have just started a background check that calls
     * updateStrongButton when it finishes.
     */
    private boolean strongVersionAvailable() {
        if (primaryStrongAvailable || parallelStrongAvailable || tabletStrongAvailable
                || versionHasStrong(currentDescriptor)) {
            return true;
        }
        if (parallelEnabled && versionHasStrong(descriptorForHeader(parallelModuleId))) return true;
        if (tabletLayout) {
            for (ReaderState.TabletPaneState pane : activity.tabletParallelPanes()) {
                if ("bible".equals(pane.getKind())
                        && versionHasStrong(descriptorForHeader(pane.getModuleId()))) return true;
            }
        }
        return false;
    }

    /**
     * Resolution order: null gives false, then the observed set, then metadata, then the
     * preference cache, and only then an asynchronous check. Metadata keys are compared
     * lower-cased and values accept "true", "yes" in any case, or exactly "1"; for example
     * {"Has_Strongs": "YES"} matches as "has_strongs" and "yes".
     */
    private boolean versionHasStrong(ModuleDescriptor d) {
        if (d == null) return false;
        if (modulesWithObservedStrong.contains(d.getId())) return true;
        for (Map.Entry<String, String> meta : d.getMetadata().entrySet()) {
            String key = meta.getKey().toLowerCase(Locale.ROOT);
            String value = meta.getValue();
            if (("strong_numbers".equals(key) || "has_strongs".equals(key)
                    || "strongs".equals(key))
                    && ("true".equalsIgnoreCase(value) || "1".equals(value)
                    || "yes".equalsIgnoreCase(value))) return true;
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                "bible-strong-capabilities-v1", Context.MODE_PRIVATE);
        // The source hash is part of the key, so a module file replaced under the same id gets a
        // fresh check instead of the old cached answer.
        String key = d.getId() + ":" + d.getSourceSha256();
        if (prefs.contains(key)) return prefs.getBoolean(key, false);
        // Set.add returns false while a check for this key is pending, so repeated calls during
        // layout start only one load.
        if (pendingStrongChecks.add(key)) {
            load(
                    () -> services.modules().containsStrongNumbers(d.getId()),
                    result -> {
                        // The result is cached in preferences even when false, so later calls for
                        // the same id and hash stop at the contains check.
                        pendingStrongChecks.remove(key);
                        prefs.edit().putBoolean(key, result).apply();
                        if (result) modulesWithObservedStrong.add(d.getId());
                        // The button is only refreshed if the screen that started the check is
                        // still current; the cached result is kept either way.
                        if (activity.isCurrent(generation)) updateStrongButton();
                    },
                    error -> pendingStrongChecks.remove(key));
        }
        return false;
    }


    /**
     * With no selected range an empty placeholder View is returned. Otherwise ids, labels and
     * actions are index-aligned arrays, so entry i of each describes the same action.
     */
    private View selectionToolbar() {
        VerseRange selection = selectedRange();
        if (selection == null) return new View(activity);
        String[] ids = {"pencil", "study", "note", "link", "book",
                "bookmark", "copy", "share"};
        String[] labels = {AppText.get(R.string.ui_surligner_b48e1e0),
                AppText.get(wordSelection == null ? R.string.ui_etudier_8458c37 : R.string.ui_etudier_le_mot_dbc430b),
                AppText.get(R.string.ui_note_2c924e3),
                AppText.get(R.string.ui_references_b5b97dc), AppText.get(R.string.ui_carnet_5e843af),
                AppText.get(R.string.ui_theme_f366ea6),
                AppText.get(R.string.ui_copier_cdd28e1), AppText.get(R.string.ui_partager_cbcb7f0)};
        // The references action goes through openContiguousSelection, and the range is read again
        // only when the action runs, not when the toolbar is built.
        Runnable[] actions = {this::showAnnotationStyleChooser, this::studySelection,
                this::openNoteForSelection, () -> openContiguousSelection(AppText.get(R.string.ui_consulter_les_references_8eb19c6), () -> activity.showStudyReferences(selectionModuleId(), selectedRange())),
                activity::openNotes, this::saveBookmarkToCollection,
                this::copySelection, this::shareSelection};
        selectionReferencesInline = false;
        selectionCarnetInline = false;
        selectionBookmarkInline = false;
        selectionCopyInline = false;
        selectionShareInline = false;
        selectionCountView = ReaderSelectionToolbar.count(activity,
                selectedCountLabel(selection));
        LinearLayout actionRow = selectionActionRow(ids, labels, actions);
        LinearLayout toolbar = ReaderSelectionToolbar.create(activity,
                selectionCountView, actionRow,
                BibleUi.iconButton(activity, "close",
                        AppText.get(R.string.ui_annuler_la_selection_d86e0bc), this::clearVerseSelection),
                selectionSurface == null ? 0 : selectionSurface.host.getWidth());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A verse selection is announced by its count label, a word selection by the selected text
        // itself.
        toolbar.setContentDescription((wordSelection == null
                ? selectedCountLabel(selection) : selectedText(selection)) + AppText.get(R.string.ui_actions_de_selection_5d715d4));
        toolbar.setLayoutParams(params);
        return toolbar;
    }

    private LinearLayout selectionActionRow(String[] ids,
                                            String[] labels,
                                            Runnable[] actions) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Keeps the action row at least 48dp high as a touch target; the priority starts at 0.
        row.setMinimumHeight(BibleUi.dp(activity, 48));
        configureSelectionActionRow(row, ids, labels, actions, 0);
        return row;
    }

    private void configureSelectionActionRow(LinearLayout row,
                                             String[] ids,
                                             String[] labels,
                                             Runnable[] actions,
                                             int priority) {
        // Stale screens are ignored so a late refresh cannot repopulate a row belonging to a
        // replaced toolbar.
        if (!activity.isCurrent(generation)) return;
        // A row that is already attached is only refreshed while it still belongs to the active toolbar.
        if (row.getParent() != null) {
            ViewParent parent = row.getParent();
            while (parent != null && parent != activeSelectionToolbar) {
                parent = parent.getParent();
            }
            if (parent == null) return;
        }
        ReaderActionLayout layout =
                new ReaderActionLayout(activity);
        List<String> ordered = layout.ids("verse");
        // The signature combines the saved action layout, the icons-only setting and whether a
        // single word is selected. The last applied signature is stored in the row's tag, so a
        // call with, say, the same layout, icons-only true and no word selection returns at the
        // equals check without rebuilding anything.
        String signature = layout.signature()
                + ":" + ReaderSelectionDisplay.iconsOnly(activity)
                + ":" + (wordSelection != null);
        if (signature.equals(row.getTag())) return;
        row.setTag(signature);
        ReaderSelectionToolbar.populate(activity, row, ordered,
                ReaderSelectionDisplay.iconsOnly(activity),
                wordSelection != null, priority,
                this::configuredReaderAction,
                this::showSelectionMore,
                visibleSelectionActionIds,
                null);
    }

    /**
     * Shows the heading's visible text without markup by default. If the raw text contains an
     * anchor tag, matched case-insensitively, the formatted text replaces it and
     * LinkMovementMethod makes the links tappable. An imported heading color overrides the default
     * accent color.
     */
    private void addHeading(LinearLayout content, String text) {
        String plain = SearchTextProjection.htmlVisibleText(text);
        TextView heading = BibleUi.text(activity, plain,
                17, 0xFF7052FF);
        Integer headingColor = importedReaderStyle == null ? null :
                importedReaderStyle.headingColor(BibleUi.dark(activity));
        if (headingColor != null) heading.setTextColor(headingColor);
        heading.setTypeface(readerTypeface(true, 700));
        heading.setPadding(BibleUi.dp(activity, 2), BibleUi.dp(activity, 18),
                0, BibleUi.dp(activity, 8));
        if (text.toLowerCase(Locale.ROOT).contains("<a ")) {
            heading.setText(DevotionalContent.formatted(activity, moduleId, text));
            heading.setMovementMethod(LinkMovementMethod.getInstance());
        }
        content.addView(heading);
    }

    /**
     * An imported reader typeface, when the style supplies one, wins over the bundled serif or
     * sans face of the requested weight.
     */
    private Typeface readerTypeface(boolean serif, int weight) {
        Typeface imported = importedReaderStyle == null ? null :
                importedReaderStyle.readerTypeface(serif, weight);
        if (imported != null) return imported;
        return serif ? BibleUi.serif(activity, weight) : BibleUi.sans(activity, weight);
    }

    /**
     * The imported style, when present, derives its size from the user's base size instead of
     * replacing it.
     */
    private int effectiveReaderFontSizeSp() {
        int base = services.appearance().getFontSizeSp();
        return importedReaderStyle == null ? base : importedReaderStyle.effectiveFontSizeSp(base);
    }
 
    private void addVerse(LinearLayout content, Verse verse, VerseMarkup markup,
                          float fontSize, boolean serif, List<VerseAnnotation> annotations,
                          List<JSONObject> wordStyles) {
        // Leading and trailing line breaks are trimmed, but displayStart and displayEnd stay
        // offsets into raw so display positions can be mapped back. For a raw "\nIn the
        // beginning\n", displayStart is 1 and displayEnd is raw.length() - 1.
        String raw = markup.getVisibleText();
        int displayStart = 0;
        int displayEnd = raw.length();
        while (displayStart < displayEnd && isLineBreak(raw.charAt(displayStart))) {
            displayStart++;
        }
        while (displayEnd > displayStart && isLineBreak(raw.charAt(displayEnd - 1))) {
            displayEnd--;
        }
        String text = raw.substring(displayStart, displayEnd);
        boolean isBookmarked = false;
        VerseAnnotation highlight = null;
        VerseAnnotation underline = null;
        VerseAnnotation circle = null;
        // If a verse has several annotations of one type, the last highlight, underline or circle
        // in the list is the one drawn.
        for (VerseAnnotation item : annotations) {
            if (item.getType() == VerseAnnotation.Type.BOOKMARK) {
                isBookmarked = true;
            } else if (item.getType() == VerseAnnotation.Type.HIGHLIGHT) {
                highlight = item;
            } else if (item.getType() == VerseAnnotation.Type.UNDERLINE) {
                underline = item;
            } else if (item.getType() == VerseAnnotation.Type.CIRCLE) {
                circle = item;
            }
        }
        List<ThemeDot> dots = themeDotsFor(verse.getRef(), annotations);
        // Any theme dot counts as bookmarked for the row description, but the bookmark icon below
        // is drawn only when there are no dots.
        isBookmarked = isBookmarked || !dots.isEmpty();

        LinearLayout row =
                ContinuousVerseLayout.row(activity,
                        services.appearance().isContinuousVerses());
        row.setGravity(Gravity.TOP);
        row.setMinimumHeight(BibleUi.dp(activity, 40));
        LinearLayout numberColumn = BibleUi.column(activity);
        numberColumn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        numberColumn.setPadding(0, BibleUi.dp(activity, 4), 0, 0);
        TextView number = BibleUi.text(activity,
                Integer.toString(verse.getRef().getVerse()), 14,
                0xFF7052FF);
        Integer verseNumberColor = importedReaderStyle == null ? null :
                importedReaderStyle.verseNumberColor(BibleUi.dark(activity));
        if (verseNumberColor != null) number.setTextColor(verseNumberColor);
        number.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        number.setTypeface(BibleUi.sans(activity, 500));
        // A circled verse centers its number on a circle background with a 24dp minimum height.
        if (circle != null) {
            number.setGravity(Gravity.CENTER);
            number.setMinHeight(BibleUi.dp(activity, 24));
            number.setBackground(annotationCircle(circle));
            number.setContentDescription(AppText.get(R.string.ui_verset_encercle_fb5752d));
        }
        numberColumn.addView(number,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isBookmarked && dots.isEmpty()) {
            numberColumn.addView(new BibleIconView(activity,
                            "bookmark", BibleUi.textColor(activity, 0xFF70758D)),
                    new LinearLayout.LayoutParams(
                            BibleUi.dp(activity, 12),
                            BibleUi.dp(activity, 12)));
        }
        row.addView(numberColumn,
                new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 26),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty verse shows a localized placeholder instead of blank text.
        TextView body = ContinuousVerseLayout.text(activity,
                text.isEmpty() ? AppText.get(R.string.ui_verset_vide_787c439) : text,
                fontSize, 0xFF111111,
                services.appearance().isContinuousVerses());
        Integer verseTextColor = importedReaderStyle == null ? null :
                importedReaderStyle.verseTextColor(BibleUi.dark(activity));
        if (verseTextColor != null) body.setTextColor(verseTextColor);
        body.setGravity(Gravity.TOP);
        body.setPadding(BibleUi.dp(activity, 7), BibleUi.dp(activity, 3),
                BibleUi.dp(activity, 7), BibleUi.dp(activity, 3));
        body.setLineSpacing(BibleUi.dp(activity, 3), 1);
        body.setTypeface(readerTypeface(serif, 400));
        body.setMinHeight(BibleUi.dp(activity, 40));
        CharSequence displayText = text;
        ArrayList strongOccurrences = new ArrayList<>();
        ArrayList<Integer> displayToRaw = new ArrayList<>();
        // When Strong display is on and the verse has Strong numbers, textWithStrongBadges builds
        // the badged text and fills both lists. Otherwise displayToRaw is the identity shifted by
        // displayStart: with displayStart 1 and three visible characters it holds [1, 2, 3].
        if (services.appearance().isStrongDisplayEnabled()
                && !markup.getStrongNumbers().isEmpty()) {
            displayText = textWithStrongBadges(markup, fontSize, strongOccurrences,
                    displayStart, displayEnd, displayToRaw, verse.getRef(), moduleId);
        } else {
            for (int rawIndex = displayStart; rawIndex < displayEnd; rawIndex++) {
                displayToRaw.add(rawIndex);
            }
        }
        // The mapping is copied into a primitive array before it is handed to the selection
        // gesture.
        int[] displayToRawCopy = new int[displayToRaw.size()];
        for (int i = 0; i < displayToRaw.size(); i++) {
            displayToRawCopy[i] = displayToRaw.get(i);
        }
        // SPANNABLE lets the imported word marks and selection code add spans to this text
        // afterwards.
        body.setText(displayText, TextView.BufferType.SPANNABLE);
        attachTextSelectionGesture(body, strongOccurrences, raw, displayToRawCopy,
                verse.getRef(), verse.getRef(),
                () -> chooseVerse(verse.getRef(), true),
                this::activatePrimaryReaderHeader);
        // Word marks are located in the trimmed text, not in displayText with its Strong badges.
        applyImportedWordMarks(body, text, wordStyles, verse.getRef());
        if (highlight != null) {
            int color = annotationFillColor(highlight);
            body.setBackground(BibleUi.rounded(activity, color, 12));
        }
        // The underline is drawn as a foreground. An existing foreground is kept in a
        // LayerDrawable with the overlay at index 0, so the overlay is drawn first and the earlier
        // foreground on top of it.
        if (underline != null) {
            Drawable previous = body.getForeground();
            VerseUnderlineDrawable overlay = new VerseUnderlineDrawable(
                    activity, annotationColor(underline),
                    annotationThickness(underline), annotationPattern(underline), body);
            body.setForeground(previous == null ? overlay
                    : new LayerDrawable(
                    new Drawable[]{overlay, previous}));
        }
        row.addView(body,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View dotView = buildThemeDotsView(dots);
        if (dotView != null) {
            LinearLayout.LayoutParams dotsParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            dotsParams.topMargin = BibleUi.dp(activity, 7);
            dotsParams.leftMargin = BibleUi.dp(activity, 2);
            row.addView(dotView, dotsParams);
        }
        body.setTag(verse.getRef());
        body.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        numberColumn.setClickable(true);
        // The touch listener returns false, so it only activates the header on ACTION_DOWN and the
        // click and long-click listeners still fire.
        numberColumn.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activatePrimaryReaderHeader();
            }
            return false;
        });
        numberColumn.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        // A long press on the number or the row starts a range selection (true), while a plain tap
        // selects the single verse (false).
        numberColumn.setOnLongClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), true);
            return true;
        });
        attachVerseHandleGesture(numberColumn, verse.getRef());
        row.setContentDescription(formatReference(verse.getRef())
                + (isBookmarked ? AppText.get(R.string.ui_dans_une_collection_b9105fa) : "")
                + " " + text);
        row.setTag(verse.getRef());
        row.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activatePrimaryReaderHeader();
            }
            return false;
        });
        row.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        row.setOnLongClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), true);
            return true;
        });
        content.addView(row);
        // Registration uses the untrimmed raw text, which matches the raw indices in displayToRaw.
        registerSelectionRow(readerScroll, verse.getRef(), row, body, raw);
        attachVerseHandleGesture(row, verse.getRef());
        verseTextViews.put(verse.getRef(), body);
        verseRows.put(verse.getRef(), row);
        verseParents.put(verse.getRef(), content);
    }

    /**
     * An 18dp oval in the theme color, with a stroke chosen by dark mode, inside a tappable frame.
     * Tapping any dot opens the list of all of the verse's themes, not just this one.
     */
    private View themeDot(ThemeDot dot, List<ThemeDot> all) {
        FrameLayout dotFrame = new FrameLayout(activity);
        dotFrame.setContentDescription(AppText.get(R.string.ui_afficher_les_themes_contenant_ce_verset_d30b466));
        TextView colorDot = new TextView(activity);
        GradientDrawable colorShape = new GradientDrawable();
        colorShape.setShape(GradientDrawable.OVAL);
        colorShape.setColor(dot.color);
        colorShape.setStroke(BibleUi.dp(activity, 1),
                BibleUi.dark(activity) ? 0x66787888 : 0x66FFFFFF);
        colorDot.setBackground(colorShape);
        colorDot.setElevation(BibleUi.dp(activity, 2));
        dotFrame.addView(colorDot, new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 18), BibleUi.dp(activity, 18),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        dotFrame.setOnClickListener(view -> showVerseThemes(all));
        BibleUi.pressAnimation(dotFrame);
        return dotFrame;
    }

    private void showVerseThemes(List<ThemeDot> all) {
        // The return state is captured before the sheet opens, so the carnet can later bring the
        // reader back to this position.
        Bundle returnState = activity.captureThemeReaderReturn();
        String[] labels = new String[all.size()];
        String[] subtitles = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ThemeDot item = all.get(i);
            labels[i] = ThemeNamePresentation.theme(item.name);
            // A theme without a note subtitle offers to open it in the carnet; otherwise the note
            // prefix is followed by the subtitle.
            subtitles[i] = item.subtitle.trim().isEmpty()
                    ? AppText.get(R.string.ui_ouvrir_ce_theme_dans_carnet_3bec44f)
                    : AppText.get(R.string.ui_note_0f5a968) + item.subtitle;
        }
        BibleChoiceSheet.showWithSubtitles(activity, AppText.get(R.string.ui_themes_de_ce_verset_ad0ba96),
                labels, subtitles, -1,
                which -> {
                    // A choice made after the screen was replaced is ignored.
                    if (activity.isCurrent(generation)) {
                        activity.openCarnetTheme(all.get(which).id, returnState);
                    }
                });
    }

    /**
     * Builds the dots for one verse from its annotations; the result is null when the verse has no
     * themes.
     */
    View themeDotsViewFor(VerseRef ref) {
        return buildThemeDotsView(themeDotsFor(ref, annotationsFor(ref)));
    }

    private View buildThemeDotsView(List<ThemeDot> themes) {
        // Null means nothing to add, so callers such as addVerse must check before adding it to a
        // row.
        if (themes == null || themes.isEmpty()) return null;
        LinearLayout dots = BibleUi.row(activity);
        // The tag lets the dots container be found by tag.
        dots.setTag("bible_theme_dots");
        dots.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // At most three dots are shown; the rest are summarized by a "+N" label.
        int visible = Math.min(3, themes.size());
        for (int i = 0; i < visible; i++) {
            dots.addView(themeDot(themes.get(i), themes),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 27),
                            BibleUi.dp(activity, 34)));
        }
        // With five themes, three dots are drawn and the label reads "+2"; tapping it opens the
        // same full list as a dot.
        if (themes.size() > visible) {
            TextView more = BibleUi.text(activity,
                    "+" + (themes.size() - visible), 10,
                    0xFF493BD5);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription(AppText.get(R.string.ui_autres_themes_de_ce_verset_1a813b2));
            // The 48dp minimum size keeps the small "+N" label large enough to tap.
            more.setMinWidth(BibleUi.dp(activity, 48));
            more.setMinHeight(BibleUi.dp(activity, 48));
            more.setOnClickListener(view -> showVerseThemes(themes));
            dots.addView(more, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return dots;
    }

}
