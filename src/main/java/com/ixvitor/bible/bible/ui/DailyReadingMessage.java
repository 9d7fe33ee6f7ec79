/*
 * Builds the texts for a day's reading. The greeting uses the first word of the display name, and
 * the body is chosen by how many days have passed since the last reading. The stats line shows the
 * streak or the days since reading, plus the average chapters per reading day once the last 30
 * days hold enough active days. For 0 or 1 days, one of three phrasings is picked from the date,
 * so the wording changes from day to day but stays fixed within a day. Missing insights produce a
 * starter message with empty stats.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;

/** Builds the greeting, message and reading stats for a given day. */
public final class DailyReadingMessage {
    /**
     * Both the pace sentence and the pace stat require at least this many active days in the last
     * 30.
     */
    private static final int MIN_DAYS_FOR_PACE = 3;

    public static final class Content {
        public final String greeting;
        public final String body;
        public final String statsLabel;

        Content(String greeting, String body, String statsLabel) {
            this.greeting = greeting;
            this.body = body;
            this.statsLabel = statsLabel;
        }
    }

    private DailyReadingMessage() { }

    public static Content forDay(String displayName, BibleUsageStore.ReadingInsights insights, LocalDate day) {
        // A null day falls back to today's date in the system default zone.
        LocalDate date = day != null ? day : LocalDate.now();
        String first = firstName(displayName);
        String greeting = first.isEmpty()
            ? AppText.get(R.string.ui_ton_rendez_vous_du_jour_9f18d13)
            : AppText.get(R.string.ui_bonjour_ef47be2) + first;
        // No last date or a negative day count is treated as having no reading history.
        if (insights == null || insights.lastReadDate == null || insights.daysSinceLastReading < 0) {
            return new Content(greeting,
                AppText.get(R.string.ui_commence_a_ton_rythme_meme_un_chapitre_te_donnera_un_premi_3b2323c)
                    + AppText.get(R.string.ui_le_verset_du_jour_tattend_plus_bas_b95ad70), "");
        }
        long days = insights.daysSinceLastReading;
        String body;
        if (days == 0) {
            body = variant(date,
                AppText.get(R.string.ui_tu_as_deja_lu_aujourdhui_prends_le_temps_de_garder_un_mot__c7f2b1f),
                AppText.get(R.string.ui_ta_lecture_du_jour_est_faite_laisse_ce_que_tu_as_lu_taccom_1320c77),
                AppText.get(R.string.ui_tu_as_lu_un_chapitre_aujourdhui_tu_peux_revenir_au_texte_q_87ac110));
        } else if (days == 1) {
            // The streak is clamped to at least 1 so the "read yesterday" messages never quote a
            // streak of 0.
            int streak = Math.max(1, insights.activeStreak);
            body = variant(date,
                AppText.get(R.string.ui_ta_serie_de_3d90211) + streak + " "
                    + dayWord(streak) + AppText.get(R.string.ui_peut_continuer_avec_une_petite_lecture_aujourdhui_12fb9f9),
                AppText.get(R.string.ui_tu_as_lu_hier_un_chapitre_aujourdhui_prolonge_ta_serie_de_a825858)
                    + streak + " " + dayWord(streak) + ".",
                AppText.get(R.string.ui_une_lecture_aujourdhui_gardera_ta_serie_de_ffb1614)
                    + streak + " " + dayWord(streak) + AppText.get(R.string.ui_en_mouvement_a8c7a6e));
        } else {
            body = AppText.get(R.string.ui_cela_fait_6e4b2f2) + days + " " + dayWord(days)
                + AppText.get(R.string.ui_depuis_ta_derniere_lecture_tu_peux_reprendre_tranquillemen_4237fd9);
        }

        String pace = paceSentence(insights);
        if (!pace.isEmpty()) body = body + " " + pace;

        StringBuilder stats = new StringBuilder();
        // The streak is shown only when the user read today or yesterday and the streak is
        // positive. Otherwise the days since the last reading are shown, which can be 0 or 1 when
        // the streak is 0.
        if (days <= 1 && insights.activeStreak > 0) {
            stats.append(AppText.get(R.string.ui_serie_dc4c6a4)).append(insights.activeStreak).append(' ').append(dayWord(insights.activeStreak));
        } else {
            stats.append(AppText.get(R.string.ui_derniere_lecture_il_y_a_c29d315)).append(days).append(' ').append(dayWord(days));
        }
        if (insights.activeDaysLast30 >= MIN_DAYS_FOR_PACE) {
            if (stats.length() > 0) stats.append(" · ");
            // The plural word is used only when the pace is strictly above 1 and does not display
            // as 1, so a shown value of 1 stays singular.
            stats.append(AppText.get(R.string.ui_rythme_recent_environ_4a12d13)).append(formatPace(insights.chaptersPerActiveDayLast30))
                .append(' ').append(AppText.get(insights.chaptersPerActiveDayLast30 > 1d
                    && !formatPace(insights.chaptersPerActiveDayLast30).equals(formatPace(1d))
                    ? R.string.ui_chapitres_32eaf8d : R.string.ui_chapitre_a097bc3))
                .append(AppText.get(R.string.ui_par_jour_de_lecture_7237816));
        }
        return new Content(greeting, body, stats.toString());
    }

    private static String paceSentence(BibleUsageStore.ReadingInsights insights) {
        if (insights.activeDaysLast30 < MIN_DAYS_FOR_PACE) return "";
        double pace = insights.chaptersPerActiveDayLast30;
        // A pace of 4 or more gets the "sustained" sentence. From 1.5 up to 4 the value is quoted,
        // e.g. 2.34 shows as "2.3". Below 1.5 the user gets the "one chapter at a time" sentence.
        if (pace >= 4d) return AppText.get(R.string.ui_ton_rythme_recent_est_soutenu_tu_peux_aussi_prendre_le_tem_f3150c3);
        if (pace >= 1.5d) {
            return AppText.get(R.string.ui_tu_avances_a_environ_ac436b6) + formatPace(pace) + AppText.get(R.string.ui_chapitres_les_jours_ou_tu_lis_43a64aa);
        }
        return AppText.get(R.string.ui_un_chapitre_a_la_fois_est_deja_un_rythme_precieux_86753f2);
    }

    private static String firstName(String displayName) {
        if (displayName == null) return "";
        String value = displayName.trim();
        if (value.isEmpty()) return "";
        int space = value.indexOf(' ');
        // Keeps the text before the first space after trimming, so "A B" gives "A". Other
        // whitespace such as tabs does not split the name.
        return space < 0 ? value : value.substring(0, space);
    }

    private static String dayWord(long count) {
        return count == 1 ? AppText.get(R.string.ui_jour_18e3021) : AppText.get(R.string.ui_jours_6abe3de);
    }

    private static String formatPace(double pace) {
        // The pattern "0.#" keeps at most one decimal and drops a trailing zero: 2.0 gives "2" and
        // 2.34 gives "2.3". The decimal separator follows the display locale, and negative values
        // are clamped to 0.
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(AppLanguage.displayLocale()));
        return format.format(Math.max(0d, pace));
    }

    private static String variant(LocalDate date, String... values) {
        // floorMod keeps the index in range even for negative epoch days. With epoch day 19000 and
        // three values, 19000 mod 3 is 1, which picks the second value.
        return values[Math.floorMod(date.toEpochDay(), values.length)];
    }
}
