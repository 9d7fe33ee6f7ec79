/*
 * Sync page opened from the Bible screen with the open_drive_sync extra. It gathers three things
 * nothing else shows: the Bible sync settings kept in BibleSyncConfig with a manual sync, the
 * backups run by BibleBackupActions, and the folder pairs of SyncDatabase, each synced by
 * SyncWorker, with open conflicts resolved by ConflictWorker. Like the app's other pages it keeps
 * its state in fields and render rebuilds the whole tree from them. The backup actions survive a
 * configuration change so a running backup keeps its progress dialog.
 */
package com.ixvitor.bible.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncMode;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.ui.BibleArtworkView;
import com.ixvitor.bible.bible.ui.BibleDialog;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.BibleUi;
import com.ixvitor.bible.bible.ui.SyncDeviceArtwork;
import com.ixvitor.bible.data.SyncDatabase;
import com.ixvitor.bible.data.SyncPair;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;
import com.ixvitor.bible.work.ConflictWorker;
import com.ixvitor.bible.work.SyncWorker;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each action writes through config, database or WorkManager and then calls render, which rebuilds
 * every section from those sources. WorkManager observers tied to this activity also call render,
 * so results of background work appear without polling.
 */
public final class MainActivity extends AppCompatActivity {
    private BibleServices services;
    private DriveAuth auth;
    private BibleSyncConfig config;
    private SyncDatabase database;
    /**
     * Outlives the activity across a configuration change: it is handed out by
     * onRetainCustomNonConfigurationInstance, attached again in onCreate, and closed only when the
     * activity ends for good.
     */
    private BibleBackupActions backups;
    /**
     * Column inside the scroll view; render empties and refills it, so anything added to it
     * outside render is gone at the next render.
     */
    private LinearLayout root;
    /** Last reported state of the manual Bible sync, or null before any. */
    private String manualState;
    /** Unique work names already observed, so a render never adds a second observer. */
    private final Set<String> observedWork = new HashSet<>();
    /**
     * The launchers are registered in onCreate because the Activity Result API requires
     * registration before the activity starts. They only open the system pickers; results go to
     * the backup actions or to onFolderPicked.
     */
    private ActivityResultLauncher<String> exportArchive;
    private ActivityResultLauncher<String[]> restoreArchive;
    private ActivityResultLauncher<Uri> pickFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = BibleServices.get(this);
        auth = new DriveAuth(this);
        config = new BibleSyncConfig(this);
        database = new SyncDatabase(this);
        // Non-null only when this instance replaces one destroyed by a configuration change; any
        // other object falls through to fresh backup actions.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof BibleBackupActions) {
            backups = (BibleBackupActions) retained;
            // The surviving actions still point at the destroyed activity, so they are re-pointed
            // at this one and its render before any result can arrive.
            backups.attach(this, this::render);
        } else {
            backups = new BibleBackupActions(this, services, auth, this::render);
        }
        exportArchive = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/zip"),
                uri -> backups.exportLocal(uri));
        // A cancelled picker yields a null Uri, which is dropped here.
        restoreArchive = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> { if (uri != null) backups.restoreLocal(uri); });
        pickFolder = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(),
                this::onFolderPicked);
        // The page is built once: a padded column inside a scroll view with the page background.
        // Later renders only replace the column's children.
        root = BibleUi.column(this);
        BibleUi.pad(this, root);
        View page = BibleUi.scroll(this, root);
        page.setBackground(BibleUi.pageBackground(this));
        setContentView(page);
        // Observed for the activity's whole life, and LiveData delivers the latest state on first
        // observe, so a manual run started before this instance existed still reaches
        // onManualSyncChanged.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(
                BibleSyncWorker.manualWorkName()).observe(this, this::onManualSyncChanged);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering here, not only in onCreate, picks up settings or pairs changed while another
        // screen was in front.
        render();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned object is what getLastCustomNonConfigurationInstance hands the next
        // instance in onCreate.
        return backups;
    }

    @Override
    protected void onDestroy() {
        // During a configuration change the actions only let go of this activity so the next one
        // can attach; otherwise they are closed with it.
        if (isChangingConfigurations()) backups.detachForConfigurationChange();
        else backups.close();
        // The database is opened per instance in onCreate, so every destroy closes it, rotation
        // included.
        database.close();
        super.onDestroy();
    }

    private void render() {
        // Clearing first makes each render, whether from a click, onResume or an observer, yield
        // exactly one copy of every section.
        root.removeAllViews();
        root.addView(BibleUi.pageHeader(this, AppText.get(R.string.ui_synchronisation_3f2dc18),
                AppText.get(R.string.ui_retour_e5befb1), this::finish, null, null, null));
        renderBibleSync();
        renderBackups();
        renderFolders();
    }

    private void renderBibleSync() {
        root.addView(BibleUi.sectionTitle(this, AppText.get(R.string.ui_synchronisation_bible_d6445c3)));
        LinearLayout card = BibleUi.card(this, 0xffccf3f2);
        // This device first, then the account's other devices cached by the last sync.
        BibleArtworkView devices = new BibleArtworkView(this, BibleArtworkView.SYNC);
        devices.setSyncDevices(SyncDeviceArtwork.devices(this, config));
        card.addView(devices, new LinearLayout.LayoutParams(-1, BibleUi.dp(this, 160)));
        BibleUi.gap(this, card, 10);
        card.addView(BibleUi.subtitle(this, AppText.get(R.string.ui_quand_synchroniser_674b553)));
        // The mode is read once so the mode chips and the frequency row agree within this render.
        BibleSyncMode mode = config.mode();
        rows(card, 1, modeChip(BibleSyncMode.ON_BACKGROUND, R.string.ui_a_la_fermeture_de_lapplication_6a654ec, mode),
                modeChip(BibleSyncMode.PERIODIC, R.string.ui_periodique_317651e, mode),
                modeChip(BibleSyncMode.MANUAL, R.string.ui_manuelle_f024e14, mode));
        // Frequency chips exist only in periodic mode; at two per row the four chips take two
        // lines.
        if (mode == BibleSyncMode.PERIODIC) {
            rows(card, 2, frequencyChip(6, R.string.ui_toutes_les_6_heures_49ec93e),
                    frequencyChip(12, R.string.ui_toutes_les_12_heures_7b61cdf),
                    frequencyChip(24, R.string.ui_chaque_jour_962349d),
                    frequencyChip(168, R.string.ui_chaque_semaine_8dae769));
        }
        BibleUi.gap(this, card, 6);
        // Mode, frequency and Wi-Fi changes all call BibleSyncWorker.schedule before redrawing, so
        // the queued work follows the new setting.
        card.addView(BibleUi.chip(this, AppText.get(R.string.ui_wi_fi_uniquement_a554255), config.wifiOnly(), () -> {
            config.setWifiOnly(!config.wifiOnly());
            BibleSyncWorker.schedule(this);
            render();
        }));
        BibleUi.gap(this, card, 10);
        card.addView(BibleUi.subtitle(this, AppText.get(R.string.ui_donnees_synchronisees_7fc5126)));
        // The data toggles only flip stored flags and redraw; unlike mode, frequency and Wi-Fi,
        // they do not reschedule anything.
        rows(card, 2,
                BibleUi.chip(this, AppText.get(R.string.ui_notes_7044004), config.syncNotes(),
                        () -> { config.setSyncNotes(!config.syncNotes()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_reperes_bd7c46f), config.syncBookmarks(),
                        () -> { config.setSyncBookmarks(!config.syncBookmarks()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_surlignages_57c8c14), config.syncHighlights(),
                        () -> { config.setSyncHighlights(!config.syncHighlights()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_progression_685e262), config.syncProgress(),
                        () -> { config.setSyncProgress(!config.syncProgress()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_reglages_e4646f0), config.syncSettings(),
                        () -> { config.setSyncSettings(!config.syncSettings()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_modules_04e9462), config.syncModules(),
                        () -> { config.setSyncModules(!config.syncModules()); render(); }),
                BibleUi.chip(this, AppText.get(R.string.ui_fenetres_6eee18e), config.syncWorkspaces(),
                        () -> { config.setSyncWorkspaces(!config.syncWorkspaces()); render(); }));
        BibleUi.gap(this, card, 10);
        // Read as epoch milliseconds for Date; zero or less means no sync has finished, and the
        // never text shows instead of a date.
        long last = config.lastSyncAt();
        card.addView(BibleUi.text(this, AppText.get(R.string.ui_derniere_synchronisation_b2cf111) + " : "
                + (last > 0L ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(last)) : AppText.get(R.string.ui_jamais_3f1e319)), 13, 0xff70758d));
        // Holds the text set by onManualSyncChanged; before any manual run is reported, nothing
        // shows here.
        if (manualState != null) card.addView(BibleUi.text(this, manualState, 13, 0xff111111));
        BibleUi.gap(this, card, 8);
        card.addView(BibleUi.button(this, AppText.get(R.string.ui_synchroniser_maintenant_1e26c33), this::syncNow));
        root.addView(card);
    }

    /** Lays views out perRow to a line, sharing the width, with 6 dp between lines and views. */
    private void rows(LinearLayout parent, int perRow, View... views) {
        // line stays null until index 0 opens one; with no views the loop adds nothing.
        LinearLayout line = null;
        for (int index = 0; index < views.length; index++) {
            // A new line starts at every multiple of perRow: with perRow 2 and seven chips,
            // indexes 0, 2, 4 and 6 open lines, leaving the seventh alone on the fourth.
            if (index % perRow == 0) {
                BibleUi.gap(this, parent, 6);
                line = BibleUi.row(this);
                parent.addView(line);
            }
            // Width 0 with weight 1 shares each line equally, so a view alone on the last line
            // stretches to the full width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Only views after the first in a line get the left margin, so every line stays flush
            // with the card edge.
            if (index % perRow > 0) params.leftMargin = BibleUi.dp(this, 6);
            line.addView(views[index], params);
        }
    }

    private View modeChip(BibleSyncMode value, int label, BibleSyncMode selected) {
        // Enum identity marks only the chip of the stored mode as selected.
        return BibleUi.chip(this, AppText.get(label), value == selected, () -> {
            config.setMode(value);
            BibleSyncWorker.schedule(this);
            render();
        });
    }

    private View frequencyChip(int hours, int label) {
        // If the stored hours match none of 6, 12, 24 or 168, no frequency chip is shown as
        // selected.
        return BibleUi.chip(this, AppText.get(label), config.frequencyHours() == hours, () -> {
            config.setFrequencyHours(hours);
            BibleSyncWorker.schedule(this);
            render();
        });
    }

    private void syncNow() {
        // The network check runs first; without a usable network the account is never asked, and
        // only the network message shows.
        if (!networkReady() || accountOrExplain() == null) return;
        BibleSyncWorker.enqueueNow(this);
    }

    /** Shows the newest manual run: waiting, its current detail, done, or its error. */
    private void onManualSyncChanged(List<WorkInfo> infos) {
        // An empty or null list means no manual run exists yet; the previous text is kept and
        // nothing redraws.
        if (infos == null || infos.isEmpty()) return;
        WorkInfo info = infos.get(infos.size() - 1);
        Data output = info.getOutputData();
        switch (info.getState()) {
            case RUNNING:
                // The detail comes from the run's progress data; without it, the generic
                // synchronisation title shows.
                String detail = info.getProgress().getString("sync_detail");
                manualState = detail != null ? detail : AppText.get(R.string.ui_synchronisation_3f2dc18);
                break;
            case SUCCEEDED:
                manualState = AppText.get(R.string.ui_synchronisation_terminee_72f1ee7);
                break;
            case FAILED:
            // A cancelled run gets the same interrupted text as a failure; the suffix appears only
            // when the output data carries an error string.
            case CANCELLED:
                String error = output.getString("error");
                manualState = AppText.get(R.string.ui_synchronisation_interrompue_3bc3082)
                        + (error != null ? " : " + error : "");
                break;
            // ENQUEUED and BLOCKED land here, both shown as waiting for an allowed network.
            default:
                manualState = AppText.get(R.string.ui_recherche_de_donnees_bible_attente_dun_reseau_autorise_72eafa6);
        }
        render();
    }

    private void renderBackups() {
        BibleUi.gap(this, root, 16);
        root.addView(BibleUi.sectionTitle(this, AppText.get(R.string.ui_sauvegardes_google_drive_ef25bf6)));
        LinearLayout card = BibleUi.card(this, 0xffe4ddff);
        // The backup buttons call the retained actions directly, so their dialogs and results
        // survive rotation with them.
        card.addView(BibleUi.button(this, AppText.get(R.string.ui_creer_une_sauvegarde_drive_a3e0cf2), backups::createCloud));
        BibleUi.gap(this, card, 6);
        card.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_restaurer_une_sauvegarde_drive_ca1fb54), backups::listCloud));
        BibleUi.gap(this, card, 6);
        card.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_exporter_une_archive_zip_d9a0976),
                () -> exportArchive.launch("bible-backup.zip")));
        BibleUi.gap(this, card, 6);
        card.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_restaurer_une_archive_zip_9b6e568),
                () -> restoreArchive.launch(new String[]{"application/zip", "application/octet-stream"})));
        root.addView(card);
    }

    private void renderFolders() {
        BibleUi.gap(this, root, 16);
        root.addView(BibleUi.sectionTitle(this, AppText.get(R.string.ui_dossiers_synchronises_f83e50f)));
        // Pairs are read again on every render, so additions and deletions made anywhere show at
        // once.
        List<SyncPair> pairs = database.pairs();
        if (pairs.isEmpty()) root.addView(BibleUi.subtitle(this, AppText.get(R.string.ui_aucun_dossier_synchronise_4818ac0)));
        for (SyncPair pair : pairs) {
            // The names are built from the pair id; they must match the unique names SyncWorker
            // enqueues under, or finished runs will not redraw the page.
            observe("drive-preview-" + pair.id);
            observe("drive-sync-" + pair.id);
            LinearLayout card = BibleUi.card(this, 0xfffdfdff);
            card.addView(BibleUi.text(this, pair.label, 16, 0xff111111));
            card.addView(BibleUi.text(this, AppText.get(R.string.ui_google_drive_07c2964) + " : "
                    + pair.driveFolderName, 13, 0xff70758d));
            // Only 0, 6 and 24 hours are offered, 0 being manual; a stored interval such as 12
            // highlights no chip.
            rows(card, 2, intervalChip(pair, 0, R.string.ui_manuelle_f024e14),
                    intervalChip(pair, 6, R.string.ui_toutes_les_6_heures_49ec93e),
                    intervalChip(pair, 24, R.string.ui_chaque_jour_962349d),
                    BibleUi.chip(this, AppText.get(R.string.ui_wi_fi_uniquement_a554255), pair.wifiOnly,
                            () -> updatePair(pair, pair.intervalHours, !pair.wifiOnly)));
            rows(card, 3, BibleUi.quietButton(this, AppText.get(R.string.ui_apercu_aba1a74),
                            () -> SyncWorker.enqueue(this, pair.id, true)),
                    BibleUi.button(this, AppText.get(R.string.ui_synchroniser_dd07a32),
                            () -> SyncWorker.enqueue(this, pair.id, false)),
                    BibleUi.quietButton(this, AppText.get(R.string.ui_supprimer_1acfc1c), () -> {
                        // The pair goes to SyncWorker.schedule as a disabled copy with interval 0
                        // before its row is deleted; every other field is copied unchanged.
                        SyncWorker.schedule(this, copy(pair, 0, pair.wifiOnly, false));
                        database.deletePair(pair.id);
                        render();
                    }));
            root.addView(card);
            BibleUi.gap(this, root, 8);
        }
        // A null start location opens the folder picker without a preselected folder.
        root.addView(BibleUi.button(this, AppText.get(R.string.ui_ajouter_un_dossier_61c9847),
                () -> pickFolder.launch(null)));

        List<SyncDatabase.ConflictEntry> conflicts = database.conflicts();
        if (!conflicts.isEmpty()) {
            BibleUi.gap(this, root, 16);
            root.addView(BibleUi.sectionTitle(this, AppText.get(R.string.ui_conflit_a_resoudre_167f808)));
        }
        for (SyncDatabase.ConflictEntry conflict : conflicts) {
            // Observed by the conflict id, so the page redraws when ConflictWorker's run for it
            // changes and the resolved conflict drops out.
            observe("resolve-conflict-" + conflict.id);
            LinearLayout card = BibleUi.card(this, 0xffffdfd2);
            card.addView(BibleUi.text(this, conflict.pairLabel + " · " + conflict.path, 14, 0xff111111));
            BibleUi.gap(this, card, 6);
            card.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_garder_les_deux_versions_e45bf5a),
                    () -> ConflictWorker.enqueue(this, conflict.id)));
            root.addView(card);
            BibleUi.gap(this, root, 8);
        }

        // At most 10 entries; with none, the page ends without the activity section.
        List<SyncDatabase.ActivityEntry> entries = database.activity(10);
        if (entries.isEmpty()) return;
        BibleUi.gap(this, root, 16);
        root.addView(BibleUi.sectionTitle(this, AppText.get(R.string.ui_activite_recente_cfa74a5)));
        LinearLayout log = BibleUi.card(this, 0xfffdfdff);
        for (SyncDatabase.ActivityEntry entry : entries) {
            log.addView(BibleUi.text(this, entry.title, 14, 0xff111111));
            if (entry.detail != null) log.addView(BibleUi.text(this, entry.detail, 12, 0xff70758d));
        }
        root.addView(log);
    }

    /** Redraws when the named work changes, so its log line or resolved conflict shows up. */
    private void observe(String uniqueWork) {
        // Set.add returns false for a known name, so repeated renders never stack observers; each
        // observer lasts until the activity is destroyed.
        if (!observedWork.add(uniqueWork)) return;
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(uniqueWork)
                .observe(this, infos -> render());
    }

    private View intervalChip(SyncPair pair, int hours, int label) {
        // Only the chip whose hours equal the stored interval shows as selected.
        return BibleUi.chip(this, AppText.get(label), pair.intervalHours == hours,
                () -> updatePair(pair, hours, pair.wifiOnly));
    }

    private void updatePair(SyncPair pair, int hours, boolean wifiOnly) {
        // enabled is carried over; only the interval and the Wi-Fi flag change.
        SyncPair updated = copy(pair, hours, wifiOnly, pair.enabled);
        // The stored row is updated before rescheduling, so the database and the scheduled work
        // hold the same settings.
        database.updatePair(updated);
        SyncWorker.schedule(this, updated);
        render();
    }

    /**
     * Every field is copied in constructor order and the id is kept, so the result updates the
     * same row.
     */
    private static SyncPair copy(SyncPair pair, int hours, boolean wifiOnly, boolean enabled) {
        return new SyncPair(pair.id, pair.label, pair.localKind, pair.localUri, pair.localPath,
                pair.driveFolderId, pair.driveFolderName, pair.accountId, hours, wifiOnly,
                pair.chargingOnly, pair.propagateDeletes, enabled);
    }

    /**
     * Keeps access to the chosen device folder and asks for the name of the Drive folder, which is
     * reused when the account already has one of that name at its root.
     */
    private void onFolderPicked(Uri tree) {
        // A cancelled picker returns null and nothing happens.
        if (tree == null) return;
        String account = accountOrExplain();
        // The account is checked before the network here; without an account only the account
        // message shows.
        if (account == null || !networkReady()) return;
        // A persisted read and write grant keeps the tree Uri usable for this app after a restart,
        // not only in this session.
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The suggestion is what follows the last colon or slash: a segment
        // primary:Documents/Bible gives Bible. A null segment or an empty result falls back to
        // Bible.
        String suggested = tree.getLastPathSegment() == null ? "Bible"
                : tree.getLastPathSegment().replaceAll("^.*[:/]", "");
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setText(suggested.isEmpty() ? "Bible" : suggested);
        new BibleDialog.Builder(this)
                .setTitle(AppText.get(R.string.ui_nom_du_dossier_drive_201e16c))
                .setView(name)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_ajouter_1eded4a), (dialog, which) ->
                        addPair(account, tree, name.getText().toString().trim()))
                .show();
    }

    private void addPair(String account, Uri tree, String folderName) {
        if (folderName.isEmpty()) return;
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled: My 'Bible' becomes My \'Bible\' inside the query.
        String quoted = folderName.replace("\\", "\\\\").replace("'", "\\'");
        services.execute(() -> {
            DriveClient client = new DriveClient(auth.bindAccount(account), getCacheDir());
            DriveItem folder = null;
            // The query only narrows the search; the loop still checks isFolder and the exact
            // name, and the first exact match is reused.
            for (DriveItem item : client.findChildren("root", "name='" + quoted
                    + "' and mimeType='application/vnd.google-apps.folder'"))
                if (item.isFolder() && folderName.equals(item.name)) {
                    folder = item;
                    break;
                }
            // With no exact match at the Drive root, a new folder of that name is created there.
            if (folder == null) folder = client.createFolder(folderName, "root");
            // The new pair has localKind saf, interval 0, Wi-Fi and charging limits off, deletes
            // not propagated, and is enabled; the id returned by insertPair reads the stored row
            // back.
            long id = database.insertPair(new SyncPair(0L, folderName, "saf", tree.toString(), null,
                    folder.id, folder.name, account, 0, false, false, false, true));
            return database.pair(id);
        }, pair -> {
            // The activity may have closed while Drive was queried; the callbacks then do nothing,
            // though the pair is already stored.
            if (isFinishing() || isDestroyed()) return;
            // A new pair starts with a preview run, not a full sync.
            SyncWorker.enqueue(this, pair.id, true);
            render();
        }, error -> {
            if (isFinishing() || isDestroyed()) return;
            message(AppText.get(R.string.ui_cette_action_na_pas_abouti_12e3dd2), error.getMessage());
        });
    }

    /** The connected account, or null after telling the user to connect one. */
    private String accountOrExplain() {
        try {
            // accountId throws when no account is connected; any exception here is handled as that
            // case.
            return auth.accountId();
        } catch (Exception notConnected) {
            message(AppText.get(R.string.ui_compte_google_requis_38b280c),
                    AppText.get(R.string.ui_connectez_votre_compte_google_drive_depuis_mon_compte_bb6dd1a));
            return null;
        }
    }

    private boolean networkReady() {
        // When canStartSync refuses, hasValidatedInternet picks the title: internet present means
        // Wi-Fi is required, none means internet is unavailable.
        if (BibleSyncWorker.canStartSync(this)) return true;
        message(BibleSyncWorker.hasValidatedInternet(this)
                        ? AppText.get(R.string.ui_reseau_wi_fi_requis_096eb44)
                        : AppText.get(R.string.ui_internet_indisponible_75661de),
                AppText.get(R.string.ui_le_reseau_actuel_ne_permet_pas_de_realiser_cette_operation_298ce11));
        return false;
    }

    private void message(String title, String body) {
        // Every message is a single-button dialog whose close button only dismisses it.
        new BibleDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6), null).show();
    }
}
