/*
 * Builds the blocking first-run view: a centred scrolling column with an icon, title, subtitle,
 * step label, progress bar, percentage and a retry button under an error text. create paints the
 * current preparation state at once, then subscribes so later states repaint the view and a ready
 * state runs the callback. close must be called when the view goes away to drop that subscription.
 */
package com.ixvitor.bible.bible.ui;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.function.Consumer;

/** Blocking preloader shown while the first preparation runs. */
final class FirstPreparationScreen {
    private Runnable unsubscribe;

    View create(BibleActivity activity, FirstRunPreparation preparation, Runnable retry, Runnable ready) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout column = BibleUi.column(activity);
        column.setGravity(Gravity.CENTER_VERTICAL);
        int horizontal = BibleUi.dp(activity, 24);
        column.setPadding(horizontal, horizontal, horizontal, horizontal);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));

        BibleIconView icon = new BibleIconView(activity, "book", BibleUi.accent(activity));
        column.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));

        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_preparation_de_votre_bible_0539a9e), 22,
                0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        column.addView(title);

        TextView subtitle = BibleUi.text(activity, AppText.get(R.string.ui_veuillez_patienter_votre_bible_souvrira_automatiquement_2d90007),
                14, 0xFF70758D);
        subtitle.setPadding(0, BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 20));
        column.addView(subtitle);

        TextView label = BibleUi.text(activity, "", 13, 0xFF70758D);
        column.addView(label);

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(activity)));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 8));
        barParams.topMargin = BibleUi.dp(activity, 12);
        column.addView(progress, barParams);

        TextView percent = BibleUi.text(activity, "", 18, 0xFF111111);
        percent.setTypeface(BibleUi.sans(activity, 600));
        column.addView(percent);

        TextView error = BibleUi.text(activity, "", 14, 0xFF111111);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(error);
        View retryButton = BibleUi.button(activity, AppText.get(R.string.ui_reessayer_la_preparation_a182192), retry);
        column.addView(retryButton);

        // One render path serves both the initial paint and every update, so error text and retry
        // button are always shown or hidden together, only while the state carries an error.
        Consumer<FirstRunPreparation.State> render = state -> {
            label.setText(state.label);
            progress.setProgress(state.percent);
            percent.setText(state.percent + " %");
            error.setText(state.error == null ? "" : state.error);
            error.setVisibility(state.error == null ? View.GONE : View.VISIBLE);
            retryButton.setVisibility(state.error == null ? View.GONE : View.VISIBLE);
        };
        // Painting the current state right away avoids an empty screen until the first posted
        // update arrives.
        render.accept(preparation.state());
        // The ready callback runs every time a ready state is delivered, and the returned
        // unsubscribe handle is kept for close.
        unsubscribe = preparation.observe(state -> {
            render.accept(state);
            if (state.ready) ready.run();
        });
        return scroll;
    }

    /**
     * Safe to call more than once: the handle is cleared after the first run, so the listener is
     * removed only once.
     */
    void close() {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
    }
}
