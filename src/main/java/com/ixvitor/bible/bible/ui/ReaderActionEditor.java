/*
 * Shows a bottom-sheet dialog for arranging reader actions across four zones held in a draft
 * ReaderActionLayout, with a live preview of the Bible bar and the verse-selection toolbar. Every
 * change edits only the draft. The check button persists it together with the icons-only flag, and
 * closing any other way discards it. An action moves either by drag and drop or by tapping a tile
 * and then tapping its target. Drag sources attach a Token, drop targets check it, and each
 * successful move calls render to rebuild both the preview and the zones. Dragging near the top or
 * bottom edge of the editor scroll starts a repeating auto-scroll, and the preview text is loaded
 * in the background unless a verse was passed in.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Feuille de personnalisation des zones d'actions du lecteur, avec aperçu en direct. */
final class ReaderActionEditor {
    /**
     * Local drag state. The owner lets attachDrop reject drags started by another editor instance,
     * and the id names the action being carried.
     */
    private static final class Token {
        final ReaderActionEditor owner;
        final String id;

        Token(
                ReaderActionEditor owner,
                String id
        ) {
            this.owner = owner;
            this.id = id;
        }
    }

    private final BibleActivity activity;
    private final Runnable onSaved;
    private final Runnable onReturn;
    private final Dialog dialog;
    /**
     * Working copy of the zone layout. move and chooseSelectionActions change it, and it is
     * written back only by the save button.
     */
    private final ReaderActionLayout draft;
    private final LinearLayout preview;
    private final LinearLayout groups;
    private final TextView hint;
    private final boolean sideBySide;
    /**
     * Computed once in the constructor and reused by every addZone call, so a rotation while the
     * dialog is open does not change the grid.
     */
    private final int columns;
    private final int tileWidth;
    private final int tileHeight;
    private final String selectionSummary;
    private final boolean previewWordSelected;
    private final boolean hasSelectedPreview;
    /**
     * Action id picked by a tap and waiting for a target, or null when nothing is picked. Starting
     * a drag clears it, and so does any successful move.
     */
    private String selected;
    /**
     * These three preview strings start with fixed resource text. The show arguments or the
     * loadPreview result replace them before the preview is redrawn.
     */
    private String reference = AppText.get(R.string.ui_jr_8_2_e02c841);
    private String version = "Bible";
    private String verse = AppText.get(R.string.ui_et_on_les_etendra_devant_le_soleil_devant_la_lune_et_devan_b675b6b);
    private boolean iconsOnly;
    /**
     * Set on each drag location event: -1 scrolls up, 1 scrolls down and 0 means the drag is
     * outside both edge bands.
     */
    private int scrollDirection;
    /**
     * Guards against posting autoScroll a second time while it is already looping.
     */
    private boolean scrolling;
    private ScrollView editorScroll;
    /**
     * Scrolls by 8dp in scrollDirection every 32 ms and re-posts itself. The loop ends once
     * stopScrolling clears the flag or the dialog is no longer showing.
     */
    private final Runnable autoScroll = new Runnable() { public void run() {
        if (!scrolling || !dialog.isShowing()) return;
        editorScroll.scrollBy(0, dp(8) * scrollDirection);
        editorScroll.postDelayed(this, 32);
    }};

