/*
 * The memorization page of the notebook. Without an open card it lists every card, due ones
 * first, with its level and next review. An open card shows one exercise on its text: "missing"
 * hides words (more of them as the level rises) that are picked back in reading order, and "order"
 * asks for every word in order from a shuffled set, checked with MemorizationExercise.orderMatches
 * once all are picked. A wrong pick or a wrong order counts a mistake; a hint places the next word.
 * A finished exercise is saved as the session's review, scored by MemorizationExercise.scoreFor on
 * the words to find against hints plus mistakes, and the card's new level shows. The exercise is
 * rebuilt from its seed, so the few fields saveState writes carry it across an activity rebuild.
 */
package com.ixvitor.bible.bible.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MemorizationStore;
import com.ixvitor.bible.bible.memory.MemorizationExercise;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** Lists memorization cards and reviews one card through its exercises. */
public final class MemorizationScreen {
    private static final String GAME_MISSING = "missing";
    /**
     * Game names are stored in the session bundle; renderCard, pick and hint test only for the
     * missing game, so any other name behaves as the order game.
     */
    private static final String GAME_ORDER = "order";

    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * Generation of the activity this screen was built for; every asynchronous callback drops its
     * result once activity.isCurrent rejects it.
     */
    private final long generation;
    /**
     * Id of the open card, or null on the list; it is also handed to the activity through
     * setMemorizationCardId.
     */
    private String cardId;
    private LinearLayout root;
    private List<MemorizationStore.Card> cards;
    /**
     * The Card for cardId, set by open or resolved by load from a fresh list; renderCard reads it,
     * so it must be non-null whenever renderCard runs.
     */
    private MemorizationStore.Card card;
    private boolean loading;
    private boolean failed;
    /**
     * Set by reloadWhenIdle while an exercise is in progress or being saved; load clears it, and
     * finish runs the delayed load after a successful save.
     */
    private boolean reloadPending;
    /**
     * True while finish's review call runs; pick and hint ignore taps meanwhile, so a second
     * finish cannot start for the same session.
     */
    private boolean saving;

    /** The exercise: its session id names the review record, so one session saves one review. */
    private String sessionId;
    private String game = GAME_MISSING;
    /**
     * Seeds the Random in renderCard, so every render of a session draws the same hidden words and
     * the same shuffled choices; the stored picked indices stay meaningful across renders and
     * rebuilds only because of this.
     */
    private long seed;
    private int mistakes;
    private int hints;
    /** Token indices placed so far, in the order they were placed. */
    private ArrayList<Integer> picked = new ArrayList<>();
    /** The saved score once the exercise is finished, else -1. */
    private int score = -1;

