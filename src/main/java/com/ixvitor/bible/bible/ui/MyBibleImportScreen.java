/*
 * Drives a two-phase import of a MyBible archive. A background analysis runs through
 * services.execute, then a review lists the detected counts, and a second background task imports
 * only the items the user confirms. render() rebuilds the whole screen from a few fields (loading,
 * error, completion, analysis, importing) and checks them in that order, so only one state shows
 * at a time. Every background callback checks current() before touching those fields, so results
 * from a screen that was left or replaced are dropped. Progress reports from the worker thread are
 * merged through an atomic slot and a main-thread handler.
 */
package com.ixvitor.bible.bible.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.importer.MyBibleArchiveImporter;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a complete MyBible archive off the UI thread before asking the user to commit. */
public final class MyBibleImportScreen {
    /**
     * Carries the analysis together with how many of its items the profile already holds, so the
     * success callback gets both in one object.
     */
    private static final class ImportReview {
        final MyBibleArchiveImporter.Analysis analysis;
        final int present;

        ImportReview(MyBibleArchiveImporter.Analysis analysis, int present) {
            this.analysis = analysis;
            this.present = present;
        }
    }

    /**
     * One immutable progress report; each new report replaces the whole object in pendingProgress,
     * so the UI thread never reads a mix of old and new values.
     */
    private static final class ImportProgress {
        final MyBibleArchiveImporter.Stage stage;
        final long completed;
        final long total;

        ImportProgress(MyBibleArchiveImporter.Stage stage, long completed, long total) {
            this.stage = stage;
            this.completed = completed;
            this.total = total;
        }
    }

    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * Passed to activity.isCurrent in current() so that callbacks started by an older instance of
     * this screen are ignored.
     */
    private final long generation;
    private final Uri source;

    private LinearLayout root;
    private TextView progressLabel;
    private ProgressBar progressBar;
    /**
     * Starts as true so the first render() in create() already shows the progress card, even
     * before analysis begins.
     */
    private boolean loading = true;
    private boolean importing;
    private boolean includeRecovered;
    private int alreadyPresent;
    private MyBibleArchiveImporter.Analysis analysis;
    private String error;
    private String completion;
    /**
     * Progress is reported from the worker thread, so view updates are posted to the main looper
     * through this handler.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final AtomicReference<ImportProgress> pendingProgress = new AtomicReference<>();
    /**
     * True while an update is posted but has not yet run; at most one update is ever waiting.
     */
    private final AtomicBoolean progressScheduled = new AtomicBoolean();

