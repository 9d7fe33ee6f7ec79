/*
 * Holds the notes screen's loaded data and the small types it arranges that data with: notes,
 * verse annotations, bookmark categories, personal cross-references and imported JSON items, each
 * with maps from a string key to a display string. ThemeCard gathers the notes and the local and
 * imported bookmarks of one theme, and ThemeGroup sums several cards under one cleaned-up group
 * label. ThemeColorPicker keeps the chosen color and repaints its swatches after every click.
 * Entries carries the same set of collections as the screen's own fields, and
 * ReferenceTimelineMarker draws one step of a vertical timeline.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class NotesScreen {

    /**
     * Puts a note, an imported JSON record and an updatedAt value into one list entry, with the
     * timestamp held apart from both.
     */
    private static final class NoteListItem {
        final Note note;
        final JSONObject imported;
        final long updatedAt;

        NoteListItem(Note note, JSONObject imported, long updatedAt) {
            this.note = note;
            this.imported = imported;
            this.updatedAt = updatedAt;
        }
    }

    private static final class HighlightListItem {
        final VerseAnnotation annotation;
        final JSONObject imported;
        final long updatedAt;

        HighlightListItem(VerseAnnotation annotation, JSONObject imported, long updatedAt) {
            this.annotation = annotation;
            this.imported = imported;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Keeps the references it is given in final fields; note that the constructor takes
     * personalCrossReferences fourth, before the maps, which is not the order the fields are
     * declared in.
     */
    private static final class Entries {
        final List<Note> notes;
        final List<VerseAnnotation> annotations;
        final List<BookmarkCategory> categories;
        final Map<String, String> noteReferences;
        final List<PersonalCrossReference> personalCrossReferences;
        final Map<String, String> annotationReferences;
        final Map<String, String> categoryNames;
        final Map<String, String> personalReferenceLabels;
        final List<JSONObject> importedItems;
        final Map<Integer, String> bookNames;
        final List<ModuleDescriptor> modules;

        Entries(List<Note> notes, List<VerseAnnotation> annotations,
                List<BookmarkCategory> categories,
                List<PersonalCrossReference> personalCrossReferences,
                Map<String, String> noteReferences,
                Map<String, String> annotationReferences,
                Map<String, String> categoryNames,
                Map<String, String> personalReferenceLabels,
                List<JSONObject> importedItems,
                Map<Integer, String> bookNames,
                List<ModuleDescriptor> modules) {
            this.notes = notes;
            this.annotations = annotations;
            this.categories = categories;
            this.noteReferences = noteReferences;
            this.personalCrossReferences = personalCrossReferences;
            this.annotationReferences = annotationReferences;
            this.categoryNames = categoryNames;
            this.personalReferenceLabels = personalReferenceLabels;
            this.importedItems = importedItems;
            this.bookNames = bookNames;
            this.modules = modules;
        }
    }

    /**
     * Pairs a note with draft text held beside it.
     */
    private static final class EditorData {
        final Note note;
        final String draft;

        EditorData(Note note, String draft) {
            this.note = note;
            this.draft = draft;
        }
    }

    /**
     * One color filter choice: the color value, its label and how many entries it covers.
     */
    private static final class ColorFilter {
        final String color;
        final String label;
        final int count;

        ColorFilter(String color, String label, int count) {
            this.color = color;
            this.label = label;
            this.count = count;
        }
    }

    private final class ThemeGroup {
        final String label;
        final List<ThemeCard> themes = new ArrayList<>();

        /**
         * The list must not be empty, because the label comes from the first card's group. Runs of
         * whitespace collapse to one space, so "  Psalms   of  praise " becomes "Psalms of
         * praise". A blank group falls back to the localized no-group text.
         */
        ThemeGroup(List<ThemeCard> themes) {
            this.themes.addAll(themes);
            String normalized = themes.get(0).group.trim().replaceAll("\\s+", " ");
            this.label = normalized.isEmpty() ? AppText.get(R.string.ui_sans_groupe_317b40f) : normalized;
        }

        /**
         * Adds up each card's count(), so every bookmark and every note is counted once per card.
         */
        int count() {
            int total = 0;
            for (ThemeCard theme : themes) total += theme.count();
            return total;
        }

        /**
         * For example, cards with 3 and 2 verses and with 1 and 0 notes give 5 passages and 1
         * note, each put through its plural resource and joined by a middle dot.
         */
        String summary() {
            int verses = 0;
            int notesCount = 0;
            for (ThemeCard theme : themes) {
                verses += theme.verseCount();
                notesCount += theme.notes.size();
            }
            return AppText.quantity(R.plurals.note_theme_passages, verses)
                    + " \u00b7 "
                    + AppText.quantity(R.plurals.note_theme_notes, notesCount);
        }
    }

    /**
     * Swatch i stands for VerseCollectionPicker.colorValues()[i]. If selected matches none of
     * those values, no swatch gets highlighted.
     */
    private final class ThemeColorPicker {
        private final ArrayList<TextView> swatches =
                new ArrayList<TextView>();
        private String selected;

        ThemeColorPicker(String selected) {
            this.selected = selected;
        }

        String selectedColor() {
            return selected;
        }

        /**
         * Makes one 44dp swatch per palette color in colorValues() order, which keeps the swatches
         * list in step with the array that refresh indexes.
         */
        LinearLayout createView() {
            LinearLayout column = BibleUi.column(activity);
            column.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_couleur_du_theme_55b6868)));
            WordFlowLayout palette =
                    new WordFlowLayout(activity);
            palette.setTag("theme-color-palette");
            for (final String color : VerseCollectionPicker.colorValues()) {
                TextView swatch = BibleUi.text(activity, "", 12,
                        0xFF111111);
                swatch.setContentDescription(AppText.get(R.string.ui_couleur_ade3323) + color);
                swatch.setWidth(BibleUi.dp(activity, 44));
                swatch.setHeight(BibleUi.dp(activity, 44));
                palette.addView(swatch);
                swatches.add(swatch);
                // Each listener captures its own color, stores it as the selection and repaints
                // all swatches, so the highlight moves from the old swatch to the new one.
                swatch.setOnClickListener(v -> {
                    selected = color;
                    refresh();
                });
            }
            column.addView(palette, new LinearLayout.LayoutParams(-1, -2));
            refresh();
            return column;
        }

        /**
         * Makes a new oval for every swatch on each call. The swatch whose color equals selected,
         * ignoring case, gets a 3dp accent stroke. All others get a 1dp stroke, darker in dark
         * mode and lighter otherwise.
         */
        private void refresh() {
            for (int i = 0; i < swatches.size(); i++) {
                String color = VerseCollectionPicker.colorValues()[i];
                GradientDrawable fill =
                        new GradientDrawable();
                fill.setShape(GradientDrawable.OVAL);
                // 0xFFE4DDFF is passed as the default here, the same color ThemeCard uses when
                // none is given.
                fill.setColor(parseColor(color,
                        0xFFE4DDFF));
                fill.setStroke(
                        BibleUi.dp(activity,
                                i < VerseCollectionPicker.colorValues().length
                                        && color.equalsIgnoreCase(selected)
                                                ? 3 : 1),
                        color.equalsIgnoreCase(selected)
                                ? BibleUi.accent(activity)
                                : BibleUi.dark(activity)
                                        ? 0xFF565866 : 0xFFDFE2EB);
                swatches.get(i).setBackground(fill);
            }
        }
    }

    /**
     * id and name are stored as given and can be null. The other text fields get defaults, and
     * colorLabel is worked out once from the resolved color.
     */
    private final class ThemeCard {
        final String id;
        final String name;
        final String color;
        final String colorLabel;
        final String group;
        final String source;
        final String style;
        final String icon;
        final List<Note> notes = new ArrayList<>();
        final List<VerseAnnotation> localBookmarks = new ArrayList<>();
        final List<JSONObject> importedBookmarks = new ArrayList<>();
        final JSONObject sourceSet;
        final JSONObject sourceCategory;
        final int categoryIndex;


        ThemeCard(String id, String name, String color, String group,
                  String source, String style, String icon,
                  JSONObject sourceSet, JSONObject sourceCategory,
                  int categoryIndex) {
            this.id = id;
            this.name = name;
            // A null color becomes #E4DDFF before colorName runs, so the label always describes a
            // real value.
            this.color = color == null ? "#E4DDFF" : color;
            this.colorLabel = colorName(this.color);
            this.group = group == null ? "" : group;
            this.source = source == null ? "" : source;
            this.style = style == null ? "TINTED" : style;
            this.icon = icon == null ? "LEAF" : icon;
            this.sourceSet = sourceSet;
            this.sourceCategory = sourceCategory;
            this.categoryIndex = categoryIndex;
        }

        /**
         * Short form for cards without an explicit look, filling in the TINTED style and LEAF
         * icon.
         */
        ThemeCard(String id, String name, String color, String group,
                  String source, JSONObject sourceSet, JSONObject sourceCategory,
                  int categoryIndex) {
            this(id, name, color, group, source, "TINTED", "LEAF", sourceSet, sourceCategory,
                    categoryIndex);
        }

        /**
         * Both source objects must be present. A card with only one of them counts as local.
         */
        boolean imported() {
            return sourceSet != null && sourceCategory != null;
        }

        /**
         * For example, 2 local and 1 imported bookmark give verseCount 3. With 4 notes, count()
         * gives 7.
         */
        int verseCount() {
            return localBookmarks.size() + importedBookmarks.size();
        }

        int count() {
            return verseCount() + notes.size();
        }
    }

    /**
     * One row marker: a vertical line through a dot. The first and last flags cut the line off
     * above or below the dot.
     */
    private static final class ReferenceTimelineMarker extends View {
        private final boolean first;
        private final boolean last;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ReferenceTimelineMarker(Context context, boolean first, boolean last) {
            super(context);
            this.first = first;
            this.last = last;
            setWillNotDraw(false);
            // The 82dp minimum height gives the line room above and below the centered dot.
            setMinimumHeight(BibleUi.dp(context, 82));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float d = getResources().getDisplayMetrics().density;
            float cx = getWidth() * .5f;
            float cy = getHeight() * .5f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * d);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFC5BAFF);
            if (!first) canvas.drawLine(cx, 0f, cx, cy, paint);
            if (!last) canvas.drawLine(cx, cy, cx, getHeight(), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF8067FF);
            canvas.drawCircle(cx, cy, 6f * d, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, 2.2f * d, paint);
        }
    }
    /**
     * Fields other than bookTitles start as null and are meant to be set after construction.
     * bookTitles maps an integer book key to its title.
     */
    private static final class StatisticsPageData {
        BibleUsageStore.ReadingInsights readingInsights;

        BibleUsageStore.Statistics statistics;
        BibleReadingMap.Data map;
        final Map<Integer, String> bookTitles =
                new HashMap<Integer, String>();
    }

    /**
     * The activity that the picker and the other views are built with.
     */
    private BibleActivity activity;
    private LinearLayout list;
    /**
     * Every collection starts out empty rather than null, so code that reads them before any data
     * has loaded sees no entries.
     */
    private List<Note> notes = new ArrayList<>();
    private List<VerseAnnotation> annotations =
            new ArrayList<>();
    private List<PersonalCrossReference>
            personalCrossReferences = new ArrayList<>();
    private List<BookmarkCategory> categories = new ArrayList<>();
    /**
     * Display strings keyed by string, for notes, annotations, categories and personal references,
     * which lets rows show a label without looking it up again.
     */
    private Map<String, String> noteReferences = new HashMap<>();
    private Map<String, String> annotationReferences =
            new HashMap<>();
    private Map<String, String> categoryNames = new HashMap<>();
    private Map<String, String> personalReferenceLabels =
            new HashMap<>();
    /**
     * Imported JSON records, kept apart from local notes and annotations.
     */
    private List<JSONObject> importedItems = new ArrayList<>();

}
