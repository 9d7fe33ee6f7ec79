/*
 * Builds the home greeting block, a small salutation line above a large fixed title, and refreshes
 * the salutation for a user profile. The constructor lays out and tags the column, then calls
 * update(null), so the card shows a bare salutation until a profile is given. create always
 * returns that same view.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.i18n.AppText;

import java.time.LocalTime;

final class HomeGreetingCard {
    private final Context context;
    private final View view;
    private final TextView greeting;

    HomeGreetingCard(Context context) {
        this.context = context;
        LinearLayout layout = BibleUi.column(context);
        greeting = BibleUi.text(context, AppText.get(R.string.ui_bonjour_f30ecbf),
                17, 0xff70758d);
        greeting.setTypeface(BibleUi.sans(context, 500));
        greeting.setPadding(0, BibleUi.dp(context, 7), 0, BibleUi.dp(context, 2));
        layout.addView(greeting);

        TextView title = BibleUi.text(context,
                AppText.get(R.string.ui_un_moment_pour_la_parole_1fdf498),
                31, 0xff111111);
        title.setTypeface(BibleUi.serif(context, 600));
        title.setLineSpacing(BibleUi.dp(context, 1), 1f);
        title.setPadding(0, 0, 0, BibleUi.dp(context, 12));
        layout.addView(title);
        layout.setTag("bible-home-greeting");
        view = layout;
        update(null);
    }

    View create() { return view; }

    void update(BibleUserProfileStore.Profile profile) {
        // A null profile, a null name or a whitespace-only name all fall through to the plain
        // salutation.
        String name = profile == null || profile.displayName == null
                ? "" : profile.displayName.trim();
        // The hour is read on each call, so the form only switches when update runs again. From
        // 18:00 the evening string is used.
        String salutation = LocalTime.now().getHour() < 18
                ? AppText.get(R.string.ui_bonjour_f30ecbf)
                : AppText.get(R.string.ui_bonsoir_29192c6);
        if (name.isEmpty()) {
            greeting.setText(salutation);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(salutation)
                .append(", ").append(name);
        // Skips the two characters of ", " so that only the name takes the accent colour. A 7
        // character salutation puts the name at index 9.
        int nameStart = salutation.length() + 2;
        text.setSpan(new ForegroundColorSpan(BibleUi.accent(context)),
                nameStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        greeting.setText(text);
    }
}
