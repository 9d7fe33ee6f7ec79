/*
 * Derives a plan's current day, completion percentage, per-day completion and daily streak from a
 * JSON progress payload, checked against a ReadingPlanRepository.Definition. currentDay and streak
 * both call normalize first. normalize rewrites legacy completion ids in the caller's payload to
 * the definition's progressId values and stamps readingIdentityVersion 2, so the rewrite happens
 * only once. The completedItemIds array is the shared state: ids and dayOf read it, and the other
 * helpers expect it to hold migrated ids already.
 */
package com.ixvitor.bible.bible.plan;

import com.ixvitor.bible.bible.data.ReadingPlanRepository;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Day progression, completion and streak helpers for reading plan progress payloads. */
public final class ReadingPlanProgress {
    private ReadingPlanProgress() {}

    /** Day reached by the schedule or by completed items, capped at the first day with an unread item and at the plan length. */
    public static int currentDay(ReadingPlanRepository.Definition definition, JSONObject payload, LocalDate today) {
        // Requires a non-null definition and payload; migrating first lets the progressId lookups
        // below match.
        normalize(definition, payload);
        Set<Integer> completed = ids(payload.optJSONArray("completedItemIds"));
        String startText = payload.optString("startDate", "");
        LocalDate start;
        // A missing or unparsable startDate counts as starting today, which gives day 1 from the
        // schedule.
        try { start = LocalDate.parse(startText); } catch (RuntimeException ignored) { start = today; }
        long elapsed = Math.max(0L, ChronoUnit.DAYS.between(start, today));
        JSONArray completedArray = payload.optJSONArray("completedItemIds");
        int completedThrough = 0;
        // Absent or non-numeric entries read as 0, which is day 0, so they never raise the floor.
        if (completedArray != null) for (int i = 0; i < completedArray.length(); i++) completedThrough = Math.max(completedThrough, dayOf(completedArray.optInt(i, 0)));
        long scheduledElapsed = elapsed + 1;
        long completedFloor = completedThrough + 1L;
        // Example: a plan started 4 days ago gives 5, and completions reaching day 6 give a floor
        // of 7, so day is 7 before the caps below.
        int day = (int) Math.min(Integer.MAX_VALUE, Math.max(scheduledElapsed, completedFloor));
        int firstUnfinished = definition.maxDay;
        boolean found = false;
        // Takes the day of the first reading, in definition.readings order, whose progressId is
        // not yet completed.
        for (ReadingPlanRepository.Reading reading : definition.readings) if (!completed.contains(reading.progressId())) { firstUnfinished = reading.day; found = true; break; }
        // With every reading done the plan stays on its last day, and never goes below 1.
        if (!found) return Math.max(1, definition.maxDay);
        // Continuing the example, an unread reading on day 6 pulls the result from 7 back to 6.
        return Math.max(1, Math.min(definition.maxDay, Math.min(day, firstUnfinished)));
    }

    public static int percentage(int completed, int total) {
        if (total <= 0 || completed <= 0) return 0;
        // Integer division floors, so 1 of 3 gives 33. The long multiply keeps large counts from
        // overflowing, and completed above total is capped at 100.
        return (int) Math.min(100L, completed * 100L / total);
    }

    public static boolean isDayComplete(ReadingPlanRepository.Definition definition, JSONArray completedIds, int day) {
        if (definition == null || day < 1) return false;
        Set<Integer> completed = ids(completedIds);
        boolean hasReading = false;
        for (ReadingPlanRepository.Reading reading : definition.readingsForDay(day)) {
            hasReading = true;
            if (!completed.contains(reading.progressId())) return false;
        }
        // A day with no readings reports false, as do a null definition and a day below 1.
        return hasReading;
    }

    public static void normalize(ReadingPlanRepository.Definition definition, JSONObject payload) {
        // Payloads already at version 2 or later are left alone, so repeated calls make no further
        // changes.
        if (definition == null || payload == null || payload.optInt("readingIdentityVersion", 1) >= 2) return;
        Set<Integer> legacy = ids(payload.optJSONArray("completedItemIds"));
        Set<Integer> migrated = new LinkedHashSet<>();
        Set<Integer> morning = new HashSet<>();
        // Legacy ids are day * 1000 + item, a value that a morning and an evening reading with the
        // same day and item share.
        for (ReadingPlanRepository.Reading reading : definition.readings) if (!reading.evening) morning.add(reading.day * 1000 + reading.item);
        for (ReadingPlanRepository.Reading reading : definition.readings) {
            int legacyId = reading.day * 1000 + reading.item;
            if (!legacy.contains(legacyId)) continue;
            // An ambiguous legacy id is credited only to the morning reading, never to both.
            if (reading.evening && morning.contains(legacyId)) continue;
            // Legacy ids that match no reading are dropped; the linked set keeps definition order
            // and removes duplicates.
            migrated.add(reading.progressId());
        }
        try {
            // Replaces the array in the caller's payload; a JSONException is rethrown unchecked.
            payload.put("completedItemIds", new JSONArray(migrated));
            payload.put("readingIdentityVersion", 2);
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

    public static int dayOf(int completedId) {
        // Ids at or above 1,000,000 lose that offset first, so 3005 and 1003005 both map to day 3.
        if (completedId >= 1_000_000) completedId -= 1_000_000;
        return completedId / 1000;
    }

    public static int streak(ReadingPlanRepository.Definition definition, JSONObject payload, LocalDate today) {
        if (definition == null || payload == null || today == null) return 0;
        normalize(definition, payload);
        JSONObject byPosition = payload.optJSONObject("completionDates");
        // Without a completionDates object there is no streak.
        if (byPosition == null) return 0;
        Set<String> datesWithCompletion = new HashSet<>();
        Set<Integer> completed = ids(payload.optJSONArray("completedItemIds"));
        Iterator<String> keys = byPosition.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A key counts only if it parses as an id still in completedItemIds and its value
                // is an ISO date; other keys and dates are skipped.
                if (completed.contains(Integer.parseInt(key))) datesWithCompletion.add(LocalDate.parse(byPosition.optString(key)).toString());
            } catch (RuntimeException ignored) { }
        }
        // Starting from yesterday when today has no completion lets an unbroken run last until
        // today's reading is done. With completions yesterday and the day before but none today,
        // the result is 2.
        LocalDate cursor = datesWithCompletion.contains(today.toString()) ? today : today.minusDays(1);
        int consecutive = 0;
        while (datesWithCompletion.contains(cursor.toString())) { consecutive++; cursor = cursor.minusDays(1); }
        return consecutive;
    }

    private static Set<Integer> ids(JSONArray array) {
        Set<Integer> ids = new HashSet<>();
        // optInt's -1 default drops non-numeric and negative entries, and the set collapses
        // duplicates.
        if (array != null) for (int i = 0; i < array.length(); i++) { int id = array.optInt(i, -1); if (id >= 0) ids.add(id); }
        return ids;
    }
}
