/*
 * Keeps Bible memorisation cards and their review results as records in the profile store, and
 * rebuilds each card's progress from its review history on every read. The add methods check the
 * passage and save a CARD record. Each call to review saves a REVIEW record, and cards() later
 * applies all REVIEW records to their cards in time order to compute level, last score and the
 * next due time. Every public method is synchronized on the store, so reads never interleave with
 * a write made through the same instance.
 */
package com.ixvitor.bible.bible.data;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Bible-specific memory cards and reviews stored inside My Bible. */
public final class MemorizationStore {
    /**
     * Record types passed to the profile store. Cards and reviews share the store and are told
     * apart only by these values.
     */
    public static final String CARD = "MEMORIZATION_CARD";
    public static final String REVIEW = "MEMORIZATION_REVIEW";

    /** A Bible-only snapshot that is safe to display and edit. */
    public static final class Card {
        public final String id;
        public final String moduleId;
        public final String abbreviation;
        public final VerseRef ref;
        public final String text;
        public final String reference;
        /**
         * The progress fields are not kept with the card; cards() recomputes them from the reviews
         * on each read and starts them at zero.
         */
        public int level;
        public int lastScore;
        public int reviewCount;
        public long lastReview;
        public long nextReview;
        /**
         * A card that has no reviews keeps nextReview at 0, so it always counts as due.
         */
        public boolean due() {
            return nextReview <= System.currentTimeMillis();
        }
        /**
         * Absent payload fields take defaults, such as "Bible" for the abbreviation and STANDARD
         * numbering. An unknown numbering name makes valueOf throw IllegalArgumentException, and
         * cards() skips that card.
         */
        Card(String id, JSONObject payload) {
            this.id = id;
            moduleId = payload.optString("moduleId", "");
            abbreviation = payload.optString("abbreviation", "Bible");
            text = payload.optString("text");
            ref = new VerseRef(Numbering.valueOf(payload.optString("numbering",
                    "STANDARD")), payload.optInt("book"),
                    payload.optInt("chapter"), payload.optInt("verse"));
            // If no reference text was saved, a label is built from the localized prefix plus
            // chapter and verse, for example chapter 3 and verse 16 give the prefix followed by
            // "3:16".
            reference = payload.optString("reference", AppText.get(R.string.ui_passage_939eb55) + ref.getChapter()
                    + ":" + ref.getVerse());
        }
    }

    private final MyBibleProfileStore profile;

    public MemorizationStore(MyBibleProfileStore profile) {
        this.profile = profile;
    }

    /**
     * A single verse is stored as a range that starts and ends on the same verse, so both kinds of
     * card use one payload format.
     */
    public synchronized String add(String moduleId, String abbreviation,
                                   VerseRef ref, String text, String reference) throws IOException {
        if (ref == null) {
            throw new IOException(AppText.get(R.string.ui_la_reference_a_memoriser_est_absente_32d8af5));
        }
        return add(moduleId, abbreviation, new VerseRange(ref, ref), text, reference);
    }

