package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MemorizationStore;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A card opened from the memorization screen is reviewed and its score stored. */
@RunWith(AppRunner.class)
public class MemorizationScreenTest {
    @Test
    public void cardIsReviewedAndItsScoreStored() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        String id = services.memorization().add("LSG", "LSG",
                new VerseRef(Numbering.STANDARD, 43, 3, 16), "Car Dieu a tant aimé le monde", "Jean 3:16");

        activity.openMemorization(id);
        // A new card hides one word; a hint places it and ends the exercise, so the score is
        // 100 × 1 / (1 + 1).
        AppDriver.tap(activity, R.string.indice);
        AppDriver.waitFor(() -> AppDriver.find(activity, R.string.score_enregistre) != null);

        MemorizationStore.Card card = services.memorization().card(id);
        assertEquals(1, card.reviewCount);
        assertEquals(50, card.lastScore);
    }
}
