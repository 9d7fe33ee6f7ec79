/*
 * Builds the settings page of the reader and ties each row to the preference it reads and writes.
 * create stores the activity, services and generation, builds the account, appearance, reading,
 * data and language cards in one column or two, and only then starts three loads whose callbacks
 * fill in account status, module count and font labels. Catalog, Drive and imported-profile work
 * is handed to services.execute, and most result callbacks check activity.isCurrent(generation)
 * before writing to views. The text-size controls stay disabled until loadImportedStyleLabels
 * supplies the imported reading preferences, because every effective size is derived from them.
 * Choice sheets return an index that is mapped back onto label arrays that begin with fixed
 * entries.
 */
package com.ixvitor.bible.bible.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.catalog.DefaultStudyModulesWorker;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the views built by create so that later callbacks can update them in place. One instance
 * serves one build, because create overwrites every field.
 */
public final class SettingsScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Token passed in by the caller and compared through activity.isCurrent in result callbacks,
     * so a result that arrives after this token stops being current leaves these views untouched.
     */
    private long generation;
    private TextView accountState;
    /**
     * Filled by dataCard and styled by styleSyncState; loadConnectionState later sets its text and
     * its connected or unconnected style.
     */
    private TextView syncState;
    private TextView moduleCount;
    /**
     * Description TextView of the toolbar-shortcuts row, reached through the row's child order;
     * chooseReaderToolbarShortcuts rewrites it after the picker closes.
     */
    private TextView readerToolbarSummary;
    private TextView verseLayoutSummary;
    private TextView translationValue;
    private TextView sizeAa;
    /**
     * Shows the effective font size. It starts as an ellipsis, becomes a number in
     * refreshEffectiveFontSizeControls, or shows the unavailable text if the imported style fails
     * to load.
     */
    private TextView sizeValue;
    private TextView fontValue;
    private View sizeDecrease;
    private View sizeIncrease;
    private SeekBar textSizeSlider;
    /**
     * Becomes true only in the success callback of loadImportedStyleLabels. adjust,
     * setEffectiveFontSize, the slider listener and refreshEffectiveFontSizeControls do nothing
     * while it is false.
     */
    private boolean importedFontScaleLoaded;
    /**
     * First READING_PREFERENCES payload from the profile. Every conversion between the stored base
     * size and the effective size shown to the user goes through ImportedReaderStyle with this
     * object.
     */
    private JSONObject importedReadingPreferences;

    /**
     * Fields must be assigned before any card is built, because the card builders read activity
     * and services directly. The load calls come last because their callbacks write to
     * accountState, syncState, moduleCount, fontValue and sizeValue, which exist only once the
     * cards have been added.
     */
    public View create(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;

        LinearLayout root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        // The header's options action does not open a menu. It only shows feedback saying that
        // settings are saved automatically, which matches every row here writing its preference as
        // soon as a choice is made.
        root.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_parametres_ef8f012), AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack, "more", AppText.get(R.string.ui_options_6bf5da9), () -> activity.feedback(AppText.get(R.string.ui_vos_reglages_sont_enregistres_automatiquement_7009af0))));
        root.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_a_votre_facon_a104a9f)));
        root.addView(accountCard());
        // In the wide layout, appearance and reading go in the left column and data and language
        // in the right. Both columns use weight 1 with a width of 0, so they split the row
        // equally, and the 10 dp margins on the inner sides leave a 20 dp gutter.
        if (isWideLayout()) {
            LinearLayout twoColumns = BibleUi.row(activity);
            twoColumns.setGravity(Gravity.TOP);
            LinearLayout leftColumn = BibleUi.column(activity);
            LinearLayout rightColumn = BibleUi.column(activity);
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            leftParams.rightMargin = BibleUi.dp(activity, 10);
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            rightParams.leftMargin = BibleUi.dp(activity, 10);
            twoColumns.addView(leftColumn, leftParams);
            twoColumns.addView(rightColumn, rightParams);
            leftColumn.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_apparence_80b37dd)));
            leftColumn.addView(appearanceCard());
            leftColumn.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_lecture_3bdb363)));
            leftColumn.addView(readingCard());
            rightColumn.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_vos_donnees_c8349b1)));
            rightColumn.addView(dataCard());
            rightColumn.addView(languageCard());
            root.addView(twoColumns);
        } else {
            root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_apparence_80b37dd)));
            root.addView(appearanceCard());
            root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_lecture_3bdb363)));
            root.addView(readingCard());
            root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_vos_donnees_c8349b1)));
            root.addView(dataCard());
            root.addView(languageCard());
        }
        // The notification and help buttons are added outside both layout branches, so they always
        // sit full width below the cards. Their tags give other code a way to find them by tag.
        View notificationButton = BibleUi.quietButton(activity, AppText.get(R.string.notification_preferences), () ->
                ReadingNotificationSettings.show(activity));
        notificationButton.setTag("reading-notifications-settings");
        root.addView(notificationButton);
        View helpButton = BibleUi.quietButton(activity,
                AppText.get(R.string.settings_need_help),
                activity::openBibleFaq);
        helpButton.setTag("settings-help");
        LinearLayout.LayoutParams helpParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        helpParams.topMargin = BibleUi.dp(activity, 12);
        helpParams.bottomMargin = BibleUi.dp(activity, 8);
        root.addView(helpButton, helpParams);
        // The three loads run independently. Each one fills its own views, and none depends on
        // another finishing first.
        loadConnectionState();
        loadCounts();
        loadImportedStyleLabels();
        return scrollableContent(root);
    }

    /**
     * Compares the content width reported by the activity against 760 dp. For example, 800 gives
     * the two-column layout and 600 gives the single column.
     */
    private boolean isWideLayout() {
        return activity.contentWidthDp() >= 760;
    }

    private View scrollableContent(LinearLayout root) {
        return BibleUi.scroll(activity, root);
    }

    /**
     * Builds the tappable account row: a 62 dp circular badge, the title, and a status line that
     * reads "checking" until loadConnectionState replaces it. Tapping opens the account settings.
     */
    private LinearLayout accountCard() {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout row = BibleUi.row(activity);
        // The badge gets a corner radius of half its size value, 31 for 62, which makes its
        // background a circle.
        row.addView(iconBadge("account", 0xffe4deff, 0xff493bd5, 62), new LinearLayout.LayoutParams(BibleUi.dp(activity, 62), BibleUi.dp(activity, 62)));
        LinearLayout texts = BibleUi.column(activity);
        texts.setPadding(BibleUi.dp(activity, 14), 0, 0, 0);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_mon_compte_b12c556), 17, 0xff111111);
        texts.addView(title);
        accountState = BibleUi.text(activity, AppText.get(R.string.ui_verification_30a6793), 14, 0xff70758d);
        texts.addView(accountState);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(iconView("chevron", 0xff111111, 22));
        row.setContentDescription(AppText.get(R.string.ui_mon_compte_google_drive_b1e5d44));
        row.setOnClickListener(v -> activity.openAccountSettings());
        BibleUi.pressAnimation(row);
        card.addView(row);
        return card;
    }

    /**
     * Builds the theme chips, the sunset status block when that theme is selected, and the accent
     * swatches. The selected state of each chip and swatch is read once, when the card is built.
     */
    private LinearLayout appearanceCard() {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout themeSection = BibleUi.column(activity);
        themeSection.addView(BibleUi.text(activity, AppText.get(R.string.appearance_theme), 15, 0xff111111), new LinearLayout.LayoutParams(-1, -2));
        WordFlowLayout themeChips = new WordFlowLayout(activity);
        BibleAppearance.Theme selectedTheme = services.appearance().getTheme();
        for (BibleAppearance.Theme theme : BibleAppearance.Theme.values()) {
            // Each chip is marked selected by comparing it with the theme read before the loop.
            // Tapping a chip does not restyle the chips here; it goes through setTheme.
            TextView chip = BibleUi.chip(activity, themeLabel(theme), theme == selectedTheme, () -> {
                setTheme(theme);
            });
            chip.setTextSize(13);
            // Minimum height of 48 dp, with 14 dp side padding, keeps each chip large enough to
            // tap even at 13 sp text.
            chip.setMinHeight(BibleUi.dp(activity, 48));
            chip.setPadding(
                    BibleUi.dp(activity, 14),
                    BibleUi.dp(activity, 8),
                    BibleUi.dp(activity, 14),
                    BibleUi.dp(activity, 8)
            );
            themeChips.addView(chip);
        }
        themeSection.addView(themeChips, new LinearLayout.LayoutParams(-1, -2));
        card.addView(themeSection);
        // These rows exist only when the card is built with SUNSET already selected. The summary
        // uses Instant.now() at build time, so it does not update on its own while the page stays
        // open.
        if (selectedTheme == BibleAppearance.Theme.SUNSET) {
            TextView sunsetStatus = BibleUi.text(activity,
                    SunsetTheme.summary(activity, Instant.now()), 13, 0xff70758d);
            sunsetStatus.setPadding(0, BibleUi.dp(activity, 8), 0, BibleUi.dp(activity, 8));
            card.addView(sunsetStatus);
            // The button label depends on whether location permission is already granted, but both
            // labels run the same requestSunsetLocation action.
            card.addView(BibleUi.quietButton(activity,
                    AppText.get(SunsetTheme.hasPermission(activity)
                            ? R.string.ui_actualiser_la_position_75f25e6
                            : R.string.ui_autoriser_la_position_approximative_97f94c0),
                    this.activity::requestSunsetLocation));
        }
        BibleUi.rule(activity, card);
        LinearLayout accentSection = BibleUi.column(activity);
        accentSection.addView(BibleUi.text(activity, AppText.get(R.string.ui_couleur_daccent_bead1b2), 15, 0xff111111));
        LinearLayout swatches = BibleUi.row(activity);
        swatches.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams swatchesParams = new LinearLayout.LayoutParams(-2, -2);
        swatchesParams.topMargin = BibleUi.dp(activity, 5);
        for (BibleAppearance.Accent accent : BibleAppearance.Accent.values()) {
            // Each swatch gets a 48 dp square slot, and accentSwatch centres the coloured circle
            // inside it.
            swatches.addView(accentSwatch(accent), new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        }
        accentSection.addView(swatches, swatchesParams);
        card.addView(accentSection);
        BibleUi.rule(activity, card);
        return card;
    }

    /**
     * Builds the reading card row by row: default translation, toolbar shortcuts, subheading
     * source, verse layout, text size, font and the two selection preferences. Rules separate the
     * rows.
     */
    private LinearLayout readingCard() {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout translation = BibleUi.row(activity);
        translation.addView(iconView("book", 0xff111111, 29));
        LinearLayout translationTexts = BibleUi.column(activity);
        translationTexts.setPadding(BibleUi.dp(activity, 13), 0, 0, 0);
        translationTexts.addView(BibleUi.text(activity, AppText.get(R.string.ui_traduction_par_defaut_b160ef0), 15, 0xff111111));
        translationValue = BibleUi.text(activity, AppText.get(R.string.ui_chargement_01cba1d), 14, 0xff7052ff);
        translationTexts.addView(translationValue);
        translation.addView(translationTexts, new LinearLayout.LayoutParams(0, -2, 1));
        translation.addView(iconView("chevron", 0xff111111, 22));
        translation.setContentDescription(AppText.get(R.string.ui_choisir_la_traduction_par_defaut_e6be15a));
        translation.setOnClickListener(v -> chooseTranslation());
        BibleUi.pressAnimation(translation);
        card.addView(translation);
        // Resolves the translation label through translationLabel, which can throw IOException.
        // Failure shows the unavailable text; both outcomes apply only while the generation is
        // current.
        services.execute(this::translationLabel, label -> {
            if (activity.isCurrent(generation)) {
                translationValue.setText(label);
            }
        }, ignored -> {
            if (activity.isCurrent(generation)) {
                translationValue.setText(AppText.get(R.string.ui_indisponible_c049803));
            }
        });
        BibleUi.rule(activity, card);
        LinearLayout toolbarShortcuts = dataRow("more",
                AppText.get(R.string.ui_boutons_de_la_barre_bible_5182f61),
                ReaderToolbarShortcuts.summary(activity),
                this::chooseReaderToolbarShortcuts);
        // dataRow always places the icon at index 0 and the text column at index 1, with the title
        // at 0 and the description at 1 inside that column. This cast depends on that order.
        readerToolbarSummary = (TextView) ((LinearLayout) toolbarShortcuts.getChildAt(1)).getChildAt(1);
        // Spoken description = fixed explanation + current summary. chooseReaderToolbarShortcuts
        // rebuilds it the same way after a change.
        toolbarShortcuts.setContentDescription(
                AppText.get(R.string.ui_une_seule_barre_bible_defilable_sur_mobile_focus_est_au_ch_3f98e85)
                        + ReaderToolbarShortcuts.summary(activity));
        card.addView(toolbarShortcuts);
        BibleUi.rule(activity, card);
        card.addView(dataRow("book", AppText.get(R.string.ui_sous_titres_des_modules_350f757),
                AppText.get(R.string.ui_automatique_sans_supplement_ou_source_installee_2537757),
                this::chooseSubheadingModule));
        BibleUi.rule(activity, card);
        // Same child-order lookup as the toolbar row. chooseVerseLayout later updates this summary
        // and its row's content description.
        LinearLayout layout = dataRow("list", AppText.get(R.string.ui_disposition_des_versets_b16904b), verseLayoutLabel(), this::chooseVerseLayout);
        verseLayoutSummary = (TextView) ((LinearLayout) layout.getChildAt(1)).getChildAt(1);
        card.addView(layout);
        BibleUi.rule(activity, card);
        LinearLayout sizeRow = BibleUi.row(activity);
        sizeAa = BibleUi.text(activity, "Aa", 23, 0xff111111);
        // The preview glyph uses the serif or sans face to match the current font preference.
        // loadImportedStyleLabels sets it again once the profile has loaded.
        sizeAa.setTypeface(services.appearance().isSerif() ? BibleUi.serif(activity, 600) : BibleUi.sans(activity, 600));
        sizeAa.setMinimumWidth(BibleUi.dp(activity, 54));
        sizeAa.setMinimumHeight(BibleUi.dp(activity, 38));
        sizeRow.addView(sizeAa, new LinearLayout.LayoutParams(-2, -2));
        TextView sizeTitle = BibleUi.text(activity, AppText.get(R.string.ui_taille_du_texte_d694400), 15, 0xff111111);
        sizeRow.addView(sizeTitle, new LinearLayout.LayoutParams(0, -2, 1));
        sizeValue = BibleUi.text(activity, "…", 15, 0xff7052ff);
        sizeValue.setGravity(Gravity.CENTER);
        sizeValue.setMinimumWidth(BibleUi.dp(activity, 32));
        sizeRow.addView(sizeValue, new LinearLayout.LayoutParams(-2, -2));
        // Both step buttons start disabled at 45% opacity. refreshEffectiveFontSizeControls
        // enables each one only if a step in that direction stays within the allowed range.
        sizeDecrease = compactIconButton("−", AppText.get(R.string.ui_reduire_la_taille_du_texte_14c7136), () -> adjust(-1));
        sizeDecrease.setEnabled(false);
        sizeDecrease.setAlpha(0.45f);
        sizeRow.addView(sizeDecrease);
        sizeRow.addView(new View(activity), new LinearLayout.LayoutParams(BibleUi.dp(activity, 5), 1));
        sizeIncrease = compactIconButton("plus", AppText.get(R.string.ui_augmenter_la_taille_du_texte_97cb11a), () -> adjust(1));
        sizeIncrease.setEnabled(false);
        sizeIncrease.setAlpha(0.45f);
        sizeRow.addView(sizeIncrease);
        card.addView(sizeRow);
        textSizeSlider = new SeekBar(activity);
        // These starting values only hold the slider in a disabled state.
        // refreshEffectiveFontSizeControls replaces the maximum and progress with the imported
        // range once that range is known.
        textSizeSlider.setMax(26);
        textSizeSlider.setProgress(0);
        textSizeSlider.setEnabled(false);
        textSizeSlider.setAlpha(0.45f);
        int accent = BibleUi.accent(activity);
        textSizeSlider.setProgressTintList(ColorStateList.valueOf(accent));
        textSizeSlider.setThumbTintList(ColorStateList.valueOf(accent));
        textSizeSlider.setProgressBackgroundTintList(ColorStateList.valueOf(
                BibleUi.inactiveSurface(activity)));
        LinearLayout.LayoutParams sizeSliderParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                BibleUi.dp(activity, 48));
        // A 53 dp left margin lines the slider up roughly under the title, just past the 54 dp
        // minimum width of the "Aa" preview.
        sizeSliderParams.leftMargin = BibleUi.dp(activity, 53);
        sizeSliderParams.topMargin = BibleUi.dp(activity, 2);
        card.addView(textSizeSlider, sizeSliderParams);
        textSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // refreshEffectiveFontSizeControls calls setProgress, which arrives here with
                // fromUser false. Ignoring that case stops the refresh from writing the size back,
                // and the loaded-flag check ignores drags before a range exists.
                if (!fromUser || !importedFontScaleLoaded) {
                    return;
                }
                // Progress is an offset from the minimum effective size. For example, with a
                // minimum of 14, progress 6 requests an effective size of 20.
                int minimum = ImportedReaderStyle.minimumEffectiveFontSizeSp(importedReadingPreferences);
                setEffectiveFontSize(minimum + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Values are already saved while dragging.
            }
        });
        BibleUi.rule(activity, card);
        LinearLayout font = BibleUi.row(activity);
        TextView fontPreview = BibleUi.text(activity, "Aa", 22, 0xff111111);
        // The font preview shows the serif or sans face read at build time. Choosing a font
        // recreates the activity instead of updating this view.
        fontPreview.setTypeface(services.appearance().isSerif() ? BibleUi.serif(activity, 600) : BibleUi.sans(activity, 600));
        fontPreview.setMinimumWidth(BibleUi.dp(activity, 54));
        fontPreview.setMinimumHeight(BibleUi.dp(activity, 38));
        font.addView(fontPreview, new LinearLayout.LayoutParams(-2, -2));
        font.addView(BibleUi.text(activity, AppText.get(R.string.ui_mes_polices_57c24f0), 15, 0xff111111), new LinearLayout.LayoutParams(0, -2, 1));
        fontValue = BibleUi.text(activity, AppText.get(services.appearance().isSerif() ? R.string.ui_serif_b493f71 : R.string.ui_sans_serif_322397f), 14, 0xff7052ff);
        font.addView(fontValue);
        font.addView(new View(activity), new LinearLayout.LayoutParams(BibleUi.dp(activity, 8), 1));
        font.addView(iconView("chevron", 0xff111111, 22));
        font.setContentDescription(AppText.get(R.string.ui_choisir_une_police_de_lecture_dans_mes_polices_d6019c3));
        // fontPreview is passed to chooseFont, but the choice callback ends in activity.recreate,
        // so the preview is never updated directly.
        font.setOnClickListener(v -> chooseFont(fontPreview));
        BibleUi.pressAnimation(font);
        card.addView(font);
        BibleUi.rule(activity, card);
        TextView selectionTitle = BibleUi.text(activity, AppText.get(R.string.ui_selection_ac0002b), 14, 0xff70758d);
        selectionTitle.setTypeface(BibleUi.sans(activity, 600));
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.leftMargin = BibleUi.dp(activity, 11);
        sectionParams.topMargin = BibleUi.dp(activity, 4);
        sectionParams.bottomMargin = BibleUi.dp(activity, 2);
        card.addView(selectionTitle, sectionParams);
        // In the options array, index 0 means enabled and index 1 means disabled.
        // selectionPreferenceRow relies on this order both to preselect an option and to read back
        // the choice.
        card.addView(selectionPreferenceRow("M", AppText.get(R.string.ui_selection_des_mots_40f8ce8),
                AppText.get(R.string.ui_appui_long_sur_un_mot_puis_glisser_39962e0),
                AppText.get(R.string.ui_desactivee_lappui_long_choisit_le_verset_6b46901),
                new String[]{
                        AppText.get(R.string.ui_mot_appui_long_puis_glisser_e990f9b),
                        AppText.get(R.string.ui_desactivee_lappui_long_choisit_le_verset_6b46901)},
                services.appearance().isWordSelectionEnabled(),
                AppText.get(R.string.ui_selection_des_mots_40f8ce8),
                enabled -> {
                    // The preference is written first, then a hint describing how the new gesture
                    // works is shown.
                    services.appearance().setWordSelectionEnabled(enabled);
                    activity.feedback(enabled
                            ? AppText.get(R.string.ui_maintenez_un_mot_puis_glissez_pour_etendre_la_selection_592dd06)
                            : AppText.get(R.string.ui_lappui_long_sur_le_texte_selectionne_maintenant_le_verset_d0a7d40));
                }));
        BibleUi.rule(activity, card);
        card.addView(selectionPreferenceRow("V", AppText.get(R.string.ui_selection_des_versets_f816302),
                AppText.get(R.string.ui_appui_long_sur_le_numero_ou_la_marge_puis_glisser_ef71a32),
                AppText.get(R.string.ui_appui_simple_un_verset_4dcf575),
                new String[]{
                        AppText.get(R.string.ui_appui_long_sur_le_numero_ou_la_marge_puis_glisser_ef71a32),
                        AppText.get(R.string.ui_appui_simple_un_verset_4dcf575)},
                services.appearance().isVerseSelectionEnabled(),
                AppText.get(R.string.ui_selection_des_versets_f816302),
                enabled -> {
                    services.appearance().setVerseSelectionEnabled(enabled);
                    activity.feedback(enabled
                            ? AppText.get(R.string.ui_maintenez_le_numero_ou_la_marge_puis_glissez_entre_les_ver_dd4fb0d)
                            : AppText.get(R.string.ui_un_toucher_selectionne_un_seul_verset_1a73e9b));
                }));
        return card;
    }

    /**
     * Collects active SUBHEADINGS modules through services.execute, then shows a sheet with two
     * fixed entries ahead of the modules. Index 0 means automatic, index 1 means none, and index 2
     * onward maps to headingModules.get(index - 2).
     */
    private void chooseSubheadingModule() {
        services.execute(() -> {
            List<ModuleDescriptor> headingModules = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.SUBHEADINGS) {
                    headingModules.add(module);
                }
            }
            return headingModules;
        }, headingModules -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            // Each module label is the abbreviation, a middle dot, and the "description" metadata,
            // or the abbreviation again when that key is absent. For example, 3 modules give an
            // array of 5 labels.
            String[] labels = new String[headingModules.size() + 2];
            labels[0] = AppText.get(R.string.ui_automatique_meme_langue_ou_toutes_les_langues_cde3e60);
            labels[1] = AppText.get(R.string.ui_sans_sous_titres_supplementaires_abdf63f);
            for (int index = 0; index < headingModules.size(); index++) {
                labels[index + 2] = headingModules.get(index).getAbbreviation()
                        + " · " + headingModules.get(index).getMetadata()
                        .getOrDefault("description", headingModules.get(index).getAbbreviation());
            }
            // Reads the stored source straight from the "bible-reader-headings" preferences, with
            // AUTO used when nothing is stored. The choice itself is saved through
            // services.setHeadingModule.
            String current = activity.getSharedPreferences("bible-reader-headings", 0)
                    .getString("source", "AUTO");
            // A stored module id that matches no active module leaves selected at -1, so no entry
            // is preselected. A match in the loop that follows overrides this value.
            int selected = "AUTO".equals(current) ? 0 : "NONE".equals(current) ? 1 : -1;
            for (int index = 0; index < headingModules.size(); index++) {
                if (headingModules.get(index).getId().equals(current)) {
                    selected = index + 2;
                }
            }
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_sous_titres_des_modules_350f757), labels,
                    selected, AppText.get(R.string.ui_ajouter_un_module_65469c1),
                    AppText.get(R.string.ui_aucun_module_installe_34e25f1), activity::openModules,
                    choice -> {
                        // Choice 3, for example, stores the id of headingModules.get(1); choices 0
                        // and 1 store the AUTO and NONE markers.
                        services.setHeadingModule(choice == 0 ? "AUTO"
                                : choice == 1 ? "NONE" : headingModules.get(choice - 2).getId());
                        activity.feedback(AppText.get(R.string.ui_source_des_sous_titres_enregistree_fc02854));
                    });
        }, ignored -> activity.feedback(AppText.get(R.string.ui_les_sous_titres_ne_sont_pas_disponibles_e307506)));
    }

    /**
     * Reads the current layout flag, so calling it right after setVerseLayout gives the label for
     * the new state.
     */
    private String verseLayoutLabel() {
        return AppText.get(services.appearance().isContinuousVerses()
                ? R.string.ui_continu_versets_dans_le_meme_paragraphe_325de7e
                : R.string.ui_un_verset_par_ligne_03bfb50);
    }

    /**
     * Option index 1 means continuous and index 0 means one verse per line. The preselected index
     * comes from the same flag, so both directions of the mapping must stay in step with this
     * array order.
     */
    private void chooseVerseLayout() {
        BibleChoiceSheet.showWithSubtitles(activity,
                AppText.get(R.string.ui_disposition_des_versets_b16904b),
                new String[]{
                        AppText.get(R.string.ui_un_verset_par_ligne_03bfb50),
                        AppText.get(R.string.ui_continu_e825382)
                },
                new String[]{
                        AppText.get(R.string.ui_chaque_verset_commence_sur_une_nouvelle_ligne_955328f),
                        AppText.get(R.string.ui_les_versets_se_suivent_avec_leurs_numeros_dans_le_texte_842b0c0)
                },
                services.appearance().isContinuousVerses() ? 1 : 0,
                choice -> {
                    services.appearance().setVerseLayout(choice == 1
                            ? BibleAppearance.VerseLayout.CONTINUOUS
                            : BibleAppearance.VerseLayout.LINES);
                    // verseLayoutSummary's parent is the text column and that column's parent is
                    // the row, so the spoken description is refreshed on the tappable row itself.
                    verseLayoutSummary.setText(verseLayoutLabel());
                    ((View) verseLayoutSummary.getParent().getParent()).setContentDescription(
                            AppText.get(R.string.ui_disposition_des_versets_2e2702f) + verseLayoutLabel());
                    activity.feedback(AppText.get(R.string.ui_disposition_de_lecture_enregistree_db8594c));
                });
    }

    /**
     * The picker's completion callback rebuilds the summary and the row's spoken description the
     * same way readingCard first built them.
     */
    private void chooseReaderToolbarShortcuts() {
        ReaderToolbarShortcuts.showPicker(activity, () -> {
            if (readerToolbarSummary == null) {
                return;
            }
            String summary = ReaderToolbarShortcuts.summary(activity);
            readerToolbarSummary.setText(summary);
            ((View) readerToolbarSummary.getParent().getParent()).setContentDescription(
                    AppText.get(R.string.ui_une_seule_barre_bible_defilable_sur_mobile_focus_est_au_ch_3f98e85) + summary);
        });
    }

    /**
     * Builds a row whose enabled state is changed through a two-option sheet. checkedAtInstall is
     * only the starting state; after that, the state is tracked locally and passed to changed.
     */
    private LinearLayout selectionPreferenceRow(String marker, String title,
                                                String enabledSummary, String disabledSummary,
                                                String[] options, boolean checkedAtInstall,
                                                String sheetTitle,
                                                SelectionPreferenceChanged changed) {
        LinearLayout row = BibleUi.row(activity);
        TextView leading = BibleUi.text(activity, marker, 18, 0xff111111);
        leading.setTypeface(BibleUi.sans(activity, 600));
        leading.setGravity(Gravity.CENTER);
        row.addView(leading, new LinearLayout.LayoutParams(BibleUi.dp(activity, 54), BibleUi.dp(activity, 48)));
        LinearLayout texts = BibleUi.column(activity);
        texts.addView(BibleUi.text(activity, title, 15, 0xff111111));
        TextView summary = BibleUi.text(activity, checkedAtInstall ? enabledSummary : disabledSummary,
                12, checkedAtInstall ? 0xff7052ff : 0xff70758d);
        texts.addView(summary);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(iconView("chevron", 0xff111111, 22));
        // A one-element array lets the click lambda overwrite the state. Because of it, reopening
        // the sheet preselects the last choice rather than the value read at build time.
        boolean[] enabled = {checkedAtInstall};
        row.setContentDescription(title + " · " + (checkedAtInstall ? enabledSummary : disabledSummary));
        row.setOnClickListener(v -> BibleChoiceSheet.show(activity, sheetTitle, options,
                enabled[0] ? 0 : 1,
                choice -> {
                    // Option 0 always means enabled, matching the order of the options array
                    // supplied by the caller.
                    boolean nextEnabled = choice == 0;
                    enabled[0] = nextEnabled;
                    String changedSummary = nextEnabled ? enabledSummary : disabledSummary;
                    summary.setText(changedSummary);
                    summary.setTextColor(BibleUi.textColor(activity,
                            nextEnabled ? 0xff7052ff : 0xff70758d));
                    row.setContentDescription(title + " · " + changedSummary);
                    BibleUi.animateChange(row);
                    // The row updates its own summary, colour and description before the callback
                    // stores the preference, so the visible change does not wait on the caller.
                    changed.onChanged(nextEnabled);
                }));
        BibleUi.pressAnimation(row);
        return row;
    }

    /**
     * Callback that receives the new enabled state after a selection row changes.
     */
    private interface SelectionPreferenceChanged {
        void onChanged(boolean enabled);
    }

    /**
     * Builds the sync, modules and app-tour rows. The sync and modules descriptions are
     * placeholders that loadConnectionState and loadCounts replace.
     */
    private LinearLayout dataCard() {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout sync = dataRow("cloud", AppText.get(R.string.ui_synchronisation_3f2dc18), AppText.get(R.string.ui_configurer_382efbe), () -> activity.openSync());
        // Same index path into dataRow's layout as the other summaries. styleSyncState(false)
        // gives the pill its unconnected look until the connection result arrives.
        syncState = (TextView) ((LinearLayout) sync.getChildAt(1)).getChildAt(1);
        styleSyncState(false);
        card.addView(sync);
        BibleUi.rule(activity, card);
        LinearLayout modules = dataRow("download", AppText.get(R.string.ui_gerer_les_modules_8505acc), AppText.get(R.string.ui_chargement_01cba1d), activity::openModules);
        moduleCount = (TextView) ((LinearLayout) modules.getChildAt(1)).getChildAt(1);
        // dataRow colours every description with the accent value. The module count is switched to
        // the muted grey.
        moduleCount.setTextColor(BibleUi.textColor(activity, 0xff70758d));
        card.addView(modules);
        BibleUi.rule(activity, card);
        LinearLayout tour = dataRow("help", AppText.get(R.string.ui_presentation_de_lapplication_c9e4cca),
                AppText.get(R.string.ui_revoir_les_6_etapes_ce66263),
                activity::openAppTour);
        tour.setTag("show-app-tour");
        card.addView(tour);
        return card;
    }

    private LinearLayout languageCard() {
        LinearLayout card = BibleUi.card(activity, -1);
        // The label is computed once, when the card is built. Choosing a language is handed to
        // AppLanguage.choose, and this label is not updated here.
        card.addView(dataRow("globe", AppText.get(R.string.ui_langue_de_lapplication_ae2cfc0), languageLabel(), this::chooseLanguage));
        return card;
    }

    /**
     * Layout contract relied on by several callers: index 0 is the icon and index 1 is a column
     * holding the title at 0 and the description at 1. Its trailing chevron is index 2. Reordering
     * these breaks the casts in readingCard and dataCard.
     */
    private LinearLayout dataRow(String icon, String title, String description, Runnable action) {
        LinearLayout row = BibleUi.row(activity);
        row.addView(iconView(icon, 0xff111111, 28));
        LinearLayout texts = BibleUi.column(activity);
        texts.setPadding(BibleUi.dp(activity, 13), 0, 0, 0);
        texts.addView(BibleUi.text(activity, title, 15, 0xff111111));
        texts.addView(BibleUi.text(activity, description, 13, 0xff7052ff));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(iconView("chevron", 0xff111111, 22));
        row.setMinimumHeight(BibleUi.dp(activity, 48));
        // The spoken description is set once from the starting description, so callers that later
        // change the description text must update it themselves.
        row.setContentDescription(title + " · " + description);
        row.setOnClickListener(v -> action.run());
        BibleUi.pressAnimation(row);
        return row;
    }

    private FrameLayout iconBadge(String icon, int background, int foreground, int size) {
        FrameLayout badge = new FrameLayout(activity);
        // Corner radius of half the size value, giving a round badge when the badge is laid out at
        // that size.
        badge.setBackground(BibleUi.rounded(activity, background, size / 2f));
        badge.addView(iconView(icon, foreground, 30), new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 30), BibleUi.dp(activity, 30), Gravity.CENTER));
        return badge;
    }

    private View iconView(String icon, int color, int size) {
        // Colours pass through BibleUi.textColor, the same call used elsewhere to adapt fixed
        // colours before they are shown.
        BibleIconView view = new BibleIconView(activity, icon, BibleUi.textColor(activity, color));
        view.setLayoutParams(new LinearLayout.LayoutParams(BibleUi.dp(activity, size), BibleUi.dp(activity, size)));
        return view;
    }

    private View compactIconButton(String icon, String description, Runnable action) {
        FrameLayout button = BibleUi.iconButton(activity, icon, description, action);
        button.setLayoutParams(new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        button.setContentDescription(description);
        return button;
    }

    /**
     * Draws a filled oval in the accent colour inside a 48 dp slot. The selected accent also gets
     * a 2 dp ring in the current accent colour on the outer frame.
     */
    private View accentSwatch(BibleAppearance.Accent accent) {
        FrameLayout swatch = new FrameLayout(activity);
        int colorValue = accentColor(accent);
        TextView color = BibleUi.text(activity, "", 15, 0xffffffff);
        GradientDrawable circle = new GradientDrawable();
        circle.setColor(colorValue);
        circle.setShape(GradientDrawable.OVAL);
        color.setBackground(circle);
        color.setContentDescription(accentLabel(accent));
        boolean selected = services.appearance().getAccent() == accent;
        if (selected) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0x00000000);
            ring.setStroke(BibleUi.dp(activity, 2), BibleUi.accent(activity));
            swatch.setBackground(ring);
        }
        // The selected circle shrinks from 30 dp to 26 dp, which leaves a gap between the fill and
        // the ring drawn on the frame.
        float size = selected ? 26 : 30;
        swatch.addView(color, new FrameLayout.LayoutParams(BibleUi.dp(activity, size), BibleUi.dp(activity, size), Gravity.CENTER));
        swatch.setContentDescription(accentLabel(accent));
        swatch.setFocusable(true);
        swatch.setOnClickListener(v -> {
            // After the accent is saved, the activity is recreated, so every view that read the
            // accent colour is rebuilt with the new value rather than patched in place.
            services.appearance().setAccent(accent);
            activity.recreate();
        });
        BibleUi.pressAnimation(swatch);
        return swatch;
    }

    /**
     * A null default translation means automatic. An id that the catalog no longer resolves gives
     * the unavailable label instead of an abbreviation.
     */
    private String translationLabel() throws IOException {
        String id = services.appearance().getDefaultTranslation();
        if (id == null) {
            return AppText.get(R.string.ui_automatique_f8a3c37);
        }
        ModuleDescriptor module = services.catalog().get(id);
        return module == null ? AppText.get(R.string.ui_traduction_indisponible_1befee6) : module.getAbbreviation();
    }

    /**
     * Success of accountId counts as connected and an IOException counts as not connected. Any
     * other failure reaches the third callback, which shows a status-unavailable text and an open
     * label.
     */
    private void loadConnectionState() {
        services.execute(() -> {
            try {
                new DriveAuth(activity).accountId();
                return true;
            } catch (IOException exception) {
                return false;
            }
        }, connected -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            String state = AppText.get(connected ? R.string.ui_connecte_ce09957 : R.string.ui_non_connecte_35a6550);
            accountState.setText(state);
            // The account line and the sync pill use different texts for the unconnected case:
            // "not connected" versus "to configure".
            syncState.setText(AppText.get(connected ? R.string.ui_connecte_ce09957 : R.string.ui_a_configurer_bde8227));
            styleSyncState(connected);
            BibleUi.animateChange(accountState);
            BibleUi.animateChange(syncState);
        }, ignored -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            accountState.setText(AppText.get(R.string.ui_statut_indisponible_31edfa0));
            syncState.setText(AppText.get(R.string.ui_ouvrir_42c0774));
        });
    }

    /**
     * Builds the count text as number + installed label + plural s. For example, 1 gives no
     * suffix, while 0 or 3 add "s".
     */
    private void loadCounts() {
        services.execute(() -> {
            List<ModuleDescriptor> modules = services.catalog().list();
            return modules.size() + AppText.get(R.string.ui_installe_72454ee) + (modules.size() == 1 ? "" : "s");
        }, value -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            moduleCount.setText(value);
            BibleUi.animateChange(moduleCount);
        }, ignored -> {
            if (activity.isCurrent(generation)) {
                moduleCount.setText(AppText.get(R.string.ui_indisponible_c049803));
            }
        });
    }

    /**
     * An empty stored choice means follow the system language. Any other value is shown by its
     * native name.
     */
    private String languageLabel() {
        String stored = AppLanguage.choice(activity);
        return stored.isEmpty() ? AppText.get(R.string.ui_langue_du_systeme_8d900a5) : AppLanguage.nativeName(stored);
    }

    /**
     * Restyles the sync description as a rounded pill: teal when connected, violet otherwise. The
     * null check covers calls made before dataCard has created the view.
     */
    private void styleSyncState(boolean connected) {
        if (syncState == null) {
            return;
        }
        syncState.setGravity(Gravity.CENTER);
        syncState.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 3), BibleUi.dp(activity, 12), BibleUi.dp(activity, 3));
        syncState.setBackground(BibleUi.rounded(activity, connected ? 0xffccf3f2 : 0xffe4deff, 18));
        syncState.setTextColor(BibleUi.textColor(activity, connected ? 0xff087f80 : 0xff7052ff));
    }

    /**
     * Steps the effective size by delta and clamps it to the imported range. For example, with
     * range 14 to 30, effective size 14 and delta -1, the result is max(14, min(30, 13)) = 14, so
     * nothing changes.
     */
    private void adjust(int delta) {
        if (!importedFontScaleLoaded) {
            return;
        }
        int effectiveSize = ImportedReaderStyle.effectiveFontSizeSp(
                services.appearance().getFontSizeSp(), importedReadingPreferences);
        int minimumSize = ImportedReaderStyle.minimumEffectiveFontSizeSp(importedReadingPreferences);
        int maximumSize = ImportedReaderStyle.maximumEffectiveFontSizeSp(importedReadingPreferences);
        // The clamp uses the effective scale, not the stored base size, so the buttons move the
        // number the user sees by exactly one.
        int requestedSize = Math.max(minimumSize, Math.min(maximumSize, effectiveSize + delta));
        setEffectiveFontSize(requestedSize);
    }

    /**
     * Turns the requested effective size into the stored base size through the imported
     * preferences. It writes only when the value differs from the current effective size, and it
     * always refreshes so the controls match what is stored.
     */
    private void setEffectiveFontSize(int effectiveSize) {
        if (!importedFontScaleLoaded) {
            return;
        }
        int currentEffectiveSize = ImportedReaderStyle.effectiveFontSizeSp(
                services.appearance().getFontSizeSp(), importedReadingPreferences);
        if (effectiveSize != currentEffectiveSize) {
            int storedSize = ImportedReaderStyle.baseFontSizeSpForEffective(
                    effectiveSize, importedReadingPreferences);
            services.appearance().setFontSizeSp(storedSize);
        }
        refreshEffectiveFontSizeControls();
    }

    /**
     * Recomputes the minimum, maximum and current effective sizes from the stored base size, then
     * updates the number, the slider and the step buttons together.
     */
    private void refreshEffectiveFontSizeControls() {
        if (!importedFontScaleLoaded || sizeValue == null) {
            return;
        }
        int minimumSize = ImportedReaderStyle.minimumEffectiveFontSizeSp(importedReadingPreferences);
        int maximumSize = ImportedReaderStyle.maximumEffectiveFontSizeSp(importedReadingPreferences);
        int effectiveSize = ImportedReaderStyle.effectiveFontSizeSp(
                services.appearance().getFontSizeSp(), importedReadingPreferences);
        String value = Integer.toString(effectiveSize);
        // Compares against the shown text so the change animation runs only when the number
        // actually changes, not on every slider move that maps to the same size.
        if (!value.contentEquals(sizeValue.getText())) {
            sizeValue.setText(value);
            BibleUi.animateChange(sizeValue);
        }
        if (textSizeSlider != null) {
            // The slider covers only the allowed span. For example, with range 14 to 30 the
            // maximum is 16, and an effective size of 20 shows progress 6. Both values are clamped
            // at zero in case the range is empty or inverted.
            int maximumProgress = maximumSize - minimumSize;
            textSizeSlider.setMax(Math.max(0, maximumProgress));
            textSizeSlider.setProgress(Math.max(0, Math.min(maximumProgress, effectiveSize - minimumSize)));
            textSizeSlider.setEnabled(true);
            textSizeSlider.setAlpha(1f);
        }
        // At the minimum, decrease is disabled and dimmed to 45%; at the maximum, increase is.
        // With a single-value range, both are disabled.
        boolean canDecrease = effectiveSize > minimumSize;
        boolean canIncrease = effectiveSize < maximumSize;
        if (sizeDecrease != null) {
            sizeDecrease.setEnabled(canDecrease);
            sizeDecrease.setAlpha(canDecrease ? 1f : 0.45f);
        }
        if (sizeIncrease != null) {
            sizeIncrease.setEnabled(canIncrease);
            sizeIncrease.setAlpha(canIncrease ? 1f : 0.45f);
        }
    }

    /**
     * appearanceCard adds the sunset status and location button only when it is built with SUNSET
     * selected, so choosing that theme also calls openSettings.
     */
    private void setTheme(BibleAppearance.Theme theme) {
        activity.chooseAppearanceTheme(theme);
        if (theme == BibleAppearance.Theme.SUNSET) {
            activity.openSettings();
        }
    }

    /**
     * Lists active BIBLE modules through services.execute. Index 0 of the sheet means automatic,
     * and index 1 onward maps to translations.get(index - 1).
     */
    private void chooseTranslation() {
        services.execute(() -> {
            List<ModuleDescriptor> translations = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE) {
                    translations.add(module);
                }
            }
            return translations;
        }, translations -> {
            // With no active translation, the sheet is not shown at all, so automatic cannot be
            // chosen from here in that case.
            if (translations.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_aucune_traduction_active_nest_installee_fc1e042));
                return;
            }
            String[] labels = new String[translations.size() + 1];
            labels[0] = AppText.get(R.string.ui_automatique_f8a3c37);
            for (int index = 0; index < translations.size(); index++) {
                String displayName = ModuleName.displayName(translations.get(index).getOriginalFilename());
                String translationCode = translations.get(index).getAbbreviation();
                // The label shows the abbreviation alone when the display name from the original
                // filename is empty or equals it ignoring case; otherwise it shows "code · name".
                labels[index + 1] = displayName.isEmpty() || translationCode.equalsIgnoreCase(displayName)
                        ? translationCode : translationCode + " · " + displayName;
            }
            String current = services.appearance().getDefaultTranslation();
            // A stored id that matches no listed translation leaves the selection at -1, so no
            // entry is preselected.
            int selected = current == null ? 0 : -1;
            for (int index = 0; current != null && index < translations.size(); index++) {
                if (current.equals(translations.get(index).getId())) {
                    selected = index + 1;
                }
            }
            BibleChoiceSheet.showTranslations(activity, AppText.get(R.string.ui_traduction_par_defaut_b160ef0), labels, selected, choice -> {
                services.appearance().setDefaultTranslation(choice == 0 ? null : translations.get(choice - 1).getId());
                // Going back to automatic also resets the default study modules' language and
                // calls BibleServices.onInterfaceLanguageChanged, besides clearing the stored id.
                if (choice == 0) {
                    DefaultStudyModulesWorker.resetLanguage(activity);
                    BibleServices.onInterfaceLanguageChanged();
                }
                translationValue.setText(choice == 0 ? AppText.get(R.string.ui_automatique_f8a3c37) : translations.get(choice - 1).getAbbreviation());
                BibleUi.animateChange(translationValue);
                activity.feedback(AppText.get(R.string.ui_traduction_enregistree_64191f6));
            });
        }, ignored -> activity.feedback(AppText.get(R.string.ui_les_traductions_ne_sont_pas_disponibles_e8507ca)));
    }

    /**
     * Loads the imported FONT items together with the first READING_PREFERENCES payload. The sheet
     * begins with fixed serif and sans entries, and index 2 onward maps to choices.fonts.get(index
     * - 2).
     */
    private void chooseFont(TextView preview) {
        services.execute(() -> new FontChoices(services.myBibleProfile().items("FONT"),
                ImportedReaderStyle.firstPayload(services.myBibleProfile().items(
                        "READING_PREFERENCES"))), choices -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            String[] labels = new String[choices.fonts.size() + 2];
            labels[0] = AppText.get(R.string.ui_serif_b493f71);
            labels[1] = AppText.get(R.string.ui_sans_serif_322397f);
            String selectedName = ImportedReaderStyle.selectedFontName(choices.preferences);
            // The starting selection follows the serif flag. When an imported font name is stored,
            // it falls back to 0 and is moved only if a listed font has that name ignoring case.
            int selected = services.appearance().isSerif() ? 0 : 1;
            if (!selectedName.isEmpty()) {
                selected = 0;
            }
            for (int index = 0; index < choices.fonts.size(); index++) {
                JSONObject data = choices.fonts.get(index).optJSONObject("payload");
                // A font with no payload object, or no "name" in it, is listed under the generic
                // imported-font label.
                String name = data == null ? AppText.get(R.string.ui_police_importee_e8be2be)
                        : data.optString("name", AppText.get(R.string.ui_police_importee_e8be2be));
                labels[index + 2] = name;
                if (name.equalsIgnoreCase(selectedName)) {
                    selected = index + 2;
                }
            }
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_mes_polices_57c24f0), labels, selected, choice -> {
                String importedFontName = "";
                // Choosing serif or sans sets the flag and leaves importedFontName empty, which
                // clears the stored imported name. Choosing an imported font keeps the serif flag
                // as it is.
                if (choice < 2) {
                    services.appearance().setSerif(choice == 0);
                } else {
                    JSONObject data = choices.fonts.get(choice - 2).optJSONObject("payload");
                    importedFontName = data == null ? "" : data.optString("name", "");
                }
                // Copied into an effectively final variable so the work lambda below can capture
                // it.
                String selectedImportedName = importedFontName;
                services.execute(() -> {
                    // The profile update goes through services.execute. On success the activity is
                    // recreated if the generation is still current, so every reader view picks up
                    // the font; on failure only feedback is shown.
                    services.myBibleProfile().updateReadingPreference("selectedBibleFontName", selectedImportedName);
                    return null;
                }, ignored -> {
                    if (activity.isCurrent(generation)) {
                        activity.recreate();
                    }
                }, ignored -> activity.feedback(
                        AppText.get(R.string.ui_la_police_na_pas_pu_etre_enregistree_266b3b0)));
            });
        }, ignored -> activity.feedback(AppText.get(R.string.ui_les_polices_importees_ne_sont_pas_disponibles_bbca233)));
    }

    /**
     * Reads the imported preferences and fonts. On success it sets the font label, stores the
     * preferences, marks the scale loaded and enables the size controls; on failure it keeps the
     * built-in font label and shows the size as unavailable.
     */
    private void loadImportedStyleLabels() {
        services.execute(() -> new ImportedStyleLabels(
                        ImportedReaderStyle.firstPayload(services.myBibleProfile().items(
                                "READING_PREFERENCES")),
                        services.myBibleProfile().items("FONT")),
                labels -> {
                    if (activity.isCurrent(generation)) {
                        String name = ImportedReaderStyle.selectedFontName(labels.preferences);
                        // With no imported font selected, the label falls back to the built-in
                        // serif or sans name.
                        if (name.isEmpty()) {
                            name = AppText.get(services.appearance().isSerif()
                                    ? R.string.ui_serif_b493f71 : R.string.ui_sans_serif_322397f);
                        }
                        fontValue.setText(name);
                        // The preferences must be stored before the flag is set and refresh is
                        // called, because refreshEffectiveFontSizeControls reads
                        // importedReadingPreferences as soon as the flag allows it.
                        importedReadingPreferences = labels.preferences;
                        importedFontScaleLoaded = true;
                        refreshEffectiveFontSizeControls();
                        if (sizeAa != null) {
                            sizeAa.setTypeface(services.appearance().isSerif()
                                    ? BibleUi.serif(activity, 600) : BibleUi.sans(activity, 600));
                        }
                    }
                }, ignored -> {
                    if (activity.isCurrent(generation)) {
                        fontValue.setText(AppText.get(services.appearance().isSerif()
                                ? R.string.ui_serif_b493f71 : R.string.ui_sans_serif_322397f));
                        // On failure the flag stays false, so the slider and step buttons remain
                        // disabled at 45% opacity.
                        if (sizeValue != null) {
                            sizeValue.setText(AppText.get(R.string.ui_indisponible_c049803));
                        }
                    }
                });
    }

    /**
     * Result of the style load, carrying the reading preferences and the FONT items from the same
     * execute call.
     */
    private static final class ImportedStyleLabels {
        final JSONObject preferences;
        final List<JSONObject> fonts;

        ImportedStyleLabels(JSONObject preferences, List<JSONObject> fonts) {
            this.preferences = preferences;
            this.fonts = fonts;
        }
    }

    /**
     * Result of the font load, carrying the FONT items that back labels index 2 onward and the
     * preferences that name the selected font.
     */
    private static final class FontChoices {
        final List<JSONObject> fonts;
        final JSONObject preferences;

        FontChoices(List<JSONObject> fonts, JSONObject preferences) {
            this.fonts = fonts;
            this.preferences = preferences;
        }
    }

    /**
     * The choice list starts with an empty tag meaning the system language, followed by the
     * supported tags in the order AppLanguage returns them.
     */
    private void chooseLanguage() {
        String saved = AppLanguage.choice(activity);
        List<String> values = new ArrayList<>();
        values.add("");
        values.addAll(AppLanguage.supportedTags());
        String[] labels = new String[values.size()];
        labels[0] = AppText.get(R.string.ui_langue_du_systeme_8d900a5);
        for (int index = 1; index < values.size(); index++) {
            labels[index] = AppLanguage.nativeName(values.get(index));
        }
        // indexOf returns -1 when the saved tag is not in the list, and max turns that into 0, so
        // the system entry is preselected.
        int selected = Math.max(0, values.indexOf(saved));
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_langue_de_lapplication_ae2cfc0), labels, selected,
                choice -> AppLanguage.choose(activity, values.get(choice)));
    }

    /**
     * Fill colour for each accent swatch. Any accent other than the three listed, violet included,
     * uses the violet value.
     */
    private static int accentColor(BibleAppearance.Accent accent) {
        switch (accent) {
            case AQUA:
                return 0xffccf3f2;
            case PEACH:
                return 0xffffdfd2;
            case SLATE:
                return 0xff98a1bd;
            default:
                return 0xff7052ff;
        }
    }

    /**
     * Chip label for each theme. Any value other than light, dark or sunset is labelled as system.
     */
    private static String themeLabel(BibleAppearance.Theme theme) {
        switch (theme) {
            case LIGHT:
                return AppText.get(R.string.ui_clair_1c50949);
            case DARK:
                return AppText.get(R.string.ui_sombre_b1fa84a);
            case SUNSET:
                return AppText.get(R.string.ui_soleil_6d95262);
            default:
                return AppText.get(R.string.ui_systeme_62d0952);
        }
    }

    /**
     * Spoken and visible name for each swatch. The default branch gives violet, matching the
     * default colour in accentColor.
     */
    private static String accentLabel(BibleAppearance.Accent accent) {
        switch (accent) {
            case AQUA:
                return AppText.get(R.string.ui_aqua_644abaa);
            case PEACH:
                return AppText.get(R.string.ui_peche_9ed7fbf);
            case SLATE:
                return AppText.get(R.string.ui_ardoise_83c0004);
            default:
                return AppText.get(R.string.ui_violet_ddcd2f2);
        }
    }
}
