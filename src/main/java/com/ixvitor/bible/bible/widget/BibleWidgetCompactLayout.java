/*
 * Builds the view tree for one compact widget card from its size in dp and the system font scale.
 * create first decides whether a header row and a button row fit. It then fills the body with a
 * daily verse and its reference, a list of tappable rows for window or data cards, or a summary
 * column, and finally appends the buttons. Height reserves for header, buttons and reference are
 * computed once and reused for the verse line limit and the row count. Taps are bound through
 * HomeCardViews with Target values whose commands, such as "window", "copy", "share" and
 * "memorize", are the actions BibleWidgetActions handles.
 */
package com.ixvitor.bible.bible.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleArtworkView;
import com.ixvitor.bible.bible.ui.BibleIconView;
import com.ixvitor.bible.bible.ui.BibleUi;
import com.ixvitor.bible.bible.ui.HomeCardViews;
import com.ixvitor.bible.bible.ui.WorkspaceStore;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;

/** Builds the compact widget layout. */
final class BibleWidgetCompactLayout {
    private BibleWidgetCompactLayout() {
    }

    /**
     * width and height are in dp; every pixel size below goes through dp.
     */
    static View create(Context context, BibleWidgetData.Card card,
                       float width, float height) {
        // Size thresholds are compared against the height divided by the font scale,
        // while reserved heights are multiplied by it.
        float fontScale = Math.max(1f,
                context.getResources().getConfiguration().fontScale);
        // Example: height 200 with scale 1.3 gives a scaled height of about 153.8, so the header
        // is shown (at least 130) but the buttons are not (below 180).
        float scaledHeight = height / fontScale;
        // An unavailable daily card is treated as an ordinary card and gets the summary body.
        boolean daily = "daily_verse".equals(card.kind) && !card.unavailable;
        // Non-daily, non-resume cards get the header from a scaled height of 95 instead of 130.
        boolean compactHeader = scaledHeight >= 130f
                || (!daily && !"resume_reading".equals(card.kind) && scaledHeight >= 95f);
        boolean buttons = scaledHeight >= 180f;
        // Padding drops from 12 to 8 dp below 100 dp of raw height.
        int outerPadding = height < 100f ? 8 : 12;
        // Reference line reserve: 20 dp per font scale, capped at a fifth of the height; height 80
        // at scale 1 gives min(20, 16) = 16.
        float bodyReserveDp = Math.min(fontScale * 20f, height * 0.2f);
        LinearLayout root = BibleUi.column(context);
        root.setPadding(dp(context, outerPadding), dp(context, outerPadding),
                dp(context, outerPadding), dp(context, outerPadding));

        if (daily) {
            // Drop the buttons or the header when the verse would not fit beside them.
            float paddingDp = outerPadding * 2f;
            float chromeReserveDp = paddingDp + bodyReserveDp;
            // The verse is measured at 14 sp in the width left after padding, and the result is in
            // pixels. It is therefore compared against dp(...) pixel values.
            float verseHeightPx = verseHeight(context, card.title, width - paddingDp, 14);
            if (buttons && verseHeightPx > dp(context, height - chromeReserveDp
                    - (compactHeader ? fontScale * 24f : 0f) - fontScale * 44f - 4f)) {
                buttons = false;
            }
            if (compactHeader && verseHeightPx > dp(context, height - chromeReserveDp
                    - (buttons ? fontScale * 44f + 4f : 0f) - fontScale * 24f)) {
                compactHeader = false;
            }
        }
        // These reserves equal the header and button row heights added below, and they size the
        // verse lines and row count.
        float buttonReserveDp = buttons ? (fontScale * 44f + 4f) : 0f;
        float headerReserveDp = compactHeader ? fontScale * 24f : 0f;

        if (compactHeader) {
            // Header: an 18 dp icon chosen by card kind and a one-line accent label, in a row 24
            // dp times the font scale high.
            LinearLayout header = BibleUi.row(context);
            header.addView(new BibleIconView(context, icon(card.kind),
                            BibleUi.accent(context)),
                    new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)));
            TextView label = text(context, card.label, 11, 1);
            label.setTypeface(BibleUi.sans(context, 600));
            label.setTextColor(BibleUi.accent(context));
            label.setPadding(dp(context, 7), 0, 0, 0);
            header.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, fontScale * 24f)));
        }

        if (daily) {
            LinearLayout verseContainer = BibleUi.column(context);
            // The verse starts at 23 sp from a scaled height of 210, otherwise at 18 sp.
            int verseSize = scaledHeight >= 210f ? 23 : 18;
            TextView verse = text(context, card.title, verseSize,
                    Integer.MAX_VALUE);
            verse.setEllipsize(TextUtils.TruncateAt.END);
            // Auto-sizing may shrink the verse down to 12 sp in 1 sp steps before the end ellipsis
            // applies.
            verse.setAutoSizeTextTypeUniformWithConfiguration(12, verseSize, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            verse.setTypeface(BibleUi.serif(context, 400));
            verse.setGravity(Gravity.CENTER_VERTICAL);
            verseContainer.addView(verse, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Max lines assume the smallest auto size, 12 sp at 1.3 line height. Height 200, scale
            // 1, padding 12, header and buttons shown: 200-24-20-24-48 = 84 dp, and 84 / 15.6
            // gives 5 lines. At least one line is always allowed.
            float verseSpaceDp = height - outerPadding * 2f - bodyReserveDp
                    - headerReserveDp - buttonReserveDp;
            verse.setMaxLines(Math.max(1, (int) (verseSpaceDp / (12f * fontScale * 1.3f))));

            // card.body is the reference line, in the fixed bodyReserveDp height below the verse.
            TextView reference = text(context, card.body, 12, 1);
            reference.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            reference.setTextColor(BibleUi.textColor(context, 0xFF70758D));
            verseContainer.addView(reference, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, bodyReserveDp)));
            root.addView(verseContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else if (("windows".equals(card.kind) || "mybible_data".equals(card.kind))
                && !card.unavailable) {
            // Works on a copy, so clearing it for window cards leaves card.rows unchanged.
            List<BibleWidgetData.Row> data = new ArrayList<>(card.rows);
            // Window cards list the live workspaces instead of the stored rows. The detail is the
            // tab count plus the tab label, with "s" appended unless there is exactly one tab.
            // Each row targets "window" with the workspace id.
            if ("windows".equals(card.kind) && !card.windows.isEmpty()) {
                data.clear();
                for (WorkspaceStore.Workspace workspace : card.windows) {
                    data.add(new BibleWidgetData.Row(workspace.name,
                            workspace.tabs.size() + AppText.get(R.string.ui_onglet_ae78343)
                                    + (workspace.tabs.size() == 1 ? "" : "s"),
                            new BibleWidgetData.Target("window", workspace.id)));
                }
            }
            // A list card with no rows falls back to the summary.
            if (data.isEmpty()) {
                addSummary(context, root, card, scaledHeight);
            } else {
                LinearLayout rows = BibleUi.column(context);
                // Row count is the free height divided by 48 dp times the scale. Height 200, scale
                // 1, padding 12, header and buttons: 200-96 = 104 dp, giving 2 rows. It is at
                // least 1 and at most the number of entries.
                float measuredRowDp = 48f * fontScale;
                int rowHeight = dp(context, measuredRowDp);
                float chromeDp = outerPadding * 2f + headerReserveDp + buttonReserveDp;
                float rowsHeightDp = height - chromeDp;
                int rowCount = Math.min(data.size(), Math.max(1,
                        (int) (rowsHeightDp / measuredRowDp)));
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    BibleWidgetData.Row entry = data.get(rowIndex);
                    LinearLayout row = BibleUi.column(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setBackground(BibleUi.rounded(context,
                            rowIndex % 2 == 0 ? 0xFFE4DDFF : 0xFFCCF3F2, 14));
                    row.setPadding(dp(context, 10), 0, dp(context, 10), 0);
                    row.addView(text(context, entry.title, 14, 1));
                    row.addView(text(context, entry.detail, 12, 1));
                    HomeCardViews.bind(row, new HomeCardViews.Action(null, entry.target));
                    // Each row is 48 dp times the scale, or the whole free height if smaller. 4 dp
                    // is then taken off for the bottom margin, keeping at least 1 px.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.max(1, Math.min(rowHeight, dp(context, rowsHeightDp))
                                    - dp(context, 4)));
                    params.bottomMargin = dp(context, 4);
                    rows.addView(row, params);
                }
                root.addView(rows, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
        } else {
            addSummary(context, root, card, scaledHeight);
        }

        if (buttons) {
            LinearLayout actions = BibleUi.row(context);
            // Daily cards get three equal buttons whose targets carry the verse's module and
            // reference with an empty key. A daily card whose daily data is null uses the card's
            // own primary button instead.
            if (daily && card.daily != null) {
                String[] labels = {AppText.get(R.string.ui_copier_cdd28e1), AppText.get(R.string.ui_partager_cbcb7f0),
                        AppText.get(R.string.ui_memoriser_72c86d0)};
                String[] commands = {"copy", "share", "memorize"};
                for (int i = 0; i < labels.length; i++) {
                    BibleWidgetData.Target target = new BibleWidgetData.Target(
                            commands[i], "");
                    target.moduleId = card.daily.moduleId;
                    target.ref = card.daily.ref;
                    addAction(context, actions, labels[i],
                            target, i == 2 ? 0xFFE4DDFF : 0xFFFDFDFF, false);
                }
            } else {
                addAction(context, actions, card.button, card.primary,
                        BibleUi.accentStrong(context), true);
                // The secondary button appears only when the width divided by the font scale
                // reaches 300 dp.
                if (card.secondary != null && width / fontScale >= 300f) {
                    addAction(context, actions, card.secondaryButton,
                            card.secondary, 0xFFE4DDFF, false);
                }
            }
            // Button row: 44 dp times the scale plus a 4 dp top margin, matching buttonReserveDp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, fontScale * 44f));
            params.topMargin = dp(context, 4);
            root.addView(actions, params);
        }
        return root;
    }

    /**
     * Returns the pixel height of the text fully wrapped, with no line limit, in the serif 400
     * face at the given sp size. The dp width is converted to pixels and kept at least 1. Null
     * text measures as empty.
     */
    private static int verseHeight(Context context, String text, float widthDp, int textSizeSp) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(BibleUi.serif(context, 400));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSizeSp, context.getResources().getDisplayMetrics()));
        StaticLayout layout = StaticLayout.Builder.obtain(text == null ? "" : text,
                        0, text == null ? 0 : text.length(), paint,
                        Math.max(1, dp(context, widthDp)))
                .setIncludePad(false)
                .build();
        return layout.getHeight();
    }

    /**
     * heightDp is the font-scaled height from create. It raises the title size and line counts and
     * adds detail, a progress bar and the testament split as space allows. card.body and
     * card.detail must be non-null because isEmpty is called on them.
     */
    private static void addSummary(Context context, LinearLayout root,
                                   BibleWidgetData.Card card, float heightDp) {
        LinearLayout summary = BibleUi.column(context);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(context, card.title, heightDp >= 160f ? 20 : 16,
                heightDp >= 210f ? 2 : 1);
        title.setTypeface(BibleUi.sans(context, 600));
        summary.addView(title);
        if (!card.body.isEmpty()) {
            summary.addView(text(context, card.body,
                    12, heightDp >= 150f ? 2 : 1));
        }
        if (heightDp >= 230f && !card.detail.isEmpty()) {
            TextView detail = text(context, card.detail, 12,
                    heightDp >= 320f ? 4 : 2);
            detail.setPadding(0, dp(context, 8), 0, 0);
            summary.addView(detail);
        }
        // A negative progress hides the bar; otherwise the value is read on a 0 to 100 scale.
        if (card.progress >= 0 && heightDp >= 105f) {
            ProgressBar bar = new ProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(card.progress);
            bar.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(context)));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                    BibleUi.interactiveSurface(context)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 5));
            params.topMargin = dp(context, 8);
            summary.addView(bar, params);
        }
        // Reading stats show old and new testament counts only from a scaled height of 170.
        if ("reading_stats".equals(card.kind) && card.summary != null
                && heightDp >= 170f) {
            TextView distribution = text(context,
                    "Ancien Testament : " + card.summary.oldTestamentCount
                            + AppText.get(R.string.ui_nouveau_4fda8c7)
                            + card.summary.newTestamentCount, 12, 2);
            distribution.setPadding(0, dp(context, 8), 0, 0);
            summary.addView(distribution);
        }
        // Available resume cards place artwork left of the summary. The artwork is 44 by 56 dp
        // from a scaled height of 95, otherwise 32 by 36 dp.
        if ("resume_reading".equals(card.kind) && !card.unavailable) {
            LinearLayout row = BibleUi.row(context);
            FrameLayout art = new FrameLayout(context);
            art.setBackground(BibleUi.rounded(context, 0xFFE4DDFF, 12));
            art.addView(new BibleArtworkView(context, 4, 0xFFCEC4FF),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
                    dp(context, heightDp >= 95f ? 44 : 32),
                    dp(context, heightDp >= 95f ? 56 : 36));
            artParams.rightMargin = dp(context, 10);
            row.addView(art, artParams);
            row.addView(summary, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            root.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            root.addView(summary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    /**
     * Maps a card kind to an icon name; unlisted kinds use "book".
     */
    private static String icon(String kind) {
        switch (kind) {
            case "reading_plan":
                return "calendar";
            case "windows":
                return "windows";
            case "reading_stats":
                return "progress";
            default:
                return "book";
        }
    }

    /**
     * Buttons share the row by equal weight; only the primary one gets white text over its
     * background.
     */
    private static void addAction(Context context, LinearLayout row, String label,
                                  BibleWidgetData.Target target, int background,
                                  boolean primary) {
        TextView action = text(context, label, 12, 1);
        action.setGravity(Gravity.CENTER);
        action.setContentDescription(label);
        action.setTypeface(BibleUi.sans(context, 600));
        if (primary) {
            action.setTextColor(0xFFFFFFFF);
        }
        action.setBackground(BibleUi.rounded(context, background, 22));
        action.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        HomeCardViews.bind(action, new HomeCardViews.Action(null, target));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(dp(context, 2), 0, dp(context, 2), 0);
        row.addView(action, params);
    }

    /**
     * Null values become empty text; every text view ellipsizes at the end and drops font padding
     * so rows fit their fixed heights.
     */
    private static TextView text(Context context, String value,
                                 int sp, int maxLines) {
        TextView text = BibleUi.text(context, value == null ? "" : value,
                sp, 0xFF111111);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setIncludeFontPadding(false);
        return text;
    }

    /**
     * Returns pixels for a dp value, used for every size and margin above.
     */
    private static int dp(Context context, float value) {
        return BibleUi.dp(context, value);
    }
}
