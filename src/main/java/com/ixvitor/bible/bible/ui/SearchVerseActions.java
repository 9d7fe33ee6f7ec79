/*
 * Manages multi-select over search result cards: card registers each hit and returns a clickable
 * view, and the selection toolbar acts on the selected hits. A tap opens the hit normally, or
 * toggles it while selecting; a long press enters selection mode and toggles. entries, selected
 * and cards share the same id key. update refreshes the toolbar and repaints every card, and
 * follows every change to selecting or selected. Selected hits are always reported in card
 * insertion order, not in the order they were picked.
 */
package com.ixvitor.bible.bible.ui;

import static com.ixvitor.bible.i18n.AppText.get;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.VerseRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SearchVerseActions {
    private final BibleActivity activity;
    private final LinearLayout controls;
    /**
     * This toolbar is visible only in selection mode, while start is visible only outside it.
     */
    private final LinearLayout active;
    private final TextView count;
    private final TextView start;
    /**
     * When true, taps toggle selection instead of opening a result.
     */
    private boolean selecting;
    /**
     * Insertion order is kept, so selection() lists hits in the order their cards were built.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Holds the ids of picked entries; toggle and select-all only add ids taken from cards or
     * entries.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final Map<String, View> cards = new HashMap<>();
    /**
     * These buttons are disabled and dimmed while the selection is empty.
     */
    private final List<View> needsSelection = new ArrayList<>();

    SearchVerseActions(BibleActivity activity) {
        this.activity = activity;
        controls = BibleUi.column(activity);
        start = BibleUi.quietButton(activity, get(R.string.ui_selectionner_ab31a36), () -> setSelecting(true));
        controls.addView(start);
        active = BibleUi.column(activity);
        count = BibleUi.text(activity, "", 13, 0xff70758d);
        active.addView(count);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = BibleUi.row(activity);
        scroller.addView(row);
        active.addView(scroller);
        controls.addView(active);
        action(row, get(R.string.ui_partager_cbcb7f0), this::share, true);
        action(row, get(R.string.ui_ouvrir_42c0774), () -> activity.openBibleSearchResults(hits(), titles()), true);
        action(row, get(R.string.ui_notes_7044004), () -> activity.showSearchSelectionNote(hits(), noteLinks()), true);
        // Select-all copies every current entry id, so it covers only the cards built so far.
        action(row, get(R.string.ui_tout_selectionner_affiches_7db9070), () -> {
            selected.clear(); selected.addAll(entries.keySet()); update();
        }, false);
        action(row, get(R.string.ui_copier_cdd28e1), this::copy, true);
        action(row, get(R.string.ui_fermer_5ab4ec6), () -> setSelecting(false), false);
        update();
    }

    View controls() {
        return controls;
    }

    private void action(LinearLayout row, String label, Runnable callback, boolean requiresSelection) {
        View button = BibleUi.quietButton(activity, label, () -> {
            // Besides the disabled state set in updateControls, the click itself is ignored while
            // nothing is selected.
            if (requiresSelection && selected.isEmpty()) return;
            callback.run();
        });
        if (button instanceof TextView) {
            ((TextView) button).setTextSize(13);
            ((TextView) button).setMinWidth(BibleUi.dp(activity, 48));
        }
        button.setMinimumWidth(BibleUi.dp(activity, 48));
        button.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 10), 0);
        row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, BibleUi.dp(activity, 48)));
        if (requiresSelection) needsSelection.add(button);
    }

    /**
     * Entries are keyed by module id and range; a second card with the same id replaces the
     * earlier entry and card in the maps.
     */
    View card(BibleSearchHit hit, String reference, String version, CharSequence preview) {
        Entry entry = new Entry(hit, reference, version, preview);
        String key = entry.id();
        entries.put(key, entry);
        LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
        card.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 12), BibleUi.dp(activity, 14), BibleUi.dp(activity, 12));
        SpannableStringBuilder text = new SpannableStringBuilder(reference + " (" + version + ")");
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append('\n').append(preview);
        TextView body = BibleUi.text(activity, "", 15, 0xff111111);
        body.setText(text);
        body.setLineSpacing(BibleUi.dp(activity, 3), 1f);
        card.addView(body);
        card.setOnClickListener(view -> {
            // After clear the key is gone, so stale cards ignore taps and long presses.
            if (!entries.containsKey(key)) return;
            if (selecting) toggle(key); else activity.openBibleSearchResult(hit);
        });
        card.setOnLongClickListener(view -> {
            if (!entries.containsKey(key)) return false;
            // A long press turns selection mode on if it was off, then toggles; returning true
            // consumes the event so no click follows.
            selecting = true; toggle(key); return true;
        });
        card.setFocusable(true);
        cards.put(key, card);
        paint(key);
        updateControls();
        return card;
    }

    private void toggle(String key) {
        // remove returns false when the id is absent, so one call both deselects and selects.
        if (!selected.remove(key)) selected.add(key);
        update();
    }

    private void setSelecting(boolean value) {
        // Leaving selection mode drops the whole selection.
        selecting = value; if (!value) selected.clear(); update();
    }

    boolean handleBack() {
        // Back is consumed only to leave selection mode.
        if (!selecting) return false; setSelecting(false); return true;
    }

    void clear() {
        selecting = false; selected.clear();
        // Cards are repainted as unselected before they leave the maps, so views still on screen
        // lose their highlight.
        for (String key : cards.keySet()) paint(key);
        entries.clear(); cards.clear(); update();
    }

    private void paint(String key) {
        View card = cards.get(key);
        if (card == null) return;
        boolean checked = selected.contains(key);
        card.setSelected(checked);
        // Selected cards get a different fill plus a 2 dp stroke in the accent color.
        GradientDrawable background = BibleUi.rounded(activity, checked ? 0xffe4ddff : 0xfffdfdff, 22);
        if (checked) background.setStroke(BibleUi.dp(activity, 2), BibleUi.accent(activity));
        card.setBackground(background);
        Entry entry = entries.get(key);
        // The accessibility description is the card's plain text followed by either the selected
        // hint or the long-press hint.
        if (entry != null) card.setContentDescription(entry.plain() + (checked ? get(R.string.ui_selectionne_b96d1d0) : get(R.string.ui_appui_long_pour_selectionner_9f4427d)));
    }

    private void update() {
        updateControls();
        for (String key : cards.keySet()) paint(key);
    }

    private void updateControls() {
        // Start is disabled and dimmed to 45% alpha when no cards exist.
        start.setEnabled(!entries.isEmpty()); start.setAlpha(entries.isEmpty() ? .45f : 1f);
        start.setVisibility(selecting ? View.GONE : View.VISIBLE); active.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The plural "s" is added whenever the count is not 1, so 0 and 2 read as plural and 1 as
        // singular.
        count.setText(selected.size() + get(R.string.ui_passage_697a0bf) + (selected.size() == 1 ? "" : "s") + get(R.string.ui_selectionne_6435176) + (selected.size() == 1 ? "" : "s"));
        for (View button : needsSelection) { button.setEnabled(!selected.isEmpty()); button.setAlpha(selected.isEmpty() ? .45f : 1f); }
    }

    private List<Entry> selection() {
        List<Entry> list = new ArrayList<>();
        // Iterates over entries rather than selected, to keep display order.
        for (Map.Entry<String, Entry> item : entries.entrySet()) if (selected.contains(item.getKey())) list.add(item.getValue());
        return list;
    }

    private List<BibleSearchHit> hits() {
        List<BibleSearchHit> list = new ArrayList<>(); for (Entry entry : selection()) list.add(entry.hit); return list;
    }

    private List<String> titles() {
        // Each title reads "version · reference".
        List<String> list = new ArrayList<>(); for (Entry entry : selection()) list.add(entry.version + " · " + entry.reference); return list;
    }

    String shareText() {
        StringBuilder value = new StringBuilder();
        for (Entry entry : selection()) {
            // Passages are separated by one blank line.
            if (value.length() > 0) value.append("\n\n");
            value.append(entry.plain());
        }
        return value.toString();
    }

    private void share() {
        PlainTextShare.share(activity, get(R.string.ui_partager_les_passages_f8d82d5), shareText());
    }

    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The confirmation is shown even when no clipboard service is available.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(get(R.string.ui_passages_bibliques_e872b9d), shareText()));
        activity.feedback(get(R.string.ui_passages_copies_87b3b69));
    }

    /**
     * Builds one JSON object per selected hit with the module id, numbering name, start and end
     * book/chapter/verse, and a display label. A JSONException is rethrown unchecked.
     */
    private JSONArray noteLinks() {
        JSONArray result = new JSONArray();
        try {
            for (Entry entry : selection()) {
                VerseRef start = entry.hit.getRange().getStart(), end = entry.hit.getRange().getEnd();
                result.put(new JSONObject().put("moduleId", entry.hit.getPrimaryModuleId()).put("numbering", start.getNumbering().name())
                        .put("book", start.getBookNumber()).put("chapter", start.getChapter()).put("verse", start.getVerse())
                        .put("endBook", end.getBookNumber()).put("endChapter", end.getChapter()).put("endVerse", end.getVerse())
                        .put("label", entry.reference + " (" + entry.version + ")"));
            }
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
        return result;
    }

    /**
     * An immutable snapshot of a card's hit and display strings: id gives the map key, and plain
     * gives the text for sharing, copying and accessibility.
     */
    static final class Entry {
        final BibleSearchHit hit;
        final String reference;
        final String version;
        final CharSequence text;

        Entry(BibleSearchHit hit, String reference, String version, CharSequence text) {
            this.hit = hit; this.reference = reference; this.version = version; this.text = text;
        }

        String id() {
            // Built from the string forms of the range ends, so two hits with the same module and
            // range share one id.
            return hit.getPrimaryModuleId() + "|" + hit.getRange().getStart() + "|" + hit.getRange().getEnd();
        }

        String plain() {
            return reference + " (" + version + ")\n" + text;
        }
    }
}
