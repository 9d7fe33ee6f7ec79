/*
 * Builds the home screen's content cards as plain view trees: the verse of the day, resume
 * reading, the reading plan and saved reading places. Each factory takes a Context plus Action
 * objects. Every Action pairs a Runnable with a target, and bind() wires it as a click listener
 * and stores the target in a view tag. The daily and resume factories return holder objects
 * (Daily, Resume) whose fields callers fill in later, while plan() and places() return finished
 * views built from a Plan or Reference list. Custom views draw the rounded clipping, progress bars
 * and progress ring, and animate their fill when attached.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.plan.ReadingPlanProgress;
import com.ixvitor.bible.i18n.AppText;

import java.util.List;

/** Home content cards. */
public final class HomeCardViews {

    private HomeCardViews() {
    }

    /**
     * Does nothing when either the Action or its Runnable is null, so empty actions can be bound
     * to views without crashing on click.
     */
    static void run(Action action) {
        if (action != null && action.run != null) action.run.run();
    }

    /**
     * With a null action it returns without touching the view, so any listener set earlier on it
     * stays in place. Otherwise the tag and listener replace whatever the view had before.
     */
    public static void bind(View view, Action action) {
        if (action == null) return;
        view.setTag(R.id.bible_card_action, action.target);
        view.setOnClickListener(ignored -> run(action));
    }

    /**
     * Same as the six-argument form with no configure action, so no tune button is added.
     */
    public static Daily daily(Context context, Action open, Action copy, Action share, Action study) {
        return daily(context, open, copy, share, study, null);
    }

    /**
     * copy, share and study must be non-null because their run fields are read directly when the
     * buttons are built. open and configure may be null. The texts are filled with placeholders,
     * and the caller replaces them through the returned Daily.
     */
    public static Daily daily(Context context, Action open, Action copy, Action share, Action study, Action configure) {
        FrameLayout root = new RoundedFrame(context, 22);
        Daily result = new Daily();
        result.root = root;
        root.setContentDescription(AppText.get(R.string.ui_verset_du_jour_toucher_pour_lire_ce_passage_dans_bible_687ce54));
        // This listener is replaced by bind(root, open) at the end. It only remains when open is
        // null, and then run() ignores it.
        root.setOnClickListener(view -> run(open));
        BibleUi.pressAnimation(root);
        root.setBackground(BibleUi.rounded(context, 0xFFCCF3F2, 22));
        root.setClipToOutline(true);
        root.setElevation(BibleUi.dp(context, 1.2f));
        // Keeps the card tall enough for the text and the bottom action row, which both sit in
        // this frame.
        root.setMinimumHeight(BibleUi.dp(context, 304));
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(-1, -2);
        rootParams.bottomMargin = BibleUi.dp(context, 12);
        root.setLayoutParams(rootParams);
        // The artwork fills the whole frame behind the text. It is hidden from accessibility so
        // screen readers only announce the card's content description.
        BibleArtworkView art = new BibleArtworkView(context, 1);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(art, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = BibleUi.column(context);
        // The large bottom padding keeps the verse text clear of the action row anchored to the
        // frame's bottom. The wider end padding keeps it away from the top-end corner where the
        // tune button can sit.
        content.setPadding(BibleUi.dp(context, 18), BibleUi.dp(context, 18), BibleUi.dp(context, 52), BibleUi.dp(context, 100));
        TextView kicker = BibleUi.text(context, AppText.get(R.string.ui_verset_du_jour_654ce39), 11, 0xFF176B68);
        kicker.setTypeface(BibleUi.sans(context, 600));
        kicker.setBackground(BibleUi.rounded(context, 0xE6FFFFFF, 18));
        kicker.setPadding(BibleUi.dp(context, 12), BibleUi.dp(context, 5), BibleUi.dp(context, 12), BibleUi.dp(context, 5));
        content.addView(kicker, new LinearLayout.LayoutParams(-2, -2));
        result.dailyText = BibleUi.text(context, "", 23, 0xFF111111);
        result.dailyText.setTypeface(BibleUi.serif(context, 400));
        result.dailyText.setGravity(Gravity.TOP);
        result.dailyText.setLineSpacing(BibleUi.dp(context, 2), 1);
        result.dailyText.setPadding(0, BibleUi.dp(context, 10), 0, BibleUi.dp(context, 7));
        content.addView(result.dailyText);
        result.dailyReference = BibleUi.text(context, AppText.get(R.string.ui_chargement_dun_passage_installe_26747c2), 13, 0xFF70758D);
        content.addView(result.dailyReference);
        // Anchored to the top so long verses grow downward toward the bottom-anchored action row
        // instead of being centred over it.
        root.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.START));