    public MyBibleImportScreen(BibleActivity activity, BibleServices services,
                               long generation, Uri source) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        this.source = source;
    }

    /**
     * Builds the root column and returns it inside a scroll view. With a null source it goes
     * straight to the error state and never starts analysis.
     */
    public View create() {
        root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        BibleUi.pad(activity, root);
        render();
        if (source == null) {
            loading = false;
            error = AppText.get(R.string.ui_aucune_archive_mybible_na_ete_recue_48b42fe);
            render();
        } else {
            analyze();
        }
        return BibleUi.scroll(activity, root);
    }

    /**
     * Resets to the loading state, then analyzes on a worker thread. reportProgress is passed in
     * as the progress callback.
     */
    private void analyze() {
        loading = true;
        error = null;
        render();
        services.execute(() -> {
            MyBibleArchiveImporter.Analysis result =
                    new MyBibleArchiveImporter(activity).analyze(source, this::reportProgress);
            // A COUNT report with zero totals switches the label to the duplicate-check phase and
            // makes the bar indeterminate.
            reportProgress(MyBibleArchiveImporter.Stage.COUNT, 0L, 0L);
            int present = 0;
            // If counting existing items fails, present stays 0: the review still appears, only
            // without the "already present" line.
            try {
                present = services.myBibleProfile().countExisting(result.items);
            } catch (Exception ignored) {
            }
            return new ImportReview(result, present);
        }, review -> {
            if (!current()) return;
            analysis = review.analysis;
            alreadyPresent = review.present;
            loading = false;
            render();
        }, failure -> {
            if (!current()) return;
            loading = false;
            error = message(failure);
            render();
        });
    }

    /**
     * Removes and recreates every child view. The branch order matters: for example, an error
     * after a failed commit is shown even though analysis is still set. Does nothing until
     * create() has assigned root.
     */
    private void render() {
        if (root == null) return;
        root.removeAllViews();
        root.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_importer_mybible_b7ce752),
                AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack,
                null, null, null));
        // Adds a shortcut to received shared files whenever the activity holds any, whatever state
        // the screen is in.
        if (activity.pendingSharedDocumentCount() > 0) {
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_fichiers_recus_c947083)
                    + activity.pendingSharedDocumentCount(),
                    activity::showPendingSharedDocuments));
        }
        root.addView(BibleUi.heroTitle(activity,
                AppText.get(completion == null ? R.string.ui_retrouver_mes_donnees_339421c
                        : R.string.ui_import_termine_230240d)));

        if (loading) {
            LinearLayout card = BibleUi.card(activity, 0xffccf3f2);
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            LinearLayout progressRow = BibleUi.row(activity);
            progressRow.addView(spinner, new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 28), BibleUi.dp(activity, 28)));
            // progressLabel and progressBar are reassigned on each loading render, so the posted
            // progress runnable always writes to views that are attached.
            progressLabel = BibleUi.text(activity,
                    AppText.get(R.string.ui_copie_de_larchive_8d8d6e4), 15, 0xff111111);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            labelParams.leftMargin = BibleUi.dp(activity, 12);
            progressRow.addView(progressLabel, labelParams);
            card.addView(progressRow);
            card.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_zip_jusqua_2_go_contenu_decompresse_jusqua_8_go_bible_veri_1ee4075)));
            root.addView(card);
            // Starts indeterminate with a maximum of 100; reportProgress switches it to a
            // percentage once a total is known.
            progressBar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setIndeterminate(true);
            root.addView(progressBar, new LinearLayout.LayoutParams(
                    -1, BibleUi.dp(activity, 8)));
            return;
        }

        // Shown both when analysis fails and when commit fails, because both set error and clear
        // the busy flag.
        if (error != null) {
            LinearLayout card = BibleUi.card(activity, 0xffffdfd2);
            card.addView(BibleUi.text(activity, AppText.get(R.string.ui_impossible_de_lire_cette_archive_3cb7eec),
                    17, 0xff111111));
            card.addView(BibleUi.subtitle(activity, error));
            root.addView(card);
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_choisir_un_autre_fichier_22c9b65),
                    activity::openMyBiblePicker));
            root.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_fermer_5ab4ec6),
                    () -> activity.finishMyBibleImport(false)));
            return;
        }

        if (completion != null) {
            LinearLayout card = BibleUi.card(activity, 0xffccf3f2);
            card.addView(BibleUi.text(activity, AppText.get(
                    R.string.ui_les_donnees_selectionnees_sont_disponibles_dans_bible_a77d410),
                    16, 0xff111111));
            card.addView(BibleUi.subtitle(activity, completion));
            root.addView(card);
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_ouvrir_le_carnet_647b04a),
                    () -> activity.finishMyBibleImport(true)));
            root.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_terminer_6bf1bd7),
                    () -> activity.finishMyBibleImport(false)));
            return;
        }

        // With no analysis, and no loading, error or completion, only the header and title remain.
        if (analysis == null) {
            return;
        }
        root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_donnees_detectees_863d86e)));
        LinearLayout counts = BibleUi.card(activity, 0xfffdfdff);
        // The count keys are copied out and sorted so the rows appear in a stable alphabetical
        // order instead of the JSON object's iteration order.
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = analysis.counts.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        Collections.sort(keys);
        for (String key : keys) {
            int count = analysis.counts.optInt(key, 0);
            // Zero or negative counts are skipped, and so are the kinds that
            // isDetailCountAlreadySummarized names.
            if (count <= 0 || isDetailCountAlreadySummarized(key)) continue;
            LinearLayout row = BibleUi.row(activity);
            TextView label = BibleUi.text(activity, friendlyKind(key), 14, 0xff111111);
            TextView value = BibleUi.text(activity, Integer.toString(count), 14, 0xff493bd5);
            value.setGravity(Gravity.CENTER);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            value.setMinimumWidth(BibleUi.dp(activity, 42));
            row.addView(value, new LinearLayout.LayoutParams(-2, -2));
            counts.addView(row);
        }
        // Uses the count from the background step; because that step swallows failures, this line
        // appears only when counting succeeded and found at least one item.
        if (alreadyPresent > 0) {
            counts.addView(BibleUi.subtitle(activity, alreadyPresent +
                    AppText.get(R.string.ui_element_s_seront_reconnus_comme_deja_importes_bbc7b35)));
        }
        root.addView(counts);

        if (analysis.hasRecoveredCopies()) {
            LinearLayout recovered = BibleUi.card(activity, 0xffffdfd2);
            recovered.addView(BibleUi.text(activity, AppText.get(
                    R.string.ui_copies_conflictuelles_detectees_0a714d0), 15, 0xff111111));
            recovered.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_elles_ne_remplaceront_pas_vos_donnees_vous_pouvez_inclure__3ff7e80)));
            CheckBox include = new CheckBox(activity);
            include.setText(AppText.get(R.string.ui_inclure_les_elements_recuperables_b8b8c94));
            include.setTextColor(BibleUi.textColor(activity, 0xff111111));
            include.setChecked(includeRecovered);
            // Toggling the box re-renders so that the import button's item count, which comes from
            // selectedItems(), matches the new choice.
            include.setOnCheckedChangeListener((button, checked) -> {
                includeRecovered = checked;
                render();
            });
            recovered.addView(include);
            root.addView(recovered);
        }

        // Each analysis warning becomes its own bulleted subtitle line.
        if (!analysis.warnings.isEmpty()) {
            LinearLayout warnings = BibleUi.card(activity, 0xffe4ddff);
            warnings.addView(BibleUi.text(activity, AppText.get(R.string.ui_a_savoir_f7e84b8), 15, 0xff111111));
            for (String warning : analysis.warnings) {
                warnings.addView(BibleUi.subtitle(activity, "• " + warning));
            }
            root.addView(warnings);
        }

        root.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_fusion_sans_perte_01cae20)));
        LinearLayout explanation = BibleUi.card(activity, 0xfffdfdff);
        explanation.addView(BibleUi.subtitle(activity, AppText.get(
                R.string.ui_les_donnees_actuelles_ne_seront_pas_supprimees_les_themes__43e544a)));
        root.addView(explanation);

        // This selection only feeds the button label; commit builds its own selection again when
        // it is tapped.
        JSONArray items = selectedItems();
        // While importing, the button has no action and a spinner replaces the cancel button;
        // commit also checks importing, so a double tap cannot start a second import.
        root.addView(BibleUi.button(activity, importing
                ? AppText.get(R.string.ui_import_en_cours_2357d6a)
                : AppText.get(R.string.ui_importer_5715fc0) + items.length()
                + AppText.get(R.string.ui_elements_118539f), importing ? null : this::commit));
        if (importing) {
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            root.addView(spinner, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 5)));
            root.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_limport_se_termine_en_arriere_plan_si_vous_quittez_cet_ecr_a25f500)));
        } else {
            root.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_annuler_49ba329),
                    () -> activity.finishMyBibleImport(false)));
        }
    }

    /**
     * Walks analysis.items in order and keeps each object whose id is non-empty and not yet seen.
     * Items with payload.recovered set are kept only when includeRecovered is on. Example: ids a,
     * a, b with b recovered give [a] when the box is off and [a, b] when it is on. Entries with no
     * id or that are not objects are always dropped.
     */
    private JSONArray selectedItems() {
        JSONArray selected = new JSONArray();
        if (analysis == null) return selected;
        Set<String> addedIds = new HashSet<>();
        for (int i = 0; i < analysis.items.length(); i++) {
            JSONObject item = analysis.items.optJSONObject(i);
            if (item == null) continue;
            JSONObject payload = item.optJSONObject("payload");
            boolean recovered = payload != null && payload.optBoolean("recovered", false);
            if (recovered && !includeRecovered) continue;
            String id = item.optString("id", "");
            if (!id.isEmpty() && addedIds.add(id)) selected.put(item);
        }
        return selected;
    }

    /**
     * Shows the importing state before starting, and takes the selection on the UI thread so the
     * worker imports a fixed list. The completion text starts from the imported count.
     */
    private void commit() {
        if (importing || analysis == null) return;
        importing = true;
        render();
        JSONArray items = selectedItems();
        services.execute(() -> {
            services.myBibleProfile().importItems(items);
            return items.length();
        }, count -> {
            if (!current()) return;
            importing = false;
            completion = count + AppText.get(
                    R.string.ui_element_s_verifie_s_ils_seront_synchronises_selon_vos_regl_23634a4);
            // Adds an extra sentence when the analysis counted any FONT items.
            if (analysis.counts.optInt("FONT", 0) > 0) {
                completion += AppText.get(
                        R.string.ui_les_polices_ajoutees_sont_disponibles_dans_parametres_mes__6d7e633);
            }
            render();
        }, failure -> {
            if (!current()) return;
            importing = false;
            error = message(failure);
            render();
        });
    }

    /**
     * Runs on the worker thread. Every call stores its snapshot, but only the call that changes
     * progressScheduled from false to true posts a runnable. That runnable clears the flag before
     * reading the snapshot, so a report that arrives meanwhile schedules a new update instead of
     * being lost.
     */
    private void reportProgress(MyBibleArchiveImporter.Stage stage,
                                long completed, long total) {
        pendingProgress.set(new ImportProgress(stage, completed, total));
        // Only the latest progress is shown, at most one UI update per 100 ms.
        if (!progressScheduled.compareAndSet(false, true)) return;
        progressHandler.postDelayed(() -> {
            progressScheduled.set(false);
            // Skips the update once loading has ended or the screen is no longer current, because
            // the progress views may have been discarded by then.
            if (!current() || !loading || progressLabel == null
                    || progressBar == null) return;
            ImportProgress progress = pendingProgress.get();
            String phase;
            switch (progress.stage) {
                case COPY:
                    phase = AppText.get(R.string.ui_copie_de_larchive_8d8d6e4);
                    break;
                case VERIFY:
                    phase = AppText.get(R.string.ui_verification_de_larchive_2c8683e);
                    break;
                case ANALYZE:
                    phase = AppText.get(R.string.ui_analyse_des_donnees_mybible_7a7eb6b);
                    break;
                case COUNT:
                default:
                    phase = AppText.get(
                            R.string.ui_verification_des_elements_deja_presents_e516aba);
                    break;
            }
            // With a known total the bar shows a clamped percentage, for example 300 of 1200 gives
            // 25 and " · 25 %". With no total but a nonzero completed amount, the label shows that
            // amount formatted as a file size. Otherwise it shows only the phase name.
            progressBar.setIndeterminate(progress.total <= 0L);
            if (progress.total > 0L) {
                int percent = (int) Math.max(0,
                        Math.min(100, progress.completed * 100.0 / progress.total));
                progressBar.setProgress(percent);
                phase += " · " + percent + " %";
            } else if (progress.completed > 0L) {
                phase += " · "
                        + Formatter.formatShortFileSize(activity, progress.completed);
            }
            progressLabel.setText(phase);
        }, 100L);
    }

    /**
     * True only while the activity exists and is not finishing, still matches this screen's
     * generation, and its route is "mybible_import".
     */
    private boolean current() {
        return activity != null && !activity.isFinishing()
                && activity.isCurrent(generation)
                && "mybible_import".equals(activity.route());
    }

    /**
     * Returns true for kinds that are left out of the count card as separate rows.
     */
    private static boolean isDetailCountAlreadySummarized(String key) {
        switch (key) {
            case "WORD_ANNOTATION":
            case "READING_POSITION":
            case "BOOKMARK_SET":
            case "READING_PLAN_PROGRESS":
            case "READING_PLACE":
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps both constant kind keys and some ready-made labels to localized text; any other key is
     * shown exactly as given.
     */
    private static String friendlyKind(String key) {
        switch (key) {
            case "Références": return AppText.get(R.string.ui_versets_classes_par_theme_be01b92);
            case "SELECTED_READING_PLAN": return AppText.get(R.string.ui_plans_selectionnes_27aaec7);
            case "Annotations mot par mot":
            case "WORD_ANNOTATION": return AppText.get(R.string.ui_annotations_mot_par_mot_670474a);
            case "READING_PREFERENCES": return AppText.get(R.string.ui_preferences_de_lecture_4e82a93);
            case "Collections":
            case "BOOKMARK_SET": return AppText.get(R.string.ui_collections_de_themes_37d0927);
            case "Éléments ignorés": return AppText.get(R.string.ui_elements_ignores_a167a5f);
            case "READING_POSITION":
            case "Positions de lecture": return AppText.get(R.string.ui_positions_de_lecture_946ce7d);
            case "Emplacements de lecture": return AppText.get(R.string.ui_emplacements_de_lecture_243c3f7);
            case "Copies conflictuelles": return AppText.get(R.string.ui_copies_en_conflit_b6316c8);
            case "FONT": return AppText.get(R.string.ui_polices_importees_dc63595);
            case "NOTE": return AppText.get(R.string.ui_notes_libres_d0ab129);
            case "Progressions de plans":
            case "READING_PLAN_PROGRESS": return AppText.get(R.string.ui_progressions_de_plans_893cb69);
            case "READING_PLACE": return AppText.get(R.string.ui_emplacements_nommes_aace7aa);
            default: return key;
        }
    }

    /**
     * Follows getCause to the innermost throwable and returns its message. If that message is null
     * or blank, a fixed resource string is returned instead.
     */
    private static String message(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) current = current.getCause();
        String message = current == null ? null : current.getMessage();
        return message == null || message.trim().isEmpty()
                ? AppText.get(R.string.ui_le_fichier_nest_pas_une_archive_de_donnees_mybible_reconnu_0443dcf)
                : message;
    }
}