    private ReaderActionEditor(BibleActivity activity, Runnable onSaved, Runnable onReturn, String selectionSummary, boolean previewWordSelected, String verse) {
        this.activity = activity;
        this.onSaved = onSaved;
        this.onReturn = onReturn;
        this.selectionSummary = selectionSummary;
        this.previewWordSelected = previewWordSelected;
        // Only a non-blank verse counts as a supplied preview. When it does, loadPreview returns
        // at once and this text stays in place.
        hasSelectedPreview = verse != null && !verse.trim().isEmpty();
        if (hasSelectedPreview) this.verse = verse;
        draft = new ReaderActionLayout(activity);
        iconsOnly = ReaderSelectionDisplay.iconsOnly(activity);
        dialog = new Dialog(activity);
        preview = BibleUi.column(activity);
        groups = BibleUi.column(activity);
        hint = BibleUi.text(activity, AppText.get(R.string.ui_glissez_les_carres_pour_organiser_vos_trois_zones_f983742), 12, 0xff70758d);
        int width = BibleUi.sheetWidth(activity, 560, 840);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The side-by-side layout is used only when the sheet is at least 560dp wide and the
        // screen is wider than it is tall.
        sideBySide = width >= dp(560) && metrics.widthPixels > metrics.heightPixels;
        // Side by side, the preview takes weight 1.35 out of 2.35. For example, a 840px sheet at
        // density 1 gives (840 - 32 - 12) / 2.35 ≈ 339px, after root padding and the split margin.
        // Stacked, the preview spans the full width minus padding.
        int previewWidth = sideBySide ? Math.round((width - dp(32) - dp(12)) / 2.35f) : width - dp(32);
        int availableWidth = previewWidth - dp(16);
        float fontScale = activity.getResources().getConfiguration().fontScale;
        float minTileWidth = Math.max(56f, 56f * fontScale);
        // The minimum tile width grows with the font scale, and there are never fewer than 3
        // columns. At density 1 and fontScale 1 with a 560px stacked sheet: previewWidth 528,
        // available 512, and 512 / 56 gives 9 columns.
        columns = Math.max(3, availableWidth / dp(minTileWidth));
        // Continuing that example, the integer division 512 / 9 gives 56, and subtracting 4 gives
        // 52px. A tile is never narrower than 44dp.
        tileWidth = Math.max(dp(44), availableWidth / columns - dp(4));
        // A fontScale of 1 gives max(60, 60) = 60dp. A fontScale of 1.3 gives 32 + 36.4 = 68.4dp,
        // which leaves room for two caption lines.
        tileHeight = dp(Math.max(60f, 32f + 28f * fontScale));
    }

    static void show(BibleActivity activity, Runnable onSaved, Runnable onReturn) {
        show(activity, onSaved, onReturn, null, false);
    }

