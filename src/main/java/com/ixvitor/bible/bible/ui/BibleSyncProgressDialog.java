/*
 * Builds, entirely in code, a centered dialog that cannot be cancelled and reports a Bible
 * synchronization as it runs. When the run ends or fails, the dialog offers continue, retry and
 * continue-without-update actions. The constructor builds the view tree once, with one step row
 * for each data type the config enables. After that, callers invoke update repeatedly with the
 * current stage, percent, completion and error. Each call rewrites the texts, visibility, progress
 * bar, step markers and spinning icon, and shows the dialog the first time. Button taps go through
 * runAction, which runs whichever callback the latest update stored.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Compact, retryable synchronization progress panel for the Bible feature. */
final class BibleSyncProgressDialog {

    /**
     * Used to build every view, to locate the files directory for the recovery check, and to skip
     * showing once the activity is finishing or destroyed.
     */
    private final Activity activity;

    private final Dialog dialog;

    /**
     * Spins the sync icon only while a run is active; update cancels it on completion or error,
     * and dismiss cancels it too.
     */
    private final ValueAnimator iconRotation;

    private final BibleIconView syncIcon;

    private final TextView title;

    private final TextView subtitle;

    private final TextView percentLabel;

    private final ProgressBar progressBar;

    private final TextView detail;

    private final TextView errorLabel;

    private final LinearLayout steps;

    private final TextView waitingLabel;

    private final LinearLayout actions;

    private final Button continueButton;

    private final Button retryButton;

    private final Button continueWithoutButton;

    /**
     * Holds the enabled steps in the order they were added: personal data, then progress, settings
     * and modules. It stays empty when the config enables none of them.
     */
    private final List<StepRow> stepRows = new ArrayList<>();

    /**
     * Stores the identifier from the most recent update call. It is null until update runs for the
     * first time.
     */
    private String workId;

    /**
     * All three callbacks are replaced on every update. The button lambdas read these fields only
     * when tapped, so a tap always runs the latest callback.
     */
    private Runnable onContinue;

    private Runnable onRetry;

    private Runnable onContinueWithoutUpdate;

