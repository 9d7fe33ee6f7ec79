/*
 * Shows a modal dialog that edits HomeReadingStatsPreferences: a day range of 7, 30 or 90 days,
 * and one switch per metric id. Every edit is written to the preferences at once. The dialog only
 * records whether anything changed and, when it is dismissed, runs onChanged at most once if so.
 * The option list is rebuilt from scratch by renderOptions after each range change or reset,
 * through a Runnable stored in a one-element array that it passes to itself. The window width is
 * applied before showing, on show, and again after show.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/** Personnalisation locale des indicateurs de la carte statistiques d'accueil. */
final class HomeReadingStatsEditor {
    private HomeReadingStatsEditor() {
    }

    static void show(BibleActivity activity, HomeReadingStatsPreferences preferences,
                     Runnable onChanged) {
        // Created first because the close button's lambda dismisses it.
        Dialog dialog = new Dialog(activity);
        LinearLayout root = BibleUi.column(activity);
        root.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 18),
                BibleUi.dp(activity, 20), BibleUi.dp(activity, 16));
        root.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 28));

        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_personnaliser_les_statistiques_a6544d4), 19,
                0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(BibleUi.iconButton(activity, "close",
                AppText.get(R.string.ui_fermer_la_personnalisation_des_statistiques_6d09faf),
                () -> dialog.dismiss()), new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        root.addView(header);

        TextView explanation = BibleUi.subtitle(activity,
                AppText.get(R.string.ui_choisissez_ce_qui_apparait_dans_la_carte_mes_statistiques__117bb3f));
        explanation.setTextSize(13);
        explanation.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 12));
        root.addView(explanation);

        LinearLayout optionList = BibleUi.column(activity);
        View scroll = BibleUi.scroll(activity, optionList);
        // Estimated height is 140dp plus 68dp per metric, capped at 470dp. For example, 4 metrics
        // give 408dp and 5 metrics give 480dp, which is capped to 470dp.
        int estimatedHeight = BibleUi.dp(activity, 140)
                + BibleUi.dp(activity, 68) * preferences.metricIds().size();
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(BibleUi.dp(activity, 470),
                estimatedHeight)));

        LinearLayout footer = BibleUi.row(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, BibleUi.dp(activity, 10), 0, 0);
        TextView reset = BibleUi.text(activity, AppText.get(R.string.ui_reinitialiser_e0e2ad5), 14,
                0xFF7052FF);
        reset.setTypeface(BibleUi.sans(activity, 600));
        reset.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 10),
                BibleUi.dp(activity, 14), BibleUi.dp(activity, 10));
        footer.addView(reset, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView done = BibleUi.text(activity, AppText.get(R.string.ui_termine_3bc5972), 14, 0xFFFFFFFF);
        done.setTypeface(BibleUi.sans(activity, 600));
        done.setGravity(Gravity.CENTER);
        done.setPadding(BibleUi.dp(activity, 22), BibleUi.dp(activity, 11),
                BibleUi.dp(activity, 22), BibleUi.dp(activity, 11));
        GradientDrawable primaryButton = new GradientDrawable();
        // In dark mode the primary button takes the strong accent instead of near-black.
        primaryButton.setColor(BibleUi.dark(activity)
                ? BibleUi.accentStrong(activity) : 0xFF111111);
        primaryButton.setCornerRadius(BibleUi.dp(activity, 24));
        done.setBackground(BibleUi.ripple(activity, primaryButton, 0x55FFFFFF));
        footer.addView(done);
        root.addView(footer);

        // One-element arrays let the listeners below change shared flags, since captured locals
        // must be effectively final.
        boolean[] changed = new boolean[1];
        boolean[] finished = new boolean[1];
        Runnable[] render = new Runnable[1];
        // The lambda reads render[0] only when it is called, after this assignment. renderOptions
        // receives the same Runnable so that its own click handlers can rebuild the list.
        render[0] = () -> renderOptions(activity, optionList, preferences, changed, render[0]);
        render[0].run();

        // Done only dismisses; notification is left to the dismiss listener so that every way of
        // closing behaves the same.
        done.setOnClickListener(view -> dialog.dismiss());
        reset.setOnClickListener(view -> {
            // Reset marks a change even if the preferences already held their defaults.
            preferences.reset();
            changed[0] = true;
            render[0].run();
        });
        dialog.setOnDismissListener(view -> {
            // finished ensures onChanged runs only once even if dismissal is reported again. A
            // null onChanged is allowed and simply skipped.
            if (changed[0] && !finished[0] && onChanged != null) {
                finished[0] = true;
                onChanged.run();
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded root drawable show its corners; the
            // dim behind is set to 0.32.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.32f;
            window.setAttributes(params);
        }
        // Applies the width once the dialog is shown, using the same 560/840 arguments as the call
        // after show.
        dialog.setOnShowListener(view -> {
            Window current = dialog.getWindow();
            if (current != null) {
                current.setLayout(BibleUi.sheetWidth(activity, 560, 840),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
        // The window can be null, so the width is applied only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(BibleUi.sheetWidth(activity, 560, 840),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Clears the container and rebuilds the range selector and every metric row from the current
     * preferences. It runs on open, after a reset and after a range change; switch toggles do not
     * trigger it.
     */
    private static void renderOptions(BibleActivity activity, LinearLayout container,
                                      HomeReadingStatsPreferences preferences,
                                      boolean[] changed,
                                      Runnable render) {
        container.removeAllViews();

        addHeading(activity, container, AppText.get(R.string.ui_graphiques_quotidiens_13be015));
        addDescription(activity, container,
                AppText.get(R.string.ui_les_graphiques_couvrent_la_periode_choisie_et_affichent_au_d6cdfc9));

        LinearLayout ranges = BibleUi.row(activity);
        ranges.setGravity(Gravity.CENTER_VERTICAL);
        // The selected range is drawn with the darker text and the tinted background.
        int[] values = {7, 30, 90};
        for (int index = 0; index < values.length; index++) {
            int days = values[index];
            TextView option = BibleUi.text(activity, days + AppText.get(R.string.ui_jours_ba80b04), 12,
                    preferences.dayRange() == days
                            ? 0xFF493BD5 : 0xFF70758D);
            option.setGravity(Gravity.CENTER);
            option.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 9),
                    BibleUi.dp(activity, 12), BibleUi.dp(activity, 9));
            option.setBackground(BibleUi.rounded(activity,
                    preferences.dayRange() == days
                            ? 0xFFE4DDFF
                            : 0xFFF3F6FC, 20));
            option.setContentDescription(AppText.get(R.string.ui_afficher_les_statistiques_quotidiennes_sur_cd6c9bb)
                    + days + AppText.get(R.string.ui_jours_ba80b04));
            // Clicking the range already selected does nothing. Otherwise the new range is stored,
            // a change is recorded and the whole list is rebuilt to move the highlight.
            option.setOnClickListener(view -> {
                if (preferences.dayRange() != days) {
                    preferences.setDayRange(days);
                    changed[0] = true;
                    render.run();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every option except the first gets a left gap; this relies on 7 being the first
            // value.
            if (days > 7) params.leftMargin = BibleUi.dp(activity, 7);
            ranges.addView(option, params);
        }
        container.addView(ranges);

        addHeading(activity, container, AppText.get(R.string.ui_indicateurs_affiches_82449b4));
        // One row per metric id, in the order given by the preferences.
        for (String metricId : preferences.metricIds()) {
            LinearLayout item = BibleUi.row(activity);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(BibleUi.dp(activity, 11), BibleUi.dp(activity, 7),
                    BibleUi.dp(activity, 10), BibleUi.dp(activity, 7));
            item.setBackground(BibleUi.rounded(activity, 0xFFF3F6FC, 17));

            LinearLayout labels = BibleUi.column(activity);
            labels.addView(BibleUi.text(activity, title(metricId), 14, 0xFF111111));
            TextView description = BibleUi.subtitle(activity, description(metricId));
            description.setTextSize(11);
            labels.addView(description);
            item.addView(labels, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Switch toggle = new Switch(activity);
            // The initial state is set before the listener is attached, so building the row never
            // counts as a change.
            toggle.setChecked(preferences.isEnabled(metricId));
            toggle.setContentDescription(title(metricId)
                    + AppText.get(R.string.ui_afficher_dans_mes_statistiques_b8b3f45));
            int accent = BibleUi.accent(activity);
            // The thumb uses the accent colour when checked and a grey or near-white colour
            // otherwise, depending on dark mode.
            toggle.setThumbTintList(new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]},
                    new int[]{accent,
                            BibleUi.dark(activity)
                                    ? 0xFFA3A3AE : 0xFFF7F7FB}));
            toggle.setTrackTintList(new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]},
                    new int[]{BibleUi.dark(activity)
                            ? 0x887A66EE : 0x887052FF,
                            BibleUi.dark(activity)
                                    ? 0x55575A67 : 0x55A5A8B6}));
            // Per-switch guard: setChecked(true) below calls this listener again synchronously,
            // and the flag makes that nested call return at once.
            boolean[] changing = new boolean[1];
            toggle.setOnCheckedChangeListener((button, checked) -> {
                if (changing[0]) return;
                // setEnabled returns false when it refuses the change. In that case the switch is
                // turned back on, feedback is shown and no change is recorded.
                boolean updated = preferences.setEnabled(metricId, checked);
                if (!updated) {
                    // Au moins un indicateur doit rester affiché : on réactive l'interrupteur.
                    changing[0] = true;
                    toggle.setChecked(true);
                    changing[0] = false;
                    activity.feedback(AppText.get(R.string.ui_gardez_au_moins_un_indicateur_dans_la_carte_54ea98f));
                    return;
                }
                // Set on every accepted toggle, even one that turns a switch back to its original
                // state.
                changed[0] = true;
            });
            item.addView(toggle);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = BibleUi.dp(activity, 7);
            container.addView(item, params);
        }
    }

    /**
     * Section title with an 11dp top margin and a 5dp bottom margin.
     */
    private static void addHeading(BibleActivity activity, LinearLayout container, String value) {
        TextView heading = BibleUi.text(activity, value, 15, 0xFF111111);
        heading.setTypeface(BibleUi.sans(activity, 600));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = BibleUi.dp(activity, 11);
        params.bottomMargin = BibleUi.dp(activity, 5);
        container.addView(heading, params);
    }

    /**
     * Small 11sp explanatory text with an 8dp bottom margin.
     */
    private static void addDescription(BibleActivity activity, LinearLayout container,
                                       String value) {
        TextView description = BibleUi.subtitle(activity, value);
        description.setTextSize(11);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = BibleUi.dp(activity, 8);
        container.addView(description, params);
    }

    /**
     * An unknown metric id is shown as its raw id, so a row never lacks a label.
     */
    private static String title(String metricId) {
        switch (metricId) {
            case "chapters_daily":
                return AppText.get(R.string.ui_chapitres_lus_par_jour_e2d58a6);
            case "reading_time_daily":
                return AppText.get(R.string.ui_temps_de_lecture_par_jour_47fb62c);
            case "total_chapters":
                return AppText.get(R.string.ui_total_de_chapitres_lus_fdaeedb);
            case "reading_days":
                return AppText.get(R.string.ui_jours_avec_lecture_3fb8440);
            case "current_streak":
                return AppText.get(R.string.ui_serie_actuelle_5d67945);
            case "best_day":
                return AppText.get(R.string.ui_jour_le_plus_actif_bfac64e);
            case "books_monthly":
                return AppText.get(R.string.ui_livres_lus_dans_le_mois_536dc19);
            case "most_read_book":
                return AppText.get(R.string.ui_livre_le_plus_lu_a85040f);
            case "average_chapters":
                return AppText.get(R.string.ui_moyenne_de_chapitres_c8c50e2);
            case "testament_split":
                return AppText.get(R.string.ui_ancien_nouveau_testament_f9043b8);
            case "bible_map":
                return AppText.get(R.string.ui_carte_circulaire_de_la_bible_4ba6550);
            default:
                return metricId;
        }
    }

    /**
     * An unknown metric id gets an empty description rather than a fallback text.
     */
    private static String description(String metricId) {
        switch (metricId) {
            case "chapters_daily":
                return AppText.get(R.string.ui_chapitres_lus_pendant_la_periode_choisie_aa844a0);
            case "reading_time_daily":
                return AppText.get(R.string.ui_minutes_de_lecture_estimees_chaque_jour_442ca9d);
            case "total_chapters":
                return AppText.get(R.string.ui_nombre_de_chapitres_sur_la_periode_7387e6d);
            case "reading_days":
                return AppText.get(R.string.ui_jours_actifs_pendant_la_periode_choisie_3a2a8dd);
            case "current_streak":
                return AppText.get(R.string.ui_jours_de_lecture_consecutifs_4e6704e);
            case "best_day":
                return AppText.get(R.string.ui_journee_avec_le_plus_de_chapitres_lus_dc86bce);
            case "books_monthly":
                return AppText.get(R.string.ui_classement_par_chapitres_du_mois_selectionne_4f0701c);
            case "most_read_book":
                return AppText.get(R.string.ui_livre_le_plus_parcouru_pendant_la_periode_a5cceea);
            case "average_chapters":
                return AppText.get(R.string.ui_chapitres_par_journee_avec_lecture_8caa148);
            case "testament_split":
                return AppText.get(R.string.ui_repartition_des_chapitres_lus_396ceb7);
            case "bible_map":
                return AppText.get(R.string.ui_tous_les_livres_et_les_chapitres_parcourus_sur_votre_histo_2bbf82b);
            default:
                return "";
        }
    }
}
