/*
 * Holds, as immutable flags, which of seven sync categories take part in an operation: notes,
 * bookmarks, highlights, progress, settings, modules and workspaces. from copies the choices
 * stored in BibleSyncConfig, all turns every category on, and excluding narrows an existing
 * selection.
 */
package com.ixvitor.bible.bible.sync;

import java.util.Set;

final class BibleSyncSelection {
    final boolean notes;
    final boolean bookmarks;
    final boolean highlights;
    final boolean progress;
    final boolean settings;
    final boolean modules;
    final boolean workspaces;

    BibleSyncSelection(boolean notes, boolean bookmarks, boolean highlights, boolean progress, boolean settings, boolean modules, boolean workspaces) {
        this.notes = notes; this.bookmarks = bookmarks; this.highlights = highlights;
        this.progress = progress; this.settings = settings; this.modules = modules; this.workspaces = workspaces;
    }

    static BibleSyncSelection from(BibleSyncConfig config) { return new BibleSyncSelection(config.syncNotes(), config.syncBookmarks(), config.syncHighlights(), config.syncProgress(), config.syncSettings(), config.syncModules(), config.syncWorkspaces()); }

    /**
     * A category stays on only if it was already on and its lowercase name is absent from the set,
     * so this can only turn flags off. For example, notes on with {"notes"} gives notes off, while
     * an empty set returns the same flags.
     */
    BibleSyncSelection excluding(Set<String> categories) {
        return new BibleSyncSelection(notes && !categories.contains("notes"), bookmarks && !categories.contains("bookmarks"), highlights && !categories.contains("highlights"), progress && !categories.contains("progress"), settings && !categories.contains("settings"), modules && !categories.contains("modules"), workspaces && !categories.contains("workspaces"));
    }

    static BibleSyncSelection all() { return new BibleSyncSelection(true, true, true, true, true, true, true); }
}