    public MemorizationScreen(BibleActivity activity, BibleServices services, long generation,
                              String cardId, Bundle session) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        this.cardId = cardId;
        // A saved session is taken back only for the card it was made for.
        if (session != null && cardId != null && cardId.equals(session.getString("card_id"))) {
            sessionId = session.getString("session_id");
            game = session.getString("game", GAME_MISSING);
            seed = session.getLong("seed");
            mistakes = session.getInt("mistakes");
            hints = session.getInt("hints");
            ArrayList<Integer> saved = session.getIntegerArrayList("picked");
            // A missing list keeps the empty one, so picked is never null.
            if (saved != null) picked = saved;
            // A missing score restores as -1, the unfinished state.
            score = session.getInt("score", -1);
        }
    }

    public View create() {
        root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        BibleUi.pad(activity, root);
        // load runs after root exists, so its first render has a view to draw into.
        load();
        return BibleUi.scroll(activity, root);
    }

    /** An open card closes back to the list; on the list the activity handles back itself. */
    public boolean handleBack() {
        if (cardId == null) return false;
        cardId = null;
        card = null;
        // Clearing the session means a later load of a card starts a new exercise rather than
        // keeping this one.
        sessionId = null;
        activity.setMemorizationCardId(null);
        load();
        return true;
    }

    /** Reloads at once, or after the exercise in progress is finished. */
    public void reloadWhenIdle() {
        // An exercise counts as busy only when a card is open, not yet scored, and touched by at
        // least one pick, mistake or hint; a reload then would lose nothing the player did.
        boolean busy = card != null && score < 0
                && (!picked.isEmpty() || mistakes > 0 || hints > 0);
        if (busy || saving) reloadPending = true;
        else load();
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putString("card_id", cardId);
        state.putString("session_id", sessionId);
        state.putString("game", game);
        state.putLong("seed", seed);
        state.putInt("mistakes", mistakes);
        state.putInt("hints", hints);
        // The list is copied so later picks do not change the saved bundle.
        state.putIntegerArrayList("picked", new ArrayList<>(picked));
        state.putInt("score", score);
        return state;
    }

    /** Fills a notebook menu label with the number of cards, and in list mode the due ones. */
    public static void loadCarnetCount(BibleActivity activity, BibleServices services,
                                       long generation, TextView count, boolean grid) {
        // Fetches all cards and counts the due ones; with 3 cards of which 1 is due, list mode
        // reads the card count, a separator, then 1 and the due label, while grid mode shows only
        // the card count.
        services.execute(() -> services.memorization().cards(), list -> {
            if (!activity.isCurrent(generation)) return;
            int due = 0;
            for (MemorizationStore.Card card : list) if (card.due()) due++;
            // The singular label is used only for exactly one card; zero takes the plural.
            String text = list.size() + " " + AppText.get(list.size() == 1
                    ? R.string.fiche : R.string.fiches);
            count.setText(grid ? text : text + " · " + due + " " + AppText.get(R.string.a_revoir));
        }, error -> {
            // On failure the label is emptied rather than left with an older count.
            if (activity.isCurrent(generation)) count.setText("");
        });
    }

    private boolean current() {
        // A result is applied only if the activity generation still matches and the memorization
        // route is still shown.
        return activity.isCurrent(generation) && "memorization".equals(activity.route());
    }

    private void load() {
        // Clearing the flag here means any deferred reload request is answered by this load.
        reloadPending = false;
        loading = true;
        // Draws the loading state before the fetch, replacing the old list or card.
        render();
        services.execute(() -> services.memorization().cards(), list -> {
            if (!current()) return;
            loading = false;
            failed = false;
            cards = list;
            // The card is re-resolved by id from the fresh list, so a reload picks up its stored
            // level and review count.
            card = null;
            if (cardId != null) {
                for (MemorizationStore.Card item : list) if (item.id.equals(cardId)) card = item;
                if (card == null) {
                    // The open card no longer exists: the screen tells the user and falls back to
                    // the list.
                    activity.feedback(AppText.get(R.string.ui_cette_fiche_a_ete_retiree_de_la_memorisation_9ca80a1));
                    cardId = null;
                    sessionId = null;
                    activity.setMemorizationCardId(null);
                } else if (sessionId == null) {
                    // The game alternates per review: an even reviewCount (0, 2, …) starts missing
                    // words, an odd one starts order; a restored session keeps its game and seed
                    // because sessionId is already set.
                    start(card.reviewCount % 2 == 0 ? GAME_MISSING : GAME_ORDER);
                }
            }
            render();
        }, error -> {
            if (!current()) return;
            loading = false;
            failed = true;
            render();
        });
    }

    private void open(MemorizationStore.Card chosen) {
        cardId = chosen.id;
        card = chosen;
        activity.setMemorizationCardId(cardId);
        // Opening from the list always starts a fresh exercise, with the same alternation as load.
        start(chosen.reviewCount % 2 == 0 ? GAME_MISSING : GAME_ORDER);
        render();
    }

    private void start(String chosenGame) {
        game = chosenGame;
        // Every start makes a new session id, so each restart or game switch is saved under its
        // own review record.
        sessionId = UUID.randomUUID().toString();
        // An unseeded Random supplies the seed; renderCard rebuilds the exercise from it.
        seed = new Random().nextLong();
        mistakes = 0;
        hints = 0;
        picked = new ArrayList<>();
        score = -1;
    }

    private void render() {
        // Nothing can be drawn before create has built the root.
        if (root == null) return;
        // Each render rebuilds the whole page from the fields, so every state change only needs a
        // render call.
        root.removeAllViews();
        root.addView(BibleUi.pageHeader(activity, card == null
                        ? AppText.get(R.string.ui_memorisation_0c2ad62) : card.reference,
                AppText.get(card == null ? R.string.ui_retour_au_carnet_8cf8ea9 : R.string.ui_retour_e5befb1),
                activity::navigateBack, null, null, null));
        // Loading wins over failure, failure over an open card, and an open card over the list, so
        // a failed reload shows the retry button even with a card open.
        if (loading) {
            root.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_01cba1d)));
        } else if (failed) {
            root.addView(BibleUi.subtitle(activity, AppText.get(R.string.les_fiches_nont_pas_pu_etre_chargees)));
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_reessayer_895d416), this::load));
        } else if (card != null) {
            renderCard();
        } else if (cards == null || cards.isEmpty()) {
            LinearLayout empty = BibleUi.card(activity, BibleUi.surface(activity));
            empty.addView(BibleUi.text(activity, AppText.get(R.string.aucune_fiche_a_memoriser), 16, 0xFF111111));
            empty.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_touchez_memoriser_sur_le_verset_du_jour_ou_ouvrez_plus_apr_83a2b2c)));
            root.addView(empty);
        } else {
            for (MemorizationStore.Card item : cards) root.addView(cardRow(item));
        }
    }

    private View cardRow(MemorizationStore.Card item) {
        LinearLayout row = BibleUi.card(activity, BibleUi.surface(activity));
        TextView title = BibleUi.text(activity, item.reference + " · " + item.abbreviation, 16, 0xFF111111);
        title.setTypeface(BibleUi.serif(activity, 600));
        row.addView(title);
        TextView text = BibleUi.subtitle(activity, item.text);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(text);
        row.addView(BibleUi.text(activity, status(item), 13, item.due() ? 0xFF493BD5 : 0xFF70758D));
        // A row opens its card straight from the fetched Card, without another load.
        row.setOnClickListener(view -> open(item));
        BibleUi.pressAnimation(row);
        return row;
    }

    private static String status(MemorizationStore.Card item) {
        String level = AppText.get(R.string.niveau) + " " + item.level + "/5";
        // A due card shows only the due label and its level, without a date.
        if (item.due()) return AppText.get(R.string.a_revoir) + " · " + level;
        // Not due: level out of 5, then the next review time as day, short month, year and 24-hour
        // time in the display locale.
        return level + " · " + AppText.get(R.string.prochaine_revision) + " "
                + new SimpleDateFormat("d MMM yyyy HH:mm", AppLanguage.displayLocale())
                .format(new Date(item.nextReview));
    }

    private void renderCard() {
        // Tokens are rebuilt from the card text on every render; only indices into this list are
        // stored.
        List<String> tokens = MemorizationExercise.tokenize(card.text);
        // The same seed and the same order of draws, missingIndices before shuffledIndices,
        // reproduce slots and choices exactly on each render.
        Random random = new Random(seed);
        // slots are the token positions to fill in reading order; choices are the same positions
        // shuffled, as the words offered.
        List<Integer> slots;
        List<Integer> choices = new ArrayList<>();
        if (GAME_MISSING.equals(game)) {
            // The hidden count grows with the level in integer math, with a floor of one: 12
            // tokens hide 2 at level 0, 6 at level 2 and all 12 at level 5; 3 tokens at level 0
            // give 3/6 = 0, so one word is hidden.
            int hidden = Math.max(1, tokens.size() * (card.level + 1) / 6);
            slots = MemorizationExercise.missingIndices(tokens, hidden, random);
            // Choices are the slots permuted by a shuffled index list, so exactly the hidden
            // positions are offered.
            for (int index : MemorizationExercise.shuffledIndices(slots.size(), random)) {
                choices.add(slots.get(index));
            }
        } else {
            // In the order game every token is a slot in reading order, and choices shuffle all
            // positions.
            slots = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i++) slots.add(i);
            choices.addAll(MemorizationExercise.shuffledIndices(tokens.size(), random));
        }
        LinearLayout games = BibleUi.row(activity);
        games.addView(BibleUi.chip(activity, AppText.get(R.string.mots_manquants),
                GAME_MISSING.equals(game), () -> { start(GAME_MISSING); render(); }));
        BibleUi.gap(activity, games, 8);
        games.addView(BibleUi.chip(activity, AppText.get(R.string.remettre_les_mots_dans_lordre),
                GAME_ORDER.equals(game), () -> { start(GAME_ORDER); render(); }));
        root.addView(games);
        BibleUi.gap(activity, root, 12);

        LinearLayout passage = BibleUi.card(activity, BibleUi.surface(activity));
        StringBuilder shown = new StringBuilder();
        if (GAME_MISSING.equals(game)) {
            for (int i = 0; i < tokens.size(); i++) {
                // slot is this token's place in slots, or -1 if it is not hidden; since picks fill
                // slots strictly in order, a token is blanked only while its slot is at or past
                // picked.size, and -1 always shows the word.
                int slot = slots.indexOf(i);
                shown.append(i == 0 ? "" : " ").append(slot >= picked.size() ? "_____" : tokens.get(i));
            }
        } else {
            // The order game shows placed words in the order they were picked, with an ellipsis
            // while words remain.
            for (int index : picked) shown.append(shown.length() == 0 ? "" : " ").append(tokens.get(index));
            if (picked.size() < tokens.size()) shown.append(shown.length() == 0 ? "…" : " …");
        }
        TextView text = BibleUi.text(activity, shown, 18, 0xFF111111);
        text.setTypeface(BibleUi.serif(activity, 400));
        passage.addView(text);
        passage.addView(BibleUi.subtitle(activity, card.abbreviation + " · " + status(card)));
        root.addView(passage);

        // A set score means the exercise is finished: the result, restart and finish buttons
        // replace the word chips.
        if (score >= 0) {
            LinearLayout result = BibleUi.card(activity, 0xFFCCF3F2);
            result.addView(BibleUi.text(activity, AppText.get(R.string.score_enregistre) + " : "
                    + score + " %", 16, 0xFF111111));
            root.addView(result);
            root.addView(BibleUi.button(activity, AppText.get(R.string.ui_recommencer_a15c72a),
                    () -> { start(game); render(); }));
            root.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_terminer_6bf1bd7),
                    activity::navigateBack));
        } else {
            WordFlowLayout words = new WordFlowLayout(activity);
            for (int index : choices) {
                // Placed positions are left out; choices hold positions, so a word that occurs
                // twice gives two chips.
                if (picked.contains(index)) continue;
                words.addView(BibleUi.chip(activity, tokens.get(index), false,
                        () -> pick(tokens, slots, index)));
            }
            root.addView(words);
            BibleUi.gap(activity, root, 12);
            root.addView(BibleUi.quietButton(activity, AppText.get(R.string.indice) + " (" + hints + ")",
                    () -> hint(tokens, slots)));
        }
        root.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_retirer_54ec24a), this::confirmRemove));
    }

    private void pick(List<String> tokens, List<Integer> slots, int index) {
        // Taps are ignored while saving or after the exercise is scored.
        if (saving || score >= 0) return;
        if (GAME_MISSING.equals(game)) {
            // The tapped word must match the word of the next open slot, slots.get(picked.size());
            // a wrong word counts a mistake and is not placed.
            if (!sameWord(tokens, index, slots.get(picked.size()))) {
                mistakes++;
                activity.feedback(AppText.get(R.string.ce_nest_pas_le_bon_mot));
                render();
                return;
            }
            picked.add(index);
        } else {
            picked.add(index);
            // The order game places any word and checks only once every token is placed; a wrong
            // full order counts one mistake and clears all picks, so the player starts over.
            if (picked.size() == tokens.size() && !MemorizationExercise.orderMatches(tokens, picked)) {
                mistakes++;
                picked.clear();
                activity.feedback(AppText.get(R.string.lordre_des_mots_nest_pas_le_bon));
            }
        }
        // slots.size is the number of words to find: the hidden count in the missing game, every
        // token in the order game.
        if (picked.size() == slots.size()) finish(slots.size());
        else render();
    }

    /**
     * Keeps the picks that stand right, then places a free position holding the word of the next
     * slot; one always remains, as the free positions hold the words of the slots still open.
     */
    private void hint(List<String> tokens, List<Integer> slots) {
        if (saving || score >= 0) return;
        // right counts the leading picks whose words match their slots; the picks after the first
        // mismatch are dropped.
        int right = 0;
        while (right < picked.size() && sameWord(tokens, picked.get(right), slots.get(right))) right++;
        picked = new ArrayList<>(picked.subList(0, right));
        for (int slot : slots) {
            // Places the first free position whose word equals the word of slot number right; with
            // slots [2, 5, 7] and a wrong first pick, the picks are cleared and the first free
            // position holding token 2's word is placed.
            if (!picked.contains(slot) && sameWord(tokens, slot, slots.get(right))) {
                picked.add(slot);
                break;
            }
        }
        // Each hint counts once against the score, even when it also removed wrong picks.
        hints++;
        if (picked.size() == slots.size()) finish(slots.size());
        else render();
    }

    private static boolean sameWord(List<String> tokens, int first, int second) {
        // Words match when their normalizeWord forms are equal, so the same word at another
        // position is accepted too.
        return MemorizationExercise.normalizeWord(tokens.get(first))
                .equals(MemorizationExercise.normalizeWord(tokens.get(second)));
    }

    private void finish(int words) {
        // Hints and mistakes weigh the same in the score.
        int result = MemorizationExercise.scoreFor(words, hints + mistakes);
        // The session values are copied before the call, so a restart or another card during the
        // save cannot change what is stored.
        String reviewedCard = cardId;
        String session = sessionId;
        String played = game;
        int wrong = mistakes;
        int helped = hints;
        saving = true;
        render();
        services.execute(() -> services.memorization().review(reviewedCard, session, played,
                result, wrong, helped), updated -> {
            saving = false;
            // saving is cleared first in every case; if the user left or opened another card
            // meanwhile, the result is not shown.
            if (!current() || !reviewedCard.equals(cardId)) return;
            score = result;
            // The returned card carries the updated level that status shows; a null result keeps
            // the old card.
            if (updated != null) card = updated;
            // A reload deferred during the exercise runs now; load keeps this session because
            // sessionId is still set.
            if (reloadPending) load();
            else render();
        }, error -> {
            saving = false;
            // On failure score stays -1, so the exercise still shows as unfinished.
            if (!current()) return;
            activity.feedback(AppText.get(R.string.ui_la_seance_na_pas_pu_etre_enregistree_66b1b59));
            render();
        });
    }

    private void confirmRemove() {
        // The id is captured so the removal and the later check apply to the card shown when the
        // dialog opened.
        String removed = cardId;
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.retirer_cette_fiche))
                .setMessage(card.reference)
                .setPositiveButton(AppText.get(R.string.ui_retirer_54ec24a), (dialog, which) ->
                        services.execute(() -> {
                            services.memorization().remove(removed);
                            return null;
                        }, ignored -> {
                            if (!current()) return;
                            activity.feedback(AppText.get(R.string.fiche_retiree));
                            // The screen returns to the list only if the removed card is still the
                            // open one; handleBack then reloads the list without it.
                            if (removed.equals(cardId)) handleBack();
                        }, error -> {
                            if (current()) activity.feedback(AppText.get(R.string.la_fiche_na_pas_pu_etre_retiree));
                        }))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .show();
    }
}
