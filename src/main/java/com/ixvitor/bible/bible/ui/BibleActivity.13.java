/*
 * Drives the sync progress dialog from WorkManager work info and persists the activity's
 * navigation and reading state. updateSyncProgressDialog scans the work list and picks at most one
 * item, either an app-open check or an announced incoming update, to show. finishSyncProgress
 * records handled work ids in shared preferences, and isSyncProgressDismissed reads them, so a
 * closed dialog stays closed across restarts. The application's initial-discovery state is
 * advanced through finishInitialDiscovery and deferInitialDiscovery. On pause and on state saving,
 * the workspace snapshot is written and flushed before the remaining UI fields are copied into the
 * bundle.
 */
package com.ixvitor.bible.bible.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.ixvitor.bible.BibleSyncApplication;
import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.sync.VerifiedSyncInstallation;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.update.AppUpdatePrompt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BibleActivity extends AppCompatActivity {
    private DriveAuth driveAuth;
    private String selectedTab = "home";
    private String route = "home";
    private BibleSearchState generalBibleSearchState;
    private boolean generalSearchBibleMode = true;
    private String devotionalReturnRoute;
    private String devotionalReturnWorkspaceId;
    private boolean directReaderSession;
    private VerseRef directReaderJumpTarget;
    private ReaderState directReaderReturnState;
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();
    private String activeMemorizationCardId;
    private MemorizationScreen activeMemorizationScreen;
    private Bundle memorySessionBundle;
    private Bundle themeReaderReturn;
    private String pendingExportNotePath;
    private String studyModuleId;
    private String studyWordQuery;
    private String studyNoteId;
    private String studyNoteSourceLinks;
    private VerseRange studyRange;
    private List<VerseRange> studyNoteRanges;
    private String studyReturnRoute;
    private ReaderStudyReturnPosition studyReaderReturnPosition;
    private ReaderStudyReturnPosition editorReaderReturnPosition;
    private String activeReadingPlanAbbreviation;
    private boolean accountOpenedFromSync;
    private String routeBeforeAccount;
    private AccountScreen accountScreen;
    private AppUpdatePrompt updatePrompt;
    private Uri myBibleImportUri;
    private final ArrayList<Uri> pendingSharedDocuments = new ArrayList<>();
    private Uri incomingModuleShareUri;
    private String routeBeforeMyBibleImport;
    private Bundle notesUiState;
    private WorkspaceStore workspaceStore;
    /**
     * Bound to the main looper, so the delayed snapshot runs on the UI thread. onPause removes any
     * pending run before saving a snapshot itself.
     */
    private final Handler workspaceStateHandler =
        new Handler(Looper.getMainLooper());
    private final Runnable delayedWorkspaceSnapshot =
        this::saveActiveWorkspaceSnapshot;
    private boolean focusMode;
    /**
     * onSaveInstanceState writes this value only when focus mode is on and it equals
     * MODE_NIGHT_YES or MODE_NIGHT_NO. Any other value, including this initial one, is not saved.
     */
    private int focusPinnedNightMode = -100;
    private FocusTransition focusTransition;
    private AppTourDialog appTourDialog;
    private boolean tourDeferredForIntent;
    private boolean initialDiscoveryStarted;
    /**
     * While true, an app-open check owns the progress dialog and ordinary sync work is skipped in
     * the scan. deferInitialDiscovery and finishSyncProgress of the shown work reset it.
     */
    private boolean initialDiscoveryBlocking;
    /**
     * When non-null, only the app-open check with this id may be displayed. deferInitialDiscovery
     * clears it.
     */
    private String expectedInitialWorkId;
    private ReaderScreen activeReaderScreen;
    private DevotionalTabScreen activeDevotionalScreen;
    private StudyPanel activeStudyPanel;
    private NotesScreen activeNotesScreen;
    private BibleSyncProgressDialog syncProgressDialog;
    /**
     * The scan skips ids in this set, so their progress is never shown.
     */
    private final Set<String> finalizingSyncWorkIds = new HashSet<>();
    /**
     * Keeps insertion order so finishSyncProgress can drop the oldest ids first when the set grows
     * past 32.
     */
    private final Set<String> dismissedSyncProgressWorkIds = new LinkedHashSet<>();

    /**
     * Called with the current work list. At most one item is shown, the first that passes the
     * filters. If none qualifies, any dialog already on screen is left as it is.
     */
    private void updateSyncProgressDialog(List<WorkInfo> infos) {
        BibleSyncConfig sync = new BibleSyncConfig(BibleActivity.this);
        // Pick the first work item whose progress should be shown.
        WorkInfo displayed = null;
        for (WorkInfo candidate : infos) {
            String candidateId = candidate.getId().toString();
            if (isSyncProgressDismissed(candidateId)
                || finalizingSyncWorkIds.contains(candidateId)) continue;
            // Work counts as an app-open check if it carries the tag or sets the flag in either
            // its output or its progress data.
            if (candidate.getTags().contains("bible-app-open-check")
                || candidate.getOutputData()
                    .getBoolean("app_open_check", false)
                || candidate.getProgress()
                    .getBoolean("app_open_check", false)) {
                // Finished work reports its values in output data, and unfinished work reports
                // them in progress data.
                Data state = candidate.getState().isFinished()
                    ? candidate.getOutputData() : candidate.getProgress();
                boolean fastCheck = candidate.getTags()
                    .contains("bible-app-open-fast-check");
                boolean verified = false;
                // Only fast-check work tries to confirm the local installation. An IOException
                // from the account lookup or the readiness check leaves verified false.
                if (fastCheck) {
                    try {
                        verified = VerifiedSyncInstallation.ready(
                            BibleActivity.this, driveAuth.accountId());
                    } catch (IOException ignored) {
                    }
                }
                // A verified install with no incoming update needs no dialog. If that work has
                // finished, discovery is completed and the id is marked as handled so later scans
                // skip it.
                if (verified
                    && !state.getBoolean("incoming_update", false)
                    && candidate.getState() != WorkInfo.State.FAILED
                    && candidate.getState() != WorkInfo.State.CANCELLED) {
                    if (candidate.getState().isFinished()) {
                        if (getApplication() instanceof BibleSyncApplication) {
                            ((BibleSyncApplication) getApplication())
                                .finishInitialDiscovery(candidateId);
                        }
                        finishSyncProgress(candidateId);
                    }
                    continue;
                }
                // The workspace is saved before the dialog takes over the screen. This happens
                // only if no blocking dialog is already up.
                if (verified && !initialDiscoveryBlocking) {
                    saveActiveWorkspaceSnapshot();
                }
                // If sync cannot start and no recovery file is pending, the check is shown only if
                // its dialog is already open.
                if (!BibleSyncWorker.canStartSync(BibleActivity.this)
                    && !new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()
                    && (syncProgressDialog == null
                        || !candidateId.equals(
                            syncProgressDialog.workId()))) continue;
                // Queued or blocked work that cannot start is never shown. If it is the expected
                // initial check, discovery is deferred so it can be started again later.
                if (!BibleSyncWorker.canStartSync(BibleActivity.this)
                    && !candidate.getState().isFinished()
                    && candidate.getState() != WorkInfo.State.RUNNING
                    && !new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                    if (candidateId.equals(expectedInitialWorkId)) {
                        deferInitialDiscovery(candidateId);
                    }
                    continue;
                }
                if (expectedInitialWorkId != null
                    && !candidateId.equals(expectedInitialWorkId)) {
                    continue;
                }
                // Only the exception matters here. Without an account id, the check is not shown.
                try {
                    driveAuth.accountId();
                } catch (IOException ignored) {
                    continue;
                }
                initialDiscoveryBlocking = true;
                displayed = candidate;
                break;
            }
            // Once an app-open check blocks the screen, ordinary sync items are skipped in this
            // and later scans.
            if (initialDiscoveryBlocking) continue;
            // Succeeded or cancelled ordinary work has nothing left to report, so it is marked as
            // handled and skipped.
            if (candidate.getState() == WorkInfo.State.SUCCEEDED
                || candidate.getState() == WorkInfo.State.CANCELLED) {
                finishSyncProgress(candidateId);
                continue;
            }
            // Failed work reports its flags in output data, and other states report them in
            // progress data.
            Data display = candidate.getState() == WorkInfo.State.FAILED
                ? candidate.getOutputData()
                : candidate.getProgress();
            boolean announce = display.getBoolean(
                "announce_sync_progress", false);
            boolean incomingUpdate = display.getBoolean(
                "incoming_update", false);
            boolean activeWork = candidate.getState() == WorkInfo.State.ENQUEUED
                || candidate.getState() == WorkInfo.State.BLOCKED
                || candidate.getState() == WorkInfo.State.RUNNING;
            // Unannounced work is only kept while it is active and already on screen.
            if ((!announce || !incomingUpdate)
                && !(activeWork
                    && syncProgressDialog != null
                    && candidateId.equals(
                        syncProgressDialog.workId()))) continue;
            displayed = candidate;
            break;
        }
        if (displayed == null) {
            return;
        }
        String workId = displayed.getId().toString();
        // A new dialog is created when the shown work id changes. The old dialog is dismissed
        // first, so only one is ever open.
        if (syncProgressDialog == null
            || !workId.equals(syncProgressDialog.workId())) {
            if (syncProgressDialog != null) syncProgressDialog.dismiss();
            syncProgressDialog = new BibleSyncProgressDialog(
                BibleActivity.this, sync);
        }
        boolean succeeded = displayed.getState() == WorkInfo.State.SUCCEEDED;
        boolean failed = displayed.getState() == WorkInfo.State.FAILED
            || displayed.getState() == WorkInfo.State.CANCELLED;
        Data progress = displayed.getProgress();
        Data output = displayed.getOutputData();
        // Finished work (succeeded, failed or cancelled) takes stage and detail from output data.
        // Running work takes them from progress data.
        String stage = succeeded || failed ? output.getString("sync_stage")
            : progress.getString("sync_stage");
        String detail = succeeded || failed
            ? output.getString("sync_detail")
            : progress.getString("sync_detail");
        // The fallback detail depends on state: a success message when the work succeeded,
        // otherwise a waiting-for-network message.
        if (detail == null) {
            detail = succeeded
                ? AppText.get(R.string.ui_toutes_les_donnees_selectionnees_sont_actualisees_c22b65a)
                : AppText.get(R.string.ui_recherche_de_donnees_bible_attente_dun_reseau_autorise_72eafa6);
        }
        String error = failed ? output.getString("error") : null;
        // Failed or cancelled work always gets an error text, so the dialog can show the failure
        // state even when the worker gave none.
        if (failed && error == null) {
            error = AppText.get(R.string.ui_verification_interrompue_reessayez_pour_decider_la_restaur_124addc);
        }
        // Success forces 100. Otherwise the progress value is used, or -1 when the worker reported
        // none.
        int percent = succeeded ? 100 : progress.getInt(
            "sync_percent", -1);
        boolean openRecheck = displayed.getTags().contains(
            "bible-app-open-check");
        boolean reauthorizeRecovery = output.getBoolean(
            "reauthorize_drive", false);
        // The three callbacks close, retry and close again. Each captures workId, so each acts on
        // this work even if another dialog replaces this one later.
        syncProgressDialog.update(
            workId, stage, detail, percent,
            succeeded, error,
            () -> finishSyncProgress(workId),
            () -> {
                // A pending local recovery takes precedence on retry. The barrier is shown,
                // recovery is rerun, and the dialog is not finished.
                if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                    showLocalRecoveryBarrier(null);
                    retryLocalRecovery();
                    return;
                }
                finishSyncProgress(workId);
                // A retry restarts whatever failed. A Drive reauthorization opens account settings
                // and asks for authorization, an app-open check restarts discovery as blocking,
                // and any other work is simply re-enqueued.
                if (reauthorizeRecovery) {
                    openAccountSettings();
                    if (accountScreen != null) {
                        accountScreen.requestAuthorization();
                    }
                } else if (openRecheck) {
                    beginInitialDiscovery(true);
                } else {
                    BibleSyncWorker.enqueueNow(BibleActivity.this);
                }
            },
            () -> finishSyncProgress(workId));
    }

    /**
     * Also resets the local discovery flags so a later scan can show a different check. Passing
     * null dismisses whatever dialog is open, and an id dismisses only that work's dialog.
     */
    private void deferInitialDiscovery(String workId) {
        if (getApplication() instanceof BibleSyncApplication) {
            ((BibleSyncApplication) getApplication()).deferInitialDiscovery(workId);
        }
        initialDiscoveryStarted = false;
        initialDiscoveryBlocking = false;
        expectedInitialWorkId = null;
        if (syncProgressDialog != null
            && (workId == null
                || workId.equals(syncProgressDialog.workId()))) {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }
    }

    /**
     * The stored ids are loaded only while the in-memory set is empty. After the first add, the
     * memory copy is the only source read.
     */
    private boolean isSyncProgressDismissed(String workId) {
        if (dismissedSyncProgressWorkIds.isEmpty()) {
            Set<String> stored = getSharedPreferences("bible-sync-ui-v1", MODE_PRIVATE)
                .getStringSet("dismissed_incoming_work_ids", null);
            if (stored != null) dismissedSyncProgressWorkIds.addAll(stored);
        }
        return dismissedSyncProgressWorkIds.contains(workId);
    }

    /**
     * While a recovery file is pending, the barrier is shown and the id is not recorded. The
     * dialog stays up.
     */
    private void finishSyncProgress(String workId) {
        if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
            showLocalRecoveryBarrier(null);
            return;
        }
        dismissedSyncProgressWorkIds.add(workId);
        // Keep only the most recent dismissed work ids.
        while (dismissedSyncProgressWorkIds.size() > 32) {
            Iterator<String> oldest = dismissedSyncProgressWorkIds.iterator();
            oldest.next();
            oldest.remove();
        }
        // A fresh HashSet copy is written, and apply saves it asynchronously.
        getSharedPreferences("bible-sync-ui-v1", MODE_PRIVATE).edit()
            .putStringSet("dismissed_incoming_work_ids",
                new HashSet<>(dismissedSyncProgressWorkIds))
            .apply();
        // Ids other than the shown dialog's are recorded but close nothing.
        if (syncProgressDialog == null
            || !workId.equals(syncProgressDialog.workId())) return;
        // Discovery is reported finished only when the closed dialog was blocking for an app-open
        // check.
        if (initialDiscoveryBlocking
            && getApplication() instanceof BibleSyncApplication) {
            ((BibleSyncApplication) getApplication()).finishInitialDiscovery(workId);
        }
        initialDiscoveryBlocking = false;
        syncProgressDialog.dismiss();
        syncProgressDialog = null;
    }

    /**
     * Refreshes only the screen currently in front, checked in priority order. Devotional,
     * account, study and direct-reader screens each return early. Home, notes and modules are
     * rebuilt through showRoute, and the reader and memorization screens refresh in place.
     */
    private void refreshVisibleBibleData() {
        if (activeDevotionalScreen != null) {
            activeDevotionalScreen.refreshSyncedData();
            return;
        }
        if ("account".equals(route)) {
            if (accountScreen != null) accountScreen.refreshProfile();
            return;
        }
        if ("study".equals(route) && activeStudyPanel != null) {
            activeStudyPanel.refreshSyncedData();
            return;
        }
        // In a direct reader session, only the reader on the bible route is refreshed. Every other
        // route is left alone.
        if (directReaderSession) {
            if (activeReaderScreen != null && "bible".equals(route)) {
                activeReaderScreen.refreshSyncedData();
            }
            return;
        }
        if ("home".equals(route)) {
            showRoute("home", false);
        } else if ("bible".equals(route)
                && "bible".equals(selectedTab)
                && activeReaderScreen != null) {
            activeReaderScreen.refreshSyncedData();
        } else if ("notes".equals(route)
                || "modules".equals(route)) {
            showRoute(route, true);
        } else if ("memorization".equals(route)
                && activeMemorizationScreen != null) {
            activeMemorizationScreen.reloadWhenIdle();
        }
    }

    /**
     * Child screens get onHostPause before the snapshot is taken, so their latest state is
     * included in it. The queued delayed snapshot is dropped because an immediate save follows,
     * and the store is then flushed.
     */
    @Override
    protected void onPause() {
        if (updatePrompt != null) updatePrompt.pause();
        // An in-progress focus transition is cancelled and cleared, so it cannot run while the
        // activity is paused.
        if (focusTransition != null) {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (activeDevotionalScreen != null) {
            activeDevotionalScreen.onHostPause();
            saveActiveWorkspaceSnapshot();
        }
        if (activeStudyPanel != null) activeStudyPanel.onHostPause();
        workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
        if (activeReaderScreen != null) {
            activeReaderScreen.onHostPause();
        }
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        super.onPause();
    }

    /**
     * The workspace is saved and flushed first. The remaining fields are then written under fixed
     * keys, and null strings are stored as they are.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isAppTourShowing()) outState.putBundle("app_tour",
            appTourDialog.progressState());
        outState.putBoolean("tour_deferred_for_intent",
            tourDeferredForIntent);
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        outState.putBoolean("bible_focus_mode", focusMode);
        if (focusMode && (focusPinnedNightMode == AppCompatDelegate.MODE_NIGHT_YES
                || focusPinnedNightMode == AppCompatDelegate.MODE_NIGHT_NO)) {
            outState.putInt("bible_focus_ui_night_mode", focusPinnedNightMode);
        }
        outState.putSerializable("general_bible_search_state", generalBibleSearchState);
        outState.putBoolean("general_search_bible_mode",
            generalSearchBibleMode);
        outState.putString("selected_tab", selectedTab);
        outState.putString("devotional_return_route",
            devotionalReturnRoute);
        outState.putString("devotional_return_window",
            devotionalReturnWorkspaceId);
        outState.putBoolean("direct_reader_session",
            directReaderSession);
        if (directReaderReturnState != null) {
            outState.putSerializable("direct_reader_return_state",
                directReaderReturnState);
        }
        if (directReaderSession) {
            outState.putSerializable("direct_reader_history",
                new ArrayList<>(directReaderHistory));
        }
        // The jump target is split into numbering name, book, chapter and verse, because VerseRef
        // is stored field by field here rather than as one value.
        VerseRef jump = directReaderJumpTarget;
        if (jump != null) {
            outState.putString("direct_jump_numbering",
                jump.getNumbering().name());
            outState.putInt("direct_jump_book", jump.getBookNumber());
            outState.putInt("direct_jump_chapter", jump.getChapter());
            outState.putInt("direct_jump_verse", jump.getVerse());
        }
        outState.putString("memory_card_id", activeMemorizationCardId);
        // A live memorization screen supplies fresh state. Otherwise the last saved session bundle
        // is kept, and nothing is written if both are null.
        Bundle memoryState = activeMemorizationScreen == null
            ? memorySessionBundle
            : activeMemorizationScreen.saveState();
        if (memoryState != null) outState.putBundle("memory_session", memoryState);
        outState.putSerializable("bible_ui_state", currentState());
        // Only the ids of the active workspace and tab are saved. Their content lives in the
        // workspace store.
        WorkspaceStore.Workspace activeWindow = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab activeTabState = workspaceStore.activeTab();
        if (activeWindow != null) {
            outState.putString("workspace_id", activeWindow.id);
        }
        if (activeTabState != null) {
            outState.putString("workspace_tab_id", activeTabState.id);
        }
        outState.putString("workspace_route", route);
        // The notes state is refreshed only when notes is the current route. Otherwise the last
        // cached bundle is written.
        if (activeNotesScreen != null && "notes".equals(route)) {
            notesUiState = activeNotesScreen.saveUiState();
        }
        if (notesUiState != null) {
            outState.putBundle("notes_ui_state", notesUiState);
        }
        outState.putString("pending_export_note_path", pendingExportNotePath);
        outState.putString("study_module_id", studyModuleId);
        outState.putString("study_word_query", studyWordQuery);
        outState.putString("study_note_id", studyNoteId);
        outState.putString("study_note_source_links",
            studyNoteSourceLinks);
        // The range is stored as one numbering for the whole range plus the book, chapter and
        // verse of both ends.
        VerseRange range = studyRange;
        if (range != null) {
            VerseRef start = range.getStart();
            VerseRef end = range.getEnd();
            outState.putString("study_numbering", start.getNumbering().name());
            outState.putInt("study_book", start.getBookNumber());
            outState.putInt("study_chapter", start.getChapter());
            outState.putInt("study_verse", start.getVerse());
            outState.putInt("study_end_book", end.getBookNumber());
            outState.putInt("study_end_chapter", end.getChapter());
            outState.putInt("study_end_verse", end.getVerse());
        }
        // Only each range's start chapter and verse are kept. For example, ranges starting at 3:16
        // and 5:1 are stored as [3, 16, 5, 1], and an empty or null list writes nothing.
        if (studyNoteRanges != null && !studyNoteRanges.isEmpty()) {
            // Stored as chapter/verse pairs of each range start.
            int[] verses = new int[studyNoteRanges.size() * 2];
            for (int i = 0; i < studyNoteRanges.size(); i++) {
                verses[i * 2] = studyNoteRanges.get(i).getStart().getChapter();
                verses[i * 2 + 1] = studyNoteRanges.get(i).getStart().getVerse();
            }
            outState.putIntArray("study_note_verses", verses);
        }
        if (themeReaderReturn != null) {
            // A copy is stored, so later changes to the field do not alter the saved bundle.
            outState.putBundle("theme_reader_return",
                new Bundle(themeReaderReturn));
        }
        outState.putString("study_return_route", studyReturnRoute);
        if (studyReaderReturnPosition != null) {
            outState.putBundle("study_reader_return",
                studyReaderReturnPosition.save());
        }
        if (editorReaderReturnPosition != null) {
            outState.putBundle("editor_reader_return",
                editorReaderReturnPosition.save());
        }
        outState.putString("active_reading_plan_abbreviation", activeReadingPlanAbbreviation);
        outState.putBoolean("account_opened_from_sync", accountOpenedFromSync);
        outState.putString("route_before_account", routeBeforeAccount);
        if (myBibleImportUri != null) {
            outState.putString("mybible_import_uri",
                myBibleImportUri.toString());
        }
        // URIs are stored as strings in a list. An empty list is still written when nothing is
        // pending.
        ArrayList<String> sharedDocuments = new ArrayList<>();
        for (Uri uri : pendingSharedDocuments) {
            sharedDocuments.add(uri.toString());
        }
        outState.putStringArrayList("pending_shared_documents",
            sharedDocuments);
        if (incomingModuleShareUri != null) {
            outState.putString("incoming_module_share_uri",
                incomingModuleShareUri.toString());
        }
        outState.putString("route_before_mybible_import",
            routeBeforeMyBibleImport);
        // The superclass call comes last, after every custom key has been added.
        super.onSaveInstanceState(outState);
    }

}