        if (configure != null) {
            result.configureButton = BibleUi.iconButton(context, "tune",
                    AppText.get(R.string.ui_parametrer_le_verset_du_jour_livre_et_version_0ae9a96), configure.run);
            // 48dp square keeps the tune button at a usual minimum touch-target size.
            FrameLayout.LayoutParams tuneParams = new FrameLayout.LayoutParams(BibleUi.dp(context, 48), BibleUi.dp(context, 48), Gravity.TOP | Gravity.END);
            tuneParams.topMargin = BibleUi.dp(context, 8);
            tuneParams.rightMargin = BibleUi.dp(context, 8);
            root.addView(result.configureButton, tuneParams);
        }

        result.dailyActions = BibleUi.row(context);
        // Each button gets weight 1 with zero width, so the three share the row equally. The 6dp
        // spacer views sit between them.
        result.dailyActions.addView(dailyAction(context, "copy", AppText.get(R.string.ui_copier_cdd28e1), 0xFFFDFDFF, copy.run), new LinearLayout.LayoutParams(0, -2, 1f));
        result.dailyActions.addView(new View(context), new LinearLayout.LayoutParams(BibleUi.dp(context, 6), 1));
        result.dailyActions.addView(dailyAction(context, "share", AppText.get(R.string.ui_partager_cbcb7f0), 0xFFFDFDFF, share.run), new LinearLayout.LayoutParams(0, -2, 1f));
        result.dailyActions.addView(new View(context), new LinearLayout.LayoutParams(BibleUi.dp(context, 6), 1));
        result.dailyActions.addView(dailyAction(context, "study", AppText.get(R.string.ui_memoriser_72c86d0), 0xFFE4DDFF, study.run), new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout.LayoutParams actions = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        actions.leftMargin = BibleUi.dp(context, 12);
        actions.rightMargin = BibleUi.dp(context, 12);
        actions.bottomMargin = BibleUi.dp(context, 12);
        root.addView(result.dailyActions, actions);
        // Children 0, 2 and 4 are the three buttons, because the spacers occupy indexes 1 and 3.
        // bind replaces the listeners dailyAction set and adds the target tags.
        bind(root, open);
        bind(result.dailyActions.getChildAt(0), copy);
        bind(result.dailyActions.getChildAt(2), share);
        bind(result.dailyActions.getChildAt(4), study);
        return result;
    }

    /**
     * Builds the resume card with its section title above it.
     */
    public static Resume resume(Context context, Action continueAction) {
        return resume(context, continueAction, false);
    }

