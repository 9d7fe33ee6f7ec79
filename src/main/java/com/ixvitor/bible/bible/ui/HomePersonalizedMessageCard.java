/*
 * Assembles the daily reading card: a labelled icon row, a greeting, a message body, an optional
 * statistics line and a full-width resume button that runs the given callback. The constructor
 * fills the texts with placeholder strings. update replaces greeting, body and statistics with the
 * content that DailyReadingMessage.forDay returns for the profile's display name, the reading
 * insights and the given day. Callers attach the view from create, which always returns the same
 * card, and call update whenever profile or insights change.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.i18n.AppText;

import java.time.LocalDate;

/** Daily reading message card with its statistics line and a resume button. */
public final class HomePersonalizedMessageCard {
    private final LinearLayout root;
    private final TextView greeting;
    private final TextView body;
    private final TextView stats;
    private final Runnable onResume;

    public HomePersonalizedMessageCard(Context context, Runnable onResume) {
        this.onResume = onResume;
        root = BibleUi.card(context, 0xffccf3f2);

        LinearLayout label = BibleUi.row(context);
        label.setGravity(Gravity.CENTER_VERTICAL);
        BibleIconView icon = new BibleIconView(context, "study", BibleUi.textColor(context, 0xff11a5a6));
        // The icon is decorative beside the badge text, so screen readers skip it.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(context, 20), BibleUi.dp(context, 20)));
        TextView badge = BibleUi.text(context, AppText.get(R.string.ui_ton_rendez_vous_de_lecture_21b0380), 10, 0xff11a5a6);
        badge.setTypeface(BibleUi.sans(context, 600));
        badge.setPadding(BibleUi.dp(context, 8), 0, 0, 0);
        label.addView(badge);
        root.addView(label);

        greeting = BibleUi.text(context, AppText.get(R.string.ui_ton_rendez_vous_du_jour_9f18d13), 22, 0xff111111);
        greeting.setTypeface(BibleUi.serif(context, 600));
        greeting.setPadding(0, BibleUi.dp(context, 8), 0, BibleUi.dp(context, 3));
        root.addView(greeting);

        body = BibleUi.text(context, AppText.get(R.string.ui_preparation_de_ton_message_personnalise_2504035), 15, 0xff111111);
        body.setGravity(Gravity.START | Gravity.TOP);
        body.setLineSpacing(BibleUi.dp(context, 2), 1f);
        root.addView(body);

        stats = BibleUi.text(context, "", 12, 0xff70758d);
        stats.setGravity(Gravity.START | Gravity.TOP);
        stats.setLineSpacing(BibleUi.dp(context, 1), 1f);
        stats.setPadding(0, BibleUi.dp(context, 8), 0, 0);
        // Hidden until update supplies a non-empty statistics label, so an empty line adds no 8dp
        // padding gap.
        stats.setVisibility(View.GONE);
        root.addView(stats);

        Button resume = BibleUi.quietButton(context, AppText.get(R.string.ui_reprendre_ma_lecture_f6bee60), onResume);
        LinearLayout.LayoutParams resumeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 12dp top margin separates the button from the body, or from the statistics line when
        // it is shown.
        resumeParams.topMargin = BibleUi.dp(context, 12);
        root.addView(resume, resumeParams);
    }

    public View create() { return root; }

    public void update(BibleUserProfileStore.Profile profile, BibleUsageStore.ReadingInsights insights,
            LocalDate today) {
        DailyReadingMessage.Content message = DailyReadingMessage.forDay(
                profile == null ? "" : profile.displayName, insights, today);
        greeting.setText(message.greeting);
        body.setText(message.body);
        stats.setText(message.statsLabel);
        // Visibility follows the label on every call, so statistics that become empty hide the
        // line again.
        stats.setVisibility(message.statsLabel.isEmpty() ? View.GONE : View.VISIBLE);
    }

}
