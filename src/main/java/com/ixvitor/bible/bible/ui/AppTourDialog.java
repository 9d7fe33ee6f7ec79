/*
 * Builds and drives a full-screen, six-page first-run tour inside a dialog. The constructor builds
 * the fixed chrome once: a header with a skip link, a progress row, a dot strip, a scrolling page
 * host and a two-button footer. render() then rebuilds only the page-specific content for the
 * current index. Navigation goes through moveTo and back, which clamp the index, store progress
 * through AppTourPreferences unless replaying, and re-render. The last page collects an optional
 * name into draftName. finish decides whether that name must be saved through services.execute,
 * and complete marks the tour done, dismisses the dialog and reports whether sync setup was
 * chosen.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.util.function.Consumer;

/** Full-screen first-run tour of the app's main areas, ending with an optional name and sync setup. */
final class AppTourDialog extends AppCompatDialog {
    /**
     * Last zero-based page index, not a page count: pages run 0..5, six in all, which must match
     * the six entries of sections(), titles() and descriptions() and the literal "/ 6" shown by
     * render.
     */
    private static final int PAGE_LIMIT = 5;
    /**
     * Widest the scrolling page content may grow, in dp, applied by TourContentFrame so text lines
     * stay readable on large tablets.
     */
    private static final int CONTENT_MAX_DP = 1060;
    /**
     * Narrower cap for the footer, so the two navigation buttons never stretch across the whole
     * width of a wide screen.
     */
    private static final int FOOTER_MAX_DP = 640;
    private static final int NAV_HEIGHT_DP = 56;
    private static final int NAV_RADIUS_DP = 24;
    private static final int BUTTON_HORIZONTAL_PADDING_DP = 14;

    /**
     * Returns a fresh array on every call and is indexed directly by page, so it must keep exactly
     * PAGE_LIMIT + 1 entries in page order; one entry fewer would throw
     * ArrayIndexOutOfBoundsException when the last page renders.
     */
    private static String[] sections() {
        return new String[]{
                AppText.get(R.string.ui_accueil_a8ff8fd),
                "Bible",
                AppText.get(R.string.ui_etude_1e08311),
                AppText.get(R.string.ui_carnet_5e843af),
                AppText.get(R.string.ui_modules_04e9462),
                AppText.get(R.string.ui_a_votre_rythme_ef61276),
        };
    }

    /**
     * Page headings, read by render with the same page index, so order and length must match
     * sections() and descriptions().
     */
    private static String[] titles() {
        return new String[]{
                AppText.get(R.string.ui_un_accueil_qui_vous_ressemble_1c0609b),
                AppText.get(R.string.ui_votre_lecture_vos_fenetres_9313968),
                AppText.get(R.string.ui_allez_plus_loin_dans_le_texte_cc76d55),
                AppText.get(R.string.ui_gardez_le_fil_de_vos_decouvertes_004c541),
                AppText.get(R.string.ui_une_bibliotheque_a_enrichir_7f0d0d4),
                AppText.get(R.string.ui_bienvenue_chez_vous_47959d4),
        };
    }

    /**
     * Subtitle text shown under each heading; same six-entry, page-ordered rule as the other two
     * arrays.
     */
    private static String[] descriptions() {
        return new String[]{
                AppText.get(R.string.ui_vos_lectures_et_vos_reperes_reunis_au_meme_endroit_b1ff0d4),
                AppText.get(R.string.ui_organisez_vos_passages_et_comparez_les_traductions_sans_pe_bbf2cc1),
                AppText.get(R.string.ui_etudiez_un_passage_un_verset_ou_simplement_un_mot_291c42c),
                AppText.get(R.string.ui_retrouvez_vos_notes_vos_passages_favoris_et_ce_que_vous_so_54ec298),
                AppText.get(R.string.ui_ajoutez_les_ressources_dont_vous_avez_besoin_puis_consulte_893e851),
                AppText.get(R.string.ui_un_nom_pour_personnaliser_laccueil_une_synchronisation_pou_4dae0bb),
        };
    }

    private final BibleActivity activity;
    private final BibleServices services;
    private final AppTourPreferences preferences;
    /**
     * Called once the tour completes, with true only when the sync button ended it and false for
     * skip, back on the first page or the final button.
     */
    private final Consumer<Boolean> finished;
    /**
     * In replay mode progress is never written to preferences, and the name starts from the stored
     * profile instead of the saved draft.
     */
    private final boolean replay;
    private final LinearLayout root;
    private final TextView skip;
    private final TextView section;
    private final TextView progress;
    private final LinearLayout dots;
    private final FrameLayout pageHost;
    private final ScrollView scroll;
    private final Button previous;
    private final Button next;
    /**
     * Set only while the last page is on screen; render resets it to null, so setControlsEnabled
     * has to null-check it.
     */
    private Button sync;
    /**
     * Same lifetime as sync: non-null only on the last page, which is why the save-failure handler
     * checks it before showing the message.
     */
    private TextView error;

