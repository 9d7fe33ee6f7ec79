/*
 * Keeps a list of action ids for each of four reader zones and saves them to preferences. The
 * constructor loads the lists from saved zones, or migrates the older toolbar preferences, or uses
 * defaults chosen by screen width. It then normalizes them so reading actions sit only in the
 * Bible strip or the reading menu and every other action only in the verse or more zones. Last, it
 * adds any known shortcut that has not been placed. An id is stored at most once across all zones,
 * because add skips ids already present. Callers rearrange ids with move and persist them with
 * save.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One persistent, versioned layout for reader shortcuts, verse actions, and secondary menus. */
final class ReaderActionLayout {
    static final String BIBLE = "bible";
    static final String VERSE = "verse";
    static final String MORE = "more";
    static final String READING_MORE = "reading_more";
    static final List<String> ZONES = Arrays.asList(BIBLE, READING_MORE, VERSE, MORE);
    private static final String PREFS = "bible-reader-three-zones-v1";
    /**
     * Layouts saved with a lower version get their reading actions moved out of the Bible strip on
     * the next load.
     */
    private static final int CURRENT_LAYOUT_VERSION = 2;
    // Phones put every reading action in the reading menu; wide screens put the
    // first three in the Bible strip and the rest in the reading menu.
    private static final String DEFAULT_READING_MENU = "new_tab,parallel,search,appearance,focus,introduction";
    private static final String TABLET_DEFAULT_READING_MENU = "appearance,focus,introduction";
    private static final String TABLET_DEFAULT_BIBLE = "new_tab,parallel,search";
    /**
     * Membership in this list is what makes an id a reading action for accepts, relocate and the
     * constructor.
     */
    private static final List<String> READING_MENU_ACTIONS =
            Arrays.asList("new_tab", "parallel", "search", "appearance", "focus", "introduction");
    /**
     * Invariant: each id here is known to ReaderToolbarShortcuts.find and appears in only one of
     * the four lists.
     */
    private final ArrayList<String> bible = new ArrayList<>();
    private final ArrayList<String> verse = new ArrayList<>();
    private final ArrayList<String> more = new ArrayList<>();
    private final ArrayList<String> readingMore = new ArrayList<>();

    ReaderActionLayout(Context context) {
        SharedPreferences zones = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean savedZones = zones.getBoolean("saved", false);
        // A missing version reads as 1, so layouts saved before the version key existed count as
        // older than the current one.
        int savedVersion = zones.getInt("layout_version", 1);
        SharedPreferences legacy = context.getSharedPreferences("bible-reader-toolbar-v1", Context.MODE_PRIVATE);
        boolean legacyToolbar = legacy.contains("selected_actions") || legacy.contains("other_actions");
        if (savedZones) {
            // The load order matters. Because add skips ids already placed, an id stored under two
            // zones stays in the first one loaded: bible, then verse, then readingMore, then more.
            add(bible, zones.getString(BIBLE, ""));
            add(verse, zones.getString(VERSE, ""));
            add(readingMore, zones.getString(READING_MORE, ""));
            add(more, zones.getString(MORE, ""));
        } else if (legacyToolbar) {
            // Preserve existing user choices while moving them into the new model.
            add(bible, legacy.getString("selected_actions", ""));
            add(verse, "highlight,study,note,copy");
            add(more, context.getSharedPreferences("bible-reader-menu-order-v1", Context.MODE_PRIVATE)
                    .getString("selection", "notebook,cross_reference,collection,references,share,memorize,commentary"));
            // The older "other" actions are appended after the menu-order selection; ids already
            // taken from it are skipped.
            add(more, legacy.getString("other_actions", ""));
        } else {
            // Screens at least 600dp wide get the tablet defaults, which put new_tab, parallel and
            // search in the Bible strip.
            boolean tablet = context.getResources().getConfiguration().screenWidthDp >= 600;
            if (tablet) {
                add(bible, TABLET_DEFAULT_BIBLE);
                add(readingMore, TABLET_DEFAULT_READING_MENU);
            } else {
                add(readingMore, DEFAULT_READING_MENU);
            }
            add(verse, "highlight,study,note,copy");
            add(more, context.getSharedPreferences("bible-reader-menu-order-v1", Context.MODE_PRIVATE)
                    .getString("selection", "notebook,cross_reference,collection,references,share,memorize,commentary"));
        }
        // The four passes run in order: non-reading ids leave bible for more; reading ids leave
        // verse and more for readingMore; non-reading ids leave readingMore for more. Afterwards
        // every id satisfies accepts for its zone.
        relocate(bible, more, false);
        relocate(verse, readingMore, true);
        relocate(more, readingMore, true);
        relocate(readingMore, more, false);
        // Migrated legacy toolbars and layouts saved before the current version move reading
        // actions out of the Bible strip into the reading menu.
        if ((!savedZones && legacyToolbar) || (savedZones && savedVersion < CURRENT_LAYOUT_VERSION))
            relocateReadingMenuActions(bible, readingMore);
        // Any shortcut option not yet placed is appended to the end of the zone that accepts it,
        // so newly known actions always appear somewhere.
        for (ReaderToolbarShortcuts.Shortcut shortcut : ReaderToolbarShortcuts.options())
            if (!contains(shortcut.id))
                (readingAction(shortcut.id) ? readingMore : more).add(shortcut.id);
    }