    /**
     * continueAction must be non-null, since its run field is read directly. When root is true the
     * section title is left out and the card gets tighter 12/10dp padding. The title, text and
     * progress start with placeholder values for the caller to update through the returned Resume.
     */
    public static Resume resume(Context context, Action continueAction, boolean root) {
        Resume result = new Resume();
        TextView title = BibleUi.sectionTitle(context, AppText.get(R.string.ui_reprendre_ma_lecture_f6bee60));
        LinearLayout card = BibleUi.card(context, 0xFFFFFFFF);
        if (root) {
            card.setPadding(BibleUi.dp(context, 12), BibleUi.dp(context, 10), BibleUi.dp(context, 12), BibleUi.dp(context, 10));
        }
        LinearLayout row = BibleUi.row(context);
        FrameLayout preview = new RoundedFrame(context, 16);
        preview.setBackground(BibleUi.rounded(context, 0xFFE4DDFF, 16));
        preview.setClipToOutline(true);
        preview.addView(new BibleArtworkView(context, 4, 0xFFCEC4FF), new FrameLayout.LayoutParams(-1, -1));
        row.addView(preview, new LinearLayout.LayoutParams(BibleUi.dp(context, 62), BibleUi.dp(context, 78)));
        LinearLayout body = BibleUi.column(context);
        body.setPadding(BibleUi.dp(context, 12), 0, 0, 0);
        result.resumeTitle = BibleUi.text(context, AppText.get(R.string.ui_votre_lecture_a3d9a1e), 16, 0xFF111111);
        result.resumeTitle.setTypeface(BibleUi.sans(context, 600));
        // Title and position text are limited to one ellipsized line each, so long book names
        // can't push the Continue button out of the row.
        result.resumeTitle.setMaxLines(1);
        result.resumeTitle.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(result.resumeTitle);
        result.resumeText = BibleUi.text(context, AppText.get(R.string.ui_chargement_de_votre_position_46b27a3), 12, 0xFF70758D);
        result.resumeText.setMaxLines(1);
        result.resumeText.setEllipsize(TextUtils.TruncateAt.END);
        result.resumeText.setPadding(0, BibleUi.dp(context, 2), 0, BibleUi.dp(context, 7));
        body.addView(result.resumeText);
        result.resumeProgress = new ResumeProgress(context);
        body.addView(result.resumeProgress, new LinearLayout.LayoutParams(-1, BibleUi.dp(context, 5)));
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(new View(context), new LinearLayout.LayoutParams(BibleUi.dp(context, 8), 1));
        // Built with the raw Runnable, then bind on the next lines replaces the listener with the
        // Action and tags the button with its target.
        result.resumeButton = BibleUi.button(context, AppText.get(R.string.ui_continuer_129ffff), continueAction.run);
        result.resumeButton.setTextSize(12);
        result.resumeButton.setMinimumHeight(BibleUi.dp(context, 48));
        row.addView(result.resumeButton, new LinearLayout.LayoutParams(-2, -2));
        card.addView(row);
        bind(result.resumeButton, continueAction);
        result.root = BibleUi.column(context);
        if (!root) result.root.addView(title);
        result.root.addView(card);
        return result;
    }

    /**
     * Builds one tile for the daily action row: an icon over a centred label, with a ripple over a
     * rounded background of the given color. The label gets balanced line breaking and normal
     * hyphenation, so longer translations wrap evenly inside the narrow tile.
     */
    private static View dailyAction(Context context, String icon, String label, int color, Runnable run) {
        LinearLayout action = BibleUi.column(context);
        action.setGravity(Gravity.CENTER);
        action.setMinimumHeight(BibleUi.dp(context, 62));
        action.setBackground(BibleUi.ripple(context, BibleUi.rounded(context, color, 18), 0x227052FF));
        action.addView(new BibleIconView(context, icon, BibleUi.textColor(context, 0xFF111111)), new LinearLayout.LayoutParams(BibleUi.dp(context, 20), BibleUi.dp(context, 20)));
        TextView labelView = BibleUi.text(context, label, 12, 0xFF111111);
        labelView.setTypeface(BibleUi.sans(context, 500));
        labelView.setGravity(Gravity.CENTER);
        labelView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
        labelView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        labelView.setPadding(0, BibleUi.dp(context, 3), 0, 0);
        action.addView(labelView);
        // The description combines the label with a localised suffix, so a screen reader announces
        // which verse the action applies to.
        action.setContentDescription(label + AppText.get(R.string.ui_le_verset_du_jour_a95fda0));
        action.setFocusable(true);
        // A provisional listener calling the Runnable directly; daily() later replaces it through
        // bind.
        action.setOnClickListener(view -> run.run());
        BibleUi.pressAnimation(action);
        return action;
    }

