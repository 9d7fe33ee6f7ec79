/*
 * Uses a MemorizationStore backed by a MyBibleProfileStore to add a card for John 3:16, review it
 * across sessions, and remove it and add it again. Each review call passes a session id, a mode, a
 * score and two further counts, and returns the updated card, so the assertions read the level,
 * review count and scheduling straight from that result.
 */
package com.ixvitor.bible.bible.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Reviews set a card's level and its next review; a session saves one review. */
@RunWith(AppRunner.class)
public class MemorizationStoreTest {
    @Test
    public void sessionScoresMoveTheLevelAndTheNextReview() throws Exception {
        MemorizationStore store = new MemorizationStore(
                new MyBibleProfileStore(RuntimeEnvironment.getApplication()));
        String id = store.add("LSG", "LSG", new VerseRef(Numbering.STANDARD, 43, 3, 16),
                "Car Dieu a tant aimé le monde", "Jean 3:16");

        // Two reviews in the same session "first": after the second, with score 40, the count is
        // still 1 and the last score still 100, so the session's first review is the one kept.
        store.review(id, "first", "missing", 100, 0, 0);
        MemorizationStore.Card card = store.review(id, "first", "missing", 40, 2, 1);
        assertEquals(1, card.reviewCount);
        assertEquals(100, card.lastScore);
        assertEquals(1, card.level);
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms after the last review; because that lies
        // in the future, the card is not due.
        assertEquals(card.lastReview + 24L * 60 * 60 * 1000, card.nextReview);
        assertFalse(card.due());

        // A new session scoring 50 takes the level from 1 down to 0, and the next review comes 30
        // × 60 × 1000 = 1,800,000 ms, half an hour, later.
        card = store.review(id, "second", "order", 50, 1, 1);
        assertEquals(2, card.reviewCount);
        assertEquals(0, card.level);
        assertEquals(card.lastReview + 30L * 60 * 1000, card.nextReview);
    }

    @Test
    public void aRemovedCardAddedAgainStartsWithoutItsOldReviews() throws Exception {
        MemorizationStore store = new MemorizationStore(
                new MyBibleProfileStore(RuntimeEnvironment.getApplication()));
        VerseRef verse = new VerseRef(Numbering.STANDARD, 43, 3, 16);
        String id = store.add("LSG", "LSG", verse, "Car Dieu a tant aimé le monde", "Jean 3:16");
        store.review(id, "first", "missing", 100, 0, 0);
        store.remove(id);

        // Adding the same verse again yields the same id, yet the card starts fresh: no reviews
        // and due at once.
        assertEquals(id, store.add("LSG", "LSG", verse, "Car Dieu a tant aimé le monde", "Jean 3:16"));
        assertEquals(0, store.card(id).reviewCount);
        assertTrue(store.card(id).due());
    }
}