    /**
     * Without a verse, reference or version, the preview keeps its defaults until loadPreview
     * fills them from the reader position.
     */
    static void show(BibleActivity activity, Runnable onSaved, Runnable onReturn, String selectionSummary, boolean previewWordSelected) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        show(activity, onSaved, onReturn, selectionSummary, previewWordSelected, null, null, null);
    }

    /**
     * Returns without opening anything if the activity is missing or shutting down. An empty
     * reference or version argument leaves the default in place.
     */
    static void show(BibleActivity activity, Runnable onSaved, Runnable onReturn, String selectionSummary, boolean previewWordSelected, String verse, String reference, String version) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        ReaderActionEditor editor = new ReaderActionEditor(activity, onSaved, onReturn, selectionSummary, previewWordSelected, verse);
        if (reference != null && !reference.isEmpty()) editor.reference = reference;
        if (version != null && !version.isEmpty()) editor.version = version;
        editor.show();
    }

    private int dp(float value) { return BibleUi.dp(activity, value); }

    /**
     * Builds the sheet (header, icons-only switch, hint, preview and zones), renders it, shows the
     * dialog, and only then sizes the window and starts the preview load. requestWindowFeature
     * must run before setContentView.
     */
    private void show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = BibleUi.column(activity);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 26));
        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_personnaliser_b9d7081), 20, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Cancel only dismisses the dialog, so the draft and any switch change are discarded. The
        // dismiss listener still runs onReturn.
        header.addView(BibleUi.iconButton(activity, "close", AppText.get(R.string.ui_annuler_la_disposition_23db94c), dialog::dismiss),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Persists the draft and the icons-only flag, then notifies onSaved. The dismiss that
        // follows also triggers onReturn, so after a save both callbacks run, in that order.
        View save = BibleUi.iconButton(activity, "check", AppText.get(R.string.ui_enregistrer_les_trois_zones_a8b1178), () -> {
            draft.save(activity);
            ReaderSelectionDisplay.save(activity, iconsOnly);
            if (onSaved != null) onSaved.run();
            dialog.dismiss();
        });
        save.setBackground(BibleUi.rounded(activity, 0xffccf3f2, 15));
        LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(dp(44), dp(44));
        saveLayout.leftMargin = dp(8);
        header.addView(save, saveLayout);
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));

        Switch iconsOnlySwitch = new Switch(activity);
        iconsOnlySwitch.setText(AppText.get(R.string.ui_icones_uniquement_78b04cd));
        iconsOnlySwitch.setTextSize(14);
        iconsOnlySwitch.setTextColor(BibleUi.textColor(activity, 0xff111111));
        iconsOnlySwitch.setTypeface(BibleUi.sans(activity, 500));
        iconsOnlySwitch.setMinHeight(dp(48));
        iconsOnlySwitch.setTag("selection-icons-only");
        iconsOnlySwitch.setChecked(iconsOnly);
        iconsOnlySwitch.setContentDescription(AppText.get(R.string.ui_actions_du_verset_icones_uniquement_7af172d));
        TextView addSelectionActions = BibleUi.button(activity, AppText.get(R.string.reader_selection_add_actions), this::chooseSelectionActions);
        addSelectionActions.setTag("selection-add-actions");
        addSelectionActions.setVisibility(iconsOnly ? View.VISIBLE : View.GONE);
        // The switch changes only the local flag and the preview. In icons-only mode the button
        // for choosing selection actions becomes visible.
        iconsOnlySwitch.setOnCheckedChangeListener((button, value) -> {
            iconsOnly = value;
            addSelectionActions.setVisibility(value ? View.VISIBLE : View.GONE);
            renderPreview();
        });
        root.addView(iconsOnlySwitch, new LinearLayout.LayoutParams(-1, -2));
        root.addView(addSelectionActions, new LinearLayout.LayoutParams(-1, -2));

        hint.setPadding(dp(2), dp(6), dp(2), dp(6));
        // A polite live region makes screen readers announce each hint change, such as a pick or a
        // move.
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout editable = BibleUi.column(activity);
        ScrollView movableScroll = new ScrollView(activity);
        // Auto-scroll during drags always drives this scroll, which holds the zones in both
        // layouts.
        editorScroll = movableScroll;
        movableScroll.setFillViewport(false);
        movableScroll.addView(editable, new FrameLayout.LayoutParams(-1, -2));
        // Side by side, the hint sits above a split. The preview gets its own scroll on the left,
        // and the zones sit in editorScroll on the right, so dragging only auto-scrolls the zones.
        if (sideBySide) {
            root.addView(hint);
            editable.addView(groups);
            LinearLayout split = BibleUi.row(activity);
            split.setGravity(Gravity.TOP);
            ScrollView previewScroll = new ScrollView(activity);
            previewScroll.setFillViewport(false);
            previewScroll.addView(preview, new FrameLayout.LayoutParams(-1, -2));
            split.addView(previewScroll, new LinearLayout.LayoutParams(0, -1, 1.35f));
            LinearLayout.LayoutParams moveParams = new LinearLayout.LayoutParams(0, -1, 1);
            moveParams.leftMargin = dp(12);
            split.addView(movableScroll, moveParams);
            root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            editable.addView(preview);
            editable.addView(hint);
            editable.addView(groups);
            root.addView(movableScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        render();
        dialog.setContentView(root);
        // Runs after save as well as after cancel. It stops any pending auto-scroll and calls
        // onReturn only while the activity is still alive.
        dialog.setOnDismissListener(ignored -> {
            stopScrolling();
            if (onReturn != null && !activity.isFinishing() && !activity.isDestroyed()) onReturn.run();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setNavigationBarColor(BibleUi.surface(activity));
        }
        dialog.show();
        // The window is sized after show. Its height is capped at the screen height minus 24dp,
        // and never more than 860dp.
        if (window != null) window.setLayout(BibleUi.sheetWidth(activity, 560, 840), Math.min(activity.getResources().getDisplayMetrics().heightPixels - dp(24), dp(860)));
        loadPreview();
    }

    /**
     * Looks up the verse at the reader position on a background task and returns [reference label,
     * module abbreviation, visible text]. The result is dropped if the dialog has already closed.
     * Failures are ignored and the defaults stay.
     */
    private void loadPreview() {
        if (hasSelectedPreview) return;
        VerseRef position = activity.readerPosition();
        String moduleId = activity.readerModuleId();
        if (position == null || moduleId == null) return;
        activity.services().execute(() -> {
            ModuleDescriptor module = activity.services().catalog().get(moduleId);
            String text = "";
            // Scans the reader's chapter for the verse matching the position. If none matches, the
            // text stays empty and the default verse is kept.
            for (Verse verse : activity.services().modules().chapter(moduleId, position.getBookNumber(), position.getChapter())) {
                if (verse.getRef().equals(position)) {
                    text = VerseTextParser.parse(verse.getRawText(), position.getBookNumber(), module.getMetadata()).getVisibleText();
                    break;
                }
            }
            return new String[]{activity.services().referenceLabel(moduleId, position), module.getAbbreviation(), text};
        }, result -> {
            if (!dialog.isShowing()) return;
            reference = result[0];
            version = result[1];
            // Only an empty text is skipped here. The reference and version are always replaced.
            if (!result[2].isEmpty()) verse = result[2];
            renderPreview();
        }, exception -> {});
    }

    /**
     * Offers every action in "verse" and "more", with the ones now in "verse" checked. On confirm,
     * a newly checked action is appended to "verse" and a newly unchecked one is appended to
     * "more". Example: verse [a, b] and more [c], with b unchecked and c checked, gives more [c,
     * b] and then verse [a, c].
     */
    private void chooseSelectionActions() {
        ArrayList<String> candidates = new ArrayList<>(draft.ids("verse"));
        candidates.addAll(draft.ids("more"));
        String[] labels = new String[candidates.size()];
        boolean[] selectedValues = new boolean[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            String id = candidates.get(i);
            labels[i] = ReaderToolbarShortcuts.find(id).title;
            selectedValues[i] = draft.ids("verse").contains(id);
        }
        BibleChoiceSheet.showMultiple(activity, AppText.get(R.string.reader_selection_add_actions), labels, selectedValues, values -> {
            if (!dialog.isShowing()) return;
            for (int i = 0; i < candidates.size(); i++) {
                String id = candidates.get(i);
                if (values[i] && !draft.ids("verse").contains(id)) {
                    draft.move(id, "verse", draft.ids("verse").size());
                } else if (!values[i] && draft.ids("verse").contains(id)) {
                    draft.move(id, "more", draft.ids("more").size());
                }
            }
            // Positions may have shifted, so any pending tap pick is dropped before the rebuild.
            selected = null;
            render();
        });
    }

    /**
     * Rebuilds everything from the draft. The four zone ids match the "editor-zone-" tags that
     * revealMoreZone looks up.
     */
    private void render() {
        renderPreview();
        groups.removeAllViews();
        addZone("bible", AppText.get(R.string.ui_barre_bible_7acb364));
        addZone("reading_more", AppText.get(R.string.ui_barre_bible_7acb364) + " · " + AppText.get(R.string.ui_dans_plus_10d79b6));
        addZone("verse", AppText.get(R.string.ui_verset_selectionne_cfe94e2));
        addZone("more", AppText.get(R.string.ui_verset_selectionne_cfe94e2) + " · " + AppText.get(R.string.ui_dans_plus_10d79b6));
    }

    /**
     * Recreates the whole preview on every call from the current reference, version, verse,
     * icons-only flag and draft. No preview view outlives a render.
     */
    private void renderPreview() {
        preview.removeAllViews();
        preview.setPadding(dp(12), dp(12), dp(12), dp(12));
        preview.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 18));
        TextView previewTitle = BibleUi.text(activity, AppText.get(R.string.ui_apercu_en_direct_da6d683), 14, 0xff111111);
        previewTitle.setTypeface(BibleUi.sans(activity, 600));
        previewTitle.setPadding(0, 0, 0, dp(8));
        preview.addView(previewTitle);
        LinearLayout bar = BibleUi.row(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(activity, reference, 13, 0xff111111);
        title.setMaxLines(1);
        title.setMaxWidth(dp(88));
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(8), 0, dp(8), 0);
        title.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 16));
        bar.addView(title, new LinearLayout.LayoutParams(-2, dp(44)));
        TextView moduleTitle = BibleUi.text(activity, version, 13, BibleUi.accent(activity));
        moduleTitle.setMaxWidth(dp(96));
        moduleTitle.setMaxLines(1);
        moduleTitle.setEllipsize(TextUtils.TruncateAt.END);
        moduleTitle.setGravity(Gravity.CENTER);
        moduleTitle.setPadding(dp(8), 0, dp(8), 0);
        moduleTitle.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 16));
        LinearLayout.LayoutParams versionLayout = new LinearLayout.LayoutParams(-2, dp(44));
        versionLayout.leftMargin = dp(4);
        bar.addView(moduleTitle, versionLayout);
        // Icons in the preview's Bible bar are drag sources and drop targets for the "bible" zone.
        bar.addView(previewActions("bible"), new LinearLayout.LayoutParams(-2, dp(48)));
        preview.addView(scrollableBiblePreview(bar));
        TextView selectedVerse = BibleUi.text(activity, verse, 16, 0xff111111);
        selectedVerse.setTypeface(BibleUi.serif(activity, 400));
        selectedVerse.setTag("editor-selected-verse-preview");
        selectedVerse.setMaxLines(2);
        selectedVerse.setEllipsize(TextUtils.TruncateAt.END);
        selectedVerse.setLineSpacing(dp(3), 1);
        selectedVerse.setPadding(dp(10), dp(8), dp(10), dp(8));
        selectedVerse.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 12));
        LinearLayout.LayoutParams selectedVerseLayout = new LinearLayout.LayoutParams(-1, -2);
        selectedVerseLayout.topMargin = dp(8);
        preview.addView(selectedVerse, selectedVerseLayout);
        TextView selectionHint = BibleUi.text(activity, AppText.get(R.string.ui_verset_selectionne_cfe94e2), 12, 0xff70758d);
        selectionHint.setPadding(0, dp(8), 0, dp(4));
        preview.addView(selectionHint);
        View editablePreview = previewSelectionToolbar();
        editablePreview.setTag("editor-selection-toolbar-preview");
        preview.addView(editablePreview, new LinearLayout.LayoutParams(-1, -2));
    }

    private View previewSelectionToolbar() {
        // Uses the given selection summary if there is one. Otherwise it joins the one-verse label
        // with the current reference.
        TextView count = ReaderSelectionToolbar.count(activity, selectionSummary != null ? selectionSummary : AppText.get(R.string.editor_one_selected_verse) + reference);
        FrameLayout close = BibleUi.iconButton(activity, "close", AppText.get(R.string.ui_annuler_la_selection_apercu_2c113e6), () -> {});
        LinearLayout actions = BibleUi.column(activity);
        // Fills the preview toolbar with the "verse" zone's actions. Their tap actions do nothing,
        // the overflow reveals the "more" zone, and the last callback wires each built item as a
        // drag source and as a drop target at its position.
        ReaderSelectionToolbar.populate(activity, actions, draft.ids("verse"), iconsOnly, previewWordSelected, 0,
                id -> {
                    ReaderToolbarShortcuts.Shortcut shortcut = ReaderToolbarShortcuts.find(id);
                    return new BibleActionSheet.Action(id, shortcut.icon, shortcut.title, "", shortcut.color, () -> {});
                },
                this::revealMoreZone,
                new HashSet<>(),
                (view, id, position) -> {
                    attachPreviewDrag(view, id);
                    attachDrop(view, "verse", position);
                });
        LinearLayout bar = ReaderSelectionToolbar.create(activity, count, actions, close, 0);
        // A drop on the bar itself, outside any item, appends the action to the end of "verse".
        attachDrop(bar, "verse", draft.ids("verse").size());
        return bar;
    }

    private void revealMoreZone() { revealMoreZone("more"); }
    /**
     * Scrolls the matching zone on screen by its tag. If no zone has that tag, nothing happens.
     */
    private void revealMoreZone(String zone) {
        View target = groups.findViewWithTag("editor-zone-" + zone);
        if (target != null) target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
    }

    /**
     * Preview icons start a drag only on a system long click, unlike zone tiles, which also start
     * on movement. A successful start gives haptic feedback.
     */
    private void attachPreviewDrag(View view, String id) {
        view.setOnLongClickListener(current -> {
            selected = null;
            boolean started = current.startDragAndDrop(ClipData.newPlainText("bible-action", id),
                    new View.DragShadowBuilder(current), new Token(this, id), 0);
            if (started) current.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return started;
        });
    }

    private View previewMore() {
        return BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_apercu_du_menu_plus_ac78ab2), () -> revealMoreZone("reading_more"));
    }

    /**
     * The Bible bar scrolls sideways so long labels and many icons fit. A fixed "more" button
     * beside it reveals the "reading_more" zone.
     */
    private View scrollableBiblePreview(View content) {
        LinearLayout line = BibleUi.row(activity);
        HorizontalScrollView scroll = new ReaderPreviewScrollView(activity);
        scroll.setTag("editor-bible-preview-scroll");
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setHorizontalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(16));
        scroll.setContentDescription(AppText.get(R.string.ui_apercu_de_la_barre_bible_livre_version_et_actions_defileme_f0efb69));
        scroll.addView(content, new FrameLayout.LayoutParams(-2, -2));
        line.addView(scroll, new LinearLayout.LayoutParams(0, dp(52), 1));
        line.addView(previewMore(), new LinearLayout.LayoutParams(dp(44), dp(44)));
        return line;
    }

    /**
     * Each icon accepts drops at its own index. The row as a whole accepts drops at ids.size(),
     * which appends to the zone.
     */
    private View previewActions(String zone) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        List<String> ids = draft.ids(zone);
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            View icon = icon(id, 23);
            icon.setContentDescription(AppText.get(R.string.ui_apercu_aba1a74) + ReaderToolbarShortcuts.find(id).title);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(44), dp(44));
            layout.setMargins(dp(3), dp(2), dp(3), dp(2));
            row.addView(icon, layout);
            attachPreviewDrag(icon, id);
            attachDrop(icon, zone, i);
        }
        row.setMinimumWidth(dp(40));
        attachDrop(row, zone, ids.size());
        return row;
    }

    private View icon(String id, int size) {
        ReaderToolbarShortcuts.Shortcut shortcut = ReaderToolbarShortcuts.find(id);
        FrameLayout item = new FrameLayout(activity);
        item.setBackground(BibleUi.rounded(activity, shortcut.color, 10));
        // The "Aa" icon is drawn as centred text, and every other icon is drawn as a
        // BibleIconView.
        View glyph = "Aa".equals(shortcut.icon)
                ? BibleUi.text(activity, "Aa", 14, BibleUi.accent(activity))
                : new BibleIconView(activity, shortcut.icon, BibleUi.accent(activity));
        if (glyph instanceof TextView) ((TextView) glyph).setGravity(Gravity.CENTER);
        item.addView(glyph, new FrameLayout.LayoutParams(dp(size), dp(size), Gravity.CENTER));
        return item;
    }

    /**
     * Adds one zone card. Tapping the heading sends the picked action to the end of the zone. The
     * card and its grid both accept drops at the end, and each tile accepts drops at its own
     * index.
     */
    private void addZone(String id, String label) {
        List<String> ids = draft.ids(id);
        LinearLayout zone = BibleUi.column(activity);
        zone.setTag("editor-zone-" + id);
        zone.setPadding(dp(8), dp(7), dp(8), dp(6));
        LinearLayout.LayoutParams zoneLayout = new LinearLayout.LayoutParams(-1, -2);
        zoneLayout.topMargin = dp(5);
        groups.addView(zone, zoneLayout);
        zone.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 18));
        TextView heading = BibleUi.text(activity, label + " · " + ids.size(), 12, 0xff111111);
        heading.setTypeface(BibleUi.sans(activity, 600));
        heading.setPadding(dp(2), 0, 0, dp(4));
        heading.setOnClickListener(view -> {
            // ids.size() is read when the tap happens, and the list is the one captured at render
            // time. Every move re-renders, so it matches the draft.
            if (selected != null) move(selected, id, ids.size());
        });
        zone.addView(heading);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        zone.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // An empty zone keeps a 28dp grid so it stays visible and can still take a drop.
        grid.setMinimumHeight(dp(ids.isEmpty() ? 28 : 44));
        attachDrop(zone, id, ids.size());
        attachDrop(grid, id, ids.size());
        for (int i = 0; i < ids.size(); i++) {
            String actionId = ids.get(i);
            ReaderToolbarShortcuts.Shortcut shortcut = ReaderToolbarShortcuts.find(actionId);
            LinearLayout tile = BibleUi.column(activity);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(dp(2), dp(3), dp(2), dp(3));
            // The picked tile gets a tinted fill and an accent stroke, and render redraws this
            // after each tap.
            GradientDrawable background = BibleUi.rounded(activity, actionId.equals(selected) ? 0xffe4ddff : 0xfffdfdff, 10);
            if (actionId.equals(selected)) background.setStroke(dp(2), BibleUi.accent(activity));
            tile.setBackground(background);
            tile.addView(icon(actionId, 20), new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView caption = BibleUi.text(activity, shortcut.shortTitle, 11, 0xff111111);
            caption.setTypeface(BibleUi.sans(activity, 500));
            caption.setGravity(Gravity.CENTER);
            caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(0, dp(2), 0, 0);
            tile.addView(caption, new LinearLayout.LayoutParams(-1, -2));
            GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
            layout.width = tileWidth;
            layout.height = tileHeight;
            layout.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(tile, layout);
            String position = AppText.get(R.string.ui_position_cdae654);
            final int targetIndex = i;
            tile.setContentDescription(shortcut.title + ", " + label + position + (i + 1) + AppText.get(R.string.ui_glisser_pour_deplacer_3968763));
            tile.setFocusable(true);
            // If a different tile is already picked, that action moves to this tile's index.
            // Otherwise the tap toggles this tile's pick, updates the hint and re-renders so the
            // highlight follows.
            tile.setOnClickListener(view -> {
                String value = actionId;
                if (selected != null && !selected.equals(value)) {
                    move(selected, id, targetIndex);
                    return;
                }
                selected = selected == null ? value : null;
                hint.setText(selected == null ? AppText.get(R.string.ui_glissez_les_carres_vers_une_zone_ou_une_position_ff92b92) : shortcut.shortTitle + AppText.get(R.string.ui_touchez_sa_nouvelle_place_12d285a));
                render();
            });
            attachDrag(tile, actionId);
            attachDrop(tile, id, targetIndex);
        }
    }

    /**
     * Tiles handle touch themselves so a drag starts either after the long-press timeout or as
     * soon as the finger moves past the touch slop. The started flag keeps a single gesture from
     * starting two drags.
     */
    private void attachDrag(View view, String id) {
        float[] down = new float[2];
        boolean[] started = {false};
        Runnable longPress = () -> {
            if (started[0]) return;
            selected = null;
            started[0] = view.startDragAndDrop(ClipData.newPlainText("bible-action", id),
                    new View.DragShadowBuilder(view), new Token(this, id), 0);
            if (started[0]) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        };
        view.setOnLongClickListener(ignored -> { longPress.run(); return started[0]; });
        // render throws tiles away, so a pending long-press callback is removed when the tile
        // leaves the window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View current) {}
            public void onViewDetachedFromWindow(View current) { current.removeCallbacks(longPress); }
        });
        view.setOnTouchListener((current, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = event.getRawX();
                    down[1] = event.getRawY();
                    started[0] = false;
                    current.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    // Asks the enclosing scroll not to intercept the touch, so a small vertical
                    // move starts a drag instead of scrolling.
                    current.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moving past the touch slop starts the drag at once, without waiting for the
                    // timeout.
                    if (Math.hypot(event.getRawX() - down[0], event.getRawY() - down[1]) > ViewConfiguration.get(activity).getScaledTouchSlop()) longPress.run();
                    return true;
                case MotionEvent.ACTION_UP:
                    current.removeCallbacks(longPress);
                    if (current.getParent() != null) current.getParent().requestDisallowInterceptTouchEvent(false);
                    // This listener consumes every event, so a plain tap must call performClick
                    // itself to reach the tile's click handler. A tap that already started a drag
                    // does not.
                    if (!started[0]) current.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    current.removeCallbacks(longPress);
                    if (current.getParent() != null) current.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Drags from another editor, and actions that ReaderActionLayout.accepts rejects for this
     * zone, return false. The view then takes no part in that drag and shows no highlight.
     */
    private void attachDrop(View view, String zone, int index) {
        view.setOnDragListener((current, event) -> {
            if (!(event.getLocalState() instanceof Token) || ((Token) event.getLocalState()).owner != this
                    || !ReaderActionLayout.accepts(((Token) event.getLocalState()).id, zone)) return false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    current.setAlpha(.6f);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    int[] viewPosition = new int[2];
                    int[] scrollPosition = new int[2];
                    current.getLocationOnScreen(viewPosition);
                    editorScroll.getLocationOnScreen(scrollPosition);
                    // dragY is the drag point measured from the top of editorScroll. With a 600px
                    // scroll at density 1, a dragY of 20 scrolls up, 300 stops scrolling and 580
                    // scrolls down, because the edge bands are 38dp.
                    float dragY = viewPosition[1] + event.getY() - scrollPosition[1];
                    int threshold = dp(38);
                    scrollDirection = dragY < threshold ? -1
                            : dragY > editorScroll.getHeight() - threshold ? 1 : 0;
                    if (scrollDirection == 0) stopScrolling();
                    else if (!scrolling) {
                        scrolling = true;
                        editorScroll.post(autoScroll);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    stopScrolling();
                    current.setAlpha(1f);
                    String id = ((Token) event.getLocalState()).id;
                    // Dropping on the right half of an item inserts after it. Example: a tile at
                    // index 2 that is 60px wide, dropped at x = 40, gives a target of 3. A
                    // GridLayout keeps the index it was given.
                    int target = index + (!(current instanceof GridLayout) && !(current instanceof LinearLayout && current == groups)
                            && event.getX() > current.getWidth() / 2f ? 1 : 0);
                    // The move is posted rather than run here, because it re-renders and removes
                    // the view that is handling this drag event.
                    groups.post(() -> move(id, zone, target));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    current.setAlpha(1f);
                    stopScrolling();
                    break;
                default:
                    break;
            }
            // Returning true for an accepted drag keeps this view receiving its later drag events.
            return true;
        });
    }

    /**
     * Also runs from the dismiss listener and from drag end, and it still works if editorScroll
     * has not been assigned yet.
     */
    private void stopScrolling() {
        scrolling = false;
        if (editorScroll != null) editorScroll.removeCallbacks(autoScroll);
    }

    /**
     * Re-renders and announces only when draft.move reports a change. A rejected or no-op move
     * leaves the pick and the hint as they are.
     */
    private void move(String id, String zone, int index) {
        if (draft.move(id, zone, index)) {
            selected = null;
            render();
            hint.setText(ReaderToolbarShortcuts.find(id).shortTitle + AppText.get(R.string.ui_deplace_apercu_actualise_e5434e2));
        }
    }
}