    /** Reading plan card with progress, streak and today's reading. */
    public static View plan(Context context, Plan state, Action open, Action read, Action retry) {
        FrameLayout card = new RoundedFrame(context, 24);
        card.setBackground(BibleUi.rounded(context, 0xFFFDFDFF, 24));
        card.setClipToOutline(true);
        card.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Artwork fixed to the top-end corner at 176 by 152dp, drawn before the content so the
        // text lies over it.
        card.addView(new ReadingPlanArtworkView(context, 0), new FrameLayout.LayoutParams(
                BibleUi.dp(context, 176), BibleUi.dp(context, 152), Gravity.TOP | Gravity.END));
        LinearLayout content = BibleUi.column(context);
        content.setPadding(BibleUi.dp(context, 18), BibleUi.dp(context, 16), BibleUi.dp(context, 18), BibleUi.dp(context, 14));
        // state.empty picks the kicker text here, and in the empty layout it also picks the button
        // label.
        TextView kicker = BibleUi.text(context, AppText.get(state.empty ? R.string.ui_votre_prochain_parcours_223ad00 : R.string.ui_mon_plan_en_cours_f1c45ce), 11, 0xFF087F80);
        kicker.setIncludeFontPadding(false);
        kicker.setBackground(BibleUi.rounded(context, 0xFFCCF3F2, 18));
        kicker.setPadding(BibleUi.dp(context, 12), BibleUi.dp(context, 6), BibleUi.dp(context, 12), BibleUi.dp(context, 6));
        content.addView(kicker, new LinearLayout.LayoutParams(-2, -2));
        TextView title = planText(context, state.title, 27, true, 600, false);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(0, 1);
        // The end padding keeps the title, up to three lines, from running fully over the top-end
        // artwork.
        title.setPadding(0, BibleUi.dp(context, 10), BibleUi.dp(context, 82), 0);
        content.addView(title);

        if (state.total <= 0) {
            // Uses the caller's missingMessage when set, otherwise a default prompt to choose a
            // plan.
            content.addView(BibleUi.subtitle(context, state.missingMessage == null
                    ? AppText.get(R.string.ui_choisissez_un_parcours_et_retrouvez_votre_prochaine_lectur_27d6469)
                    : state.missingMessage));
            if (retry != null) {
                // Only added when a retry action is given. An empty plan gets the choose-a-plan
                // label, any other missing state gets the retry-download label.
                android.widget.Button retryButton = BibleUi.quietButton(context, AppText.get(state.empty
                        ? R.string.ui_choisir_un_plan_acd43dd
                        : R.string.ui_reessayer_le_telechargement_3c72de2), retry.run);
                bind(retryButton, retry);
                content.addView(retryButton);
            }
        } else {
            LinearLayout metrics = BibleUi.row(context);
            LinearLayout stats = BibleUi.column(context);
            stats.addView(planText(context, AppText.get(R.string.ui_jour_3c52b10) + state.current +
                    AppText.get(R.string.ui_sur_1a7d12f) + state.total, 15, false, 400, true));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(context, 14));
            barParams.topMargin = BibleUi.dp(context, 12);
            barParams.bottomMargin = BibleUi.dp(context, 12);
            // The fraction guards against division by zero with max(1, total). For example, done 3
            // and total 12 give 0.25, and PlanProgressBar also clamps the value to 0..1.
            stats.addView(new PlanProgressBar(context, (float) state.done / Math.max(1, state.total)), barParams);
            LinearLayout streak = BibleUi.row(context);
            streak.addView(new ReadingPlanArtworkView(context, 7), new LinearLayout.LayoutParams(BibleUi.dp(context, 23), BibleUi.dp(context, 26)));
            // Appends "s" for every count except exactly 1, so 0 and 2 both take the plural
            // suffix.
            TextView streakText = planText(context, state.streak + AppText.get(R.string.ui_jour_f005a46) +
                    (state.streak == 1 ? "" : "s") + AppText.get(R.string.ui_daffilee_4abdfa1), 13, false, 400, false);
            streakText.setPadding(BibleUi.dp(context, 9), 0, 0, 0);
            streak.addView(streakText);
            stats.addView(streak);
            metrics.addView(stats, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(BibleUi.dp(context, 86), BibleUi.dp(context, 86));
            ringParams.leftMargin = BibleUi.dp(context, 18);
            // The ring receives a whole percentage from ReadingPlanProgress and clamps it to
            // 0..100 itself.
            metrics.addView(new ProgressRing(context, ReadingPlanProgress.percentage(state.done, state.total)), ringParams);
            LinearLayout.LayoutParams metricsParams = new LinearLayout.LayoutParams(-1, -2);
            metricsParams.topMargin = BibleUi.dp(context, 10);
            metricsParams.bottomMargin = BibleUi.dp(context, 14);
            content.addView(metrics, metricsParams);
            // The today's reading row only appears when the plan has a reference. It opens the
            // same read action as the main button below it.
            if (state.reference != null) {
                LinearLayout reading = BibleUi.row(context);
                reading.setBackground(BibleUi.rounded(context, 0xFFF3F6FC, 15));
                FrameLayout thumbnail = new RoundedFrame(context, 12);
                thumbnail.setBackground(BibleUi.rounded(context, 0xFFCCF3F2, 12));
                thumbnail.setClipToOutline(true);
                thumbnail.addView(new ReadingPlanArtworkView(context, 1), new FrameLayout.LayoutParams(-1, -1));
                reading.addView(thumbnail, new LinearLayout.LayoutParams(BibleUi.dp(context, 58), BibleUi.dp(context, 60)));
                LinearLayout body = BibleUi.column(context);
                body.setPadding(BibleUi.dp(context, 15), 0, BibleUi.dp(context, 4), 0);
                body.addView(BibleUi.text(context, AppText.get(R.string.ui_aujourdhui_ba0603b), 12, 0xFF7052FF));
                TextView reference = planText(context, state.reference, 17, true, 600, false);
                reference.setMaxLines(2);
                reference.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(reference);
                reading.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));
                reading.addView(new BibleIconView(context, "chevron", BibleUi.textColor(context, 0xFF70758D)),
                        new LinearLayout.LayoutParams(BibleUi.dp(context, 20), BibleUi.dp(context, 20)));
                // The content description joins the localised read label with the reference, since
                // the row shows only "today" and the reference as separate texts.
                reading.setContentDescription(AppText.get(R.string.ui_lire_d3114fa) + state.reference);
                bind(reading, read);
                BibleUi.pressAnimation(reading);
                LinearLayout.LayoutParams readingParams = new LinearLayout.LayoutParams(-1, -2);
                readingParams.bottomMargin = BibleUi.dp(context, 12);
                content.addView(reading, readingParams);
            }
            // planButton builds the button without a click Runnable, so this bind is what makes it
            // respond.
            android.widget.Button action = planButton(context, state.button);
            bind(action, read);
            content.addView(action, new LinearLayout.LayoutParams(-1, -2));
        }

        card.addView(content, new FrameLayout.LayoutParams(-1, -2));
        card.setContentDescription(AppText.get(R.string.ui_plan_de_lecture_7ecf834) + state.title);
        // Bound last. Inner views with their own listeners handle their own clicks, and the rest
        // of the card opens the plan.
        bind(card, open);
        return card;
    }

    /**
     * Text styled for the plan card. emphasis picks the muted color, dark mode picks the lighter
     * variant of either color, and serif picks both the typeface and the smaller 2dp extra line
     * spacing, compared with 3dp for sans.
     */
    private static TextView planText(Context context, String value, float textSizeSp, boolean serif, int weight, boolean emphasis) {
        TextView text = BibleUi.text(context, value, textSizeSp,
                emphasis ? BibleUi.dark(context) ? 0xFFC2BFD0 : 0xFF62698A
                        : BibleUi.dark(context) ? 0xFFF0EEFA : 0xFF101032);
        text.setTypeface(serif ? BibleUi.serif(context, weight) : BibleUi.sans(context, weight));
        text.setIncludeFontPadding(false);
        text.setLineSpacing(BibleUi.dp(context, serif ? 2 : 3), 1);
        return text;
    }

    /**
     * Builds a dark button with a top-left to bottom-right gradient, a 28dp corner radius and a
     * light ripple. It has no click handler of its own, so callers must bind one.
     */
    private static android.widget.Button planButton(Context context, String label) {
        android.widget.Button button = BibleUi.button(context, label, null);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1D1D21, 0xFF050505});
        button.setIncludeFontPadding(false);
        button.setTextSize(15);
        button.setElevation(0);
        // Both the TextView and the View minimum heights are set to 48dp, since either one could
        // otherwise keep the button taller or shorter.
        button.setMinHeight(BibleUi.dp(context, 48));
        button.setMinimumHeight(BibleUi.dp(context, 48));
        button.setPadding(BibleUi.dp(context, 12), 0, BibleUi.dp(context, 12), 0);
        fill.setCornerRadius(BibleUi.dp(context, 28));
        button.setBackground(BibleUi.ripple(context, fill, 0x33FFFFFF));
        button.setTextColor(0xFFFFFFFF);
        return button;
    }

    /**
     * Builds one row per reference, each followed by a divider, and then an optional manage
     * button. An empty list yields only the title and the manage button. The list must be non-null
     * because the loop iterates it directly.
     */
    public static View places(Context context, List<Reference> references, String manageLabel, Action manage) {
        LinearLayout section = BibleUi.column(context);
        section.addView(BibleUi.sectionTitle(context, AppText.get(R.string.ui_vos_reperes_de_lecture_dc24546)));
        LinearLayout card = BibleUi.card(context, 0xFFFDFDFF);
        for (Reference reference : references) {
            LinearLayout row = BibleUi.row(context);
            LinearLayout text = BibleUi.column(context);
            TextView title = BibleUi.text(context, reference.title, 14, 0xFF111111);
            title.setTypeface(BibleUi.sans(context, 600));
            text.addView(title);
            text.addView(BibleUi.subtitle(context, reference.subtitle));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            // Rows without an open action get no chevron, no click listener and no press
            // animation.
            if (reference.open != null) {
                row.addView(new BibleIconView(context, "chevron", BibleUi.textColor(context, 0xFF70758D)),
                        new LinearLayout.LayoutParams(BibleUi.dp(context, 20), BibleUi.dp(context, 20)));
                bind(row, reference.open);
                BibleUi.pressAnimation(row);
            }
            // The more button is created without a Runnable. bind attaches reference.manage, and
            // when that is null the button gets no click listener at all.
            android.widget.FrameLayout moreButton = BibleUi.iconButton(context, "more", AppText.get(R.string.ui_gerer_le_repere_6c153d7), null);
            bind(moreButton, reference.manage);
            row.addView(moreButton, new LinearLayout.LayoutParams(BibleUi.dp(context, 48), BibleUi.dp(context, 48)));
            card.addView(row);
            BibleUi.rule(context, card);
        }
        if (manage != null) {
            android.widget.Button manageButton = BibleUi.quietButton(context, manageLabel, manage.run);
            bind(manageButton, manage);
            card.addView(manageButton);
        }
        section.addView(card);
        return section;
    }

    /**
     * A FrameLayout that clips its children's drawing to a rounded rectangle. This covers child
     * content such as artwork, which the outline clipping used alongside it may not fully cut off.
     * The radius is given in dp and converted to pixels once.
     */
    private static final class RoundedFrame extends FrameLayout {
        private final float radius;
        private final Path clip = new Path();

        RoundedFrame(Context context, float dp) {
            super(context);
            radius = BibleUi.dp(context, dp);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The path is rebuilt on every draw from the current size, so the clip follows layout
            // changes. The single Path object is reused across draws.
            clip.reset();
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
            int state = canvas.save();
            canvas.clipPath(clip);
            super.dispatchDraw(canvas);
            // Restores the canvas to the saved count so the clip does not leak into drawing done
            // after the children.
            canvas.restoreToCount(state);
        }
    }

    /**
     * A thin pill-shaped bar with a 0..100 progress value that callers set after building the
     * resume card. It draws a full-width track and then a fill scaled to the progress.
     */
    public static final class ResumeProgress extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int progress;

        ResumeProgress(Context context) {
            super(context);
            track.setColor(BibleUi.inactiveSurface(context));
            fill.setColor(BibleUi.accent(context));
            setContentDescription(AppText.get(R.string.ui_progression_de_lecture_calculee_depuis_la_position_enregis_80bbe3e));
        }

        /**
         * Values are clamped to 0..100. When animated and the value differs, the bar counts from
         * the current progress to the new one over 420 ms and returns before the direct
         * assignment. Otherwise it jumps straight there and redraws.
         */
        public void setProgress(int value, boolean animated) {
            int normalized = Math.max(0, Math.min(100, value));
            if (animated && progress != normalized) {
                ValueAnimator animator = ValueAnimator.ofInt(progress, normalized);
                animator.setDuration(420);
                animator.addUpdateListener(animation -> {
                    progress = (Integer) animation.getAnimatedValue();
                    invalidate();
                });
                animator.start();
                return;
            }
            progress = normalized;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float height = getHeight();
            // Half the height as the corner radius makes both ends fully rounded.
            float radius = height / 2f;
            canvas.drawRoundRect(0, 0, getWidth(), height, radius, radius, track);
            // For example, a 200 px wide bar at progress 35 fills 70 px. At 0 the width is zero
            // and only the track is drawn.
            float width = getWidth() * progress / 100f;
            if (width > 0) canvas.drawRoundRect(0, 0, width, height, radius, radius, fill);
        }
    }

    /** Ring that fills over a 560 ms enter animation. */
    public static final class ProgressRing extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int percent;
        private float visiblePercent;
        private ValueAnimator animator;

        ProgressRing(Context context, int percent) {
            super(context);
            this.percent = Math.max(0, Math.min(100, percent));
            // Starts at the final value, so the ring is drawn complete when animators are disabled
            // and onAttachedToWindow returns early.
            visiblePercent = this.percent;
            setContentDescription(this.percent + AppText.get(R.string.ui_pour_cent_termine_0b4e391));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!ValueAnimator.areAnimatorsEnabled()) return;
            animator = ValueAnimator.ofFloat(0f, percent);
            animator.setDuration(560);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                visiblePercent = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the running animation so it no longer updates or invalidates a detached view.
            if (animator != null) animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float stroke = BibleUi.dp(getContext(), 8);
            // Fits the stroke inside the view with a further 2dp inset. For an 86dp view with an
            // 8dp stroke, the radius is (86 − 8) / 2 − 2 = 37dp, so the outer edge sits at 41dp
            // from the centre, within the 43dp half-width.
            float radius = (Math.min(getWidth(), getHeight()) - stroke) / 2f - BibleUi.dp(getContext(), 2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(BibleUi.dark(getContext()) ? 0xFF353644 : 0xFFEDF0F7);
            canvas.drawCircle(centerX, centerY, radius, paint);
            // A zero percent skips the arc entirely, so no rounded dot from the stroke cap is
            // drawn at the top.
            if (percent > 0) {
                paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xFFB49FFF,
                        BibleUi.accentStrong(getContext()), Shader.TileMode.CLAMP));
                // Starts at −90 degrees (the top) and sweeps clockwise 3.6 degrees per percent, so
                // an animated value of 50 draws a half circle.
                canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                        -90f, visiblePercent * 360f / 100f, false, paint);
                // The shader is cleared so the text drawn next uses the plain color.
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(BibleUi.dark(getContext()) ? 0xFFF0EEFA : 0xFF101032);
            paint.setTypeface(BibleUi.sans(getContext(), 500));
            // Multiplying by scaledDensity sizes the text as 17sp, so it follows the user's font
            // scale.
            paint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);
            // The label always shows the target percentage, even while the arc is still animating.
            String label = percent + "%";
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(label, centerX - paint.measureText(label) / 2f,
                    centerY - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    /** Horizontal plan progress bar that fills over a 480 ms enter animation. */
    public static final class PlanProgressBar extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float progress;
        private float visibleProgress;
        private ValueAnimator animator;

        PlanProgressBar(Context context, float progress) {
            super(context);
            this.progress = Math.max(0f, Math.min(1f, progress));
            visibleProgress = this.progress;
            // Announced as a whole percentage, so for example 0.256 is read as 26 percent.
            setContentDescription(Math.round(this.progress * 100f) + AppText.get(R.string.ui_pour_cent_termine_0b4e391));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // When animators are disabled, visibleProgress keeps the final value set in the
            // constructor, so the bar draws full immediately.
            if (!ValueAnimator.areAnimatorsEnabled()) return;
            animator = ValueAnimator.ofFloat(0f, progress);
            animator.setDuration(480);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                visibleProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = getHeight() / 2f;
            paint.setColor(BibleUi.dark(getContext()) ? 0xFF353644 : 0xFFE9EDF6);
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
            // Zero progress draws only the track, avoiding a rounded stub of fill.
            if (progress <= 0f) return;
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, new int[]{0xFF927BFF, 0xFFB6A5FF},
                    null, Shader.TileMode.CLAMP));
            // The fill width follows the animated value. The gradient spans the whole bar width,
            // so a partial fill shows only its starting colors.
            canvas.drawRoundRect(new RectF(0, 0, getWidth() * visibleProgress, getHeight()),
                    radius, radius, paint);
            paint.setShader(null);
        }
    }

    /**
     * Pairs a possibly null Runnable with an optional target object. bind stores the target in the
     * view's tag so the action can be identified from the view.
     */
    public static final class Action {
        public final Runnable run;
        public final Object target;
        public Action(Runnable run) { this(run, null); }
        public Action(Runnable run, Object target) {
            this.run = run;
            this.target = target;
        }
    }

    /**
     * Mutable input for plan(). total ≤ 0 selects the missing-plan layout, where empty and
     * missingMessage choose the texts. Otherwise current, total, done, streak, reference and
     * button fill the progress layout.
     */
    public static final class Plan {
        public String title;
        public String missingMessage;
        public String reference;
        /**
         * Defaults to the localised Continue label, so callers only set it to override.
         */
        public String button = AppText.get(R.string.ui_continuer_129ffff);
        public int current;
        public int total;
        public int done;
        public int streak;
        public boolean empty;
    }

    /**
     * One saved place. A null open action leaves the row without a chevron and without a click
     * handler, and manage is bound to the row's more button.
     */
    public static final class Reference {
        public final String title;
        public final String subtitle;
        public final Action open;
        public final Action manage;
        public Reference(String title, String subtitle, Action open, Action manage) {
            this.title = title;
            this.subtitle = subtitle;
            this.open = open;
            this.manage = manage;
        }
    }

    /**
     * Holder for the daily card's views that callers update after building. configureButton stays
     * null unless a configure action was passed.
     */
    public static final class Daily {
        public FrameLayout root;
        public TextView dailyText;
        public TextView dailyReference;
        public LinearLayout dailyActions;
        public View configureButton;
    }

    /**
     * Holder for the resume card's views. root is the outer column, which holds the section title
     * only when the card was built without the root flag.
     */
    public static final class Resume {
        public LinearLayout root;
        public TextView resumeTitle;
        public TextView resumeText;
        public ResumeProgress resumeProgress;
        public Button resumeButton;
    }
}