    public synchronized String add(String moduleId, String abbreviation,
            VerseRange range, String text, String reference) throws IOException {
        VerseRef ref = range == null ? null : range.getStart();
        // Text that is null, or that MemorizationExercise.tokenize turns into no tokens at all, is
        // rejected before any record is written.
        if (ref == null || text == null
                || com.ixvitor.bible.bible.memory.MemorizationExercise.tokenize(text).isEmpty()) {
            throw new IOException(AppText.get(R.string.ui_ce_passage_ne_contient_pas_de_texte_a_memoriser_ab068a1));
        }
        // The length limit counts UTF-16 chars of the untrimmed text, and it is checked only after
        // the token check.
        if (text.length() > 16_000) {
            throw new IOException(AppText.get(R.string.ui_choisissez_un_passage_plus_court_a_memoriser_b6cc3e8));
        }
        if (abbreviation == null) abbreviation = "Bible";
        // The string passed to cardId joins numbering, start book, chapter and verse and end book,
        // chapter and verse with "|", and the abbreviation and text are passed with it.
        String id = com.ixvitor.bible.bible.memory.MemorizationExercise.cardId(ref.getNumbering().name()
                + "|" + ref.getBookNumber() + "|" + ref.getChapter() + "|" + ref.getVerse()
                + "|" + range.getEnd().getBookNumber() + "|" + range.getEnd().getChapter()
                + "|" + range.getEnd().getVerse(), abbreviation, text);
        try {
            JSONObject payload = new JSONObject();
            payload.put("moduleId", moduleId);
            payload.put("abbreviation", abbreviation);
            payload.put("numbering", ref.getNumbering().name());
            payload.put("book", ref.getBookNumber());
            payload.put("chapter", ref.getChapter());
            payload.put("verse", ref.getVerse());
            payload.put("endChapter", range.getEnd().getChapter());
            payload.put("endVerse", range.getEnd().getVerse());
            // The text is stored trimmed, although the token check and length limit above used the
            // untrimmed text.
            payload.put("text", text.trim());
            payload.put("reference", reference);
            payload.put("createdAt", System.currentTimeMillis());
            profile.saveMemorizationRecord(id, CARD, payload, true);
            return id;
        } catch (JSONException exception) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_creer_la_fiche_87b34f2), exception);
        }
    }

    /**
     * Builds every card in two passes: first it groups the REVIEW records by the cardId in their
     * payload, then it turns each CARD record into a Card and applies its reviews. The result is
     * sorted by nextReview, with a case-insensitive comparison of the reference labels breaking
     * ties, so cards that are due come first.
     */
    public synchronized List<Card> cards() throws IOException {
        Map<String, List<JSONObject>> reviewsByCard = new HashMap<>();
        for (JSONObject review : profile.items(REVIEW)) {
            JSONObject payload = review.optJSONObject("payload");
            if (payload != null) reviewsByCard.computeIfAbsent(payload.optString("cardId"),
                    key -> new ArrayList<>()).add(review);
        }
        List<Card> result = new ArrayList<>();
        for (JSONObject item : profile.items(CARD)) {
            JSONObject payload = item.optJSONObject("payload");
            // Card records with no payload, or whose text is empty once trimmed, are left out of
            // the list.
            if (payload == null || payload.optString("text").trim().isEmpty()) continue;
            try {
                String id = item.optString("id");
                Card card = new Card(id, payload);
                List<JSONObject> reviews = reviewsByCard.get(id);
                if (reviews != null) {
                    // Reviews are replayed oldest first, and on equal reviewedAt their record ids
                    // decide, because levelAfter makes each level depend on the level before it.
                    reviews.sort((first, second) -> {
                        int time = Long.compare(first.optJSONObject("payload").optLong("reviewedAt"),
                                second.optJSONObject("payload").optLong("reviewedAt"));
                        return time != 0 ? time : first.optString("id").compareTo(second.optString("id"));
                    });
                    for (JSONObject review : reviews) {
                        JSONObject payload2 = review.optJSONObject("payload");
                        // Scores are clamped to 0..100 once more as they are read, so 130 counts
                        // as 100 and -5 as 0.
                        int score = Math.max(0, Math.min(100, payload2.optInt("score")));
                        card.level = com.ixvitor.bible.bible.memory
                                .MemorizationExercise.levelAfter(card.level, score);
                        card.lastScore = score;
                        card.lastReview = Math.max(card.lastReview, payload2.optLong("reviewedAt"));
                        card.reviewCount++;
                    }
                    // Only cards that have reviews get a due time: the latest review time plus the
                    // delay for the final level.
                    card.nextReview = card.lastReview
                            + com.ixvitor.bible.bible.memory.MemorizationExercise.delayMillis(card.level);
                }
                result.add(card);
            } catch (IllegalArgumentException ignored) {
                // Cards with an invalid stored reference are skipped.
            }
        }
        result.sort((first, second) -> {
            int time = Long.compare(first.nextReview, second.nextReview);
            return time != 0 ? time : first.reference.compareToIgnoreCase(second.reference);
        });
        return result;
    }

    /**
     * Rebuilds every card and all its reviews just to find one id; it returns null when no card
     * has that id.
     */
    public synchronized Card card(String id) throws IOException {
        for (Card card : cards()) if (card.id.equals(id)) return card;
        return null;
    }

    /**
     * Checks that the card still exists and that the session id is not empty before saving
     * anything. It then saves the clamped result and returns the card rebuilt from the new state.
     */
    public synchronized Card review(String cardId, String sessionId, String game,
                                    int score, int mistakes, int hints) throws IOException {
        Card card = card(cardId);
        if (card == null) {
            throw new IOException(AppText.get(R.string.ui_cette_fiche_a_ete_retiree_de_la_memorisation_9ca80a1));
        }
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IOException(AppText.get(R.string.ui_la_seance_est_invalide_add1349));
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("cardId", cardId);
            payload.put("game", game);
            // Score goes into 0..100, and mistakes and hints are kept at 0 or above, before the
            // record is saved.
            payload.put("score", Math.max(0, Math.min(100, score)));
            payload.put("mistakes", Math.max(0, mistakes));
            payload.put("hints", Math.max(0, hints));
            payload.put("reviewedAt", System.currentTimeMillis());
            // The review record id comes from the session id, so every save made for one session
            // uses the same id.
            profile.saveMemorizationRecord("memory-review-" + sessionId, REVIEW, payload, true);
        } catch (JSONException exception) {
            throw new IOException(AppText.get(R.string.ui_la_seance_na_pas_pu_etre_enregistree_66b1b59), exception);
        }
        return card(cardId);
    }

    public synchronized void remove(String cardId) throws IOException {
        // The card record is deleted together with every review saved for it, so a card added
        // again later with the same id starts with no progress.
        profile.deleteItem(cardId);
        List<String> reviewIds = new ArrayList<>();
        for (JSONObject review : profile.items(REVIEW)) {
            JSONObject payload = review.optJSONObject("payload");
            if (payload != null && payload.optString("cardId").equals(cardId)) {
                reviewIds.add(review.optString("id"));
            }
        }
        for (String reviewId : reviewIds) profile.deleteItem(reviewId);
    }
}