    static boolean readingAction(String id) { return READING_MENU_ACTIONS.contains(id); }

    /** Reading actions belong only to the Bible strip and reading menu; all other actions only elsewhere. */
    static boolean accepts(String id, String zone) {
        // For example, "search" is accepted into BIBLE but not VERSE, and "copy" into MORE but not
        // BIBLE. Any zone outside ZONES is refused.
        return ZONES.contains(zone) && readingAction(id) == (BIBLE.equals(zone) || READING_MORE.equals(zone));
    }

    private void relocateReadingMenuActions(ArrayList<String> from, ArrayList<String> to) {
        for (String action : READING_MENU_ACTIONS) {
            if (from.remove(action) && !to.contains(action)) to.add(action);
        }
    }

    private void relocate(ArrayList<String> from, ArrayList<String> to, boolean wanted) {
        // Iterates over a copy because removing from the list during its own iteration would throw
        // ConcurrentModificationException.
        for (String id : new ArrayList<>(from))
            if (readingAction(id) == wanted) {
                from.remove(id);
                to.add(id);
            }
    }

    private boolean contains(String id) {
        return bible.contains(id) || verse.contains(id) || more.contains(id)
                || readingMore.contains(id);
    }

    private void add(ArrayList<String> out, String csv) {
        if (csv == null) return;
        for (String raw : csv.split(",")) {
            String id = raw.trim();
            // Each token is trimmed. Unknown ids and ids already placed in any zone are dropped
            // without error.
            if (ReaderToolbarShortcuts.find(id) != null && !contains(id)) out.add(id);
        }
    }

    private ArrayList<String> mutable(String zone) {
        if (BIBLE.equals(zone)) return bible;
        if (VERSE.equals(zone)) return verse;
        if (MORE.equals(zone)) return more;
        if (READING_MORE.equals(zone)) return readingMore;
        // Only ids() can reach this with a bad zone; move checks accepts first, which already
        // rejects unknown zones.
        throw new IllegalArgumentException("Unknown reader zone");
    }

    /**
     * Returns a read-only snapshot, so later moves do not change a list callers already hold.
     */
    List<String> ids(String zone) { return Collections.unmodifiableList(new ArrayList<>(mutable(zone))); }

    /** Order-sensitive fingerprint of all zones. */
    String signature() {
        return String.join(",", bible) + ";" + String.join(",", verse)
                + ";" + String.join(",", more) + ";" + String.join(",", readingMore);
    }

    boolean move(String id, String targetZone, int requestedIndex) {
        if (!accepts(id, targetZone) || !contains(id)) return false;
        String before = signature();
        // If the id is in none of the first three lists it must be in more, since contains passed
        // above.
        ArrayList<String> source = bible.contains(id) ? bible
                : verse.contains(id) ? verse : readingMore.contains(id) ? readingMore : more;
        ArrayList<String> target = mutable(targetZone);
        int index = requestedIndex, from = source.indexOf(id);
        // The requested index counts positions before the removal. For example, moving a in
        // [a,b,c] to index 2 gives from = 0 < 2, so index becomes 1; after removal [b,c], the
        // insert yields [b,a,c], placing a before c.
        if (source == target && from < index) index--;
        source.remove(id);
        // Clamping turns a negative index into 0 and an index past the end into an append.
        target.add(Math.max(0, Math.min(index, target.size())), id);
        // Returns false for no-op moves, such as dropping an item back at its own position.
        return !before.equals(signature());
    }

    /**
     * Writing the current version and "saved" means the next load takes the saved-zones branch and
     * skips the migration.
     */
    void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(BIBLE, String.join(",", bible))
                .putString(VERSE, String.join(",", verse))
                .putString(MORE, String.join(",", more))
                .putString(READING_MORE, String.join(",", readingMore))
                .putInt("layout_version", CURRENT_LAYOUT_VERSION).putBoolean("saved", true).apply();
    }

    /** Every action except the reader-wide ones needs a current selection. */
    static boolean needsSelection(String id) {
        // Returns true for every id outside this fixed list, including unknown ones. The list is
        // wider than READING_MENU_ACTIONS, so "compare" and "maps" need no selection even though
        // they are not reading actions.
        return !Arrays.asList("parallel", "compare", "search", "appearance", "introduction", "focus",
                "new_tab", "maps").contains(id);
    }
}