    /**
     * Reads the config only here, so the set of step rows is fixed for the dialog's lifetime.
     * Later config changes need a new instance.
     */
    BibleSyncProgressDialog(Activity activity, BibleSyncConfig config) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths disabled, only the action buttons or an explicit dismiss() can
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = BibleUi.column(activity);
        root.setPadding(dp(22), dp(22), dp(22), dp(18));
        root.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 30));
        root.setElevation(dp(16));

        LinearLayout header = BibleUi.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(BibleUi.themedSurface(activity, 0xffe4ddff));
        iconBg.setCornerRadius(dp(22));
        iconBox.setBackground(iconBg);
        syncIcon = new BibleIconView(activity, "sync", BibleUi.accent(activity));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(28), dp(28), Gravity.CENTER);
        iconBox.addView(syncIcon, iconParams);
        header.addView(iconBox, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView kicker = BibleUi.text(activity, AppText.get(R.string.ui_synchronisation_bible_d6445c3), 11, 0xff70758d);
        kicker.setTypeface(BibleUi.sans(activity, 600));
        kicker.setLetterSpacing(0.07f);
        LinearLayout titleColumn = BibleUi.column(activity);
        titleColumn.setPadding(dp(12), 0, 0, 0);
        titleColumn.addView(kicker);
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        title = BibleUi.title(activity, AppText.get(R.string.ui_decouverte_des_donnees_bible_5a54dd7));
        title.setTextSize(23);
        title.setPadding(0, dp(18), 0, dp(1));
        root.addView(title);

        subtitle = BibleUi.text(activity, AppText.get(R.string.ui_bible_verifie_les_donnees_disponibles_sur_drive_51b9355), 14, 0xff70758d);
        subtitle.setGravity(Gravity.TOP);
        subtitle.setLineSpacing(dp(2), 1f);
        root.addView(subtitle, margins(activity, 0, 0, 0, 16));

        LinearLayout progressHeader = BibleUi.row(activity);
        TextView progressLabel = BibleUi.text(activity, AppText.get(R.string.ui_etape_en_cours_a7fc824), 13, 0xff111111);
        progressLabel.setTypeface(BibleUi.sans(activity, 500));
        progressHeader.addView(progressLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        percentLabel = BibleUi.text(activity, "", 13, BibleUi.accent(activity));
        percentLabel.setTypeface(BibleUi.sans(activity, 600));
        progressHeader.addView(percentLabel);
        root.addView(progressHeader, margins(activity, 0, 0, 0, 8));

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar starts indeterminate and stays that way until update passes a non-negative
        // percent or reports completion.
        progressBar.setIndeterminate(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(activity)));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(BibleUi.themedSurface(activity, 0xffe8e9f3)));
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)));

        LinearLayout statusCard = BibleUi.column(activity);
        statusCard.setPadding(dp(14), dp(11), dp(14), dp(11));
        statusCard.setBackground(BibleUi.rounded(activity, 0xffccf3f2, 18));
        detail = BibleUi.text(activity, AppText.get(R.string.ui_preparation_de_la_mise_a_jour_bible_5923b29), 13, 0xff111111);
        detail.setGravity(Gravity.TOP);
        detail.setMinHeight(dp(38));
        detail.setLineSpacing(dp(2), 1f);
        statusCard.addView(detail);
        errorLabel = BibleUi.text(activity, "", 12, 0xff70758d);
        errorLabel.setGravity(Gravity.TOP);
        // The error label stays hidden until update receives a non-blank error message.
        errorLabel.setVisibility(View.GONE);
        statusCard.addView(errorLabel, margins(activity, 0, 5, 0, 0));
        root.addView(statusCard, margins(activity, 0, 14, 0, 14));

        TextView stepsTitle = BibleUi.sectionTitle(activity, AppText.get(R.string.ui_donnees_en_cours_dactualisation_711beb2));
        stepsTitle.setTextSize(16);
        stepsTitle.setPadding(0, 0, 0, dp(6));
        root.addView(stepsTitle);

        steps = BibleUi.column(activity);
        steps.setPadding(dp(12), dp(4), dp(12), dp(4));
        steps.setBackground(BibleUi.rounded(activity, 0xfff6f7fc, 18));
        // This returns an empty string when notes, bookmarks and highlights are all off, which
        // makes addStep skip the personal step.
        String personal = enabledPersonalData(config);
        addStep(!personal.isEmpty(),
                AppText.get(R.string.ui_carnet_et_reperes_eaccf8e), personal, 55, "personal");
        // Uses the combined label when both workspaces and progress are on, and the workspaces
        // label when only workspaces is on. Otherwise it uses the progress-only label; if neither
        // is on, the step below is skipped anyway.
        String progressScope = config.syncWorkspaces() && config.syncProgress()
                ? AppText.get(R.string.ui_fenetres_onglets_lecture_et_memorisation_b88ad8e)
                : config.syncWorkspaces() ? AppText.get(R.string.ui_fenetres_et_onglets_bible_52a12a6)
                : AppText.get(R.string.ui_lecture_et_memorisation_ab3b84c);
        addStep(config.syncWorkspaces() || config.syncProgress(),
                AppText.get(R.string.ui_fenetres_et_progression_e79a80a), progressScope, 78, "progress");
        addStep(config.syncSettings(), AppText.get(R.string.ui_preferences_bible_a9f63cf),
                AppText.get(R.string.ui_apparence_et_reglages_de_lecture_043393e), 90, "settings");
        addStep(config.syncModules(), AppText.get(R.string.ui_modules_installes_78c717e),
                AppText.get(R.string.ui_versions_et_ressources_selectionnees_dbc314d), 100, "modules");
        // With no enabled steps, a single explanatory text replaces the list, so the panel is
        // never blank.
        if (stepRows.isEmpty()) {
            steps.addView(BibleUi.text(activity, AppText.get(R.string.ui_aucun_type_de_donnees_nest_selectionne_bfbb909), 13, 0xff70758d),
                    margins(activity, 0, 8, 0, 8));
        }
        ScrollView stepScroll = new ScrollView(activity);
        stepScroll.setFillViewport(false);
        stepScroll.setVerticalScrollBarEnabled(false);
        stepScroll.addView(steps);
        // The step area is sized from the row count and clamped between 56 dp and 220 dp. For
        // example, four rows give 4 × 50 + 8 = 208 dp, one row gives 58 dp, and zero rows give 8
        // dp, which is raised to 56 dp.
        root.addView(stepScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(dp(220), Math.max(dp(56), stepRows.size() * dp(50) + dp(8)))));

        waitingLabel = BibleUi.text(activity, AppText.get(R.string.ui_patientez_bible_sera_prete_des_que_lactualisation_sera_ter_b220ecb), 12, 0xff70758d);
        waitingLabel.setGravity(Gravity.CENTER);
        waitingLabel.setPadding(0, dp(13), 0, 0);
        root.addView(waitingLabel);

        actions = BibleUi.column(activity);
        // The actions stay hidden while a run is in progress; update reveals them only on
        // completion or error.
        actions.setVisibility(View.GONE);
        // The lambdas call runAction with the field's current value at tap time, not with the
        // value at construction.
        continueButton = BibleUi.button(activity, AppText.get(R.string.ui_continuer_129ffff), () -> runAction(onContinue));
        retryButton = BibleUi.button(activity, AppText.get(R.string.ui_reessayer_895d416), () -> runAction(onRetry));
        continueWithoutButton = BibleUi.quietButton(activity, AppText.get(R.string.ui_continuer_sans_mise_a_jour_3cdff6f),
                () -> runAction(onContinueWithoutUpdate));
        actions.addView(continueButton, margins(activity, 0, 13, 0, 0));
        actions.addView(retryButton, margins(activity, 0, 13, 0, 0));
        actions.addView(continueWithoutButton, margins(activity, 0, 7, 0, 0));
        root.addView(actions);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(root);
        dialog.setContentView(scroll);

        Window window = dialog.getWindow();
        // getWindow can return null, so every window styling step is guarded.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.38f;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        // Turns the icon a full circle every 1650 ms at constant speed and repeats forever. The
        // listener copies each animated angle onto the icon's rotation.
        iconRotation = ValueAnimator.ofFloat(0f, 360f);
        iconRotation.setDuration(1650L);
        iconRotation.setRepeatCount(ValueAnimator.INFINITE);
        iconRotation.setInterpolator(new LinearInterpolator());
        iconRotation.addUpdateListener(animation -> syncIcon.setRotation((Float) animation.getAnimatedValue()));
    }

    /**
     * Call this for every progress report. A negative percent means the percent is unknown;
     * complete and a non-blank error together decide which of the three states is shown.
     */
    void update(String workId, String stage, String statusText, int percent,
                boolean complete, String errorMessage, Runnable onContinue, Runnable onRetry,
                Runnable onContinueWithoutUpdate) {
        this.workId = workId;
        this.onContinue = onContinue;
        this.onRetry = onRetry;
        this.onContinueWithoutUpdate = onContinueWithoutUpdate;
        // A message made only of whitespace counts as no error, so a string such as "  " leaves
        // the dialog in its running or complete state.
        boolean hasError = errorMessage != null && !errorMessage.trim().isEmpty();
        // The error check comes first, so an error overrides completion in both the title and the
        // subtitle.
        title.setText(hasError ? AppText.get(R.string.ui_synchronisation_interrompue_3bc3082)
                : complete ? AppText.get(R.string.ui_verification_terminee_47cb8c3)
                : AppText.get(R.string.ui_decouverte_des_donnees_bible_5a54dd7));
        subtitle.setText(hasError ? AppText.get(R.string.ui_la_recuperation_na_pas_pu_se_terminer_vous_pouvez_relancer_c63a729)
                : complete ? AppText.get(R.string.ui_le_resultat_de_la_verification_est_disponible_ci_dessous_5b3799d)
                : AppText.get(R.string.ui_bible_verifie_les_donnees_disponibles_sur_drive_51b9355));

        // For example, complete gives 100 whatever percent is passed. A percent of -5 gives -1
        // (unknown), 150 is clamped to 100, and 42 stays 42.
        int safePercent = complete ? 100 : percent < 0 ? -1 : Math.max(0, Math.min(100, percent));
        // The bar is indeterminate only while running with an unknown percent. Once an error or
        // completion is reported, it switches to determinate.
        progressBar.setIndeterminate(!complete && !hasError && percent < 0);
        progressBar.setProgress(safePercent);
        // The percent label is blank while the percent is unknown and whenever an error is shown.
        percentLabel.setText(safePercent >= 0 && !hasError ? safePercent + " %" : "");
        detail.setText(statusText == null || statusText.isEmpty() ? AppText.get(R.string.ui_actualisation_des_donnees_bible_6db101c) : statusText);
        errorLabel.setText(hasError ? errorMessage : "");
        errorLabel.setVisibility(hasError ? View.VISIBLE : View.GONE);
        steps.setVisibility(View.VISIBLE);
        waitingLabel.setText(AppText.get(R.string.ui_patientez_bible_sera_prete_des_que_lactualisation_sera_ter_b220ecb));
        waitingLabel.setVisibility(!complete && !hasError ? View.VISIBLE : View.GONE);
        actions.setVisibility(complete || hasError ? View.VISIBLE : View.GONE);
        continueButton.setVisibility(complete ? View.VISIBLE : View.GONE);
        // The recovery file is checked again on every update. Its presence changes the retry label
        // and hides the continue-without-update button.
        boolean recoveryPending = new File(activity.getFilesDir(), "bible-sync-recovery/pending.json").isFile();
        // The label is chosen in priority order: a pending recovery file first. Next, an error
        // message that contains the reauthorize string, compared in lower case with Locale.ROOT.
        // Otherwise the plain retry text.
        retryButton.setText(recoveryPending ? AppText.get(R.string.ui_reprendre_la_restauration_c2c8658)
                : hasError && errorMessage.toLowerCase(Locale.ROOT).contains(AppText.get(R.string.ui_reautoriser_b0e6d1f).toLowerCase(Locale.ROOT))
                ? AppText.get(R.string.ui_reautoriser_google_drive_3a9b95d) : AppText.get(R.string.ui_reessayer_895d416));
        retryButton.setVisibility(hasError ? View.VISIBLE : View.GONE);
        // While recovery is pending, the only way out after an error is the retry or resume
        // button.
        continueWithoutButton.setVisibility(hasError && !recoveryPending ? View.VISIBLE : View.GONE);
        updateSteps(stage, safePercent, complete);

        // The start is skipped if the animator is already running, so repeated updates do not
        // restart the spin from zero. In every other state the icon is stopped and reset upright.
        if (!complete && !hasError) {
            if (!iconRotation.isStarted()) {
                iconRotation.start();
            }
        } else {
            if (iconRotation.isStarted()) {
                iconRotation.cancel();
            }
            syncIcon.setRotation(0f);
        }
        // Called after the views are updated, so the first display already shows the current
        // state.
        showIfNeeded();
    }

    /**
     * Returns at once when the dialog is already visible, so only the first successful call shows
     * and animates it. It also returns when the activity is finishing or destroyed.
     */
    private void showIfNeeded() {
        if (dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int maximumWidth = dp(520);
            int screenMargins = dp(32);
            // The width is the screen width minus 32 dp, kept between 280 dp and 520 dp. For
            // example, a 360 dp screen gives 328 dp, and a 700 dp tablet is capped at 520 dp.
            int width = Math.min(maximumWidth, Math.max(dp(280), screenWidth - screenMargins));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The entrance starts the content at 96 % scale and fully transparent, then grows and
        // fades it to normal over 260 ms. This code runs only on the show path, so later updates
        // do not replay it.
        View content = dialog.findViewById(android.R.id.content);
        if (content != null) {
            content.setScaleX(0.96f);
            content.setScaleY(0.96f);
            content.setAlpha(0f);
            content.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(260L).setInterpolator(new DecelerateInterpolator(1.2f)).start();
        }
    }

    String workId() {
        return workId;
    }

    /**
     * Each step acts only when needed, so calling this twice or before the dialog is shown has no
     * further effect.
     */
    void dismiss() {
        if (iconRotation.isStarted()) {
            iconRotation.cancel();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Disabled steps add nothing. Each enabled row after the first gets a 1 dp divider above it,
     * inset 38 dp so it starts to the right of the 34 dp marker column.
     */
    private void addStep(boolean enabled, String titleText, String body, int targetPercent, String stage) {
        if (!enabled) {
            return;
        }
        StepRow row = new StepRow(activity, titleText, body, targetPercent, stage);
        stepRows.add(row);
        if (steps.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(BibleUi.themedSurface(activity, 0xffe8ebf4));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            params.leftMargin = dp(38);
            steps.addView(divider, params);
        }
        row.view.setMinimumHeight(dp(49));
        row.view.setPadding(0, dp(6), 0, dp(6));
        steps.addView(row.view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Passes the same stage and completion flag to every row, so at most the rows that match the
     * stage are highlighted.
     */
    private void updateSteps(String stage, int percent, boolean complete) {
        for (StepRow row : stepRows) {
            row.update(stage, percent, complete);
        }
    }

    /**
     * Without a pending recovery file, the dialog closes before the action runs. With one, the
     * dialog stays open while the action runs. A null action still causes the close.
     */
    private void runAction(Runnable action) {
        if (!new File(activity.getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
            dismiss();
        }
        if (action != null) {
            action.run();
        }
    }

    /**
     * Collects the enabled labels in a fixed order: notes, then verse collections, then
     * highlights. One label is returned as it is, and two are joined with the connector string.
     * All three map to a single combined string, and none returns an empty string.
     */
    private static String enabledPersonalData(BibleSyncConfig config) {
        ArrayList<String> labels = new ArrayList<>();
        if (config.syncNotes()) labels.add("notes");
        if (config.syncBookmarks()) labels.add(AppText.get(R.string.ui_collections_de_versets_1457d71));
        if (config.syncHighlights()) labels.add(AppText.get(R.string.ui_surlignages_c38597a));
        if (labels.size() == 1) return labels.get(0);
        if (labels.size() == 2) return labels.get(0) + AppText.get(R.string.ui_et_09ac970) + labels.get(1);
        if (labels.size() == 3) return AppText.get(R.string.ui_notes_collections_de_versets_et_surlignages_073f844);
        return "";
    }

    /**
     * Builds full-width, wrap-height parameters with margins given in dp. The static form is used
     * while fields are still being assigned in the constructor.
     */
    private static LinearLayout.LayoutParams margins(Activity activity, int left, int top, int right,
                                                     int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(activity, left), dp(activity, top), dp(activity, right), dp(activity, bottom));
        return params;
    }

    private int dp(float value) {
        return BibleUi.dp(activity, value);
    }

    /**
     * Static because StepRow is a static nested class and has no outer activity field, so it
     * passes its own Activity instead.
     */
    private static int dp(Activity activity, float value) {
        return BibleUi.dp(activity, value);
    }

    /**
     * Shows one step as a 34 dp marker column beside a weighted title-and-description column. Its
     * stage key is matched against the stage string passed to update.
     */
    private static final class StepRow {
        final LinearLayout view;

        final TextView marker;

        final TextView title;

        final TextView description;

        final int targetPercent;

        final String stage;

        StepRow(Activity activity, String stepTitle, String stepDetail, int targetPercent, String stage) {
            this.targetPercent = targetPercent;
            this.stage = stage;
            view = BibleUi.row(activity);
            marker = BibleUi.text(activity, "•", 19, 0xff70758d);
            marker.setGravity(Gravity.CENTER);
            view.addView(marker, new LinearLayout.LayoutParams(dp(activity, 34), ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout textColumn = BibleUi.column(activity);
            title = BibleUi.text(activity, stepTitle, 13, 0xff111111);
            title.setTypeface(BibleUi.sans(activity, 500));
            description = BibleUi.text(activity, stepDetail, 11, 0xff70758d);
            textColumn.addView(title);
            textColumn.addView(description);
            view.addView(textColumn, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        /**
         * On completion, every row shows a check mark in the accent color. Otherwise only the rows
         * matching the current stage show the rotating arrow in bold accent with an accent title;
         * all others revert to a grey bullet.
         */
        void update(String currentStage, int percent, boolean complete) {
            boolean current = !complete && isCurrentStage(stage, currentStage);
            marker.setText(complete ? "✓" : current ? "↻" : "•");
            marker.setTypeface(BibleUi.sans(marker.getContext(), complete || current ? 600 : 400));
            marker.setTextColor(BibleUi.textColor(marker.getContext(),
                    complete ? BibleUi.accent(marker.getContext())
                            : current ? BibleUi.accent(marker.getContext()) : 0xff70758d));
            title.setTextColor(BibleUi.textColor(title.getContext(),
                    current ? BibleUi.accent(title.getContext()) : 0xff111111));
        }

        /**
         * Maps stage strings to rows. The progress row also matches the "workspaces" stage. A null
         * stage, or any other unknown string, highlights no row.
         */
        private static boolean isCurrentStage(String mine, String current) {
            if (current == null) return false;
            if ("personal".equals(mine)) return "personal".equals(current);
            if ("progress".equals(mine)) return "workspaces".equals(current) || "progress".equals(current);
            if ("settings".equals(mine)) return "settings".equals(current);
            return "modules".equals(mine) && "modules".equals(current);
        }
    }
}