    /**
     * Current page, kept within 0..PAGE_LIMIT by the constructor and moveTo, so the array lookups
     * in render are always in range.
     */
    private int page;
    /**
     * Typed name as it stands, possibly with surrounding spaces or null; finish trims it and
     * treats null as empty before deciding whether to save.
     */
    private String draftName;
    /**
     * True while a name save is in flight; back, moveTo and finish all return early while it is
     * set, so the tour cannot move or close mid-save.
     */
    private boolean saving;

    AppTourDialog(BibleActivity activity, BibleServices services, AppTourPreferences preferences,
                  boolean replay, Bundle savedInstanceState, Consumer<Boolean> finished) {
        super(activity, R.style.Theme_Bible);
        this.activity = activity;
        this.services = services;
        this.preferences = preferences;
        this.finished = finished;
        // A restored bundle's own flag wins over the argument, so a recreated dialog keeps the
        // mode it started in; the argument is only the fallback when the key is missing.
        boolean requestedReplay = savedInstanceState != null
                ? savedInstanceState.getBoolean("replay", replay)
                : replay;
        this.replay = requestedReplay;
        // Restored pages are clamped, so a bundle holding 9 yields 5 and one holding -1 yields 0;
        // a missing key reads as 0. A fresh replay always starts at page 0, while a first run
        // resumes the stored page.
        page = savedInstanceState != null
                ? Math.max(0, Math.min(PAGE_LIMIT, savedInstanceState.getInt("page")))
                : requestedReplay ? 0 : preferences.page();
        // The name comes from the bundle (empty if absent), from the current profile when
        // replaying, or from the stored draft on a first run.
        draftName = savedInstanceState != null
                ? savedInstanceState.getString("name", "")
                : requestedReplay ? services.userProfile().load().displayName : preferences.draftName();
        setOwnerActivity(activity);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping the dim area does nothing; the only exits are skip, back on the first page and
        // the finishing buttons.
        setCanceledOnTouchOutside(false);

        root = BibleUi.column(activity);
        root.setTag("app-tour");
        // Lets render pull focus onto the root after a rebuild, so no stale view keeps focus.
        root.setFocusableInTouchMode(true);
        root.setBackground(BibleUi.pageBackground(activity));

        LinearLayout header = BibleUi.row(activity);
        header.setPadding(dp(24), dp(10), dp(16), dp(6));
        FrameLayout logo = new FrameLayout(activity);
        logo.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 14));
        logo.addView(new BibleIconView(activity, "book", BibleUi.accent(activity)),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        header.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView brand = BibleUi.text(activity, "Bible the app", 15, 0xff111111);
        brand.setTypeface(BibleUi.sans(activity, 600));
        brand.setPadding(dp(10), 0, 0, 0);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        skip = BibleUi.text(activity, AppText.get(R.string.ui_passer_5dc188e), 13, 0xff7052ff);
        skip.setTag("app-tour-skip");
        skip.setGravity(Gravity.CENTER);
        skip.setMinimumHeight(dp(48));
        skip.setPadding(dp(12), 0, dp(12), 0);
        // Skipping completes without opening sync and without saving any typed name.
        skip.setOnClickListener(v -> finish(false, false));
        skip.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0, 20), 0x227052ff));
        header.addView(skip);
        root.addView(header);

        LinearLayout progressRow = BibleUi.row(activity);
        progressRow.setPadding(dp(24), dp(8), dp(24), dp(6));
        section = BibleUi.text(activity, "", 12, 0xff7052ff);
        section.setTypeface(BibleUi.sans(activity, 600));
        progressRow.addView(section, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progress = BibleUi.text(activity, "", 12, 0xff70758d);
        progress.setTag("app-tour-progress");
        progress.setPadding(dp(10), dp(4), dp(10), dp(4));
        progress.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 12));
        progressRow.addView(progress);
        root.addView(progressRow);

        dots = BibleUi.row(activity);
        dots.setPadding(dp(24), 0, dp(24), dp(12));
        root.addView(dots);

        // The host caps its single child at CONTENT_MAX_DP; render adds the body centered so the
        // spare width splits evenly.
        pageHost = new TourContentFrame(CONTENT_MAX_DP);
        pageHost.setPadding(dp(24), 0, dp(24), 0);
        scroll = BibleUi.scroll(activity, pageHost);
        scroll.setTag("app-tour-scroll");
        // Zero height with weight 1 hands the scroll view all the height left between header and
        // footer, which keeps the footer pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        FrameLayout footer = new TourContentFrame(FOOTER_MAX_DP);
        footer.setTag("app-tour-footer");
        footer.setPadding(dp(24), dp(8), dp(24), dp(16));
        LinearLayout navRow = BibleUi.row(activity);
        navRow.setBaselineAligned(false);
        navRow.setClipChildren(false);
        previous = BibleUi.quietButton(activity, AppText.get(R.string.ui_precedent_a527f17),
                this::back);
        previous.setTag("app-tour-back");
        previous.setMaxLines(2);
        styleNavigationButton(previous, false);
        // Width 0 with weight 1 makes both buttons share the row equally, and height -1 keeps them
        // the same height when one label wraps to two lines. On page 0 previous is GONE, so next
        // takes the full row.
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(0, -1, 1);
        previousParams.rightMargin = dp(12);
        navRow.addView(previous, previousParams);
        // Before the last page this advances one page; on the last page it finishes with
        // saveProfile true and no sync.
        next = BibleUi.button(activity, AppText.get(R.string.ui_suivant_596d29a), () -> {
            if (page < PAGE_LIMIT) moveTo(page + 1);
            else finish(false, true);
        });
        next.setTag("app-tour-next");
        next.setMaxLines(2);
        styleNavigationButton(next, true);
        navRow.addView(next, new LinearLayout.LayoutParams(0, -1, 1));
        footer.addView(navRow, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        root.addView(footer);

        // Window decor stops fitting system windows in onStart, so the root pads itself by the
        // system bars and cutout. The bottom uses whichever is larger, the navigation bar or the
        // keyboard: a 48px bar with a 900px keyboard gives 900px, which keeps the footer and name
        // field above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, keyboard.bottom));
            return windowInsets;
        });

        setContentView(root);
        // System back goes through the same back() as the Previous button: it steps back a page,
        // or on page 0 closes the tour as a skip.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });
        // Populates the page once here so the dialog has content before it is shown.
        render();
    }

    /**
     * Makes the window full screen and edge to edge with transparent system bars; the insets
     * listener set in the constructor supplies the padding this removes.
     */
    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setBackgroundDrawable(new ColorDrawable(BibleUi.background(activity)));
            // Resizing for the keyboard works together with the ime() inset read in the insets
            // listener.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // The contrast-enforcement setters exist only from Android 10 (API 29), hence the
            // version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, root);
            // Dark bar icons are requested on a light theme and light icons on a dark one, so they
            // stay visible over the transparent bars.
            controller.setAppearanceLightStatusBars(!BibleUi.dark(activity));
            controller.setAppearanceLightNavigationBars(!BibleUi.dark(activity));
        }
        // Forces a new insets pass after the decor change, so the root padding reflects the
        // edge-to-edge layout.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * The keys must match the constructor's reads ("replay", "page", "name"), or a recreated
     * dialog silently falls back to defaults.
     */
    Bundle progressState() {
        Bundle state = new Bundle();
        state.putBoolean("replay", replay);
        state.putInt("page", page);
        state.putString("name", draftName);
        return state;
    }

    /**
     * Does nothing while saving; on page 0 it closes the tour like skip, with no sync and no save.
     */
    private void back() {
        if (saving) return;
        if (page > 0) moveTo(page - 1);
        else finish(false, false);
    }

    /**
     * The keyboard is hidden first because render is about to remove the name field that may hold
     * focus.
     */
    private void moveTo(int nextPage) {
        if (saving) return;
        hideKeyboard();
        page = Math.max(0, Math.min(PAGE_LIMIT, nextPage));
        // Progress is stored before re-rendering, so an interrupted first run resumes on the page
        // just reached, with the current draft name.
        if (!replay) preferences.saveProgress(page, draftName);
        render();
        // Each new page starts scrolled to the top rather than at the previous page's offset.
        scroll.scrollTo(0, 0);
        // Spoken step text joins the section name, a step label, the 1-based number and a total
        // label; page 2, for example, announces the third section with the number 3.
        section.announceForAccessibility(sections()[page] + AppText.get(R.string.ui_etape_2ffd47c) + (page + 1)
                + AppText.get(R.string.ui_sur_6_5f870a8));
    }

    /**
     * Updates the fixed chrome for the current page, then discards and rebuilds everything inside
     * pageHost, so any view held from an earlier page is stale afterwards.
     */
    private void render() {
        section.setText(sections()[page]);
        progress.setText((page + 1) + " / 6");
        // INVISIBLE rather than GONE keeps the header's height and layout unchanged on the last
        // page.
        skip.setVisibility(page == PAGE_LIMIT ? View.INVISIBLE : View.VISIBLE);
        previous.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
        next.setText(AppText.get(page == PAGE_LIMIT ? R.string.ui_commencer_d9cb4f3 : R.string.ui_suivant_596d29a));
        dots.removeAllViews();
        // Draws six equal-width dots and fills every dot up to and including the current page: on
        // page 2 dots 0, 1 and 2 use the strong accent and 3 to 5 the inactive surface. Only the
        // last dot has no right margin.
        for (int index = 0; index <= PAGE_LIMIT; index++) {
            View dot = new View(activity);
            dot.setBackground(BibleUi.rounded(activity,
                    index <= page ? BibleUi.accentStrong(activity) : BibleUi.inactiveSurface(activity), 3));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(0, dp(4), 1);
            dotParams.rightMargin = index < PAGE_LIMIT ? dp(6) : 0;
            dots.addView(dot, dotParams);
        }
        pageHost.removeAllViews();
        // Drops references to the previous last-page views; addPersonalSetup assigns them again
        // only when the last page is built.
        sync = null;
        error = null;
        // At 760dp or wider, the preview and text sit side by side in a row; below that they stack
        // in a column.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 760;
        LinearLayout body = wide ? BibleUi.row(activity) : BibleUi.column(activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(0, dp(8), 0, dp(16));
        View visual = preview();
        visual.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout text = BibleUi.column(activity);
        TextView title = BibleUi.heroTitle(activity, titles()[page]);
        title.setTextSize(wide ? 32 : 26);
        title.setTag("app-tour-title");
        title.setTypeface(BibleUi.sans(activity, 600));
        ViewCompat.setAccessibilityHeading(title, true);
        text.addView(title);
        text.addView(BibleUi.subtitle(activity, descriptions()[page]));
        addDetails(text);
        if (wide) {
            // The 0.95 / 1.05 weights give the text column slightly more width than the preview
            // card.
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, -2, 0.95f);
            previewParams.rightMargin = dp(32);
            body.addView(visual, previewParams);
            body.addView(text, new LinearLayout.LayoutParams(0, -2, 1.05f));
        } else if (page == PAGE_LIMIT) {
            body.addView(text);
        } else {
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
            previewParams.bottomMargin = dp(16);
            body.addView(visual, previewParams);
            body.addView(text);
        }
        pageHost.addView(body, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // Moves focus to the root so that no field in the new page starts focused.
        root.requestFocus();
    }

    /**
     * Pages 0 to 4 each get three icon-and-text feature rows; the last page gets the name and sync
     * setup instead.
     */
    private void addDetails(LinearLayout container) {
        if (page == 0) {
            feature(container, "tune", AppText.get(R.string.ui_gerer_votre_accueil_f4c34a6),
                    AppText.get(R.string.ui_choisissez_masquez_et_reorganisez_les_raccourcis_et_les_ca_c67332e));
            feature(container, "book", AppText.get(R.string.ui_un_rendez_vous_quotidien_63548b2),
                    AppText.get(R.string.ui_verset_du_jour_devotion_reprise_de_lecture_et_plans_vous_a_5a5827c));
            feature(container, "progress", AppText.get(R.string.ui_vos_reperes_en_un_regard_3f68c11),
                    AppText.get(R.string.ui_retrouvez_vos_fenetres_et_suivez_vos_habitudes_avec_les_st_40e69df));
        } else if (page == 1) {
            feature(container, "windows", AppText.get(R.string.ui_des_fenetres_personnelles_f43e635),
                    AppText.get(R.string.ui_creez_une_fenetre_pour_chaque_etude_et_retrouvez_son_passa_53acf50));
            feature(container, "plus", AppText.get(R.string.ui_plusieurs_onglets_c9e9487),
                    AppText.get(R.string.ui_gardez_une_bible_une_recherche_ou_une_ressource_ouverte_da_a65043c));
            feature(container, "parallel", AppText.get(R.string.ui_lire_en_parallele_ba3de84),
                    AppText.get(R.string.ui_comparez_les_versions_sur_tablette_ajustez_les_panneaux_et_b6df74f));
        } else if (page == 2) {
            feature(container, "search", AppText.get(R.string.ui_comprendre_un_mot_1544577),
                    AppText.get(R.string.ui_explorez_les_dictionnaires_les_lexiques_et_les_details_str_5d3091d));
            feature(container, "note", AppText.get(R.string.ui_eclairer_un_passage_7eafe9e),
                    AppText.get(R.string.ui_consultez_les_commentaires_comparez_les_traductions_et_sui_f2f0f97));
            feature(container, "globe", AppText.get(R.string.ui_explorer_librement_c30ef56),
                    AppText.get(R.string.ui_parcourez_les_ressources_et_les_cartes_meme_sans_avoir_cho_8299dc5));
        } else if (page == 3) {
            feature(container, "pencil", AppText.get(R.string.ui_notes_et_surlignages_80584f0),
                    AppText.get(R.string.ui_conservez_vos_reflexions_et_retrouvez_vos_annotations_de_v_afbb204));
            feature(container, "bookmark", AppText.get(R.string.ui_vos_themes_et_passages_4fd90ad),
                    AppText.get(R.string.ui_rassemblez_vos_versets_par_theme_et_organisez_les_pour_vos_56dc5c7));
            feature(container, "heart", AppText.get(R.string.ui_mediter_et_memoriser_67018d7),
                    AppText.get(R.string.ui_reprenez_vos_decouvertes_vos_references_personnelles_et_vo_f2fafeb));
        } else if (page == 4) {
            feature(container, "download", AppText.get(R.string.ui_telecharger_ou_importer_47848fe),
                    AppText.get(R.string.ui_ajoutez_des_bibles_commentaires_dictionnaires_lexiques_car_ada3337));
            feature(container, "tune", AppText.get(R.string.ui_votre_confort_de_lecture_8b87caa),
                    AppText.get(R.string.ui_telechargez_des_polices_depuis_modules_polices_puis_choisi_e3b3e8e));
            feature(container, "check", AppText.get(R.string.ui_lire_hors_ligne_ea2fecd),
                    AppText.get(R.string.ui_la_louis_segond_est_deja_prete_les_ressources_installees_r_33e5138));
        } else if (page == PAGE_LIMIT) {
            addPersonalSetup(container);
        }
    }

    /**
     * The name field is rebuilt on every render and seeded from draftName. The text watcher is
     * attached only after setText, so seeding the field does not trigger a save.
     */
    private void addPersonalSetup(LinearLayout container) {
        TextView nameTitle = BibleUi.text(activity, AppText.get(R.string.ui_comment_souhaitez_vous_etre_appele_f0482b7),
                14, 0xff111111);
        nameTitle.setTypeface(BibleUi.sans(activity, 500));
        container.addView(nameTitle);
        container.addView(BibleUi.text(activity, AppText.get(R.string.ui_nom_facultatif_modifiable_dans_mon_compte_360290f),
                12, 0xff70758d));
        EditText name = new EditText(activity);
        name.setTag("app-tour-name");
        name.setSingleLine(true);
        name.setTextSize(16);
        name.setTypeface(BibleUi.sans(activity, 400));
        name.setTextColor(BibleUi.textColor(activity, 0xff111111));
        name.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        name.setHint(AppText.get(R.string.ui_votre_prenom_ou_votre_nom_2562523));
        name.setContentDescription(AppText.get(R.string.ui_votre_nom_facultatif_5184ad5));
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Caps typed names at 80 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        name.setPadding(dp(16), dp(12), dp(16), dp(12));
        name.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 18));
        name.setText(draftName);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
        nameParams.topMargin = dp(8);
        nameParams.bottomMargin = dp(18);
        container.addView(name, nameParams);
        // Every edit updates draftName and, on a first run, stores it along with the current page,
        // so an interrupted tour resumes on this page with the name intact.
        name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                draftName = s.toString();
                if (!replay) preferences.saveProgress(page, draftName);
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // This local card shadows the sync field; the next lines store the button in this.sync and
        // add it to the card.
        LinearLayout sync = BibleUi.card(activity, 0xffccf3f2);
        feature(sync, "cloud", AppText.get(R.string.ui_retrouver_votre_lecture_8e00292),
                AppText.get(R.string.ui_configurez_google_drive_pour_synchroniser_vos_notes_vos_re_dc13c36));
        // The sync button finishes with openSync true and saveProfile true, so a typed name is
        // saved before the callback reports the sync choice.
        this.sync = BibleUi.quietButton(activity, AppText.get(R.string.ui_configurer_la_synchronisation_c6430ac), () -> finish(true, true));
        this.sync.setTag("app-tour-sync");
        sync.addView(this.sync, new LinearLayout.LayoutParams(-1, -2));
        container.addView(sync);
        container.addView(BibleUi.text(activity, AppText.get(R.string.ui_vous_pouvez_commencer_maintenant_et_tout_configurer_plus_t_a9dfb6d),
                12, 0xff70758d));
        // Starts hidden and is shown only by finish's failure handler; its colour switches with
        // the dark theme.
        error = BibleUi.text(activity, "", 13, BibleUi.dark(activity) ? 0xffffa7ac : 0xffb5454c);
        error.setVisibility(View.GONE);
        container.addView(error);
    }

    private void feature(LinearLayout container, String iconName, String title, String body) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        // Tint for the icon tile, chosen by page: pages 0 and 5 share one colour, page 3 has its
        // own, and the rest share a third. preview() uses the same mapping for its card, so the
        // two must change together.
        int background = page == 0 || page == 5 ? 0xffccf3f2 : page == 3 ? 0xffffdfd2 : 0xffe4ddff;
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(activity, background, 12));
        icon.addView(new BibleIconView(activity, iconName, BibleUi.accent(activity)),
                new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(dp(35), dp(35)));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(dp(11), 0, 0, 0);
        TextView heading = BibleUi.text(activity, title, 14, 0xff111111);
        heading.setTypeface(BibleUi.sans(activity, 600));
        copy.addView(heading);
        copy.addView(BibleUi.text(activity, body, 13, 0xff70758d));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(15);
        container.addView(row, rowParams);
    }

    /**
     * Builds a static, non-interactive mock-up for the current page; render marks it unimportant
     * for accessibility. The final else branch covers page 5.
     */
    private View preview() {
        LinearLayout card = BibleUi.card(activity, page == 0 || page == 5 ? 0xffccf3f2
                : page == 3 ? 0xffffdfd2 : 0xffe4ddff);
        card.setPadding(dp(20), dp(18), dp(20), dp(18));
        if (page == 0) {
            LinearLayout top = BibleUi.row(activity);
            TextView hello = BibleUi.text(activity, AppText.get(R.string.ui_bonjour_245469f), 18, 0xff111111);
            hello.setTypeface(BibleUi.sans(activity, 600));
            top.addView(hello, new LinearLayout.LayoutParams(0, -2, 1));
            TextView manage = BibleUi.text(activity, AppText.get(R.string.ui_gerer_c6fe5d4), 11, 0xff7052ff);
            manage.setPadding(dp(12), dp(6), dp(12), dp(6));
            manage.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 14));
            top.addView(manage);
            card.addView(top);
            card.addView(BibleUi.text(activity, AppText.get(R.string.ui_verset_du_jour_654ce39), 10, 0xff70758d));
            TextView verse = BibleUi.text(activity, AppText.get(R.string.ui_ta_parole_est_une_lampe_a_mes_pieds_92fdc43), 22, 0xff111111);
            verse.setTypeface(BibleUi.serif(activity, 400));
            verse.setPadding(0, dp(12), 0, dp(8));
            card.addView(verse);
            card.addView(BibleUi.text(activity, AppText.get(R.string.ui_psaume_119_105_d89d0a5), 11, 0xff7052ff));
            previewLine(card, "book", AppText.get(R.string.ui_reprendre_ma_lecture_f6bee60));
            previewLine(card, "calendar", AppText.get(R.string.ui_mon_plan_de_lecture_a488262));
        } else if (page == 1) {
            previewLine(card, "windows", AppText.get(R.string.ui_ma_fenetre_de_lecture_524d072));
            LinearLayout tabs = BibleUi.row(activity);
            tabs.addView(previewPill(AppText.get(R.string.ui_genese_ebcc63b), true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, -2, 1);
            tabParams.leftMargin = dp(8);
            tabs.addView(previewPill(AppText.get(R.string.ui_jean_f7ed376), false), tabParams);
            card.addView(tabs);
            LinearLayout compare = BibleUi.row(activity);
            compare.setGravity(Gravity.TOP);
            // The left heading is the primary Bible that LanguageModuleDefaults gives for the
            // display locale's language code.
            compare.addView(biblePreview(LanguageModuleDefaults.primaryBible(AppLanguage.displayLocale().getLanguage()),
                    AppText.get(R.string.ui_au_commencement_dieu_crea_les_cieux_et_la_terre_c992998)),
                    new LinearLayout.LayoutParams(0, -2, 1));
            View separator = new View(activity);
            separator.setBackgroundColor(BibleUi.accent(activity));
            // Fixed 105dp height for the vertical divider between the two mock translation
            // columns.
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(dp(2), dp(105));
            separatorParams.setMargins(dp(10), dp(14), dp(10), 0);
            compare.addView(separator, separatorParams);
            compare.addView(biblePreview(AppText.get(R.string.ui_en_parallele_9ad3620),
                    AppText.get(R.string.ui_une_autre_traduction_au_meme_passage_a35ad1a)),
                    new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(compare);
        } else if (page == 2) {
            TextView intent = BibleUi.text(activity, AppText.get(R.string.ui_que_souhaitez_vous_faire_e0344e6), 20, 0xff111111);
            intent.setTypeface(BibleUi.sans(activity, 500));
            card.addView(intent);
            previewLine(card, "search", AppText.get(R.string.ui_dictionnaires_et_lexiques_2045dce));
            previewLine(card, "note", AppText.get(R.string.ui_commentaires_dbdecca));
            previewLine(card, "compare", AppText.get(R.string.ui_comparer_les_traductions_b0c116a));
            previewLine(card, "globe", AppText.get(R.string.ui_cartes_bibliques_0909d36));
        } else if (page == 3) {
            TextView journalTitle = BibleUi.text(activity, AppText.get(R.string.ui_mon_carnet_556635f), 24, 0xff111111);
            journalTitle.setTypeface(BibleUi.serif(activity, 600));
            card.addView(journalTitle);
            previewLine(card, "pencil", AppText.get(R.string.ui_notes_et_reflexions_774756f));
            previewLine(card, "bookmark", AppText.get(R.string.ui_themes_et_passages_30efb98));
            previewLine(card, "heart", AppText.get(R.string.ui_memorisation_0c2ad62));
            previewLine(card, "link", AppText.get(R.string.ui_references_personnelles_409d15e));
        } else if (page == 4) {
            TextView libraryTitle = BibleUi.text(activity, AppText.get(R.string.ui_votre_bibliotheque_89a0513), 21, 0xff111111);
            libraryTitle.setTypeface(BibleUi.sans(activity, 500));
            card.addView(libraryTitle);
            previewLine(card, "check", AppText.get(R.string.ui_louis_segond_prete_a_lire_48fdc2a));
            previewLine(card, "download", AppText.get(R.string.ui_bibles_lexiques_commentaires_4a1e071));
            previewLine(card, "globe", AppText.get(R.string.ui_cartes_plans_et_devotionnels_1efbf31));
            previewLine(card, "tune", AppText.get(R.string.ui_polices_de_lecture_0ca3814));
        } else {
            FrameLayout mark = new FrameLayout(activity);
            mark.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 28));
            mark.addView(new BibleIconView(activity, "sync", BibleUi.accent(activity)),
                    new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(92), dp(92));
            markParams.gravity = Gravity.CENTER_HORIZONTAL;
            markParams.bottomMargin = dp(18);
            card.addView(mark, markParams);
            TextView quote = BibleUi.text(activity, AppText.get(R.string.ui_votre_lecture_vous_accompagne_814577f), 23, 0xff111111);
            quote.setTypeface(BibleUi.serif(activity, 400));
            quote.setGravity(Gravity.CENTER);
            card.addView(quote);
            TextView note = BibleUi.text(activity, AppText.get(R.string.ui_telephone_tablette_d8dbce3), 12, 0xff70758d);
            note.setGravity(Gravity.CENTER);
            note.setPadding(0, dp(12), 0, 0);
            card.addView(note);
        }
        return card;
    }

    /**
     * A small heading over serif verse text, used for the two side-by-side columns in the page 1
     * preview.
     */
    private View biblePreview(String heading, String verse) {
        LinearLayout column = BibleUi.column(activity);
        column.setPadding(0, dp(12), 0, 0);
        column.addView(BibleUi.text(activity, heading, 10, 0xff7052ff));
        TextView body = BibleUi.text(activity, verse, 16, 0xff111111);
        body.setTypeface(BibleUi.serif(activity, 400));
        body.setPadding(0, dp(8), 0, 0);
        column.addView(body);
        return column;
    }

    /**
     * Tab-like label; the active one uses the accent text colour on the surface colour, the other
     * muted text on the inactive surface.
     */
    private View previewPill(String text, boolean active) {
        TextView view = BibleUi.text(activity, text, 11, active ? 0xff7052ff : 0xff70758d);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(7), dp(8), dp(7));
        view.setBackground(BibleUi.rounded(activity,
                active ? BibleUi.surface(activity) : BibleUi.inactiveSurface(activity), 12));
        return view;
    }

    /**
     * An 18dp icon followed by text that fills the rest of the row, used for the list lines in the
     * preview cards.
     */
    private void previewLine(LinearLayout container, String iconName, String text) {
        LinearLayout row = BibleUi.row(activity);
        row.setPadding(0, dp(12), 0, dp(3));
        row.addView(new BibleIconView(activity, iconName, BibleUi.accent(activity)),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView view = BibleUi.text(activity, text, 12, 0xff111111);
        view.setPadding(dp(10), 0, 0, 0);
        row.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(row);
    }

    /**
     * Ignored while a save is running or once the dialog is gone, which stops double taps from
     * completing twice. Only the last page's buttons pass saveProfile true; skip and back never
     * save.
     */
    private void finish(boolean openSync, boolean saveProfile) {
        if (saving || !isShowing()) return;
        hideKeyboard();
        // The name is trimmed, and null counts as empty: a draft of only spaces becomes "" and
        // skips the save.
        String cleanName = draftName == null ? "" : draftName.trim();
        // Completes at once when no save was asked for, the name is empty, or it already equals
        // the stored display name, so no background work runs in those cases.
        if (!saveProfile || cleanName.isEmpty() || cleanName.equals(services.userProfile().load().displayName)) {
            complete(openSync);
            return;
        }
        // Marks the save in flight, disables every control and swaps the main button label, so the
        // user can neither navigate nor finish twice while it runs.
        saving = true;
        setControlsEnabled(false);
        next.setText(AppText.get(R.string.ui_enregistrement_e7d5f23));
        // services.execute takes the save work, a success callback and a failure callback. Success
        // completes only if the dialog is still showing. Failure resets saving, re-enables the
        // controls and shows the error when the last page is on screen.
        services.execute(() -> {
            services.userProfile().saveDisplayName(cleanName);
            return null;
        }, ignored -> {
            if (isShowing()) complete(openSync);
        }, failure -> {
            if (!isShowing()) return;
            saving = false;
            setControlsEnabled(true);
            // Restores the last-page label, since a save is only started from the last page's
            // buttons.
            next.setText(AppText.get(R.string.ui_commencer_d9cb4f3));
            if (error != null) {
                error.setText(AppText.get(R.string.ui_le_nom_na_pas_pu_etre_enregistre_reessayez_ou_commencez_sa_58396ef));
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Marks the tour complete in preferences, in replay mode too, then dismisses the dialog, then
     * reports the sync choice through finished.
     */
    private void complete(boolean openSync) {
        preferences.complete();
        dismiss();
        finished.accept(openSync);
    }

    /**
     * sync is null on every page except the last, hence the check.
     */
    private void setControlsEnabled(boolean enabled) {
        next.setEnabled(enabled);
        previous.setEnabled(enabled);
        skip.setEnabled(enabled);
        if (sync != null) sync.setEnabled(enabled);
    }

    /**
     * Hides the keyboard from whichever view has focus and clears that focus; does nothing when no
     * view is focused.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    /**
     * Both nav buttons use the same shape and accent text; only the fill strength differs. The
     * fill blends the accent into the surface: 22% for primary and 12% for secondary on a light
     * theme, 34% and 18% on a dark one. The stroke blends that fill a further 16% toward the
     * accent.
     */
    private void styleNavigationButton(Button button, boolean primary) {
        // Both min-width setters are cleared so the buttons' default minimum width cannot override
        // the equal weighted widths in the nav row.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(NAV_HEIGHT_DP));
        button.setPadding(dp(BUTTON_HORIZONTAL_PADDING_DP), dp(12), dp(BUTTON_HORIZONTAL_PADDING_DP), dp(12));
        button.setTextColor(BibleUi.accent(activity));
        button.setTypeface(BibleUi.sans(activity, 600));
        button.setGravity(Gravity.CENTER);
        button.setElevation(0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(NAV_RADIUS_DP));
        float intensity = primary ? (BibleUi.dark(activity) ? 0.34f : 0.22f)
                : BibleUi.dark(activity) ? 0.18f : 0.12f;
        int fill = ColorUtils.blendARGB(BibleUi.surface(activity), BibleUi.accentStrong(activity), intensity);
        background.setColor(fill);
        background.setStroke(dp(1), ColorUtils.blendARGB(fill, BibleUi.accent(activity), 0.16f));
        button.setBackground(BibleUi.ripple(activity, background, 0x227052ff));
    }

    /**
     * Converts dp to pixels through BibleUi for the dialog's activity.
     */
    private int dp(float value) { return BibleUi.dp(activity, value); }

    /**
     * A FrameLayout that forces every child's width to the smaller of its dp cap and the width
     * left inside its own padding.
     */
    private final class TourContentFrame extends FrameLayout {
        private final int maximumWidthDp;

        TourContentFrame(int maximumWidthDp) {
            super(AppTourDialog.this.activity);
            this.maximumWidthDp = maximumWidthDp;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With an unspecified width the cap itself is used; otherwise the width left after
            // padding, never below 0. At density 2 with 24dp padding on each side, a 1200px spec
            // leaves 1104px; the 1060dp cap is 2120px, so children get 1104px.
            int available = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                    ? dp(maximumWidthDp)
                    : Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            int effective = Math.min(dp(maximumWidthDp), available);
            for (int index = 0; index < getChildCount(); index++) {
                // Rewrites each child's layout width on every measure pass, before the normal
                // FrameLayout measure, so the cap follows rotation and resizing.
                getChildAt(index).getLayoutParams().width = effective;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
