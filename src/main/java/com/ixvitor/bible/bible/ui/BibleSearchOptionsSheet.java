/*
 * Shows a bottom-sheet dialog for editing Bible search options and returns the edited copy through
 * a callback. show() copies the current options into a builder draft. Each toggle row, the
 * annotation-category picker and the verse-gap stepper write into that draft as the user
 * interacts. Only the Apply button builds a new options object and passes it on; Cancel or a touch
 * outside drops the draft. The draft, the selected category list and the one-element gap array are
 * shared by the listeners created in show(). The Strong display choice works differently:
 * configureStrong writes it straight into the services' appearance settings, so Cancel does not
 * undo it.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchOptions;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Panneau d'options de recherche Bible.
 */
public final class BibleSearchOptionsSheet {

    /**
     * Only holds static helpers, so no instance is ever created.
     */
    private BibleSearchOptionsSheet() {
    }

    /**
     * current may be null, in which case editing starts from BibleSearchOptions.defaults().
     * onApply may be null; Apply then only closes the sheet. Nothing reaches the caller until
     * Apply is pressed.
     */
    public static void show(BibleActivity activity, BibleServices services, BibleSearchOptions current,
                     List<BookmarkCategory> annotationCategories, Consumer<BibleSearchOptions> onApply) {
        BibleSearchOptions source = current == null ? BibleSearchOptions.defaults() : current;
        // Every control writes into this builder rather than into source, so dismissing without
        // Apply leaves the caller's options untouched.
        BibleSearchOptions.Builder draft = source.toBuilder();
        // A separate ArrayList, so the picker callback can clear and refill it without touching
        // the list returned by source.
        final List<String> selectedCategoryIds = new ArrayList<>(source.getAnnotationCategoryIds());
        // A one-element array, because the stepper lambdas must change the value and captured
        // locals have to be effectively final.
        final int[] maxVerseGap = {source.getMaxVerseGap()};

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside closes the sheet the same way as Cancel, discarding the draft.
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = BibleUi.column(activity);
        root.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 16), BibleUi.dp(activity, 20), BibleUi.dp(activity, 14));
        GradientDrawable rootBg = BibleUi.rounded(activity, 0xfffdfdff, 28);
        // The border color depends on BibleUi.dark, so the edge of the sheet stays visible in both
        // themes.
        rootBg.setStroke(BibleUi.dp(activity, 1), BibleUi.dark(activity) ? 0xff3b3d49 : 0xffe8ebf4);
        root.setBackground(rootBg);
        root.setElevation(BibleUi.dp(activity, 12));

        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_options_de_recherche_29dd693), 20, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        root.addView(title);
        TextView subtitle = BibleUi.text(activity, AppText.get(R.string.ui_les_reglages_sont_conserves_avec_cette_recherche_f39c81c), 13, 0xff70758d);
        subtitle.setPadding(0, BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 10));
        root.addView(subtitle);

        LinearLayout body = BibleUi.column(activity);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // The scroll area gets a fixed height of 62% of the screen height, for example 1240 px on
        // a 2000 px tall display. Because the height is exact rather than wrap-content, a short
        // body still takes that height.
        int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, maxHeight));

        section(activity, body, AppText.get(R.string.ui_correspondance_e64e721));
        // Each toggle starts from the value in source and, when flipped, sets only the matching
        // field on the draft.
        toggle(activity, body, AppText.get(R.string.ui_mots_entiers_8e443f8), AppText.get(R.string.ui_exiger_une_limite_de_mot_de_chaque_cote_6535548), source.isWholeWords(), value -> draft.wholeWords(value));
        toggle(activity, body, AppText.get(R.string.ui_respecter_lordre_des_mots_f497026), AppText.get(R.string.ui_les_termes_apparaissent_dans_lordre_saisi_0f83577), source.isWordsInOrder(), value -> draft.wordsInOrder(value));
        toggle(activity, body, AppText.get(R.string.ui_ignorer_les_accents_et_variantes_proches_7722703), AppText.get(R.string.ui_par_exemple_e_peut_trouver_e_c0e43b8), source.isIgnoreAccentsAndSimilarCharacters(), value -> draft.ignoreAccentsAndSimilarCharacters(value));
        toggle(activity, body, AppText.get(R.string.ui_respecter_la_casse_55e079d), AppText.get(R.string.ui_distinguer_les_majuscules_et_les_minuscules_b15aa67), source.isCaseSensitive(), value -> draft.caseSensitive(value));
        toggle(activity, body, AppText.get(R.string.ui_distinguer_guillemets_et_tirets_66237f2), AppText.get(R.string.ui_conserver_chaque_forme_typographique_3abc7d8), source.isDistinguishQuoteAndDashTypes(), value -> draft.distinguishQuoteAndDashTypes(value));

        section(activity, body, AppText.get(R.string.ui_texte_et_annotations_c930363));
        toggle(activity, body, AppText.get(R.string.ui_paroles_de_jesus_uniquement_11a20f0), AppText.get(R.string.ui_utilise_les_marques_presentes_dans_la_traduction_c4205ef), source.isJesusWordsOnly(), value -> draft.jesusWordsOnly(value));
        toggle(activity, body, AppText.get(R.string.ui_ajouts_des_traducteurs_uniquement_0f72f90), AppText.get(R.string.ui_utilise_les_marques_presentes_dans_la_traduction_c4205ef), source.isTranslatorInsertionsOnly(), value -> draft.translatorInsertionsOnly(value));
        toggle(activity, body, AppText.get(R.string.ui_versets_surlignes_ou_soulignes_9542245), AppText.get(R.string.ui_recherche_dans_le_texte_entier_des_versets_annotes_9d61d59), source.isHighlightedOrUnderlinedOnly(), value -> draft.highlightedOrUnderlinedOnly(value));
        toggle(activity, body, AppText.get(R.string.ui_surlignements_a9af890), AppText.get(R.string.ui_inclure_les_annotations_de_type_surlignement_e6c1461), source.isIncludeHighlights(), value -> draft.includeHighlights(value));
        toggle(activity, body, AppText.get(R.string.ui_soulignements_abbc433), AppText.get(R.string.ui_inclure_les_annotations_de_type_soulignement_40f55ab), source.isIncludeUnderlines(), value -> draft.includeUnderlines(value));

        // Holds the category row so the picker callback can update its text after a selection.
        final TextView[] categoryLabel = new TextView[1];
        categoryLabel[0] = BibleUi.text(activity, categoryLabel(selectedCategoryIds, annotationCategories), 14, 0xff111111);
        categoryLabel[0].setPadding(BibleUi.dp(activity, 13), 0, BibleUi.dp(activity, 12), 0);
        categoryLabel[0].setMinHeight(BibleUi.dp(activity, 48));
        categoryLabel[0].setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xfff3f6fc, 16), 0x227052ff));
        // Opens the multi-choice picker with the current ids. The callback refills the same list
        // object in place, because the Apply handler reads that list later. It then pushes the
        // list into the draft and refreshes the row's text.
        categoryLabel[0].setOnClickListener(v -> chooseCategories(activity, annotationCategories, selectedCategoryIds, value -> {
            selectedCategoryIds.clear();
            selectedCategoryIds.addAll(value);
            draft.annotationCategoryIds(selectedCategoryIds);
            categoryLabel[0].setText(categoryLabel(selectedCategoryIds, annotationCategories));
        }));
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(-1, -2);
        categoryParams.setMargins(0, 0, 0, BibleUi.dp(activity, 8));
        body.addView(categoryLabel[0], categoryParams);
        TextView categoryHint = BibleUi.text(activity, AppText.get(R.string.ui_les_annotations_actuelles_couvrent_un_verset_ou_une_plage__73cd54d), 12, 0xff70758d);
        categoryHint.setPadding(BibleUi.dp(activity, 4), 0, BibleUi.dp(activity, 4), BibleUi.dp(activity, 12));
        categoryHint.setLineSpacing(BibleUi.dp(activity, 2), 1f);
        body.addView(categoryHint);

        section(activity, body, AppText.get(R.string.ui_versets_entre_les_termes_e53b3ad));
        LinearLayout gapRow = BibleUi.row(activity);
        gapRow.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 8), 0);
        gapRow.setBackground(BibleUi.rounded(activity, 0xfff3f6fc, 18));
        LinearLayout gapText = BibleUi.column(activity);
        TextView gapTitle = BibleUi.text(activity, AppText.get(R.string.ui_ecart_maximal_279cc9c), 14, 0xff111111);
        gapTitle.setTypeface(BibleUi.sans(activity, 500));
        gapText.addView(gapTitle);
        gapText.addView(BibleUi.text(activity, AppText.get(R.string.ui_0_garde_tous_les_termes_dans_le_meme_verset_54ce596), 11, 0xff70758d));
        gapRow.addView(gapText, new LinearLayout.LayoutParams(0, -2, 1));
        // The minus chip never goes below 0. At 0, a click keeps the value at 0 and only rewrites
        // the same number. The value label is added after this chip, but the tag lookup runs only
        // on click, when the label already exists.
        gapRow.addView(BibleUi.chip(activity, "−", false, () -> {
            maxVerseGap[0] = Math.max(0, maxVerseGap[0] - 1);
            gapValue(activity, gapRow, maxVerseGap[0]);
            draft.maxVerseGap(maxVerseGap[0]);
        }), new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        TextView gapValue = BibleUi.text(activity, Integer.toString(maxVerseGap[0]), 15, 0xff111111);
        gapValue.setGravity(Gravity.CENTER);
        // gapValue() finds this label by this tag, so both strings must stay the same.
        gapValue.setTag("bible-search-gap-value");
        gapRow.addView(gapValue, new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 48)));
        gapRow.addView(BibleUi.chip(activity, "+", false, () -> {
            // The plus chip stops at 99. At 99, a click leaves the value at 99.
            maxVerseGap[0] = Math.min(99, maxVerseGap[0] + 1);
            gapValue(activity, gapRow, maxVerseGap[0]);
            draft.maxVerseGap(maxVerseGap[0]);
        }), new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        LinearLayout.LayoutParams gapParams = new LinearLayout.LayoutParams(-1, -2);
        gapParams.bottomMargin = BibleUi.dp(activity, 12);
        body.addView(gapRow, gapParams);

        section(activity, body, AppText.get(R.string.ui_presentation_des_resultats_723c6f2));
        toggle(activity, body, AppText.get(R.string.ui_mettre_en_forme_les_marques_du_texte_ba26ba1), AppText.get(R.string.ui_jesus_en_gras_et_ajouts_des_traducteurs_en_italique_0d68530), source.isEmphasizeJesusAndInsertions(), value -> draft.emphasizeJesusAndInsertions(value));
        toggle(activity, body, AppText.get(R.string.ui_afficher_les_numeros_strong_dcb96fe), AppText.get(R.string.ui_quand_la_traduction_contient_ces_numeros_d4ea623), source.isShowStrongNumbers(), value -> draft.showStrongNumbers(value));
        // The label first shows only the generic title. configureStrong adds the current mode name
        // to it once the row is tapped.
        TextView strongDisplay = BibleUi.text(activity, AppText.get(R.string.ui_configurer_laffichage_strong_f4def1a), 14, 0xff111111);
        strongDisplay.setGravity(Gravity.CENTER_VERTICAL);
        strongDisplay.setMinHeight(BibleUi.dp(activity, 48));
        strongDisplay.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 12), 0);
        strongDisplay.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xfff3f6fc, 16), 0x227052ff));
        // Unlike the toggles, this setting bypasses the draft and takes effect in the services'
        // appearance settings as soon as a mode is chosen.
        strongDisplay.setOnClickListener(v -> configureStrong(activity, services, strongDisplay));
        LinearLayout.LayoutParams strongParams = new LinearLayout.LayoutParams(-1, -2);
        strongParams.bottomMargin = BibleUi.dp(activity, 8);
        body.addView(strongDisplay, strongParams);
        toggle(activity, body, AppText.get(R.string.ui_une_occurrence_par_verset_11c87b0), AppText.get(R.string.ui_fusionner_les_traductions_qui_trouvent_la_meme_reference_908af7d), source.isDeduplicateVerseAcrossModules(), value -> draft.deduplicateVerseAcrossModules(value));

        LinearLayout actions = BibleUi.row(activity);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setMinimumHeight(BibleUi.dp(activity, 48));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = BibleUi.dp(activity, 10);
        root.addView(actions, actionParams);
        // Dismissing without building the draft discards every change except the Strong display
        // mode.
        Button cancel = BibleUi.quietButton(activity, AppText.get(R.string.ui_annuler_49ba329), dialog::dismiss);
        TextView apply = BibleUi.text(activity, AppText.get(R.string.ui_appliquer_a4d6613), 14, 0xffffffff);
        apply.setTypeface(BibleUi.sans(activity, 600));
        apply.setGravity(Gravity.CENTER);
        apply.setMinHeight(BibleUi.dp(activity, 48));
        apply.setPadding(BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 18), 0);
        apply.setBackground(BibleUi.rounded(activity, 0xff7052ff, 22));
        // The category ids are set again before building, so the result always carries the list as
        // it stands, even if the picker was never opened. The sheet closes whether or not a
        // callback was given.
        apply.setOnClickListener(v -> {
            draft.annotationCategoryIds(selectedCategoryIds);
            if (onApply != null) {
                onApply.accept(draft.build());
            }
            dialog.dismiss();
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-2, -2);
        cancelParams.leftMargin = BibleUi.dp(activity, 8);
        actions.addView(cancel, cancelParams);
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(-2, -2);
        applyParams.leftMargin = BibleUi.dp(activity, 8);
        actions.addView(apply, applyParams);

        dialog.setContentView(root);
        // The window can be null, so every window setting is guarded. The transparent background
        // lets the rounded, stroked root drawable form the visible edge of the sheet.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.26f);
            // The window is docked at the bottom and first laid out full width with content
            // height.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
        }
        dialog.show();
        // After show(), the background is set again and the width is replaced by the value from
        // BibleUi.sheetWidth with bounds 680 and 920, while the height stays wrap-content.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(BibleUi.sheetWidth(activity, 680, 920), -2);
        }
    }

    /**
     * A callback that takes a primitive boolean for the toggle rows.
     */
    private interface BoolChange {
        void accept(boolean value);
    }

    /**
     * Builds a row with a check box and a title over a summary. The checked state lives in a
     * one-element array shared with the click listener. The initial value is not reported to
     * change, because the draft already holds it. Each click flips the state, redraws the box and
     * then notifies change, which may be null.
     */
    private static void toggle(BibleActivity activity, LinearLayout parent, String title, String summary, boolean value, BoolChange change) {
        final boolean[] checked = {value};
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4));
        FrameLayout box = new FrameLayout(activity);
        box.setBackground(checkBackground(activity, checked[0]));
        if (checked[0]) {
            box.addView(new BibleIconView(activity, "check", BibleUi.textColor(activity, 0xffffffff)), new FrameLayout.LayoutParams(BibleUi.dp(activity, 17), BibleUi.dp(activity, 17), Gravity.CENTER));
        }
        row.addView(box, new LinearLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25)));
        LinearLayout labels = BibleUi.column(activity);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setPadding(BibleUi.dp(activity, 11), 0, 0, 0);
        TextView name = BibleUi.text(activity, title, 14, 0xff111111);
        name.setTypeface(BibleUi.sans(activity, 500));
        labels.addView(name);
        TextView detail = BibleUi.text(activity, summary, 11, 0xff70758d);
        detail.setLineSpacing(BibleUi.dp(activity, 1), 1f);
        labels.addView(detail);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        row.setMinimumHeight(BibleUi.dp(activity, 54));
        row.setOnClickListener(view -> {
            checked[0] = !checked[0];
            box.setBackground(checkBackground(activity, checked[0]));
            // All children are cleared before the icon is added back when checked, so the box
            // never holds more than one check mark.
            box.removeAllViews();
            if (checked[0]) {
                box.addView(new BibleIconView(activity, "check", BibleUi.textColor(activity, 0xffffffff)), new FrameLayout.LayoutParams(BibleUi.dp(activity, 17), BibleUi.dp(activity, 17), Gravity.CENTER));
            }
            // The row's selected state mirrors the check box, so drawables that react to state can
            // follow it.
            row.setSelected(checked[0]);
            if (change != null) {
                change.accept(checked[0]);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 3);
        parent.addView(row, params);
    }

    /**
     * A checked box is filled and outlined with the strong accent color. An unchecked box uses the
     * surface color with a grey outline whose shade depends on dark mode.
     */
    private static GradientDrawable checkBackground(BibleActivity activity, boolean checked) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(BibleUi.dp(activity, 7));
        drawable.setColor(checked ? BibleUi.accentStrong(activity) : BibleUi.surface(activity));
        drawable.setStroke(BibleUi.dp(activity, 1), checked ? BibleUi.accentStrong(activity) : (BibleUi.dark(activity) ? 0xff696b7a : 0xffc9ccda));
        return drawable;
    }

    /**
     * Adds a bold accent-colored heading that separates groups of controls in the scroll body.
     */
    private static void section(BibleActivity activity, LinearLayout parent, String label) {
        TextView text = BibleUi.text(activity, label, 15, 0xff7052ff);
        text.setTypeface(BibleUi.sans(activity, 600));
        text.setPadding(BibleUi.dp(activity, 2), BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 6));
        parent.addView(text);
    }

    /**
     * Finds the value label inside the stepper row by its tag and writes the number into it. If no
     * view with that tag is found, or it is not a TextView, nothing changes.
     */
    private static void gapValue(BibleActivity activity, LinearLayout row, int value) {
        View view = row.findViewWithTag("bible-search-gap-value");
        if (view instanceof TextView) {
            ((TextView) view).setText(Integer.toString(value));
        }
    }

    /**
     * An empty selection gives the "all categories" text. Exactly one id whose category is found
     * gives the prefix plus that category's name. Any other case gives the count plus a suffix:
     * ["a","b"] gives "2" followed by the suffix, and a single id missing from categories gives
     * "1" followed by the suffix.
     */
    private static String categoryLabel(List<String> selected, List<BookmarkCategory> categories) {
        if (selected.isEmpty()) {
            return AppText.get(R.string.ui_toutes_les_categories_dannotation_65f591f);
        }
        if (selected.size() == 1) {
            for (BookmarkCategory category : categories) {
                if (selected.get(0).equals(category.getId())) {
                    return AppText.get(R.string.ui_categorie_c823806) + category.getName();
                }
            }
        }
        return selected.size() + AppText.get(R.string.ui_categories_selectionnees_bbc021d);
    }

    private static void chooseCategories(BibleActivity activity, List<BookmarkCategory> categories,
                                         List<String> selectedIds, Consumer<List<String>> onChange) {
        // With no categories to offer, only an information dialog appears. onChange is never
        // called, so the current selection stays as it was.
        if (categories == null || categories.isEmpty()) {
            new BibleDialog.Builder(activity)
                    .setTitle(AppText.get(R.string.ui_categories_dannotation_e6daaaf))
                    .setMessage(AppText.get(R.string.ui_aucune_categorie_nest_disponible_le_filtre_utilisera_toute_46cc84b))
                    .setPositiveButton(AppText.get(R.string.ui_compris_2cf4d86), null)
                    .show();
            return;
        }
        // labels and checked are parallel to categories by index. Ticks are pre-set from
        // selectedIds, and ids that match no category are not shown.
        String[] labels = new String[categories.size()];
        boolean[] checked = new boolean[categories.size()];
        for (int index = 0; index < categories.size(); index++) {
            BookmarkCategory category = categories.get(index);
            labels[index] = category.getName();
            checked[index] = selectedIds.contains(category.getId());
        }
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_categories_dannotation_e6daaaf))
                .setMultiChoiceItems(labels, checked, (dialog, which, state) -> checked[which] = state)
                .setNeutralButton(AppText.get(R.string.ui_toutes_c5f641e), (dialog, which) -> onChange.accept(new ArrayList<>()))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_valider_be4220f), (dialog, which) -> {
                    // The result follows the order of categories, not the order of ticks. Ids that
                    // match no category are dropped, because only listed categories are read.
                    List<String> result = new ArrayList<>();
                    for (int index = 0; index < checked.length; index++) {
                        if (checked[index]) {
                            result.add(categories.get(index).getId());
                        }
                    }
                    onChange.accept(result);
                })
                .show();
    }

    /**
     * The labels are indexed by the enum ordinal, so their order must match the declaration order
     * of StrongDisplayMode. A choice maps back through values() and is stored in the appearance
     * settings at once. The target row is then updated to show the chosen label.
     */
    private static void configureStrong(BibleActivity activity, BibleServices services, TextView target) {
        BibleAppearance.StrongDisplayMode mode = services.appearance().getStrongDisplayMode();
        String[] labels = {AppText.get(R.string.ui_verset_seul_1806ad1), AppText.get(R.string.ui_langue_originale_7041005), AppText.get(R.string.ui_numeros_strong_b1b7bdb)};
        int selected = mode.ordinal();
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_affichage_strong_9e16bd9), labels, selected, which -> {
            BibleAppearance.StrongDisplayMode[] modes = BibleAppearance.StrongDisplayMode.values();
            services.appearance().setStrongDisplayMode(modes[which]);
            target.setText(AppText.get(R.string.ui_affichage_strong_ac86c56) + labels[which]);
        });
        // Runs as soon as the chooser opens, so the row shows the current mode even if the chooser
        // is closed without picking.
        target.setText(AppText.get(R.string.ui_affichage_strong_ac86c56) + labels[selected]);
    }
}
