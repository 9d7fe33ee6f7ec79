/*
 * Maps a book number to a fixed light color by numeric range and turns it into a themed
 * background, falling back to BibleUi.background when no range matches.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

/** Couleurs de fond claires par groupe de livres. */
final class BibleBookGroupStyle {
    private BibleBookGroupStyle() {}

    static int backgroundColor(Context context, int bookNumber) {
        int color = lightColorForBook(bookNumber);
        // Zero from lightColorForBook means the number is in no group.
        return color == 0 ? BibleUi.background(context) : BibleUi.themedSurface(context, color);
    }

    /**
     * Ranges are inclusive and checked in order; gaps such as 51..59, 161..189, 191..219 and
     * anything above 730 return 0.
     */
    private static int lightColorForBook(int book) {
        if (book >= 10 && book <= 50) return 0xFFCCF3F2;
        if (book >= 60 && book <= 160 || book == 190) return 0xFFDCEAFA;
        if (book >= 220 && book <= 260) return 0xFFE4DDFF;
        if (book == 290 || book == 300 || book == 310 || book == 330 || book == 340)
            return 0xFFFFDFD2;
        if (book >= 350 && book <= 460) return 0xFFE1F0DF;
        if (book >= 470 && book <= 500) return 0xFFFFEFC9;
        if (book == 510) return 0xFFD9EFF0;
        if (book >= 520 && book <= 640) return 0xFFFFE1E8;
        if (book >= 650 && book <= 720) return 0xFFE8EFFF;
        if (book == 730) return 0xFFE8E7EF;
        return 0;
    }
}
