/*
 * Holds the workspaces (windows) and their ordered reader tabs in memory, and saves them to
 * SharedPreferences as a Base64 Java-serialized SavedState plus a JSON copy used for recovery.
 * Each public mutator runs under the instance monitor and stamps what it changes with a Version
 * from nextVersion. It then bumps localMutationSequence and calls persist, which snapshots the
 * durable state for a single writer thread. exportSyncState writes the JSON sync form, and
 * mergeSyncStates and replaceSyncState read it back, merging per field group by latest Version
 * with deletion markers and deterministic tie-breaks. Temporary search tabs live only in memory
 * and are left out of every saved or exported form.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchOptions;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the workspace layout and the complete reader state for every workspace.
 */
public final class WorkspaceStore {
    private static final String PREFS = "bible-workspaces-v2";
    /**
     * SNAPSHOT holds the Base64 serialized SavedState that restoreSavedState reads first.
     * SNAPSHOT_JSON is the JSON copy written in the same commit and read only when SNAPSHOT fails
     * to load. SNAPSHOT_QUARANTINE receives an unreadable SNAPSHOT string before that key is
     * removed.
     */
    private static final String SNAPSHOT = "snapshot";
    private static final String SNAPSHOT_JSON = "snapshot_json";
    private static final String SNAPSHOT_QUARANTINE = "snapshot_quarantine";
    /**
     * Fixed ids give the automatic default window and its tab the same identity on every device,
     * so sync merges their copies field by field instead of keeping one such window per device.
     */
    private static final String DEFAULT_WORKSPACE_ID = "bible-default-window-v1";
    private static final String DEFAULT_TAB_ID = "bible-default-tab-v1";

