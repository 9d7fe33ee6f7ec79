/*
 * Static helpers for verse memorization. Text is split into tokens, and some tokens are hidden or
 * shuffled to make an exercise. Answers are checked against normalized words, and a score moves a
 * level between 0 and 5 that picks the next review delay. No state is shared between calls. All
 * randomness comes from the Random passed in, so a seeded Random repeats the same exercise.
 */
package com.ixvitor.bible.bible.memory;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/** Pure, Android-independent logic for memorization cards and hidden-word exercises. */
public final class MemorizationExercise {
    private MemorizationExercise() {}

    public static List<String> tokenize(String text) {
        if (text == null || text.trim().isEmpty()) return Collections.emptyList();
        ArrayList<String> result = new ArrayList<>();
        // Splits on runs of Unicode separators as well as ASCII whitespace, so non-breaking spaces
        // also split. Leading whitespace yields an empty first token, which is skipped here. Null
        // or blank text returns an empty list.
        for (String token : text.split("[\\p{Z}\\s]+")) if (!token.isEmpty()) result.add(token);
        return Collections.unmodifiableList(result);
    }

    public static String normalizeWord(String word) {
        if (word == null) return "";
        // Strips punctuation and symbols only at the ends of the word, so "Word," becomes "word"
        // while an inner apostrophe stays. Locale.ROOT keeps lowercasing independent of the device
        // language.
        return Normalizer.normalize(word, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("^[\\p{P}\\p{S}]+|[\\p{P}\\p{S}]+$", "");
    }

    /** Order-sensitive by contract: tapping the right words in the wrong order is a mistake. */
    public static boolean orderMatches(List<String> text, List<Integer> selected) {
        if (text == null || selected == null || text.size() != selected.size()) return false;
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; i < selected.size(); i++) {
            Integer selectedIndex = selected.get(i);
            // Each selected index must be in range and used only once; a repeated index fails at
            // once.
            if (selectedIndex == null || selectedIndex < 0 || selectedIndex >= text.size()
                    || !seen.add(selectedIndex)) {
                return false;
            }
            // Compares normalized words rather than indices, so repeated words are
            // interchangeable. For text [a, b, a], the selection [2, 1, 0] passes.
            if (!normalizeWord(text.get(i)).equals(normalizeWord(text.get(selectedIndex)))) return false;
        }
        return true;
    }

    public static List<Integer> missingIndices(List<String> tokens, int count, Random random) {
        ArrayList<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            // Only tokens containing a letter or digit can be hidden; pure punctuation tokens are
            // never chosen.
            if (tokens.get(i).codePoints().anyMatch(Character::isLetterOrDigit)) {
                candidates.add(i);
            }
        }
        Collections.shuffle(candidates, random);
        // Count is clamped to 0..candidates, so asking for 5 with 3 candidates hides all 3.
        // Sorting afterwards returns positions in reading order.
        ArrayList<Integer> result = new ArrayList<>(candidates.subList(0, Math.min(Math.max(0, count), candidates.size())));
        Collections.sort(result);
        return result;
    }

    /** Shuffle identity-order indices so every card is a genuine permutation exercise. */
    public static List<Integer> shuffledIndices(int size, Random random) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < size; i++) result.add(i);
        Collections.shuffle(result, random);
        boolean identity = true;
        for (int i = 0; i < result.size(); i++) if (result.get(i) != i) identity = false;
        // A shuffle that left every index in place is rotated by one, for example [0, 1, 2]
        // becomes [2, 0, 1]. Sizes 0 and 1 cannot be changed.
        if (identity && size > 1) Collections.rotate(result, 1);
        return result;
    }

    public static int scoreFor(int attempts, int hints) {
        // Attempts are floored at 1, so a zero never divides by zero. The score is 100 × attempts
        // / (attempts + hints); 3 attempts with 1 hint gives 75, and no hints gives 100.
        int safeAttempts = Math.max(1, attempts);
        int safeHints = Math.max(0, hints);
        return Math.max(0, Math.min(100, (int) Math.round(100.0 * safeAttempts /
                (safeAttempts + safeHints))));
    }

    public static int levelAfter(int currentLevel, int score) {
        // A score of 85 or more moves the level up by one, and any lower score moves it down. The
        // result is clamped, so level 5 with a score of 90 stays at 5.
        int next = currentLevel + (score >= 85 ? 1 : -1);
        return Math.max(0, Math.min(5, next));
    }

    public static long delayMillis(int level) {
        long day = 24L * 60 * 60 * 1000;
        long[] values = {30L * 60 * 1000, day, 3 * day, 7 * day, 14 * day, 30 * day};
        // Levels 0 to 5 map to 30 minutes, then 1, 3, 7, 14 and 30 days. Out-of-range levels are
        // clamped to the nearest end.
        return values[Math.max(0, Math.min(5, level))];
    }

    public static String cardId(String moduleId, String reference, String text) {
        // Re-joining the tokens collapses whitespace, and the reference is trimmed and lowercased.
        // Texts that differ only in spacing or reference case therefore get the same name-based
        // UUID and the same id. A null reference throws.
        String fingerprint = moduleId + "|" + reference.trim().toLowerCase(Locale.ROOT) + "|" +
                String.join(" ", tokenize(text));
        return "memory-" + UUID.nameUUIDFromBytes(
                fingerprint.getBytes(StandardCharsets.UTF_8));
    }
}
