/*
 * Maps each testament filter to its label in the current interface language by calling AppText on
 * every request, so labels follow a language change without any cache here. AppLanguage must
 * already hold an application context, or the first lookup throws IllegalStateException.
 */
package com.ixvitor.bible.i18n;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchState;

public final class SearchFilterLabels {
    private SearchFilterLabels() {
    }

    public static String label(BibleSearchState.TestamentFilter filter) {
        switch (filter) {
            case ALL: return AppText.get(R.string.filter_all);
            case OLD_TESTAMENT: return AppText.get(R.string.filter_old_testament);
            case NEW_TESTAMENT: return AppText.get(R.string.filter_new_testament);
            case SELECTED_BOOKS: return AppText.get(R.string.filter_selected_books);
            case PENTATEUCH: return AppText.get(R.string.filter_pentateuch);
            case HISTORICAL_BOOKS: return AppText.get(R.string.filter_historical_books);
            case POETRY_WISDOM: return AppText.get(R.string.filter_poetry_wisdom);
            case MAJOR_PROPHETS: return AppText.get(R.string.filter_major_prophets);
            case MINOR_PROPHETS: return AppText.get(R.string.filter_minor_prophets);
            case GOSPELS: return AppText.get(R.string.filter_gospels);
            case ACTS: return AppText.get(R.string.filter_acts);
            case EPISTLES: return AppText.get(R.string.filter_epistles);
            case PAULINE_EPISTLES: return AppText.get(R.string.filter_pauline_epistles);
            case REVELATION: return AppText.get(R.string.filter_revelation);
        }
        // Reached only by an enum constant that has no case above. A null filter instead throws
        // NullPointerException at the switch.
        throw new IllegalArgumentException("Unknown Bible search group");
    }
}
