/*
 * Builds the study panel's result views inside the hosting activity and carries out its passage
 * actions. Atlas results open as a full-screen map dialog, atlas matches become tappable cards,
 * and status and empty messages go into the `results` column. On wide screens, cards share an
 * `AdaptiveCardGrid` until `finishAdaptiveRow` closes it. Static text helpers find word bounds,
 * build place-name candidates and normalize titles. Bookmarks are saved on the `services`
 * executor, either as local annotations or into an imported theme's JSON payload. All actions read
 * the shared `position`, `passageRange` and `activeModuleId`, so these must be set before
 * bookmarks or notes can be made.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudyPanel {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout results;
    /**
     * Grid that receives the next wide-screen card; null means the next call to appendAdaptiveCard
     * starts a new grid below whatever `results` already holds.
     */
    private AdaptiveCardGrid resultGridRow;
    private int resultGridColumn;
    /**
     * Verse that bookmarks are anchored to; when passageRange is null, a bookmark covers just this
     * one verse.
     */
    private VerseRef position;
    /**
     * Selected passage; it can span several verses, and createNote refuses to run while it is
     * null.
     */
    private VerseRange passageRange;
    private String activeModuleId;

    /**
     * Matches runs of letters, marks and digits that may be joined by a straight apostrophe, curly
     * apostrophe or hyphen, so "Beth-shan, Jericho" yields the two tokens "Beth-shan" and
     * "Jericho".
     */
    private static final Pattern PLACE_WORD = Pattern
            .compile("[\\p{L}\\p{M}\\p{N}]+(?:['’\\-][\\p{L}\\p{M}\\p{N}]+)*");

    /**
     * Shows an atlas result in a dialog, using a zoomable image when the result carries a bitmap
     * and an interactive place map otherwise. The title is the preview title or a generic label
     * when there are no places, then the selected place's name, then a count such as "3" plus the
     * "places" label, and finally the single place's name.
     */
    private void openMap(DesignedAtlasResult result) {
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        page.setBackground(BibleUi.pageBackground(activity));
        String title = result.places.isEmpty()
                ? (result.preview == null ? AppText.get(R.string.ui_carte_8bb6835) : result.preview.title)
                : result.selectedPlace != null ? result.selectedPlace.name
                : result.places.size() > 1 ? result.places.size() + AppText.get(R.string.ui_lieux_d65834d)
                : result.places.get(0).name;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        page.addView(BibleUi.pageHeader(
                activity, title, AppText.get(R.string.ui_fermer_la_carte_348225f), dialog::dismiss,
                null, null, null));
        View mapView;
        if (result.bitmap != null) {
            AtlasZoomImageView photo = new AtlasZoomImageView(activity);
            photo.setImageBitmap(result.bitmap);
            mapView = photo;
        } else {
            StudyGeographyView map = new StudyGeographyView(activity, result.places);
            map.setInteractive(true);
            map.selectPlace(result.selectedPlace);
            // The schematic journey is shown only for results that did not come from a typed query
            // and whose text and range the catalog recognizes as the John 4 journey.
            map.setSchematicJourney(result.query.isEmpty()
                    && StudyPlaceCatalog.describesJohnFourJourney(result.text, result.range));
            mapView = map;
        }
        // Only the place map gets the mapWithToday wrapper; a bitmap image is added as it is.
        if (mapView instanceof StudyGeographyView) {
            mapView = mapWithToday((StudyGeographyView) mapView);
        }
        // A height of 0 with weight 1 lets the map take all the vertical space left between the
        // header and the hint below it.
        page.addView(mapView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        page.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_pincez_pour_zoomer_glissez_pour_deplacer_la_carte_a3390de)));
        // The attribution credit is shown only when places are drawn.
        if (!result.places.isEmpty()) {
            TextView credit = BibleUi.text(activity,
                    StudyPlaceCatalog.attribution() + AppText.get(R.string.ui_fond_schematique_c787a1d), 10, 0xFF70758D);
            page.addView(credit);
        }
        dialog.setContentView(page);
        dialog.show();
        // The window is adjusted after show(); the transparent background lets the page's own
        // background show, and the match-parent layout makes the dialog fill the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Adds one atlas hit as a card with an icon, a title and a "module abbreviation · reference"
     * subtitle. Tapping the card opens the dictionary entry given by the module id and topic. The
     * card goes through appendAdaptiveCard, so on wide screens it joins the current grid.
     */
    private void addAtlasMatch(AtlasMatch match) {
        LinearLayout item = BibleUi.card(activity, 0xFFFDFDFF);
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout icon = BibleUi.column(activity);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(BibleUi.rounded(activity, 0xFFCCF3F2, 15));
        icon.addView(new BibleIconView(activity, "globe", BibleUi.textColor(activity, 0xFF11A5A6)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 42), BibleUi.dp(activity, 42));
        iconParams.rightMargin = BibleUi.dp(activity, 12);
        row.addView(icon, iconParams);
        LinearLayout texts = BibleUi.column(activity);
        TextView title = BibleUi.text(activity, match.title, 16, 0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 550));
        texts.addView(title);
        texts.addView(BibleUi.subtitle(activity,
                match.module.getAbbreviation() + " · " + match.referenceLabel));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF70758D)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        item.addView(row);
        item.setOnClickListener(ignored -> openDictionary(match.module.getId(), match.topic));
        BibleUi.pressAnimation(item);
        appendAdaptiveCard(results, item);
    }

    /**
     * Immutable holder for one atlas hit, as consumed by addAtlasMatch.
     */
    private static final class AtlasMatch {
        final ModuleDescriptor module;
        final String topic;
        final String title;
        final VerseRef source;
        final String referenceLabel;

        AtlasMatch(ModuleDescriptor module, String topic, String title,
                   VerseRef source, String referenceLabel) {
            this.module = module;
            this.topic = topic;
            this.title = title;
            this.source = source;
            this.referenceLabel = referenceLabel;
        }
    }


    /**
     * Opens the note page only when both a module and a passage are selected; otherwise it shows
     * feedback and changes nothing.
     */
    private void createNote() {
        if (activeModuleId == null || passageRange == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_ou_plusieurs_versets_dans_la_bible_35804b6));
            return;
        }
        openPage("note");
    }


    /**
     * Falls back to a bare "chapter:verse" label without the book, such as "3:16", when the
     * service cannot build a label for the active module.
     */
    private String safeReference(VerseRef reference) {
        try {
            return services.referenceLabel(activeModuleId, reference);
        } catch (IOException ignored) {
            return reference.getChapter() + ":" + reference.getVerse();
        }
    }

    /**
     * Returns the first value that is not null or blank, already trimmed, or "" when none
     * qualifies; for example (null, "  ", " Jericho ") gives "Jericho".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }


    // Returns the word ending at or before the offset; when none precedes it, the first word after it.
    private static int[] wordBounds(String text, int offset) {
        if (text == null || text.isEmpty()) {
            return new int[]{0, 0};
        }
        // Clamps the offset into the text. Example: in "in Cana." with offset 8, end steps back
        // over "." to 7 and start walks back to 3, giving [3, 7] = "Cana". With "  Cana" and
        // offset 0 the forward scan gives [2, 6]. Text with no word characters gives [length,
        // length].
        int end = Math.max(0, Math.min(offset, text.length()));
        while (end > 0 && !isWord(text.charAt(end - 1))) {
            end--;
        }
        if (end > 0) {
            int start = end;
            while (start > 0 && isWord(text.charAt(start - 1))) {
                start--;
            }
            return new int[]{start, end};
        }
        int start = Math.max(0, Math.min(offset, text.length()));
        while (start < text.length() && !isWord(text.charAt(start))) {
            start++;
        }
        int after = start;
        while (after < text.length() && isWord(text.charAt(after))) {
            after++;
        }
        return new int[]{start, after};
    }

    /**
     * A module counts as an atlas when any metadata key equals "type", ignoring case, and its
     * trimmed value equals "atlas", also ignoring case.
     */
    private static boolean isAtlas(ModuleDescriptor module) {
        for (Map.Entry<String, String> entry : module.getMetadata().entrySet()) {
            if ("type".equalsIgnoreCase(entry.getKey())
                    && "atlas".equalsIgnoreCase(entry.getValue().trim())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Collects every run of 1 to 5 consecutive words, joined by single spaces; a lone word is kept
     * only if it has at least 4 characters. Example: "Mount of Olives" gives "Mount", "Mount of",
     * "Mount of Olives", "of Olives" and "Olives", but not "of". Duplicates collapse in the set,
     * and word order between candidates is not kept.
     */
    private static Set<String> phraseCandidates(String text) {
        ArrayList<String> words = new ArrayList<>();
        Matcher matcher = PLACE_WORD.matcher(text == null ? "" : text);
        while (matcher.find()) {
            words.add(matcher.group());
        }
        HashSet<String> result = new HashSet<>();
        for (int start = 0; start < words.size(); start++) {
            StringBuilder candidate = new StringBuilder();
            for (int length = 1; length <= 5 && start + length <= words.size(); length++) {
                if (candidate.length() > 0) {
                    candidate.append(' ');
                }
                candidate.append(words.get(start + length - 1));
                String phrase = candidate.toString();
                if (length > 1 || phrase.length() >= 4) {
                    result.add(phrase);
                }
            }
        }
        return result;
    }

    /**
     * Removes accents by NFD decomposition and mark stripping, lowercases with the root locale,
     * and turns each run of non-letter, non-digit characters into one space. For example,
     * "Béth-Shéan!" becomes "beth shean", so spelling variants compare equal.
     */
    private static String normalizePlace(String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Strips control, format, private-use and unassigned characters as well as U+FFFD, then drops
     * a leading number prefix ending in a dot within the first six characters. For example, "#12.
     * Jericho" becomes "Jericho", while "Acts 2. x" is left as it is because its prefix is not
     * purely digits.
     */
    private static String cleanAtlasTitle(String raw) {
        String cleaned = raw == null ? "" : raw
                .replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "")
                .replace("\uFFFD", "")
                .trim();
        int dot = cleaned.indexOf('.');
        if (dot >= 0 && dot < 6 && cleaned.substring(0, dot).matches("#?\\d+")) {
            return cleaned.substring(dot + 1).trim();
        }
        return cleaned;
    }


    /**
     * Closes any open grid first so that the status card and its button span the full width below
     * earlier cards.
     */
    private void showEmpty(String message, String action, Runnable onAction) {
        finishAdaptiveRow(results);
        addStatusCard(message, 0xFFE4DDFF);
        results.addView(BibleUi.quietButton(activity, action, onAction));
    }

    private void addStatusCard(String text, int fillColor) {
        LinearLayout card = BibleUi.card(activity, fillColor);
        card.addView(BibleUi.subtitle(activity, text));
        results.addView(card);
    }

    private void addStatus(String text) {
        TextView status = BibleUi.subtitle(activity, text);
        status.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4),
                BibleUi.dp(activity, 4), BibleUi.dp(activity, 10));
        results.addView(status);
    }


    /**
     * Below 600 dp of usable width, cards simply stack in the column. Otherwise each card goes
     * into the current grid, which is created and added to the stack on first use and then reused
     * until finishAdaptiveRow clears it.
     */
    private void appendAdaptiveCard(LinearLayout stack, View card) {
        if (availableContentWidthDp() < 600) {
            stack.addView(card);
            return;
        }
        if (resultGridRow == null) {
            resultGridRow = new AdaptiveCardGrid(activity, 300, 3);
            stack.addView(resultGridRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        resultGridRow.addCard(card, 1);
    }

    /**
     * The argument is unused; clearing the grid reference is what forces the next adaptive card to
     * start a fresh grid.
     */
    private void finishAdaptiveRow(LinearLayout ignored) {
        resultGridRow = null;
        resultGridColumn = 0;
    }

    /**
     * Subtracts 32 dp from the activity's content width and never returns less than 1; for
     * example, 640 dp gives 608, which is wide enough for the grid.
     */
    private int availableContentWidthDp() {
        return Math.max(1, activity.contentWidthDp() - 32);
    }


    /**
     * Builds a single-line, centered, rounded label, padded 14 dp on each side, in the given
     * colors.
     */
    private TextView pill(String text, int fillColor, int textColor) {
        TextView view = BibleUi.text(activity, text, 13, textColor);
        view.setTypeface(BibleUi.sans(activity, 500));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        view.setBackground(BibleUi.rounded(activity, fillColor, 22));
        return view;
    }


    /**
     * For each Strong number, widens its clamped visible offset outward to the surrounding word
     * and colors that word, with separate colors for dark and light themes. Example: in "In the
     * beginning", offset 7 expands to [7, 16] = "beginning". An offset that touches no word
     * character gives an empty span and is skipped.
     */
    private SpannableString withStrongHighlight(VerseMarkup markup) {
        SpannableString text = new SpannableString(markup.getVisibleText());
        for (VerseMarkup.StrongNumber number : markup.getStrongNumbers()) {
            int start = Math.max(0, Math.min(number.getVisibleOffset(), text.length()));
            int end = start;
            while (start > 0 && isWord(text.charAt(start - 1))) {
                start--;
            }
            while (end < text.length() && isWord(text.charAt(end))) {
                end++;
            }
            if (end > start) {
                int fill = BibleUi.dark(activity) ? 0xFF20383B : 0xFFD9EFF0;
                int color = BibleUi.dark(activity) ? BibleUi.accentOnDark(activity) : 0xFF493BD5;
                text.setSpan(new BackgroundColorSpan(fill), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Counts letters, digits, non-spacing marks, both apostrophes and the hyphen as word
     * characters, so that "Beth-shan" and "l’Éternel" are treated as single words.
     */
    private static boolean isWord(char value) {
        int type = Character.getType(value);
        return Character.isLetterOrDigit(value) || type == Character.NON_SPACING_MARK
                || value == '\'' || value == '’' || value == '-';
    }

    /**
     * Unlike wordBounds, this does not skip punctuation: it returns only the word that touches the
     * offset on either side. For example, "la mer" at offset 2 gives "la", while an offset inside
     * " . " gives "".
     */
    private static String wordAt(String text, int offset) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        int position = Math.max(0, Math.min(offset, text.length()));
        int start = position;
        while (start > 0 && isWord(text.charAt(start - 1))) {
            start--;
        }
        int end = position;
        while (end < text.length() && isWord(text.charAt(end))) {
            end++;
        }
        return end > start ? text.substring(start, end).trim() : "";
    }


    /**
     * Labels the bookmark with the anchor verse and appends the range's end verse when the passage
     * spans more than one verse. It then lets the user pick a collection, and the picker calls
     * saveBookmarkToCollection.
     */
    private void saveBookmark() {
        if (position == null || activeModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_passage_dans_la_bible_041bc3e));
            return;
        }
        String label = safeReference(position);
        if (passageRange != null && !passageRange.getStart().equals(passageRange.getEnd())) {
            label += " – " + safeReference(passageRange.getEnd());
        }
        VerseCollectionPicker.showForAddition(activity, services, label,
                this::saveBookmarkToCollection);
    }

    /**
     * Checks the state again because the picker answers later. The range, anchor and module are
     * copied into finals before the background task runs. The task returns true when a bookmark is
     * created and false when an identical one already exists. The feedback shown is "added" for
     * true, "already in theme" for false with an empty comment, and "note saved" for false with a
     * comment. Any exception shows the failure message.
     */
    private void saveBookmarkToCollection(String categoryId, String comment) {
        if (position == null || activeModuleId == null) {
            return;
        }
        final VerseRange range = passageRange == null
                ? new VerseRange(position, position) : passageRange;
        final VerseRef anchor = position;
        final String moduleId = activeModuleId;
        services.execute(() -> {
            // Categories that are imported themes are written into their JSON payload instead of
            // the local annotations.
            if (MyBibleThemeIds.isImported(categoryId)) {
                return saveImportedThemeBookmark(categoryId, range, comment);
            }
            for (VerseAnnotation existing : services.personal().annotations(anchor, moduleId)) {
                // A duplicate is a bookmark in the same category, where null matches only null,
                // with the same start as the anchor and the same end as the range.
                if (existing.getType() == VerseAnnotation.Type.BOOKMARK
                        && (categoryId == null ? existing.getCategoryId() == null : categoryId.equals(existing.getCategoryId()))
                        && existing.getRange().getStart().equals(anchor)
                        && existing.getRange().getEnd().equals(range.getEnd())) {
                    // On a duplicate, a non-empty comment is appended to the existing note and
                    // saved against the existing revision; an empty comment leaves it untouched.
                    if (!empty(comment)) {
                        services.personal().saveAnnotation(new VerseAnnotation(
                                existing.getId(), existing.getRange(), existing.getModuleId(),
                                existing.getCategoryId(), existing.getColor(),
                                VerseCollectionPicker.appendNote(existing.getComment(), comment),
                                existing.getType(), existing.getStyleConfig(), existing.getRevision()),
                                existing.getRevision());
                    }
                    return false;
                }
            }
            // A new bookmark gets a random id and revision 0.
            services.personal().saveAnnotation(new VerseAnnotation(UUID.randomUUID().toString(), range,
                    moduleId, categoryId, null, comment, VerseAnnotation.Type.BOOKMARK, 0L), 0L);
            return true;
        }, created -> activity.feedback(created
                ? AppText.get(R.string.ui_passage_ajoute_au_theme_2aeaac6) : AppText.get(empty(comment)
                ? R.string.ui_ce_passage_est_deja_dans_ce_theme_3ede55b : R.string.ui_note_enregistree_dans_le_theme_531fe5a)),
                error -> activity.feedback(AppText.get(R.string.ui_le_passage_na_pas_pu_etre_ajoute_au_theme_13e27e8)));
    }


    /**
     * Finds the bookmark set whose id matches the parsed set id and requires it to be a visible
     * collection for the current catalog. It then finds the category whose key, computed from the
     * category object and its index, matches. An unparsable id or a hidden collection throws an
     * IOException. A missing categories array or an unmatched set or category ends in the "theme
     * no longer available" exception.
     */
    private boolean saveImportedThemeBookmark(String sourceId, VerseRange range, String comment)
            throws Exception {
        MyBibleThemeIds.Parsed parsed = MyBibleThemeIds.parse(sourceId);
        if (parsed == null) {
            throw new IOException(AppText.get(R.string.ui_theme_invalide_e1191ee));
        }
        for (JSONObject record : services.myBibleProfile().items("BOOKMARK_SET")) {
            if (!parsed.setId.equals(record.optString("id"))) {
                continue;
            }
            JSONObject collection = record.optJSONObject("payload");
            if (!ThemeCatalogPolicy.visibleCollection(collection, services.catalog().list())) {
                throw new IOException(AppText.get(R.string.ui_module_absent_d353adc));
            }
            JSONArray categories = collection.optJSONArray("categories");
            if (categories == null) {
                break;
            }
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.optJSONObject(c);
                if (category == null ||
                        !parsed.categoryKey.equals(MyBibleThemeIds.categoryKey(category, c))) {
                    continue;
                }
                // A category without a bookmarks array gets an empty one, so the new bookmark can
                // be added to the same collection object that is then written back.
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) {
                    bookmarks = new JSONArray();
                    category.put("bookmarks", bookmarks);
                }
                for (int b = 0; b < bookmarks.length(); b++) {
                    JSONObject bookmark = bookmarks.optJSONObject(b);
                    // Only the start book is compared, not the end book. Each field prefers the
                    // "…Number" key and falls back to the short key, and the numbering flag is
                    // accepted under either of its two names, so entries written in either style
                    // match.
                    if (bookmark != null
                            && bookmark.optInt("bookNumber") == range.getStart().getBookNumber()
                            && bookmark.optInt("startChapterNumber", bookmark.optInt("startChapter")) == range.getStart().getChapter()
                            && bookmark.optInt("startVerseNumber", bookmark.optInt("startVerse")) == range.getStart().getVerse()
                            && bookmark.optInt("endChapterNumber", bookmark.optInt("endChapter")) == range.getEnd().getChapter()
                            && bookmark.optInt("endVerseNumber", bookmark.optInt("endVerse")) == range.getEnd().getVerse()
                            && bookmark.optBoolean("russianNumbering", bookmark.optBoolean("isForRussianNumbering"))
                            == (range.getStart().getNumbering() == Numbering.RUSSIAN)) {
                        // An existing match only receives the comment, the whole collection
                        // payload is persisted, and the method returns false.
                        VerseCollectionPicker.appendImportedNote(bookmark, comment);
                        services.myBibleProfile().updatePayload(parsed.setId, collection);
                        return false;
                    }
                }
                // The new entry stores the comment under both "description" and "comment", with
                // creation and modification times in epoch milliseconds.
                JSONObject created = new JSONObject();
                long now = System.currentTimeMillis();
                created.put("id", UUID.randomUUID().toString())
                        .put("bookNumber", range.getStart().getBookNumber())
                        .put("startChapterNumber", range.getStart().getChapter())
                        .put("startVerseNumber", range.getStart().getVerse())
                        .put("endChapterNumber", range.getEnd().getChapter())
                        .put("endVerseNumber", range.getEnd().getVerse())
                        .put("isForRussianNumbering", range.getStart().getNumbering() == Numbering.RUSSIAN)
                        .put("dateCreated", now)
                        .put("dateModified", now)
                        .put("description", comment)
                        .put("comment", comment)
                        .put("category", category.optString("name"))
                        .put("setName", collection.optString("name"));
                bookmarks.put(created);
                // The set's bookmark count is kept in step with the array, counting from 0 when
                // the field is absent.
                collection.put("bookmarkCount", collection.optInt("bookmarkCount", 0) + 1);
                services.myBibleProfile().updatePayload(parsed.setId, collection);
                return true;
            }
        }
        throw new IOException(AppText.get(R.string.ui_ce_theme_nest_plus_disponible_64cd490));
    }

    /**
     * Copies "label — text (module name)" to the clipboard. The label is "start – end" for a range
     * of more than one verse, or the start alone for a single verse. If either label lookup
     * throws, a generic reference word is used instead.
     */
    private void copyPassage(VerseRange range, String text, String moduleId, String moduleName) {
        String label;
        try {
            label = services.referenceLabel(moduleId, range.getStart());
            if (!range.getStart().equals(range.getEnd())) {
                label += " – " + services.referenceLabel(moduleId, range.getEnd());
            }
        } catch (Exception ex) {
            label = AppText.get(R.string.ui_reference_f8130bb);
        }
        ClipboardManager manager = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Bible",
                label + " — " + text + " (" + moduleName + ")"));
        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
    }


}