    /**
     * Tab kind strings as stored in Tab.kind and in sync JSON. isKind accepts all of them except
     * STUDY, so study tabs are refused by addTab and dropped when restoring or reading sync state.
     */
    public static final String BIBLE = "bible";
    public static final String COMMENTARY = "commentary";
    public static final String LEXICON = "lexicon";
    public static final String MAPS = "maps";
    public static final String STUDY = "study";
    public static final String SEARCH = "search";
    public static final String DEVOTIONS = "devotions";
    /**
     * One writer thread is shared by every store built with a Context, so disk writes from all
     * instances run one at a time in submission order. The thread is a daemon, so a pending write
     * does not keep the process alive.
     */
    private static final ExecutorService DEFAULT_PERSISTENCE_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "bible-workspace-writer");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Null only for the no-argument constructor. Every persistence method checks it first and
     * returns, which makes that store purely in memory.
     */
    private final SharedPreferences preferences;
    private final Executor persistenceExecutor;
    /**
     * Guards persistenceScheduled and pendingPersistence. It is separate from the instance monitor
     * so the writer thread can hand off snapshots without waiting for mutators that hold this.
     */
    private final Object persistenceLock = new Object();

    /**
     * A window of tabs. Whole-workspace edits, the name and the active-tab choice each carry their
     * own At/By pair, so mergeWorkspace can settle them independently. createdAt, createdBy and
     * order together decide where the window sorts.
     */
    public static final class Workspace implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public String name;
        public String activeTabId;
        public final ArrayList<Tab> tabs = new ArrayList<>();
        public long createdAt;
        public String createdBy = "";
        public int order;
        public long updatedAt;
        public String updatedBy = "";
        public long nameUpdatedAt;
        public String nameUpdatedBy = "";
        public long activeTabUpdatedAt;
        public String activeTabUpdatedBy = "";
        /**
         * Set only for the window made by createDefaultWorkspace or migrateDefault.
         * migrateDefaultBibleModule acts only on such a window, and merges keep the flag true if
         * any copy has it.
         */
        public boolean automaticDefault;
        /**
         * Canonical plan key (trimmed, lower-cased) or null. findReadingPlanWorkspace matches on
         * it, and mergeWorkspace refuses two copies that disagree.
         */
        public String readingPlanKey;

        private Workspace(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Tab findTab(String id) {
            if (id == null) return null;
            for (Tab tab : tabs) if (id.equals(tab.id)) return tab;
            return null;
        }
    }

    /**
     * A single reader tab. When temporarySearch is true, the tab is skipped by durableWorkspaces,
     * writeWorkspace and restoreSavedState, so it exists only for the current session.
     */
    public static final class Tab implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public String kind;
        public String label;
        public ReaderState state;
        /**
         * Tab to go back to. openSearch sets it to the tab active before the search,
         * discardTemporarySearches and durableWorkspaces fall back to it, and removeTab clears it
         * when that tab is deleted.
         */
        public String returnTabId;
        public boolean temporarySearch;
        public long createdAt;
        public String createdBy = "";
        public int order;
        public long updatedAt;
        public String updatedBy = "";

        private Tab(String id, String kind, String label, ReaderState state, String returnTabId) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.state = state;
            this.returnTabId = returnTabId;
        }
    }

    /**
     * The object Java-serialized into SNAPSHOT. With a fixed serialVersionUID, default
     * serialization leaves fields missing from an older stream at their defaults, which is why
     * restoreSavedState treats null tombstone maps as empty.
     */
    private static final class SavedState implements Serializable {
        private static final long serialVersionUID = 1L;
        final ArrayList<Workspace> workspaces;
        final String activeWorkspaceId;
        HashMap<String, Version> deletedWorkspaces;
        HashMap<String, Version> deletedTabs;
        long activeSelectionUpdatedAt;
        String activeSelectionUpdatedBy;
        long logicalClock;
        long localMutationSequence;

        SavedState(ArrayList<Workspace> workspaces, String activeWorkspaceId,
                   HashMap<String, Version> deletedWorkspaces,
                   HashMap<String, Version> deletedTabs,
                   long activeSelectionUpdatedAt, String activeSelectionUpdatedBy,
                   long logicalClock, long localMutationSequence) {
            this.workspaces = workspaces;
            this.activeWorkspaceId = activeWorkspaceId;
            this.deletedWorkspaces = deletedWorkspaces;
            this.deletedTabs = deletedTabs;
            this.activeSelectionUpdatedAt = activeSelectionUpdatedAt;
            this.activeSelectionUpdatedBy = activeSelectionUpdatedBy;
            this.logicalClock = logicalClock;
            this.localMutationSequence = localMutationSequence;
        }
    }

    /**
     * A timestamp paired with the device that made it. compareTo orders by time, then by device id
     * as text, so two edits in the same millisecond still resolve the same way on every device.
     * The constructor turns a null device id into an empty one so compareTo never meets null.
     */
    private static final class Version implements Serializable, Comparable<Version> {
        private static final long serialVersionUID = 1L;
        final long updatedAt;
        final String deviceId;

        Version(long updatedAt, String deviceId) {
            this.updatedAt = updatedAt;
            this.deviceId = safe(deviceId);
        }

        @Override
        public int compareTo(Version other) {
            int time = Long.compare(updatedAt, other.updatedAt);
            return time != 0 ? time : deviceId.compareTo(other.deviceId);
        }
    }

    /**
     * Outcome of mergeSyncStates: the merged JSON state, and whether its text differs from what
     * this device exported before merging.
     */
    public static final class SyncResult {
        public final JSONObject state;
        public final boolean changed;

        SyncResult(JSONObject state, boolean changed) {
            this.state = state;
            this.changed = changed;
        }
    }

    /**
     * Live state, read and written only inside synchronized methods or from the constructor.
     */
    private final ArrayList<Workspace> workspaces = new ArrayList<>();
    private String activeWorkspaceId;
    /**
     * Deletion markers map an id to the Version of its deletion. mergeJsonStates drops any
     * workspace or tab whose id appears here, however recent its edits.
     */
    private HashMap<String, Version> deletedWorkspaces = new HashMap<>();
    private HashMap<String, Version> deletedTabs = new HashMap<>();
    private long activeSelectionUpdatedAt;
    private String activeSelectionUpdatedBy = "";
    /**
     * Device id written into every new Version. It is set from BibleSyncConfig at construction and
     * replaced by a non-empty localDeviceId passed to mergeSyncStates or replaceSyncState.
     */
    private String syncDeviceId = "";
    /**
     * Last timestamp handed out by nextVersion. It is raised on restore and after reading sync
     * state, so new versions sort after everything already seen.
     */
    private long logicalClock;
    /**
     * Counts durable local changes. It is saved with the snapshot and readable through
     * localMutationSequence(); merges leave it unchanged, while replaceSyncState increments it.
     */
    private long localMutationSequence;
    /**
     * True while a drainPersistence task is queued or running, so queuePersistence submits at most
     * one. Both this and pendingPersistence are guarded by persistenceLock.
     */
    private boolean persistenceScheduled;
    private SavedState pendingPersistence;

    /**
     * In-memory store with no preferences and an executor that runs work inline. replaceSyncState
     * uses one to test-parse a state without touching saved data.
     */
    public WorkspaceStore() {
        this.preferences = null;
        this.persistenceExecutor = Runnable::run;
    }

    public WorkspaceStore(Context context) {
        this(context, DEFAULT_PERSISTENCE_EXECUTOR);
    }

    /**
     * Loads the saved layout during construction. The device id is read before restoreSavedState
     * because migrating a legacy default window stamps it into empty updatedBy fields.
     */
    WorkspaceStore(Context context, Executor persistenceExecutor) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.persistenceExecutor = Objects.requireNonNull(persistenceExecutor);
        this.syncDeviceId = new BibleSyncConfig(context).deviceId();
        restoreSavedState();
    }

    /**
     * Returns a read-only copy of the list, so callers cannot change the order or membership. The
     * Workspace objects themselves are the live ones.
     */
    public synchronized List<Workspace> workspaces() {
        return Collections.unmodifiableList(new ArrayList<>(workspaces));
    }

    public synchronized Workspace activeWorkspace() {
        return findWorkspace(activeWorkspaceId);
    }

    public synchronized Tab activeTab() {
        Workspace workspace = activeWorkspace();
        return workspace == null ? null : workspace.findTab(workspace.activeTabId);
    }

    /** Opens the transient search tab used for the current search session. */
    public synchronized Tab openSearch(ReaderState state) {
        Workspace workspace = activeWorkspace();
        if (workspace == null) return null;
        // An existing temporary search tab is reused and made active, and the given state is not
        // applied to it.
        for (Tab tab : workspace.tabs)
            if (SEARCH.equals(tab.kind) && tab.temporarySearch) {
                workspace.activeTabId = tab.id;
                return tab;
            }
        // The new search tab remembers the previously active tab as its return target. It gets no
        // version and nothing is persisted, since temporary tabs never reach storage or sync.
        Tab search = new Tab(UUID.randomUUID().toString(), SEARCH, AppText.get(R.string.ui_recherche_787b549),
                state, workspace.activeTabId);
        search.temporarySearch = true;
        search.order = workspace.tabs.size();
        workspace.tabs.add(search);
        workspace.activeTabId = search.id;
        return search;
    }

    /** Converts the current temporary search into a durable Bible search result tab. */
    public synchronized void keepSearch(String tabId) {
        Workspace workspace = activeWorkspace();
        Tab tab = workspace == null ? null : workspace.findTab(tabId);
        // Only a temporary search tab in the active workspace can be kept; anything else is
        // ignored.
        if (tab == null || !SEARCH.equals(tab.kind) || !tab.temporarySearch) return;
        tab.temporarySearch = false;
        Version version = nextVersion();
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        // The creation stamp is set now because a temporary tab was never stamped. One Version
        // covers the workspace, the tab's update and its creation.
        tab.createdAt = version.updatedAt;
        tab.createdBy = version.deviceId;
        localMutationSequence++;
        // The next snapshot includes this tab, since durableWorkspaces skips only temporary ones.
        persist(false);
    }

    /** Removes every unsaved search tab. */
    public synchronized void discardTemporarySearches() {
        // No version or persist happens here. The removed tabs were never saved, and a saved
        // active tab that pointed at a search was already written as its returnTabId.
        for (Workspace workspace : workspaces) {
            Tab active = workspace.findTab(workspace.activeTabId);
            if (active != null && active.temporarySearch) {
                workspace.activeTabId = active.returnTabId;
            }
            workspace.tabs.removeIf(tab -> tab.temporarySearch);
            // If the return target no longer exists, the first remaining tab becomes active. A
            // workspace left with no tabs keeps its old activeTabId.
            if (workspace.findTab(workspace.activeTabId) == null) {
                if (!workspace.tabs.isEmpty()) workspace.activeTabId = workspace.tabs.get(0).id;
            }
        }
    }

    /**
     * Builds the copies that get saved: every workspace, with its temporary search tabs left out.
     * The copies are new Workspace and Tab objects, so later edits to the live lists do not reach
     * a snapshot already handed to the writer thread. The ReaderState instances are the same
     * objects.
     */
    private ArrayList<Workspace> durableWorkspaces() {
        ArrayList<Workspace> copy = new ArrayList<>();
        for (Workspace workspace : workspaces) {
            Workspace saved = new Workspace(workspace.id, workspace.name);
            saved.activeTabId = workspace.activeTabId;
            saved.createdAt = workspace.createdAt;
            saved.createdBy = workspace.createdBy;
            saved.order = workspace.order;
            saved.updatedAt = workspace.updatedAt;
            saved.updatedBy = workspace.updatedBy;
            saved.nameUpdatedAt = workspace.nameUpdatedAt;
            saved.nameUpdatedBy = workspace.nameUpdatedBy;
            saved.activeTabUpdatedAt = workspace.activeTabUpdatedAt;
            saved.activeTabUpdatedBy = workspace.activeTabUpdatedBy;
            saved.automaticDefault = workspace.automaticDefault;
            saved.readingPlanKey = workspace.readingPlanKey;
            Tab active = workspace.findTab(workspace.activeTabId);
            // An active temporary search is saved as the tab it would return to.
            if (active != null && active.temporarySearch) saved.activeTabId = active.returnTabId;
            for (Tab tab : workspace.tabs) {
                if (tab.temporarySearch) continue;
                Tab savedTab = new Tab(tab.id, tab.kind, tab.label, tab.state, tab.returnTabId);
                savedTab.createdAt = tab.createdAt;
                savedTab.createdBy = tab.createdBy;
                savedTab.order = tab.order;
                savedTab.updatedAt = tab.updatedAt;
                savedTab.updatedBy = tab.updatedBy;
                saved.tabs.add(savedTab);
            }
            // If that still names no saved tab, for example because the return id is null, the
            // first saved tab becomes active.
            if (saved.findTab(saved.activeTabId) == null && !saved.tabs.isEmpty()) {
                saved.activeTabId = saved.tabs.get(0).id;
            }
            copy.add(saved);
        }
        return copy;
    }

    public synchronized void selectWorkspace(String workspaceId) {
        // A null id stops here because findWorkspace(null) returns null, so equals is never called
        // on null. Choosing the already active workspace changes nothing and stores nothing.
        if (findWorkspace(workspaceId) == null || workspaceId.equals(activeWorkspaceId)) return;
        activeWorkspaceId = workspaceId;
        markActiveSelection();
        localMutationSequence++;
        persist(false);
    }

    public synchronized void selectTab(String tabId) {
        Workspace workspace = activeWorkspace();
        if (workspace == null || workspace.findTab(tabId) == null
                || tabId.equals(workspace.activeTabId)) return;
        workspace.activeTabId = tabId;
        // One Version stamps both the workspace's active-tab choice and the global selection, so
        // both sides of a merge see the same time for this choice.
        Version version = nextVersion();
        workspace.activeTabUpdatedAt = version.updatedAt;
        workspace.activeTabUpdatedBy = version.deviceId;
        markActiveSelection(version);
        localMutationSequence++;
        persist(false);
    }

    public synchronized Workspace createWorkspace(String name, ReaderState state) {
        return createWorkspace(name, BIBLE, state);
    }

    public synchronized Workspace createWorkspace(String name, String kind, ReaderState state) {
        Workspace workspace = new Workspace(UUID.randomUUID().toString(),
                cleanName(name, AppText.get(R.string.ui_nouvelle_fenetre_73bc3ef)));
        // The first tab is always a Bible tab, and validState supplies a default state when none
        // is given.
        Tab tab = new Tab(UUID.randomUUID().toString(), BIBLE, defaultLabel(BIBLE), validState(state, BIBLE), null);
        workspace.tabs.add(tab);
        workspace.activeTabId = tab.id;
        // Every creation and update stamp takes this one Version, so the workspace and its tab
        // sort and merge as created together.
        Version version = nextVersion();
        workspace.activeTabUpdatedAt = version.updatedAt;
        workspace.activeTabUpdatedBy = version.deviceId;
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        workspace.createdAt = version.updatedAt;
        workspace.createdBy = version.deviceId;
        tab.createdAt = version.updatedAt;
        tab.createdBy = version.deviceId;
        workspace.nameUpdatedAt = version.updatedAt;
        workspace.nameUpdatedBy = version.deviceId;
        // The order is the current list size, placing the window after the existing ones. Example:
        // with three windows, the new one gets order 3.
        workspace.order = workspaces.size();
        tab.order = 0;
        workspaces.add(workspace);
        activeWorkspaceId = workspace.id;
        markActiveSelection(version);
        localMutationSequence++;
        persist(false);
        return workspace;
    }

    public synchronized Workspace createDefaultWorkspace(ReaderState inheritedState) {
        // Once the default window has been deleted, a new ordinary window named Bible with a
        // random id is made instead, so the deletion marker on the fixed id stays in force.
        if (deletedWorkspaces.containsKey(DEFAULT_WORKSPACE_ID)) {
            return createWorkspace("Bible", BIBLE, inheritedState);
        }
        Workspace existing = findWorkspace(DEFAULT_WORKSPACE_ID);
        // An existing default window is only selected; its content is left as it is.
        if (existing != null) {
            if (!existing.id.equals(activeWorkspaceId)) {
                activeWorkspaceId = existing.id;
                markActiveSelection();
                localMutationSequence++;
                persist(false);
            }
            return existing;
        }
        // A fresh default window keeps all its stamps at zero. Any stamped copy from another
        // device therefore wins the update, name and active-tab comparisons in mergeWorkspace.
        Workspace workspace = new Workspace(DEFAULT_WORKSPACE_ID, "Bible");
        workspace.automaticDefault = true;
        Tab tab = new Tab(DEFAULT_TAB_ID, BIBLE, "Bible", validState(inheritedState, BIBLE), null);
        workspace.order = workspaces.size();
        tab.order = 0;
        workspace.tabs.add(tab);
        workspace.activeTabId = tab.id;
        workspaces.add(workspace);
        activeWorkspaceId = workspace.id;
        persist(false);
        return workspace;
    }

    /** Switches the automatic default window's Bible tab from one module to another. */
    public synchronized boolean migrateDefaultBibleModule(String removedModuleId, String replacementModuleId) {
        // Nothing happens when either id is missing or both are the same.
        if (removedModuleId == null || replacementModuleId == null
                || removedModuleId.equals(replacementModuleId)) return false;
        Workspace workspace = findWorkspace(DEFAULT_WORKSPACE_ID);
        if (workspace == null || !workspace.automaticDefault) return false;
        Tab tab = workspace.findTab(DEFAULT_TAB_ID);
        // Only the default window's fixed Bible tab is migrated, and only while it shows the Bible
        // route on the removed module. Tabs in any other window are left alone.
        if (tab == null || !BIBLE.equals(tab.kind) || tab.state == null
                || !BIBLE.equals(tab.state.getRoute())
                || !removedModuleId.equals(tab.state.getModuleId())) return false;
        tab.state = tab.state.withModuleId(replacementModuleId);
        Version version = nextVersion();
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        // The global selection is re-stamped only when the changed tab is the one on screen.
        if (tab.id.equals(workspace.activeTabId)) markActiveSelection(version);
        localMutationSequence++;
        persist(false);
        return true;
    }

    /**
     * Finds or creates the workspace for one devotional.
     *
     * A deleted devotional workspace, or a missing devotional tab in an existing one,
     * is only recreated when creation is forced.
     */
    public synchronized Workspace ensureDevotionalWorkspace(String devotionalId,
            String workspaceName, ReaderState devotionalState) {
        return ensureDevotionalWorkspace(devotionalId, workspaceName, devotionalState, false);
    }

    public synchronized Workspace ensureDevotionalWorkspace(String devotionalId,
            String workspaceName, ReaderState devotionalState, boolean allowWhileDeleted) {
        // A blank devotional id yields null. The id is trimmed and lower-cased, then name-based
        // UUIDs give the workspace and its tabs the same ids on every device. For example, "
        // Morning " and "morning" map to one workspace, so sync merges them.
        if (devotionalId == null || devotionalId.trim().isEmpty()) return null;
        String id = devotionalId.trim().toLowerCase(Locale.ROOT);
        String workspaceId = UUID.nameUUIDFromBytes(
                ("bible-devotional-window|" + id).getBytes(StandardCharsets.UTF_8)).toString();
        Workspace existing = findWorkspace(workspaceId);
        if (existing != null) {
            // An existing workspace is returned as soon as it has a devotions tab. That tab is
            // rewritten only when the requested module differs from the one it shows.
            for (Tab tab : existing.tabs) {
                if (DEVOTIONS.equals(tab.kind)) {
                    if (devotionalState != null && tab.state != null
                            && !Objects.equals(devotionalState.getModuleId(),
                            tab.state.getModuleId())) {
                        // The replacement keeps the old tab's panel and reader scroll position and
                        // takes the new module id.
                        ReaderState replacement = new ReaderState("bible", DEVOTIONS,
                                devotionalState.getModuleId(), null, 0, 0, 0,
                                tab.state.getPanel(), null, null, null, null, false, null, 0,
                                tab.state.getReaderScrollY(), 0);
                        updateDevotionalSnapshot(tab.id, replacement);
                    }
                    return existing;
                }
            }
            // Without allowWhileDeleted, a workspace whose devotions tab was removed is returned
            // as it is. With it, the tab is rebuilt under its name-based id, appended and made
            // active.
            if (allowWhileDeleted) {
                String tabId = UUID.nameUUIDFromBytes(("bible-devotional-tab|" + id)
                        .getBytes(StandardCharsets.UTF_8)).toString();
                // Removing the local deletion marker lets the same tab id be used again.
                deletedTabs.remove(tabId);
                Version version = nextVersion();
                Tab tab = new Tab(tabId, DEVOTIONS,
                        cleanName(devotionalId + AppText.get(R.string.ui_devotion_a91d730),
                        AppText.get(R.string.ui_devotion_70c1f79)), validState(devotionalState, DEVOTIONS), null);
                tab.order = existing.tabs.size();
                tab.createdAt = tab.updatedAt = version.updatedAt;
                tab.createdBy = tab.updatedBy = version.deviceId;
                existing.tabs.add(tab);
                existing.activeTabId = tab.id;
                existing.updatedAt = existing.activeTabUpdatedAt = version.updatedAt;
                existing.updatedBy = existing.activeTabUpdatedBy = version.deviceId;
                localMutationSequence++;
                persist(false);
            }
            return existing;
        }
        // A deleted devotional workspace stays deleted unless allowWhileDeleted is true. In that
        // case its deletion marker is dropped and it is built again with the same id.
        if (deletedWorkspaces.containsKey(workspaceId) && !allowWhileDeleted) return null;
        if (allowWhileDeleted) deletedWorkspaces.remove(workspaceId);
        Workspace workspace = new Workspace(workspaceId, cleanName(workspaceName, devotionalId));
        Version version = nextVersion();
        // Both tabs use name-based ids, so the same devotional produces the same Bible and
        // devotions tab ids on any device.
        Tab bible = new Tab(UUID.nameUUIDFromBytes(("bible-devotional-bible|" + id)
                .getBytes(StandardCharsets.UTF_8)).toString(), BIBLE, "Bible", validState(null, BIBLE), null);
        Tab devotional = new Tab(UUID.nameUUIDFromBytes(("bible-devotional-tab|" + id)
                .getBytes(StandardCharsets.UTF_8)).toString(), DEVOTIONS,
                cleanName(devotionalId + AppText.get(R.string.ui_devotion_a91d730),
                AppText.get(R.string.ui_devotion_70c1f79)), validState(devotionalState, DEVOTIONS), null);
        workspace.tabs.add(bible);
        workspace.tabs.add(devotional);
        // The devotions tab, at order 1 after the Bible tab, opens active. The global active
        // workspace is not changed here.
        workspace.activeTabId = devotional.id;
        workspace.order = workspaces.size();
        bible.order = 0;
        devotional.order = 1;
        workspace.activeTabUpdatedAt = workspace.nameUpdatedAt = workspace.updatedAt = workspace.createdAt = version.updatedAt;
        workspace.activeTabUpdatedBy = workspace.nameUpdatedBy = workspace.updatedBy = workspace.createdBy = version.deviceId;
        for (Tab tab : workspace.tabs) tab.createdAt = tab.updatedAt = version.updatedAt;
        for (Tab tab : workspace.tabs) tab.createdBy = tab.updatedBy = version.deviceId;
        workspaces.add(workspace);
        localMutationSequence++;
        persist(false);
        return workspace;
    }

    /** Finds or creates the stable workspace associated with one reading plan. */
    public synchronized Workspace ensureReadingPlanWorkspace(String rawPlanKey,
            String workspaceName, ReaderState initialBibleState) {
        // A blank key yields null. An existing window for the key is returned unchanged, even if
        // it is not the one with the canonical id.
        String planKey = canonicalReadingPlanKey(rawPlanKey);
        if (planKey.isEmpty()) return null;
        Workspace existing = findReadingPlanWorkspace(planKey);
        if (existing != null) return existing;

        String workspaceId = readingPlanWorkspaceId(planKey);
        // A deleted plan window is not recreated; the caller gets null.
        if (deletedWorkspaces.containsKey(workspaceId)) return null;
        Workspace workspace = new Workspace(workspaceId,
                cleanName(workspaceName, planKey));
        workspace.readingPlanKey = planKey;
        // The initial state is used only when it is on the Bible route; otherwise a default Bible
        // state is used.
        ReaderState bibleState = initialBibleState == null
                || !BIBLE.equals(initialBibleState.getRoute())
                ? validState(null, BIBLE) : initialBibleState;
        // Workspace and tab ids are derived from the canonical key, so every device creates the
        // same ids for one plan.
        Tab bible = new Tab(readingPlanTabId(planKey), BIBLE,
                defaultLabel(BIBLE), validState(bibleState, BIBLE), null);
        Version version = nextVersion();
        workspace.activeTabUpdatedAt = workspace.nameUpdatedAt =
                workspace.updatedAt = workspace.createdAt = version.updatedAt;
        workspace.activeTabUpdatedBy = workspace.nameUpdatedBy =
                workspace.updatedBy = workspace.createdBy = version.deviceId;
        workspace.activeTabId = bible.id;
        workspace.order = workspaces.size();
        bible.createdAt = bible.updatedAt = version.updatedAt;
        bible.createdBy = bible.updatedBy = version.deviceId;
        bible.order = 0;
        workspace.tabs.add(bible);
        workspaces.add(workspace);
        localMutationSequence++;
        persist(false);
        return workspace;
    }

    /**
     * Looks up by readingPlanKey rather than by id, so windows with other ids that carry the key
     * still match. The canonical id wins; otherwise the duplicate whose id is smallest as text is
     * chosen, which is the same on every device.
     */
    public synchronized Workspace findReadingPlanWorkspace(String rawPlanKey) {
        String planKey = canonicalReadingPlanKey(rawPlanKey);
        if (planKey.isEmpty()) return null;
        String canonicalId = readingPlanWorkspaceId(planKey);
        Workspace canonical = null;
        Workspace duplicate = null;
        for (Workspace workspace : workspaces) {
            if (!planKey.equals(workspace.readingPlanKey)) continue;
            if (workspace.id.equals(canonicalId)) canonical = workspace;
            else if (duplicate == null || workspace.id.compareTo(duplicate.id) < 0) {
                duplicate = workspace;
            }
        }
        return canonical != null ? canonical : duplicate;
    }

    /**
     * Ensures the plan window exists, moves its Bible tab to the given position, and makes that
     * tab and the window active. Returns null when the window cannot be made or has no Bible tab.
     */
    public synchronized Tab openReadingPlanWorkspace(String rawPlanKey,
            String workspaceName, ReaderState bibleState) {
        Workspace workspace = ensureReadingPlanWorkspace(rawPlanKey,
                workspaceName, bibleState);
        if (workspace == null) return null;
        // The active tab is used if it is a Bible tab; otherwise the first Bible tab in list order
        // is used.
        Tab target = workspace.findTab(workspace.activeTabId);
        if (target == null || !BIBLE.equals(target.kind)) {
            target = null;
            for (Tab tab : workspace.tabs) {
                if (BIBLE.equals(tab.kind)) {
                    target = tab;
                    break;
                }
            }
        }
        if (target == null) return null;
        boolean changed = false;
        Version version = null;
        // planReadingPosition keeps the tab's layout and only moves the passage. The tab is
        // stamped only if the resulting state actually differs.
        ReaderState position = planReadingPosition(target.state, bibleState);
        if (!sameState(target.state, position)) {
            version = nextVersion();
            target.state = position;
            target.updatedAt = version.updatedAt;
            target.updatedBy = version.deviceId;
            workspace.updatedAt = version.updatedAt;
            workspace.updatedBy = version.deviceId;
            changed = true;
        }
        if (!target.id.equals(workspace.activeTabId)) {
            // All changes in this call share one Version, created by whichever step first needs
            // it.
            if (version == null) version = nextVersion();
            workspace.activeTabId = target.id;
            workspace.activeTabUpdatedAt = version.updatedAt;
            workspace.activeTabUpdatedBy = version.deviceId;
            changed = true;
        }
        if (!workspace.id.equals(activeWorkspaceId)) {
            if (version == null) version = nextVersion();
            activeWorkspaceId = workspace.id;
            markActiveSelection(version);
            changed = true;
        }
        // Nothing is counted or saved when the window was already showing that passage and was
        // already active.
        if (changed) {
            localMutationSequence++;
            persist(false);
        }
        return target;
    }

    /**
     * Trims and lower-cases the key, and null becomes the empty string, which callers treat as no
     * key. Example: " Plan-A " becomes "plan-a".
     */
    private static String canonicalReadingPlanKey(String rawPlanKey) {
        return rawPlanKey == null ? "" : rawPlanKey.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a Bible state at the target passage while carrying over the current tab's parallel
     * and tablet layout. Scroll offsets survive only when translation, numbering, book and chapter
     * all match. Example: a current state at book 43 chapter 3 scrolled to 800, with a target of
     * book 43 chapter 3 verse 16 in the same module, keeps 800; a target of chapter 4 resets it to
     * 0.
     */
    private static ReaderState planReadingPosition(ReaderState current,
            ReaderState bibleState) {
        ReaderState target = validState(bibleState, BIBLE);
        ReaderState source = validState(current, BIBLE);
        // Two states with no module both give null here, and equal counts them as the same
        // translation.
        boolean sameTranslation = equal(source.getModuleId(), target.getModuleId());
        boolean samePosition = sameTranslation
                && source.getNumbering() == target.getNumbering()
                && source.getBookNumber() == target.getBookNumber()
                && source.getChapter() == target.getChapter();
        return new ReaderState(BIBLE, BIBLE, target.getModuleId(), target.getNumbering(),
                target.getBookNumber(), target.getChapter(), target.getVerse(), null, null,
                null, null, null, source.isParallelEnabled(), source.getParallelModuleId(),
                source.getParallelOrientation(), samePosition ? source.getReaderScrollY() : 0,
                samePosition ? source.getParallelScrollY() : 0, source.getTabletPanes(),
                source.isParallelSyncEnabled(), source.getTabletColumnRatio(),
                source.getTabletRowRatio(), source.getTabletPanelLayoutMode(), null,
                source.getTabletSplitRatios());
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null and non-null are not.
     */
    private static boolean equal(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * The key is hashed behind a fixed namespace string, so the workspace and tab ids for one key
     * differ from each other and from the devotional ids.
     */
    private static String readingPlanWorkspaceId(String planKey) {
        return "reading-plan-window-" + UUID.nameUUIDFromBytes(
                ("bible-reading-plan-workspace-v1|" + planKey)
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static String readingPlanTabId(String planKey) {
        return "reading-plan-tab-" + UUID.nameUUIDFromBytes(
                ("bible-reading-plan-tab-v1|" + planKey)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The cleaned name is compared with the current one, so renaming to the same text after
     * trimming and the 48-character cut stores nothing.
     */
    public synchronized void renameWorkspace(String workspaceId, String name) {
        Workspace workspace = findWorkspace(workspaceId);
        if (workspace == null) return;
        String cleanedName = cleanName(name, AppText.get(R.string.ui_nouvelle_fenetre_73bc3ef));
        if (cleanedName.equals(workspace.name)) return;
        workspace.name = cleanedName;
        touchWorkspace(workspace);
        localMutationSequence++;
        persist(false);
    }

    /**
     * Removes the window and writes deletion markers for it and for each of its tabs with one
     * Version, so a later merge drops them from every copy.
     */
    public synchronized void removeWorkspace(String workspaceId) {
        Workspace workspace = findWorkspace(workspaceId);
        if (workspace == null) return;
        int index = workspaces.indexOf(workspace);
        boolean wasActive = workspaceId.equals(activeWorkspaceId);
        workspaces.remove(workspace);
        Version version = nextVersion();
        deletedWorkspaces.put(workspaceId, version);
        for (Tab tab : workspace.tabs) deletedTabs.put(tab.id, version);
        if (wasActive) {
            // If the removed window was active, the window that moved into its position becomes
            // active, or else the new last one. Example: with three windows, removing index 2
            // selects index min(2, 1) = 1. Removing the only window leaves no active window.
            activeWorkspaceId = workspaces.isEmpty()
                    ? null
                    : workspaces.get(Math.min(index, workspaces.size() - 1)).id;
            markActiveSelection(version);
        }
        localMutationSequence++;
        persist(false);
    }

    /**
     * Adds the tab to the active workspace, and returns null when there is none.
     */
    public synchronized Tab addTab(String kind, String label, ReaderState state, boolean select) {
        Workspace workspace = activeWorkspace();
        return workspace == null ? null : addTab(workspace.id, kind, label, state, select);
    }

    public synchronized Tab addTab(String workspaceId, String kind, String label,
                                   ReaderState state, boolean select) {
        Workspace workspace = findWorkspace(workspaceId);
        if (workspace == null) return null;
        // Study tabs cannot be added, and unknown kinds fall back to Bible.
        if (STUDY.equals(kind)) return null;
        String safeKind = isKind(kind) ? kind : BIBLE;
        // A commentary tab is refused unless the workspace already holds a Bible tab.
        if (COMMENTARY.equals(safeKind)) {
            boolean hasBibleTab = false;
            for (Tab tab : workspace.tabs) {
                if (BIBLE.equals(tab.kind)) {
                    hasBibleTab = true;
                    break;
                }
            }
            if (!hasBibleTab) return null;
        }
        Tab tab = new Tab(UUID.randomUUID().toString(), safeKind,
                cleanName(label, defaultLabel(safeKind)), validState(state, safeKind), null);
        workspace.tabs.add(tab);
        Version version = nextVersion();
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        tab.createdAt = version.updatedAt;
        tab.createdBy = version.deviceId;
        // The tab is appended, so its order is its index at the end of the list.
        tab.order = workspace.tabs.size() - 1;
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        // Selecting the new tab records it as the window's active tab. The global selection stamp
        // changes only when that window is the active one.
        if (select) {
            workspace.activeTabId = tab.id;
            workspace.activeTabUpdatedAt = version.updatedAt;
            workspace.activeTabUpdatedBy = version.deviceId;
            if (workspace.id.equals(activeWorkspaceId)) markActiveSelection(version);
        }
        localMutationSequence++;
        persist(false);
        return tab;
    }

    /** Stores the latest state of a devotional tab in whichever workspace holds it. */
    public synchronized void updateDevotionalSnapshot(String tabId, ReaderState state) {
        // Null arguments are ignored. The first devotions tab with this id in any workspace is
        // updated, and an identical state returns without a version or save. A tab of another kind
        // with that id is skipped and the search goes on.
        if (tabId == null || state == null) return;
        for (Workspace scoped : workspaces) {
            Tab tab = scoped.findTab(tabId);
            if (tab == null || !DEVOTIONS.equals(tab.kind)) continue;
            if (sameState(tab.state, state)) return;
            tab.state = state;
            Version version = nextVersion();
            tab.updatedAt = version.updatedAt;
            tab.updatedBy = version.deviceId;
            scoped.updatedAt = version.updatedAt;
            scoped.updatedBy = version.deviceId;
            localMutationSequence++;
            persist(false);
            return;
        }
    }

    /**
     * Unknown kinds, including STUDY, are ignored, and only tabs of the active workspace can be
     * updated.
     */
    public synchronized void updateTab(String tabId, String kind, String label, ReaderState state) {
        if (!isKind(kind)) return;
        Workspace workspace = activeWorkspace();
        Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab == null) return;
        boolean changed = false;
        if (!kind.equals(tab.kind)) {
            tab.kind = kind;
            changed = true;
        }
        // A blank label keeps the current one. A non-blank one is cleaned and cut to 48 characters
        // before it is compared.
        if (label != null && !label.trim().isEmpty()) {
            String cleaned = cleanName(label, defaultLabel(tab.kind));
            if (!cleaned.equals(tab.label)) {
                tab.label = cleaned;
                changed = true;
            }
        }
        // A null state leaves the tab's state unchanged. sameState compares serialized bytes, so
        // an equal but separate state does not count as a change.
        if (state != null && !sameState(tab.state, state)) {
            tab.state = state;
            changed = true;
        }
        // Edits to a temporary search tab are applied in memory but not stamped or saved, since
        // that tab never reaches storage.
        if (!changed || tab.temporarySearch) return;
        Version version = nextVersion();
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        if (tabId.equals(workspace.activeTabId)) markActiveSelection(version);
        localMutationSequence++;
        persist(false);
    }

    /**
     * A return id that is not a tab of the active workspace is stored as null. Setting the value
     * the tab already has changes nothing.
     */
    public synchronized void setReturnTab(String tabId, String returnTabId) {
        Workspace workspace = activeWorkspace();
        Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab == null) return;
        if (workspace.findTab(returnTabId) == null) returnTabId = null;
        if (returnTabId == null ? tab.returnTabId == null : returnTabId.equals(tab.returnTabId)) return;
        tab.returnTabId = returnTabId;
        touchTab(workspace, tab);
        if (tabId.equals(workspace.activeTabId)) markActiveSelection();
        localMutationSequence++;
        persist(false);
    }

    public synchronized void removeTab(String tabId) {
        removeTab(activeWorkspaceId, tabId);
    }

    /**
     * Writes a deletion marker for the tab. It then either swaps the tab for a new Bible tab when
     * it was the last one, or removes it and re-targets the tabs that pointed to it.
     */
    public synchronized void removeTab(String workspaceId, String tabId) {
        Workspace workspace = findWorkspace(workspaceId);
        Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab == null) return;
        boolean wasActive = tabId.equals(workspace.activeTabId);
        Version version = nextVersion();
        deletedTabs.put(tabId, version);
        // The workspace is not left empty here. Its last tab is replaced by a fresh default Bible
        // tab with a random id and the same version stamp.
        if (workspace.tabs.size() == 1) {
            Tab replacement = defaultBibleTab();
            replacement.updatedAt = version.updatedAt;
            replacement.updatedBy = version.deviceId;
            workspace.tabs.set(0, replacement);
            workspace.activeTabId = replacement.id;
        } else {
            int index = workspace.tabs.indexOf(tab);
            workspace.tabs.remove(tab);
            // Tabs that returned to the removed tab lose that target and are stamped, so the
            // cleared field wins in a merge.
            for (Tab candidate : workspace.tabs) {
                if (tabId.equals(candidate.returnTabId)) {
                    candidate.returnTabId = null;
                    candidate.updatedAt = version.updatedAt;
                    candidate.updatedBy = version.deviceId;
                }
            }
            if (tabId.equals(workspace.activeTabId)) {
                // The tab before the removed one becomes active, or the new first tab when the
                // first one was removed. Example: with tabs A, B, C and active B removed, A is
                // selected. Removing active A selects B, now at index 0.
                workspace.activeTabId = workspace.tabs.get(Math.max(0, index - 1)).id;
            }
        }
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        if (wasActive) {
            workspace.activeTabUpdatedAt = version.updatedAt;
            workspace.activeTabUpdatedBy = version.deviceId;
            markActiveSelection(version);
        }
        localMutationSequence++;
        persist(false);
    }

    public synchronized void moveTab(String workspaceId, String movedTabId, String anchorTabId) {
        moveTab(workspaceId, movedTabId, anchorTabId, false);
    }

    /** Moves a tab before or after another one in the same workspace. */
    public synchronized void moveTab(String workspaceId, String movedTabId,
                                      String anchorTabId, boolean insertAfter) {
        // Moving a tab onto itself, or naming a missing tab, does nothing.
        Workspace workspace = findWorkspace(workspaceId);
        if (workspace == null || movedTabId == null || anchorTabId == null
                || movedTabId.equals(anchorTabId)) return;
        Tab moved = workspace.findTab(movedTabId);
        Tab anchor = workspace.findTab(anchorTabId);
        if (moved == null || anchor == null) return;
        int movedIndex = workspace.tabs.indexOf(moved);
        int anchorIndex = workspace.tabs.indexOf(anchor);
        if (movedIndex < 0 || anchorIndex < 0 || movedIndex == anchorIndex) return;
        workspace.tabs.remove(movedIndex);
        // The anchor index is taken after the moved tab is removed, so insertAfter places the tab
        // right behind the anchor. Example: moving A after C in A, B, C, D removes A to give B, C,
        // D. C is at 1, so A is inserted at 2, giving B, C, A, D.
        int insertionIndex = workspace.tabs.indexOf(anchor) + (insertAfter ? 1 : 0);
        workspace.tabs.add(Math.max(0, Math.min(workspace.tabs.size(), insertionIndex)), moved);
        Version version = nextVersion();
        // Orders are renumbered to match list positions, and only tabs whose order actually
        // changed are stamped. Continuing the example with orders 0 to 3, B, C and A are stamped,
        // and D keeps its version.
        for (int index = 0; index < workspace.tabs.size(); index++) {
            Tab tab = workspace.tabs.get(index);
            if (tab.order == index) continue;
            tab.order = index;
            tab.updatedAt = version.updatedAt;
            tab.updatedBy = version.deviceId;
        }
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        localMutationSequence++;
        persist(false);
    }

    private Workspace findWorkspace(String workspaceId) {
        if (workspaceId == null) return null;
        for (Workspace workspace : workspaces) if (workspaceId.equals(workspace.id)) return workspace;
        return null;
    }

    /**
     * A new Bible tab with a random id and a default state, used when the last tab of a workspace
     * is removed.
     */
    private static Tab defaultBibleTab() {
        return new Tab(UUID.randomUUID().toString(), BIBLE, "Bible", validState(null, BIBLE), null);
    }

    /**
     * Returns the given state unchanged when it is non-null; otherwise builds a default state for
     * the tab kind. Commentary tabs open the article route, search tabs the bible_search route
     * with default search settings, study tabs the study route, and Bible or unknown kinds the
     * Bible route.
     */
    private static ReaderState validState(ReaderState state, String kind) {
        if (state != null) return state;
        String route = COMMENTARY.equals(kind) ? "article"
                : LEXICON.equals(kind) ? LEXICON
                : MAPS.equals(kind) ? MAPS
                : DEVOTIONS.equals(kind) ? DEVOTIONS
                : SEARCH.equals(kind) ? "bible_search"
                : STUDY.equals(kind) ? STUDY
                : BIBLE;
        return new ReaderState(STUDY.equals(kind) ? STUDY : BIBLE, route, null, null, 0, 0, 0,
                STUDY.equals(kind) ? "compare" : null, null, null, null, null, false, null,
                0, 0, 0, Collections.emptyList(), false, 0.5f, 0.5f, 0,
                SEARCH.equals(kind) ? BibleSearchState.defaults(null) : null);
    }

    /**
     * Kinds accepted for storage and sync; STUDY is not among them.
     */
    private static boolean isKind(String kind) {
        return BIBLE.equals(kind) || COMMENTARY.equals(kind) || LEXICON.equals(kind)
                || MAPS.equals(kind) || SEARCH.equals(kind) || DEVOTIONS.equals(kind);
    }

    /**
     * Localized labels come from AppText. Bible and any unknown kind use the literal text Bible.
     */
    private static String defaultLabel(String kind) {
        if (STUDY.equals(kind)) return AppText.get(R.string.ui_etude_1e08311);
        if (COMMENTARY.equals(kind)) return AppText.get(R.string.ui_commentaire_bcb916a);
        if (LEXICON.equals(kind)) return AppText.get(R.string.ui_lexique_95a57ca);
        if (MAPS.equals(kind)) return AppText.get(R.string.ui_cartes_c54bb31);
        if (SEARCH.equals(kind)) return AppText.get(R.string.ui_recherche_787b549);
        if (DEVOTIONS.equals(kind)) return AppText.get(R.string.ui_devotion_70c1f79);
        return "Bible";
    }

    /**
     * Trims the value, falls back when it is null or blank, and cuts it to 48 characters. It trims
     * again so a cut at a space leaves no trailing blank. Example: a 60-character name whose 48th
     * character is a space comes back as 47 characters.
     */
    private static String cleanName(String value, String fallback) {
        if (value == null) return fallback;
        value = value.trim();
        if (value.isEmpty()) return fallback;
        return value.length() > 48 ? value.substring(0, 48).trim() : value;
    }

    /**
     * Timestamps never go backwards and never repeat: the next one is the later of the wall clock
     * and the previous value plus one. Example: a previous value of 1000 with the clock set back
     * to 900 gives 1001; with the clock at 5000 it gives 5000.
     */
    private Version nextVersion() {
        logicalClock = Math.max(System.currentTimeMillis(), logicalClock + 1);
        return new Version(logicalClock, syncDeviceId);
    }

    /**
     * A rename stamps both the general update and the name version with one Version, so the name
     * wins or loses as a unit in mergeWorkspace.
     */
    private void touchWorkspace(Workspace workspace) {
        Version version = nextVersion();
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
        workspace.nameUpdatedAt = version.updatedAt;
        workspace.nameUpdatedBy = version.deviceId;
    }

    private void touchTab(Workspace workspace, Tab tab) {
        Version version = nextVersion();
        tab.updatedAt = version.updatedAt;
        tab.updatedBy = version.deviceId;
        workspace.updatedAt = version.updatedAt;
        workspace.updatedBy = version.deviceId;
    }

    /**
     * Uses a fresh Version; the overload below reuses one that the caller already applied
     * elsewhere.
     */
    private void markActiveSelection() {
        markActiveSelection(nextVersion());
    }

    private void markActiveSelection(Version version) {
        activeSelectionUpdatedAt = version.updatedAt;
        activeSelectionUpdatedBy = version.deviceId;
    }

    public synchronized long localMutationSequence() {
        return localMutationSequence;
    }

    /**
     * Builds the sync form. It holds the workspaces sorted by creation order with temporary tabs
     * left out, both deletion-marker lists sorted by id, and the active selection. The same state
     * gives the same output, which mergeSyncStates relies on when it compares texts to report a
     * change.
     */
    public synchronized JSONObject exportSyncState() throws JSONException {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        ArrayList<Workspace> ordered = new ArrayList<>(workspaces);
        ordered.sort(WorkspaceStore::compareWorkspaceOrder);
        for (Workspace workspace : ordered) array.put(writeWorkspace(workspace));
        root.put("workspaces", array);
        root.put("deletedWorkspaces", writeTombstones(deletedWorkspaces));
        root.put("deletedTabs", writeTombstones(deletedTabs));
        JSONObject active = new JSONObject();
        // JSON null marks no active workspace or tab, and nullableString reads it back as null.
        active.put("workspaceId", activeWorkspaceId == null ? JSONObject.NULL : activeWorkspaceId);
        Workspace activeWorkspace = activeWorkspace();
        active.put("tabId", activeWorkspace == null || activeWorkspace.activeTabId == null
                ? JSONObject.NULL : activeWorkspace.activeTabId);
        active.put("updatedAt", activeSelectionUpdatedAt);
        active.put("updatedBy", activeSelectionUpdatedBy == null ? "" : activeSelectionUpdatedBy);
        root.put("active", active);
        return root;
    }

    /**
     * Merges the remote states with this device's own export, reads the result into memory and
     * writes it synchronously before returning. Invalid JSON or values are wrapped in an
     * IOException with a localized message.
     */
    public synchronized SyncResult mergeSyncStates(List<JSONObject> remoteStates,
                                                   String localDeviceId) throws IOException {
        // A non-empty device id replaces the configured one for this merge and for all later
        // versions.
        if (localDeviceId != null && !localDeviceId.isEmpty()) syncDeviceId = localDeviceId;
        JSONObject localBefore;
        try {
            localBefore = exportSyncState();
            ArrayList<JSONObject> states = new ArrayList<>();
            if (remoteStates != null) states.addAll(remoteStates);
            // The local export joins the remote states, so local edits take part in the same
            // last-writer-wins rules.
            states.add(localBefore);
            JSONObject merged = mergeJsonStates(states);
            readSyncState(merged);
            // persist(true) writes on the writer thread and waits; if storage fails, it logs
            // rather than throws.
            persist(true);
            // changed compares the texts of the local export and of the merged state.
            return new SyncResult(merged, !localBefore.toString().equals(merged.toString()));
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException(
                    AppText.get(R.string.ui_une_sauvegarde_contient_des_fenetres_bible_invalides_e3b8ca7), error);
        }
    }

    /** Replaces the complete workspace set after validating the given state. */
    public synchronized void replaceSyncState(JSONObject replacement,
                                              String localDeviceId) throws IOException {
        // Checks structure before changing anything. All four sections must be present, workspace
        // and tab ids must be non-empty and unique across the whole state, and every tab kind must
        // be accepted. A present state must be an object, and each workspace needs a Bible tab.
        try {
            if (replacement == null || replacement.optJSONArray("workspaces") == null
                    || replacement.optJSONArray("deletedWorkspaces") == null
                    || replacement.optJSONArray("deletedTabs") == null
                    || replacement.optJSONObject("active") == null) {
                throw new JSONException(AppText.get(R.string.ui_incomplete_workspace_state_2ba8395));
            }
            HashSet<String> workspaceIds = new HashSet<>();
            HashSet<String> tabIds = new HashSet<>();
            JSONArray remoteWorkspaces = replacement.optJSONArray("workspaces");
            for (int i = 0; i < remoteWorkspaces.length(); i++) {
                JSONObject workspace = remoteWorkspaces.optJSONObject(i);
                if (workspace == null || workspace.optString("id").isEmpty()
                        || !workspaceIds.add(workspace.optString("id"))
                        || workspace.optJSONArray("tabs") == null) {
                    throw new JSONException("Invalid workspace identity");
                }
                JSONArray tabs = workspace.optJSONArray("tabs");
                boolean hasReader = false;
                for (int j = 0; j < tabs.length(); j++) {
                    JSONObject tab = tabs.optJSONObject(j);
                    if (tab == null || tab.optString("id").isEmpty()
                            || !tabIds.add(tab.optString("id"))
                            || !isKind(tab.optString("kind"))) {
                        throw new JSONException("Unsupported or duplicate Bible tab");
                    }
                    hasReader |= BIBLE.equals(tab.optString("kind"));
                    if (tab.has("state") && !tab.isNull("state")
                            && tab.optJSONObject("state") == null) {
                        throw new JSONException("Invalid reader state");
                    }
                }
                if (!hasReader) {
                    throw new JSONException(AppText.get(R.string.ui_a_bible_window_has_no_reader_tab_def4b24));
                }
            }
            // A throwaway store without preferences reads the state first, so a parse error
            // surfaces here while this store still holds its old state.
            new WorkspaceStore().readSyncState(replacement);
            // Unlike a merge, the replacement is read as it is, with no local state or deletion
            // markers combined in.
            readSyncState(replacement);
            if (localDeviceId != null && !localDeviceId.isEmpty()) {
                syncDeviceId = localDeviceId;
            }
            localMutationSequence++;
            // flushChecked waits for the write and lets a storage failure reach the caller as an
            // IOException.
            flushChecked();
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException(
                    AppText.get(R.string.ui_les_fenetres_bible_de_cette_sauvegarde_sont_invalides_7b8caea), error);
        }
    }

    /**
     * Copies the tombstone maps and builds detached workspaces so the writer thread sees a fixed
     * picture. It is synchronized because flushChecked and flushAsync call it without holding the
     * monitor.
     */
    private synchronized SavedState persistenceSnapshot() {
        return new SavedState(durableWorkspaces(), activeWorkspaceId,
                new HashMap<>(deletedWorkspaces), new HashMap<>(deletedTabs),
                activeSelectionUpdatedAt, activeSelectionUpdatedBy, logicalClock,
                localMutationSequence);
    }

    /**
     * Writes the serialized snapshot and its JSON copy in one editor commit. A failure to build
     * the JSON copy is only logged, so the primary snapshot is still saved. commit is synchronous,
     * and a false result becomes an IOException.
     */
    private void writeSnapshot(SavedState snapshot) throws IOException {
        if (preferences == null) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(snapshot);
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString(SNAPSHOT,
                        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        try {
            editor.putString(SNAPSHOT_JSON, fallbackJson(snapshot).toString());
        } catch (JSONException | RuntimeException error) {
            Log.w("WorkspaceStore", "Could not write the JSON copy of Bible windows", error);
        }
        if (!editor.commit()) {
            throw new IOException(AppText.get(R.string.ui_les_fenetres_bible_nont_pas_pu_etre_enregistrees_62eedfb));
        }
    }

    /**
     * Has the same shape as exportSyncState but is taken from the snapshot rather than live state.
     * It adds logicalClock and localMutationSequence so restoreJsonCopy can resume them, and
     * workspaces keep the snapshot's list order.
     */
    private JSONObject fallbackJson(SavedState snapshot) throws JSONException {
        JSONArray array = new JSONArray();
        String activeTabId = null;
        for (Workspace workspace : snapshot.workspaces) {
            array.put(writeWorkspace(workspace));
            if (workspace.id.equals(snapshot.activeWorkspaceId)) activeTabId = workspace.activeTabId;
        }
        JSONObject active = new JSONObject()
                .put("workspaceId", snapshot.activeWorkspaceId == null
                        ? JSONObject.NULL : snapshot.activeWorkspaceId)
                .put("tabId", activeTabId == null ? JSONObject.NULL : activeTabId)
                .put("updatedAt", snapshot.activeSelectionUpdatedAt)
                .put("updatedBy", safe(snapshot.activeSelectionUpdatedBy));
        return new JSONObject()
                .put("workspaces", array)
                .put("deletedWorkspaces", writeTombstones(snapshot.deletedWorkspaces == null
                        ? new HashMap<>() : snapshot.deletedWorkspaces))
                .put("deletedTabs", writeTombstones(snapshot.deletedTabs == null
                        ? new HashMap<>() : snapshot.deletedTabs))
                .put("active", active)
                .put("logicalClock", snapshot.logicalClock)
                .put("localMutationSequence", snapshot.localMutationSequence);
    }

    /**
     * Only the newest snapshot is kept: a newer call overwrites pendingPersistence, and a drain
     * task is submitted only when none is scheduled. Example: three quick edits while a write is
     * running leave one pending snapshot, the third.
     */
    private void queuePersistence(SavedState snapshot) {
        if (preferences == null) return;
        synchronized (persistenceLock) {
            pendingPersistence = snapshot;
            if (persistenceScheduled) return;
            persistenceScheduled = true;
        }
        persistenceExecutor.execute(this::drainPersistence);
    }

    /**
     * Keeps writing until no snapshot is pending. persistenceScheduled is cleared under the lock
     * in the same step that finds nothing pending, so a snapshot queued afterwards schedules a new
     * drain.
     */
    private void drainPersistence() {
        for (;;) {
            SavedState snapshot;
            synchronized (persistenceLock) {
                snapshot = pendingPersistence;
                pendingPersistence = null;
                if (snapshot == null) {
                    persistenceScheduled = false;
                    persistenceLock.notifyAll();
                    return;
                }
            }
            // A failed write is logged and the loop continues, so one failure does not stop later
            // snapshots.
            try {
                writeSnapshot(snapshot);
            } catch (IOException error) {
                Log.e("WorkspaceStore", "Could not save Bible windows", error);
            }
            synchronized (persistenceLock) {
                persistenceLock.notifyAll();
            }
        }
    }

    /**
     * Runs the write on the persistence executor and blocks until it ends. With the default
     * single-thread executor, it runs after any task already queued there.
     */
    private void writeAndWait(SavedState snapshot) throws IOException {
        if (preferences == null) return;
        FutureTask<Void> writeTask = new FutureTask<>(() -> {
            writeSnapshot(snapshot);
            return null;
        });
        persistenceExecutor.execute(writeTask);
        try {
            writeTask.get();
        } catch (InterruptedException error) {
            // The interrupt flag is restored before failing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IOException(AppText.get(R.string.ui_enregistrement_des_fenetres_bible_interrompu_4598a5e), error);
        } catch (ExecutionException error) {
            // An IOException from writeSnapshot is rethrown as it is; anything else is wrapped
            // with a localized message.
            Throwable cause = error.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException(AppText.get(R.string.ui_les_fenetres_bible_nont_pas_pu_etre_enregistrees_62eedfb), cause);
        }
    }

    /** Flushes the latest layout and propagates storage failure to the caller. */
    public void flushChecked() throws IOException {
        writeAndWait(persistenceSnapshot());
    }

    /**
     * Serializes one workspace for sync or for the JSON copy. An active temporary search is
     * written as its return tab and temporary tabs are skipped, so nothing session-only leaves the
     * device.
     */
    private JSONObject writeWorkspace(Workspace workspace) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", workspace.id);
        object.put("name", workspace.name);
        object.put("createdAt", workspace.createdAt);
        object.put("createdBy", safe(workspace.createdBy));
        object.put("order", workspace.order);
        object.put("updatedAt", workspace.updatedAt);
        object.put("updatedBy", safe(workspace.updatedBy));
        object.put("nameUpdatedAt", workspace.nameUpdatedAt);
        object.put("nameUpdatedBy", safe(workspace.nameUpdatedBy));
        object.put("automaticDefault", workspace.automaticDefault);
        putNullable(object, "readingPlanKey", workspace.readingPlanKey);
        Tab activeTab = workspace.findTab(workspace.activeTabId);
        String syncedActiveTab = activeTab != null && activeTab.temporarySearch
                ? activeTab.returnTabId : workspace.activeTabId;
        object.put("activeTabId", syncedActiveTab == null ? JSONObject.NULL : syncedActiveTab);
        object.put("activeTabUpdatedAt", workspace.activeTabUpdatedAt);
        object.put("activeTabUpdatedBy", safe(workspace.activeTabUpdatedBy));
        JSONArray tabs = new JSONArray();
        // Tabs are written by order, then creation version, then id.
        ArrayList<Tab> orderedTabs = new ArrayList<>(workspace.tabs);
        orderedTabs.sort(WorkspaceStore::compareTabOrder);
        for (Tab tab : orderedTabs) {
            if (tab.temporarySearch) continue;
            tabs.put(writeTab(tab));
        }
        object.put("tabs", tabs);
        return object;
    }

    private JSONObject writeTab(Tab tab) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", tab.id);
        object.put("kind", tab.kind);
        object.put("label", tab.label);
        object.put("returnTabId", tab.returnTabId == null ? JSONObject.NULL : tab.returnTabId);
        object.put("createdAt", tab.createdAt);
        object.put("createdBy", safe(tab.createdBy));
        object.put("order", tab.order);
        object.put("updatedAt", tab.updatedAt);
        object.put("updatedBy", safe(tab.updatedBy));
        object.put("state", writeReaderState(tab.state));
        return object;
    }

    /**
     * Writes every field that readReaderState needs to rebuild a ReaderState; a null state is
     * written as ReaderState.empty(). Enums are stored by name and absent strings as JSON null.
     */
    static JSONObject writeReaderState(ReaderState state) throws JSONException {
        JSONObject object = new JSONObject();
        if (state == null) state = ReaderState.empty();
        putNullable(object, "selectedTab", state.getSelectedTab());
        putNullable(object, "route", state.getRoute());
        putNullable(object, "moduleId", state.getModuleId());
        putNullable(object, "numbering", state.getNumbering() == null ? null : state.getNumbering().name());
        object.put("book", state.getBookNumber());
        object.put("chapter", state.getChapter());
        object.put("verse", state.getVerse());
        putNullable(object, "panel", state.getPanel());
        object.put("parallelEnabled", state.isParallelEnabled());
        putNullable(object, "parallelModuleId", state.getParallelModuleId());
        object.put("parallelOrientation", state.getParallelOrientation());
        object.put("readerScrollY", state.getReaderScrollY());
        object.put("parallelScrollY", state.getParallelScrollY());
        object.put("parallelSyncEnabled", state.isParallelSyncEnabled());
        object.put("tabletColumnRatio", state.getTabletColumnRatio());
        object.put("tabletRowRatio", state.getTabletRowRatio());
        object.put("tabletPanelLayoutMode", state.getTabletPanelLayoutMode());
        JSONObject splitRatios = new JSONObject();
        for (Map.Entry<String, Float> entry : state.getTabletSplitRatios().entrySet()) {
            splitRatios.put(entry.getKey(), entry.getValue());
        }
        object.put("tabletSplitRatios", splitRatios);
        JSONArray panes = new JSONArray();
        for (ReaderState.TabletPaneState pane : state.getTabletPanes()) {
            JSONObject item = new JSONObject();
            putNullable(item, "id", pane.getId());
            item.put("kind", pane.getKind());
            putNullable(item, "moduleId", pane.getModuleId());
            putNullable(item, "numbering",
                    pane.getNumbering() == null ? null : pane.getNumbering().name());
            item.put("book", pane.getBookNumber());
            item.put("chapter", pane.getChapter());
            item.put("verse", pane.getVerse());
            putNullable(item, "query", pane.getQuery());
            putNullable(item, "topic", pane.getTopic());
            item.put("scrollY", pane.getScrollY());
            panes.put(item);
        }
        object.put("tabletPanes", panes);
        // The search and article sections are written only when present, and readReaderState
        // treats their absence as null.
        if (state.getBibleSearchState() != null) {
            object.put("bibleSearch", writeBibleSearchState(state.getBibleSearchState()));
        }
        ReaderState.ArticleIdentity article = state.getArticleIdentity();
        if (article != null) object.put("article", writeArticleIdentity(article));
        return object;
    }

    /**
     * Writes the search query, scope and every option flag. readBibleSearchState reads each key
     * back and uses the current default for any missing one.
     */
    private static JSONObject writeBibleSearchState(BibleSearchState searchState) throws JSONException {
        JSONObject object = new JSONObject();
        putNullable(object, "query", searchState.getQuery());
        JSONArray modules = new JSONArray();
        for (String moduleId : searchState.getModuleIds()) modules.put(moduleId);
        object.put("moduleIds", modules);
        object.put("testamentFilter", searchState.getTestamentFilter().name());
        JSONArray bookNumbers = new JSONArray();
        for (Integer bookNumber : searchState.getBookNumbers()) bookNumbers.put(bookNumber);
        object.put("bookNumbers", bookNumbers);
        object.put("offset", searchState.getOffset());
        BibleSearchOptions options = searchState.getOptions();
        JSONObject searchOptions = new JSONObject();
        searchOptions.put("wholeWords", options.isWholeWords());
        searchOptions.put("wordsInOrder", options.isWordsInOrder());
        searchOptions.put("ignoreAccentsAndSimilarCharacters",
                options.isIgnoreAccentsAndSimilarCharacters());
        searchOptions.put("caseSensitive", options.isCaseSensitive());
        searchOptions.put("distinguishQuoteAndDashTypes",
                options.isDistinguishQuoteAndDashTypes());
        searchOptions.put("jesusWordsOnly", options.isJesusWordsOnly());
        searchOptions.put("translatorInsertionsOnly", options.isTranslatorInsertionsOnly());
        searchOptions.put("highlightedOrUnderlinedOnly",
                options.isHighlightedOrUnderlinedOnly());
        searchOptions.put("includeHighlights", options.isIncludeHighlights());
        searchOptions.put("includeUnderlines", options.isIncludeUnderlines());
        JSONArray categoryIds = new JSONArray();
        for (String categoryId : options.getAnnotationCategoryIds()) {
            categoryIds.put(categoryId);
        }
        searchOptions.put("annotationCategoryIds", categoryIds);
        searchOptions.put("maxVerseGap", options.getMaxVerseGap());
        searchOptions.put("emphasizeJesusAndInsertions",
                options.isEmphasizeJesusAndInsertions());
        searchOptions.put("showStrongNumbers", options.isShowStrongNumbers());
        searchOptions.put("deduplicateVerseAcrossModules",
                options.isDeduplicateVerseAcrossModules());
        object.put("options", searchOptions);
        return object;
    }

    /**
     * Reads leniently: blank module and category ids and book numbers below 1 are dropped, an
     * unknown testament name keeps ALL, and missing options take BibleSearchOptions.defaults().
     */
    private static BibleSearchState readBibleSearchState(JSONObject object) {
        if (object == null) return null;
        ArrayList<String> modules = new ArrayList<>();
        JSONArray moduleArray = object.optJSONArray("moduleIds");
        if (moduleArray != null) {
            for (int index = 0; index < moduleArray.length(); index++) {
                String moduleId = moduleArray.optString(index, "").trim();
                if (!moduleId.isEmpty()) modules.add(moduleId);
            }
        }
        ArrayList<Integer> books = new ArrayList<>();
        JSONArray bookArray = object.optJSONArray("bookNumbers");
        if (bookArray != null) {
            for (int index = 0; index < bookArray.length(); index++) {
                // optInt returns 0 for a non-number, which the check below then drops.
                int book = bookArray.optInt(index, 0);
                if (book > 0) books.add(book);
            }
        }
        BibleSearchState.TestamentFilter testament =
                BibleSearchState.TestamentFilter.ALL;
        try {
            testament = BibleSearchState.TestamentFilter.valueOf(
                    object.optString("testamentFilter",
                            BibleSearchState.TestamentFilter.ALL.name()));
        } catch (RuntimeException ignored) {
            // Unknown values keep the default filter.
        }
        BibleSearchOptions defaults = BibleSearchOptions.defaults();
        JSONObject optionsObject = object.optJSONObject("options");
        BibleSearchOptions.Builder options = defaults.toBuilder();
        if (optionsObject != null) {
            ArrayList<String> annotationCategoryIds = new ArrayList<>();
            JSONArray categoryArray = optionsObject.optJSONArray("annotationCategoryIds");
            if (categoryArray != null) {
                for (int index = 0; index < categoryArray.length(); index++) {
                    String categoryId = categoryArray.optString(index, "").trim();
                    if (!categoryId.isEmpty()) annotationCategoryIds.add(categoryId);
                }
            }
            options.wholeWords(optionsObject.optBoolean("wholeWords", defaults.isWholeWords()))
                    .wordsInOrder(optionsObject.optBoolean("wordsInOrder",
                            defaults.isWordsInOrder()))
                    .ignoreAccentsAndSimilarCharacters(optionsObject.optBoolean(
                            "ignoreAccentsAndSimilarCharacters",
                            defaults.isIgnoreAccentsAndSimilarCharacters()))
                    .caseSensitive(optionsObject.optBoolean("caseSensitive",
                            defaults.isCaseSensitive()))
                    .distinguishQuoteAndDashTypes(optionsObject.optBoolean(
                            "distinguishQuoteAndDashTypes",
                            defaults.isDistinguishQuoteAndDashTypes()))
                    .jesusWordsOnly(optionsObject.optBoolean("jesusWordsOnly",
                            defaults.isJesusWordsOnly()))
                    .translatorInsertionsOnly(optionsObject.optBoolean("translatorInsertionsOnly",
                            defaults.isTranslatorInsertionsOnly()))
                    .highlightedOrUnderlinedOnly(optionsObject.optBoolean("highlightedOrUnderlinedOnly",
                            defaults.isHighlightedOrUnderlinedOnly()))
                    .includeHighlights(optionsObject.optBoolean("includeHighlights",
                            defaults.isIncludeHighlights()))
                    .includeUnderlines(optionsObject.optBoolean("includeUnderlines",
                            defaults.isIncludeUnderlines()))
                    .annotationCategoryIds(annotationCategoryIds)
                    .maxVerseGap(optionsObject.optInt("maxVerseGap",
                            defaults.getMaxVerseGap()))
                    .emphasizeJesusAndInsertions(optionsObject.optBoolean(
                            "emphasizeJesusAndInsertions",
                            defaults.isEmphasizeJesusAndInsertions()))
                    .showStrongNumbers(optionsObject.optBoolean("showStrongNumbers",
                            defaults.isShowStrongNumbers()))
                    .deduplicateVerseAcrossModules(optionsObject.optBoolean(
                            "deduplicateVerseAcrossModules",
                            defaults.isDeduplicateVerseAcrossModules()));
        }
        // A missing or null query becomes empty and a missing offset becomes 0.
        return new BibleSearchState(nullableString(object, "query"), modules, testament,
                books, options.build(), object.optInt("offset", 0));
    }

    /**
     * Writes the article identity in the compact form that readArticleIdentity passes to
     * restoreCompact. preceding has three values, with JSON null for none.
     */
    private static JSONObject writeArticleIdentity(
            ReaderState.ArticleIdentity identity) throws JSONException {
        JSONObject object = new JSONObject();
        putNullable(object, "kind", identity.getKind());
        putNullable(object, "moduleId", identity.getModuleId());
        putNullable(object, "topic", identity.getTopic());
        putNullable(object, "sourceModuleId", identity.getSourceModuleId());
        putNullable(object, "searchHitId", identity.getSearchHitId());
        putNullable(object, "noteId", identity.getNoteId());
        object.put("bodySha256", safe(identity.getBodySha256()));
        putNullable(object, "numbering", identity.getNumbering() == null
                ? null : identity.getNumbering().name());
        object.put("book", identity.getBookNumber());
        object.put("chapter", identity.getChapter());
        object.put("verse", identity.getVerse());
        object.put("fromChapter", identity.getFromChapter());
        object.put("fromVerse", identity.getFromVerse());
        object.put("toChapter", identity.getToChapter());
        object.put("toVerse", identity.getToVerse());
        if (identity.getPreceding() == null) object.put("preceding", JSONObject.NULL);
        else object.put("preceding", identity.getPreceding());
        putNullable(object, "marker", identity.getMarker());
        return object;
    }

    /**
     * Sorting by id through a TreeMap makes the same markers produce the same JSON text.
     */
    private static JSONArray writeTombstones(Map<String, Version> tombstones) throws JSONException {
        JSONArray array = new JSONArray();
        Map<String, Version> sorted = new TreeMap<>(tombstones);
        for (Map.Entry<String, Version> entry : sorted.entrySet()) {
            JSONObject object = new JSONObject();
            object.put("id", entry.getKey());
            object.put("updatedAt", entry.getValue().updatedAt);
            object.put("updatedBy", safe(entry.getValue().deviceId));
            array.put(object);
        }
        return array;
    }

    /**
     * Merges any number of states into one. The first pass checks each section's type, keeps the
     * newest Version per deleted id, picks the newest active selection, and folds workspaces with
     * the same id together through mergeWorkspace. The second pass drops deleted workspaces and
     * tabs, unknown kinds and workspaces left without a Bible tab, then sorts tabs and repairs
     * each workspace's active tab. TreeMaps keyed by id make iteration run in id order.
     */
    private static JSONObject mergeJsonStates(List<JSONObject> states) throws JSONException {
        Map<String, JSONObject> workspaces = new TreeMap<>();
        Map<String, Version> deletedWorkspaces = new TreeMap<>();
        Map<String, Version> deletedTabs = new TreeMap<>();
        JSONObject activeCandidate = null;
        for (JSONObject state : states) {
            if (state == null) continue;
            // A section that is present and non-null but of the wrong JSON type rejects the whole
            // merge. A missing workspace list does too, while missing marker lists or a missing
            // active selection are allowed.
            if ((state.has("deletedWorkspaces") && !state.isNull("deletedWorkspaces")
                    && state.optJSONArray("deletedWorkspaces") == null)
                    || (state.has("deletedTabs") && !state.isNull("deletedTabs")
                            && state.optJSONArray("deletedTabs") == null)
                    || (state.has("workspaces") && !state.isNull("workspaces")
                            && state.optJSONArray("workspaces") == null)
                    || (state.has("active") && !state.isNull("active")
                            && state.optJSONObject("active") == null)) {
                throw new JSONException("Invalid workspace sync section");
            }
            JSONArray remoteWorkspaces = state.optJSONArray("workspaces");
            if (remoteWorkspaces == null) {
                throw new JSONException("Missing workspace list");
            }
            mergeTombstones(deletedWorkspaces, state.optJSONArray("deletedWorkspaces"));
            mergeTombstones(deletedTabs, state.optJSONArray("deletedTabs"));
            JSONObject active = state.optJSONObject("active");
            // Only a strictly newer selection replaces the candidate. On equal versions
            // compareVersionedJson compares the full text, so the choice does not depend on which
            // state came first.
            if (active != null && (activeCandidate == null
                    || compareVersionedJson(active, activeCandidate) > 0)) {
                activeCandidate = copy(active);
            }
            JSONArray stateWorkspaces = remoteWorkspaces;
            if (stateWorkspaces == null) continue;
            for (int workspaceIndex = 0; workspaceIndex < stateWorkspaces.length();
                 workspaceIndex++) {
                JSONObject workspace = stateWorkspaces.optJSONObject(workspaceIndex);
                if (workspace == null) {
                    throw new JSONException("Invalid workspace row");
                }
                String workspaceId = workspace.optString("id", "");
                if (workspaceId.isEmpty()) throw new JSONException("Missing workspace id");
                if (workspace.optJSONArray("tabs") == null) {
                    throw new JSONException("Missing Bible tab list");
                }
                // The first copy of an id is stored as a detached copy, and later copies are
                // merged into it.
                JSONObject current = workspaces.get(workspaceId);
                if (current == null) {
                    workspaces.put(workspaceId, copy(workspace));
                } else {
                    workspaces.put(workspaceId, mergeWorkspace(current, workspace));
                }
            }
        }
        JSONArray mergedWorkspaces = new JSONArray();
        ArrayList<JSONObject> orderedWorkspaces = new ArrayList<>(workspaces.values());
        orderedWorkspaces.sort(WorkspaceStore::compareWorkspaceJsonOrder);
        for (JSONObject workspace : orderedWorkspaces) {
            // A deletion marker always removes the workspace, even if a copy was edited after the
            // deletion.
            Version workspaceDeletion = deletedWorkspaces.get(workspace.optString("id", ""));
            if (workspaceDeletion != null) continue;
            JSONArray remoteTabs = workspace.optJSONArray("tabs");
            if (remoteTabs == null) {
                throw new JSONException("Missing Bible tab list");
            }
            Map<String, JSONObject> tabs = new TreeMap<>();
            if (remoteTabs != null) {
                for (int i = 0; i < remoteTabs.length(); i++) {
                    JSONObject tab = remoteTabs.optJSONObject(i);
                    if (tab == null) throw new JSONException("Invalid Bible tab");
                    String tabId = tab.optString("id", "");
                    if (tabId.isEmpty()) throw new JSONException("Missing Bible tab id");
                    // Deleted tabs and unknown kinds are left out, and a missing kind counts as
                    // Bible.
                    if (isKind(tab.optString("kind", BIBLE))
                            && deletedTabs.get(tabId) == null) {
                        tabs.put(tabId, tab);
                    }
                }
            }
            boolean hasReader = false;
            for (JSONObject tab : tabs.values()) {
                if (BIBLE.equals(tab.optString("kind"))) {
                    hasReader = true;
                    break;
                }
            }
            // A workspace with no Bible tab left is dropped from the result without a marker.
            if (!hasReader) continue;
            JSONArray orderedTabs = new JSONArray();
            ArrayList<JSONObject> mergedTabs = new ArrayList<>(tabs.values());
            mergedTabs.sort(WorkspaceStore::compareTabJsonOrder);
            for (JSONObject tab : mergedTabs) {
                if (!isKind(tab.optString("kind"))) continue;
                orderedTabs.put(tab);
            }
            workspace.put("tabs", orderedTabs);
            // If the chosen active tab was dropped, the first Bible tab in id order (the TreeMap's
            // order, not display order) becomes active.
            String active = nullableString(workspace, "activeTabId");
            if (active == null || !tabs.containsKey(active)) {
                for (JSONObject tab : tabs.values()) {
                    if (BIBLE.equals(tab.optString("kind"))) {
                        workspace.put("activeTabId", tab.optString("id"));
                        break;
                    }
                }
            }
            mergedWorkspaces.put(workspace);
        }
        // The active selection is resolved against the merged result. A missing or deleted window
        // falls back to the first merged window and its active tab, and a tab id not found in the
        // chosen window falls back to that window's own active tab.
        String activeWorkspaceId = activeCandidate == null ? null
                : nullableString(activeCandidate, "workspaceId");
        String activeTabId = activeCandidate == null ? null
                : nullableString(activeCandidate, "tabId");
        JSONObject resolvedWorkspace = findJsonWorkspace(mergedWorkspaces, activeWorkspaceId);
        if (resolvedWorkspace == null) {
            resolvedWorkspace = mergedWorkspaces.length() == 0 ? null
                    : mergedWorkspaces.optJSONObject(0);
            activeWorkspaceId = resolvedWorkspace == null ? null
                    : resolvedWorkspace.optString("id");
            activeTabId = resolvedWorkspace == null ? null
                    : nullableString(resolvedWorkspace, "activeTabId");
        }
        if (resolvedWorkspace != null) {
            JSONObject tab = findJsonTab(resolvedWorkspace.optJSONArray("tabs"), activeTabId);
            if (tab == null) {
                activeTabId = nullableString(resolvedWorkspace, "activeTabId");
                tab = findJsonTab(resolvedWorkspace.optJSONArray("tabs"), activeTabId);
            }
            if (tab != null) resolvedWorkspace.put("activeTabId", tab.optString("id"));
        }
        JSONObject result = new JSONObject();
        result.put("workspaces", mergedWorkspaces);
        result.put("deletedWorkspaces", writeTombstones(deletedWorkspaces));
        result.put("deletedTabs", writeTombstones(deletedTabs));
        // The winning selection keeps its version; when no input has a selection, a zero version
        // is written.
        JSONObject active = activeCandidate == null ? new JSONObject() : copy(activeCandidate);
        putNullable(active, "workspaceId", activeWorkspaceId);
        putNullable(active, "tabId", activeTabId);
        if (activeCandidate == null) {
            active.put("updatedAt", 0);
            active.put("updatedBy", "");
        }
        result.put("active", active);
        return result;
    }

    /**
     * Folds the candidate into a copy of current and settles each group by itself. The general
     * update stamp and the name take the newer version, creation and order take the earlier
     * creation, and the active tab takes the newer choice. automaticDefault is kept if either side
     * has it, and tabs are chosen one by one by their own versions. Example: a rename on one
     * device and a tab added on another both survive.
     */
    private static JSONObject mergeWorkspace(JSONObject current, JSONObject candidate)
            throws JSONException {
        JSONObject result = copy(current);
        Version candidateVersion = version(candidate, "updatedAt", "updatedBy");
        if (candidateVersion.compareTo(version(current, "updatedAt", "updatedBy")) > 0) {
            result.put("updatedAt", candidateVersion.updatedAt);
            result.put("updatedBy", candidateVersion.deviceId);
        }
        Version candidateName = version(candidate, "nameUpdatedAt", "nameUpdatedBy");
        int nameComparison = candidateName.compareTo(version(current, "nameUpdatedAt", "nameUpdatedBy"));
        // On equal name versions the name that is larger as text wins, so both sides pick the same
        // name.
        if (nameComparison > 0 || (nameComparison == 0 && candidate.optString("name", "Bible")
                .compareTo(current.optString("name", "Bible")) > 0)) {
            result.put("name", candidate.optString("name", "Bible"));
            result.put("nameUpdatedAt", candidateName.updatedAt);
            result.put("nameUpdatedBy", candidateName.deviceId);
        }
        Version currentCreation = version(current, "createdAt", "createdBy");
        Version candidateCreation = version(candidate, "createdAt", "createdBy");
        // The earlier creation (by time, then device, then order) wins together with its order, so
        // a window keeps its first-created place.
        if (compareCreation(candidateCreation,
                candidate.optInt("order", 0), currentCreation, current.optInt("order", 0)) < 0) {
            result.put("createdAt", candidateCreation.updatedAt);
            result.put("createdBy", candidateCreation.deviceId);
            result.put("order", candidate.optInt("order", 0));
        }
        Version candidateActive = version(candidate, "activeTabUpdatedAt", "activeTabUpdatedBy");
        int activeComparison = candidateActive.compareTo(version(current, "activeTabUpdatedAt", "activeTabUpdatedBy"));
        if (activeComparison > 0 || (activeComparison == 0 && candidate.optString("activeTabId", "")
                .compareTo(current.optString("activeTabId", "")) > 0)) {
            result.put("activeTabId", nullableString(candidate, "activeTabId") == null
                    ? JSONObject.NULL : candidate.optString("activeTabId"));
            result.put("activeTabUpdatedAt", candidateActive.updatedAt);
            result.put("activeTabUpdatedBy", candidateActive.deviceId);
        }
        result.put("automaticDefault",
                current.optBoolean("automaticDefault") || candidate.optBoolean("automaticDefault"));
        String currentPlan = canonicalReadingPlanKey(nullableString(current, "readingPlanKey"));
        String candidatePlan = canonicalReadingPlanKey(nullableString(candidate, "readingPlanKey"));
        // Two different non-empty plan keys cannot be combined and fail the merge; otherwise the
        // non-empty key is kept.
        if (!currentPlan.isEmpty() && !candidatePlan.isEmpty()
                && !currentPlan.equals(candidatePlan)) {
            throw new JSONException(AppText.get(R.string.ui_a_bible_window_is_linked_to_conflicting_reading_plans_d0f1733));
        }
        putNullable(result, "readingPlanKey",
                currentPlan.isEmpty() ? candidatePlan : currentPlan);
        Map<String, JSONObject> tabs = new TreeMap<>();
        JSONArray currentTabs = current.optJSONArray("tabs");
        JSONArray candidateTabs = candidate.optJSONArray("tabs");
        // Tabs in current without an id are skipped, while a candidate tab without an id fails the
        // merge.
        if (currentTabs != null) {
            for (int index = 0; index < currentTabs.length(); index++) {
                JSONObject tab = currentTabs.optJSONObject(index);
                if (tab != null && !tab.optString("id", "").isEmpty()) {
                    tabs.put(tab.optString("id"), copy(tab));
                }
            }
        }
        if (candidateTabs != null) {
            for (int index = 0; index < candidateTabs.length(); index++) {
                JSONObject tab = candidateTabs.optJSONObject(index);
                if (tab == null) throw new JSONException("Invalid Bible tab");
                String tabId = tab.optString("id", "");
                if (tabId.isEmpty()) throw new JSONException("Missing Bible tab id");
                JSONObject existing = tabs.get(tabId);
                // A tab copy replaces the stored one only when its version is newer, or equal with
                // larger text.
                if (existing == null || compareVersionedJson(tab, existing) > 0) {
                    tabs.put(tabId, copy(tab));
                }
            }
        }
        JSONArray orderedTabs = new JSONArray();
        ArrayList<JSONObject> mergedTabs = new ArrayList<>(tabs.values());
        mergedTabs.sort(WorkspaceStore::compareTabJsonOrder);
        for (JSONObject tab : mergedTabs) orderedTabs.put(tab);
        result.put("tabs", orderedTabs);
        return result;
    }

    /**
     * Compares the update version, then the full JSON text, giving an order that every device
     * evaluates the same way.
     */
    private static int compareVersionedJson(JSONObject left, JSONObject right) {
        int version = version(left, "updatedAt", "updatedBy")
                .compareTo(version(right, "updatedAt", "updatedBy"));
        if (version != 0) return version;
        return left.toString().compareTo(right.toString());
    }

    /**
     * Keeps the newest Version per id; a non-object entry or an empty id fails the merge.
     */
    private static void mergeTombstones(Map<String, Version> target, JSONArray array)
            throws JSONException {
        if (array == null) return;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) throw new JSONException("Invalid deletion marker");
            String id = object.optString("id", "");
            if (id.isEmpty()) throw new JSONException("Missing deletion id");
            Version candidate = version(object, "updatedAt", "updatedBy");
            Version current = target.get(id);
            if (current == null || candidate.compareTo(current) > 0) target.put(id, candidate);
        }
    }

    /**
     * Replaces the live state with a JSON state. Workspaces are built into a separate list first,
     * so a malformed workspace or tab throws before the current list is cleared. Timestamps below
     * 0 become 0, missing orders fall back to the position in the array, labels are cleaned,
     * unknown tab kinds are skipped and workspaces without a Bible tab are dropped.
     */
    private void readSyncState(JSONObject root) throws JSONException {
        ArrayList<Workspace> synchronizedWorkspaces = new ArrayList<>();
        JSONArray array = root.optJSONArray("workspaces");
        if (array != null) {
            for (int workspaceIndex = 0; workspaceIndex < array.length(); workspaceIndex++) {
                JSONObject object = array.optJSONObject(workspaceIndex);
                if (object == null) throw new JSONException("Invalid workspace");
                Workspace workspace = new Workspace(object.optString("id"),
                        object.optString("name", "Bible"));
                workspace.updatedAt = Math.max(0, object.optLong("updatedAt", 0));
                workspace.updatedBy = object.optString("updatedBy", "");
                // A state without name stamps gives the name the workspace's update stamp.
                workspace.nameUpdatedAt = Math.max(0, object.optLong("nameUpdatedAt", workspace.updatedAt));
                workspace.nameUpdatedBy = object.optString("nameUpdatedBy", workspace.updatedBy);
                workspace.createdAt = Math.max(0, object.optLong("createdAt", 0));
                workspace.createdBy = object.optString("createdBy", "");
                workspace.order = object.optInt("order", workspaceIndex);
                workspace.automaticDefault = object.optBoolean("automaticDefault", false);
                String readingPlanKey = canonicalReadingPlanKey(
                        nullableString(object, "readingPlanKey"));
                workspace.readingPlanKey = readingPlanKey.isEmpty() ? null : readingPlanKey;
                workspace.activeTabId = nullableString(object, "activeTabId");
                workspace.activeTabUpdatedAt = Math.max(0, object.optLong("activeTabUpdatedAt", 0));
                workspace.activeTabUpdatedBy = object.optString("activeTabUpdatedBy", "");
                JSONArray tabs = object.optJSONArray("tabs");
                if (tabs != null) {
                    for (int tabIndex = 0; tabIndex < tabs.length(); tabIndex++) {
                        JSONObject tabObject = tabs.optJSONObject(tabIndex);
                        if (tabObject == null) throw new JSONException("Invalid Bible tab");
                        String kind = tabObject.optString("kind", BIBLE);
                        if (!isKind(kind)) continue;
                        ReaderState state = readReaderState(tabObject.optJSONObject("state"), kind);
                        Tab tab = new Tab(tabObject.optString("id"), kind,
                                cleanName(tabObject.optString("label", defaultLabel(kind)),
                                        defaultLabel(kind)),
                                state, nullableString(tabObject, "returnTabId"));
                        tab.updatedAt = Math.max(0, tabObject.optLong("updatedAt", 0));
                        tab.updatedBy = tabObject.optString("updatedBy", "");
                        tab.createdAt = Math.max(0, tabObject.optLong("createdAt", 0));
                        tab.createdBy = tabObject.optString("createdBy", "");
                        tab.order = tabObject.optInt("order", tabIndex);
                        workspace.tabs.add(tab);
                    }
                }
                boolean hasReader = false;
                for (Tab tab : workspace.tabs) {
                    if (BIBLE.equals(tab.kind)) {
                        hasReader = true;
                        break;
                    }
                }
                if (!hasReader) continue;
                if (workspace.findTab(workspace.activeTabId) == null) {
                    // The tab list cannot be empty here because a Bible tab was found.
                    workspace.activeTabId = workspace.tabs.get(0).id;
                }
                synchronizedWorkspaces.add(workspace);
            }
        }
        workspaces.clear();
        workspaces.addAll(synchronizedWorkspaces);
        deletedWorkspaces = readTombstones(root.optJSONArray("deletedWorkspaces"));
        deletedTabs = readTombstones(root.optJSONArray("deletedTabs"));
        JSONObject active = root.optJSONObject("active");
        // If the stored active workspace is missing, the first one becomes active and the stored
        // tab id is ignored. Otherwise the stored tab id wins when it exists in that window.
        activeWorkspaceId = active == null ? null : nullableString(active, "workspaceId");
        activeSelectionUpdatedAt = active == null ? 0 : Math.max(0, active.optLong("updatedAt", 0));
        activeSelectionUpdatedBy = active == null ? "" : active.optString("updatedBy", "");
        Workspace activeWorkspace = findWorkspace(activeWorkspaceId);
        if (activeWorkspace == null) {
            activeWorkspaceId = workspaces.isEmpty() ? null : workspaces.get(0).id;
        } else {
            String preferredTabId = nullableString(active, "tabId");
            if (activeWorkspace.findTab(preferredTabId) != null) {
                activeWorkspace.activeTabId = preferredTabId;
            }
        }
        // The clock is raised to the newest timestamp read, so local edits after a merge get later
        // versions than anything merged.
        logicalClock = Math.max(logicalClock, maxTimestamp(root));
    }

    /**
     * Reads a state written by writeReaderState and tolerates missing keys; a null object yields
     * the default state for the tab kind. Tablet panes are read only for Bible tabs, at most
     * three, and kinds other than lexicon, commentary and map become Bible. Only numeric split
     * ratios are kept.
     */
    static ReaderState readReaderState(JSONObject object, String tabKind) throws JSONException {
        if (object == null) return validState(null, tabKind);
        Numbering numbering = readNumbering(object);
        String route = object.optString("route", BIBLE);
        String moduleId = nullableString(object, "moduleId");
        BibleSearchState searchState = readBibleSearchState(object.optJSONObject("bibleSearch"));
        // A search route with no saved search gets default settings scoped to the state's module.
        if (searchState == null && "bible_search".equals(route)) {
            searchState = BibleSearchState.defaults(moduleId);
        }
        ReaderState.ArticleIdentity article = readArticleIdentity(object.optJSONObject("article"));
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>();
        JSONArray panesArray = object.optJSONArray("tabletPanes");
        if (panesArray != null && BIBLE.equals(tabKind)) {
            for (int index = 0; index < panesArray.length() && panes.size() < 3; index++) {
                JSONObject pane = panesArray.optJSONObject(index);
                if (pane == null) continue;
                Numbering paneNumbering = readNumbering(pane);
                String paneKind = pane.optString("kind", BIBLE);
                if (!LEXICON.equals(paneKind) && !COMMENTARY.equals(paneKind)
                        && !"map".equals(paneKind)) {
                    paneKind = BIBLE;
                }
                panes.add(new ReaderState.TabletPaneState(nullableString(pane, "id"), paneKind,
                        nullableString(pane, "moduleId"), paneNumbering,
                        pane.optInt("book", 0), pane.optInt("chapter", 0),
                        pane.optInt("verse", 0), nullableString(pane, "query"),
                        nullableString(pane, "topic"), pane.optInt("scrollY", 0)));
            }
        }
        Map<String, Float> splitRatios = new HashMap<>();
        JSONObject splitObject = object.optJSONObject("tabletSplitRatios");
        if (splitObject != null) {
            Iterator<String> keys = splitObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = splitObject.opt(key);
                if (value instanceof Number) {
                    splitRatios.put(key, ((Number) value).floatValue());
                }
            }
        }
        // When tabletPanelLayoutMode is absent, it is derived from parallelOrientation: 1 gives 1,
        // and anything else gives 0.
        return new ReaderState(object.optString("selectedTab", BIBLE), route, moduleId,
                numbering, object.optInt("book", 0), object.optInt("chapter", 0),
                object.optInt("verse", 0), nullableString(object, "panel"), null, null, null,
                article, object.optBoolean("parallelEnabled", false),
                nullableString(object, "parallelModuleId"), object.optInt("parallelOrientation", 0),
                object.optInt("readerScrollY", 0), object.optInt("parallelScrollY", 0),
                panes, object.optBoolean("parallelSyncEnabled", false),
                (float) object.optDouble("tabletColumnRatio", 0.5d),
                (float) object.optDouble("tabletRowRatio", 0.5d),
                object.has("tabletPanelLayoutMode")
                        ? object.optInt("tabletPanelLayoutMode", 0)
                        : object.optInt("parallelOrientation", 0) == 1 ? 1 : 0,
                searchState, splitRatios);
    }

    private static ReaderState.ArticleIdentity readArticleIdentity(JSONObject object) {
        if (object == null) return null;
        Numbering numbering = readNumbering(object);
        Object previous = object.opt("preceding");
        // preceding stays null unless the stored value is a JSON boolean.
        Boolean preceding = previous instanceof Boolean ? (Boolean) previous : null;
        return ReaderState.ArticleIdentity.restoreCompact(
                nullableString(object, "kind"), nullableString(object, "moduleId"),
                nullableString(object, "topic"), nullableString(object, "sourceModuleId"),
                nullableString(object, "searchHitId"), nullableString(object, "noteId"),
                object.optString("bodySha256", ""), numbering,
                object.optInt("book", 0), object.optInt("chapter", 0),
                object.optInt("verse", 0), object.optInt("fromChapter", 0),
                object.optInt("fromVerse", 0), object.optInt("toChapter", 0),
                object.optInt("toVerse", 0), preceding,
                nullableString(object, "marker"));
    }

    /**
     * True when book, chapter and verse are all 0 or missing.
     */
    private static boolean hasNoPassage(JSONObject object) {
        return object.optInt("book", 0) == 0 && object.optInt("chapter", 0) == 0
                && object.optInt("verse", 0) == 0;
    }

    /**
     * Null or empty means no numbering. UNKNOWN with no passage is read as null, matching
     * normalizeNumbering, and a name this enum does not contain is read as UNKNOWN rather than
     * failing.
     */
    private static Numbering readNumbering(JSONObject object) {
        String stored = nullableString(object, "numbering");
        if (stored == null || stored.isEmpty()) return null;
        try {
            Numbering numbering = Numbering.valueOf(stored);
            return numbering == Numbering.UNKNOWN && hasNoPassage(object) ? null : numbering;
        } catch (IllegalArgumentException ignored) {
            return Numbering.UNKNOWN;
        }
    }

    /**
     * Normalizes a sync state in place. Each workspace's plan key is canonicalized, with empty
     * becoming JSON null. Numbering at the state, article and pane levels becomes JSON null when
     * it is missing or is UNKNOWN without a passage, matching what readNumbering produces. A state
     * without a workspace list is left alone.
     */
    public static void normalizeSyncState(JSONObject root) throws JSONException {
        JSONArray workspaces = root.optJSONArray("workspaces");
        if (workspaces == null) return;
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaces.optJSONObject(i);
            if (workspace == null) continue;
            String planKey = canonicalReadingPlanKey(nullableString(workspace, "readingPlanKey"));
            workspace.put("readingPlanKey", planKey.isEmpty() ? JSONObject.NULL : planKey);
            JSONArray tabs = workspace.optJSONArray("tabs");
            if (tabs == null) continue;
            for (int j = 0; j < tabs.length(); j++) {
                JSONObject tab = tabs.optJSONObject(j);
                JSONObject state = tab == null ? null : tab.optJSONObject("state");
                if (state == null) continue;
                normalizeNumbering(state);
                normalizeNumbering(state.optJSONObject("article"));
                JSONArray panes = state.optJSONArray("tabletPanes");
                if (panes == null) continue;
                for (int k = 0; k < panes.length(); k++) {
                    normalizeNumbering(panes.optJSONObject(k));
                }
            }
        }
    }

    private static void normalizeNumbering(JSONObject object) throws JSONException {
        if (object == null) return;
        String numbering = nullableString(object, "numbering");
        if (numbering == null || "UNKNOWN".equals(numbering) && hasNoPassage(object)) {
            object.put("numbering", JSONObject.NULL);
        }
    }

    /**
     * Unlike mergeTombstones, a repeated id keeps the last entry rather than the newest one.
     */
    private static HashMap<String, Version> readTombstones(JSONArray array) throws JSONException {
        HashMap<String, Version> tombstones = new HashMap<>();
        if (array == null) return tombstones;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null || object.optString("id", "").isEmpty()) {
                throw new JSONException("Invalid deletion marker");
            }
            tombstones.put(object.optString("id"), version(object, "updatedAt", "updatedBy"));
        }
        return tombstones;
    }

    /**
     * Returns the highest update or active-tab timestamp in a JSON state; creation and name stamps
     * are not included.
     */
    private static long maxTimestamp(JSONObject root) {
        long result = 0;
        JSONObject active = root.optJSONObject("active");
        if (active != null) result = Math.max(result, active.optLong("updatedAt", 0));
        JSONArray workspaces = root.optJSONArray("workspaces");
        if (workspaces != null) {
            for (int i = 0; i < workspaces.length(); i++) {
                JSONObject workspace = workspaces.optJSONObject(i);
                if (workspace == null) continue;
                result = Math.max(result, workspace.optLong("updatedAt", 0));
                result = Math.max(result, workspace.optLong("activeTabUpdatedAt", 0));
                JSONArray tabs = workspace.optJSONArray("tabs");
                if (tabs == null) continue;
                for (int j = 0; j < tabs.length(); j++) {
                    JSONObject tab = tabs.optJSONObject(j);
                    if (tab != null) result = Math.max(result, tab.optLong("updatedAt", 0));
                }
            }
        }
        return result;
    }

    private static JSONObject findJsonWorkspace(JSONArray array, String id) {
        if (array == null || id == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && id.equals(object.optString("id"))) return object;
        }
        return null;
    }

    /**
     * Workspaces sort by creation time, then creating device, then order, then id. Order only
     * matters between windows created with the same version.
     */
    private static int compareWorkspaceOrder(Workspace left, Workspace right) {
        Version leftCreation = new Version(left.createdAt, left.createdBy);
        Version rightCreation = new Version(right.createdAt, right.createdBy);
        int comparison = compareCreation(leftCreation, left.order, rightCreation, right.order);
        return comparison != 0 ? comparison : left.id.compareTo(right.id);
    }

    /**
     * Tabs sort by order first, then creation version, then id.
     */
    private static int compareTabOrder(Tab left, Tab right) {
        int comparison = Integer.compare(left.order, right.order);
        if (comparison != 0) return comparison;
        Version leftCreation = new Version(left.createdAt, left.createdBy);
        Version rightCreation = new Version(right.createdAt, right.createdBy);
        comparison = compareCreation(leftCreation, 0, rightCreation, 0);
        return comparison != 0 ? comparison : left.id.compareTo(right.id);
    }

    private static int compareWorkspaceJsonOrder(JSONObject left, JSONObject right) {
        int comparison = compareCreation(version(left, "createdAt", "createdBy"),
                left.optInt("order", 0), version(right, "createdAt", "createdBy"),
                right.optInt("order", 0));
        return comparison != 0 ? comparison : left.optString("id").compareTo(right.optString("id"));
    }

    private static int compareTabJsonOrder(JSONObject left, JSONObject right) {
        int comparison = Integer.compare(left.optInt("order", 0), right.optInt("order", 0));
        if (comparison != 0) return comparison;
        comparison = compareCreation(version(left, "createdAt", "createdBy"), 0,
                version(right, "createdAt", "createdBy"), 0);
        return comparison != 0 ? comparison : left.optString("id").compareTo(right.optString("id"));
    }

    /**
     * Orders by creation time, then by device id as text, then by the given order.
     */
    private static int compareCreation(Version left, int leftOrder,
                                       Version right, int rightOrder) {
        int comparison = Long.compare(left.updatedAt, right.updatedAt);
        if (comparison != 0) return comparison;
        comparison = left.deviceId.compareTo(right.deviceId);
        return comparison != 0 ? comparison : Integer.compare(leftOrder, rightOrder);
    }

    private static JSONObject findJsonTab(JSONArray array, String id) {
        if (array == null || id == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && id.equals(object.optString("id"))) return object;
        }
        return null;
    }

    /**
     * Deep copy through text, so later puts on the copy do not change the source.
     */
    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    /**
     * Missing keys, JSON null and empty strings are all read as null.
     */
    private static String nullableString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static void putNullable(JSONObject object, String key, String value) throws JSONException {
        object.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Reads a version pair, with a missing time as 0, negatives clamped to 0, and a missing device
     * as empty.
     */
    private static Version version(JSONObject object, String updatedAtKey, String updatedByKey) {
        return new Version(Math.max(0, object.optLong(updatedAtKey, 0)), object.optString(updatedByKey, ""));
    }

    /**
     * Compares by Java-serialized bytes. If either side cannot be serialized, the states count as
     * different, which leads callers to store the new one.
     */
    private static boolean sameState(ReaderState left, ReaderState right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        try {
            return Arrays.equals(serialized(left), serialized(right));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] serialized(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Works like flushChecked, but a storage failure is logged instead of thrown.
     */
    public void flush() {
        try {
            flushChecked();
        } catch (IOException error) {
            Log.e("WorkspaceStore", "Could not flush Bible windows", error);
        }
    }

    /** Saves the latest layout in the background. */
    public void flushAsync() {
        // Queues the current layout and returns at once; only the newest queued snapshot is
        // written.
        queuePersistence(persistenceSnapshot());
    }

    /**
     * Loads the serialized snapshot and cleans it: null workspaces, temporary search and study
     * tabs, and windows left empty or without a Bible tab are dropped, and a legacy default window
     * moves to the fixed default ids. Any cleanup is written back at once. If the snapshot cannot
     * be read at all, it is moved to the quarantine key and the JSON copy is read instead.
     */
    private void restoreSavedState() {
        if (preferences == null) return;
        String encoded = preferences.getString(SNAPSHOT, null);
        if (encoded == null || encoded.isEmpty()) return;
        try (ObjectInputStream objects = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)))) {
            Object loaded = objects.readObject();
            if (!(loaded instanceof SavedState)) {
                throw new IllegalStateException("Invalid workspace snapshot");
            }
            SavedState saved = (SavedState) loaded;
            boolean migrated = false;
            HashMap<String, String> workspaceIdReplacements = new HashMap<>();
            if (saved.workspaces != null) {
                for (Workspace workspace : saved.workspaces) {
                    if (workspace == null || workspace.id == null) {
                        migrated = true;
                        continue;
                    }
                    int originalTabCount = workspace.tabs.size();
                    // Any removal here marks the snapshot for rewriting.
                    workspace.tabs.removeIf(tab -> tab == null || tab.temporarySearch
                            || STUDY.equals(tab.kind));
                    migrated |= workspace.tabs.size() != originalTabCount;
                    if (workspace.tabs.isEmpty()) {
                        migrated = true;
                        continue;
                    }
                    boolean hasBibleTab = false;
                    for (Tab tab : workspace.tabs) {
                        if (BIBLE.equals(tab.kind)) {
                            hasBibleTab = true;
                            break;
                        }
                    }
                    if (!hasBibleTab) {
                        migrated = true;
                        continue;
                    }
                    // The legacy default is replaced under DEFAULT_WORKSPACE_ID, and empty
                    // updatedBy fields get this device's id. The old id is remembered so the
                    // active selection can follow it.
                    if (isLegacyDefault(workspace)) {
                        Workspace replacement = migrateDefault(workspace);
                        // The order is set to the position the window takes in the restored list.
                        replacement.order = workspaces.size();
                        if (replacement.updatedBy.isEmpty()) replacement.updatedBy = syncDeviceId;
                        if (replacement.activeTabUpdatedBy.isEmpty()) {
                            replacement.activeTabUpdatedBy = syncDeviceId;
                        }
                        if (!replacement.tabs.isEmpty() && replacement.tabs.get(0).updatedBy.isEmpty()) {
                            replacement.tabs.get(0).updatedBy = syncDeviceId;
                        }
                        workspaceIdReplacements.put(workspace.id, replacement.id);
                        if (workspace.id.equals(saved.activeWorkspaceId)) {
                            replacement.activeTabId = DEFAULT_TAB_ID;
                        }
                        workspaces.add(replacement);
                        migrated = true;
                    } else {
                        workspaces.add(workspace);
                    }
                }
            }
            // A migrated active window is mapped to its new id, and a missing one falls back to
            // the first window.
            activeWorkspaceId = workspaceIdReplacements.getOrDefault(
                    saved.activeWorkspaceId, saved.activeWorkspaceId);
            if (findWorkspace(activeWorkspaceId) == null) {
                activeWorkspaceId = workspaces.isEmpty() ? null : workspaces.get(0).id;
            }
            for (Workspace workspace : workspaces) {
                if (workspace.findTab(workspace.activeTabId) == null) {
                    workspace.activeTabId = workspace.tabs.get(0).id;
                }
            }
            // Entries with no creation stamp get their order from list position, so sorting keeps
            // the saved arrangement. Automatic default windows are left out of this for
            // workspaces, not for tabs.
            for (Workspace workspace : workspaces) {
                if (!workspace.automaticDefault && workspace.createdAt == 0
                        && workspace.createdBy.isEmpty()) {
                    workspace.order = workspaces.indexOf(workspace);
                }
                for (int index = 0; index < workspace.tabs.size(); index++) {
                    Tab tab = workspace.tabs.get(index);
                    if (tab.createdAt == 0 && tab.createdBy.isEmpty()) tab.order = index;
                }
            }
            deletedWorkspaces = saved.deletedWorkspaces == null
                    ? new HashMap<>() : saved.deletedWorkspaces;
            deletedTabs = saved.deletedTabs == null ? new HashMap<>() : saved.deletedTabs;
            activeSelectionUpdatedAt = Math.max(0, saved.activeSelectionUpdatedAt);
            activeSelectionUpdatedBy = safe(saved.activeSelectionUpdatedBy);
            logicalClock = Math.max(0, saved.logicalClock);
            localMutationSequence = Math.max(0, saved.localMutationSequence);
            // The clock is raised to the newest update stamp present, so the next version sorts
            // after every loaded one.
            for (Workspace workspace : workspaces) {
                logicalClock = Math.max(logicalClock, workspace.updatedAt);
                logicalClock = Math.max(logicalClock, workspace.activeTabUpdatedAt);
                for (Tab tab : workspace.tabs) {
                    logicalClock = Math.max(logicalClock, tab.updatedAt);
                }
            }
            // The write is synchronous, so the cleaned snapshot is on disk before the constructor
            // returns.
            if (migrated) persist(true);
        } catch (Exception error) {
            Log.w("WorkspaceStore", "Bible windows snapshot is unreadable; using its JSON copy", error);
            workspaces.clear();
            activeWorkspaceId = null;
            // The unreadable string is kept under the quarantine key and the primary key is
            // removed, so it is not read again.
            preferences.edit().putString(SNAPSHOT_QUARANTINE, encoded).remove(SNAPSHOT).commit();
            restoreJsonCopy();
        }
    }

    /**
     * Reads the JSON copy written beside the snapshot, restores its clock and sequence, then
     * writes a fresh serialized snapshot at once. If this also fails, the store starts empty.
     */
    private void restoreJsonCopy() {
        String encoded = preferences.getString(SNAPSHOT_JSON, null);
        if (encoded == null) return;
        try {
            JSONObject root = new JSONObject(encoded);
            readSyncState(root);
            logicalClock = Math.max(logicalClock, root.optLong("logicalClock", 0));
            localMutationSequence = Math.max(0, root.optLong("localMutationSequence", 0));
            persist(true);
        } catch (JSONException | RuntimeException error) {
            Log.e("WorkspaceStore", AppText.get(R.string.ui_bible_windows_json_copy_is_unreadable_668a262), error);
            workspaces.clear();
            activeWorkspaceId = null;
        }
    }

    /**
     * A legacy default is a window named Bible with exactly one Bible tab, not flagged as
     * automatic, whose workspace and tab were never stamped.
     */
    private static boolean isLegacyDefault(Workspace workspace) {
        return "Bible".equals(workspace.name)
                && workspace.tabs.size() == 1
                && BIBLE.equals(workspace.tabs.get(0).kind)
                && !workspace.automaticDefault
                && workspace.updatedAt == 0
                && workspace.tabs.get(0).updatedAt == 0;
    }

    /**
     * Copies the legacy window's stamps and its single tab's label, state and return target onto
     * the fixed default ids. Creation stamps stay at zero.
     */
    private static Workspace migrateDefault(Workspace legacy) {
        Workspace workspace = new Workspace(DEFAULT_WORKSPACE_ID, "Bible");
        workspace.automaticDefault = true;
        workspace.order = legacy.order;
        workspace.updatedAt = legacy.updatedAt;
        workspace.updatedBy = safe(legacy.updatedBy);
        workspace.nameUpdatedAt = legacy.nameUpdatedAt;
        workspace.nameUpdatedBy = safe(legacy.nameUpdatedBy);
        workspace.activeTabId = DEFAULT_TAB_ID;
        workspace.activeTabUpdatedAt = legacy.activeTabUpdatedAt;
        workspace.activeTabUpdatedBy = safe(legacy.activeTabUpdatedBy);
        Tab source = legacy.tabs.get(0);
        Tab tab = new Tab(DEFAULT_TAB_ID, BIBLE, source.label, source.state, source.returnTabId);
        tab.updatedAt = source.updatedAt;
        tab.updatedBy = safe(source.updatedBy);
        tab.order = source.order;
        workspace.tabs.add(tab);
        return workspace;
    }

    /**
     * Takes a snapshot under the instance monitor, then either queues it for the writer thread or
     * writes it and waits. In the synchronous case a failure is only logged.
     */
    private void persist(boolean synchronous) {
        if (preferences == null) return;
        SavedState snapshot = persistenceSnapshot();
        if (!synchronous) {
            queuePersistence(snapshot);
            return;
        }
        try {
            writeAndWait(snapshot);
        } catch (IOException error) {
            Log.e("WorkspaceStore", "Could not save Bible windows", error);
        }
    }
}
