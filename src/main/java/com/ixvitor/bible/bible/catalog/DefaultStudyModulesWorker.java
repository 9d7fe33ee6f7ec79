/*
 * A WorkManager job that installs a display language's default modules and, when possible, makes
 * that language's Bible the automatic default translation. doWork takes a snapshot of installed
 * modules while holding the module sync lock. It builds a list of targets, resolves each against
 * installed modules and then a lazily loaded catalog snapshot, and enqueues downloads for anything
 * missing, returning retry until everything is installed. finalizeLanguage then takes the lock
 * again, switches the automatic default and migrates references from the module it replaces.
 * Finally it commits a per-language done flag, which makes later runs return at once;
 * resetLanguage clears that flag.
 */
package com.ixvitor.bible.bible.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.importer.ImportSession;
import com.ixvitor.bible.bible.importer.ImportSessionStore;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;
import com.ixvitor.bible.bible.ui.BibleAppearance;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.StandaloneReaderStore;
import com.ixvitor.bible.i18n.AppLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Installs the default modules for the display language and, unless the user chose a default
 * translation explicitly, makes the language's Bible the automatic default once it is installed.
 */
public final class DefaultStudyModulesWorker extends Worker {
    /**
     * Used both as the work tag and as the prefix of the unique work name, which gets the language
     * appended, for example "bible-default-strong-modules-v1-de".
     */
    private static final String WORK_NAME = "bible-default-strong-modules-v1";
    private static final String PREFS_NAME = "bible-default-module-v1";
    private static final String KEY_EXPECTED_DEFAULT = "expected_default_module";

    /**
     * The language is captured when the work is enqueued, so a run can detect that the display
     * language changed before it executed. ExistingWorkPolicy.KEEP ignores a new request while one
     * for the same language is still pending or running.
     */
    public static void enqueue(Context context, @Nullable String expectedDefault) {
        String language = AppLanguage.displayLocale(context).getLanguage();
        Data input = new Data.Builder()
                .putString(KEY_EXPECTED_DEFAULT, expectedDefault == null ? "" : expectedDefault)
                .putString("language", language)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DefaultStudyModulesWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(WORK_NAME)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME + "-" + language, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Only removes the done flag for the current language; setup runs again on the next enqueue
     * for that language.
     */
    public static void resetLanguage(Context context) {
        String language = AppLanguage.displayLocale(context).getLanguage();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove("language_pack_v2." + language).apply();
    }

    private static final String TAG = "DefaultStudyModules";

    public DefaultStudyModulesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String packLanguage = getInputData().getString("language");
        // Without language input there is nothing to set up, and retrying cannot supply it.
        if (packLanguage == null) return Result.success();
        // The language changed after enqueueing; that new language gets its own uniquely named
        // work, so this one just ends.
        if (!packLanguage.equals(AppLanguage.displayLocale(context).getLanguage())) {
            return Result.success();
        }
        String donePrefKey = "language_pack_v2." + packLanguage;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(donePrefKey, false)) return Result.success();

        SqliteModuleCatalog catalog = BibleServices.get(context).catalog();
        try {
            // The lock is held only while listing installed modules, not during catalog loading or
            // downloads. If another sync holds it, the run retries later.
            if (!BibleModuleSyncLock.tryAcquire()) return Result.retry();
            List<ModuleDescriptor> installed;
            try {
                installed = catalog.list();
            } finally {
                BibleModuleSyncLock.release();
            }
            // When the user picked a default translation, the pack-language Bible is neither
            // downloaded nor made default.
            boolean explicitBible = appearance(context).hasExplicitDefaultTranslation();
            List<Target> targets = new ArrayList<>();
            if (!explicitBible) targets.add(new Target(LanguageModuleDefaults.Role.BIBLE,
                    packLanguage));
            targets.add(new Target(LanguageModuleDefaults.Role.STRONG, packLanguage));
            if ("de".equals(packLanguage)) {
                targets.add(new Target(LanguageModuleDefaults.Role.STRONG, "de", "LUT-kok"));
                targets.add(new Target(LanguageModuleDefaults.Role.STRONG, "en", "Strong"));
            }
            // This English Bible target never sets bibleId, because its language differs from
            // packLanguage.
            if (LanguageModuleDefaults.needsStudyBible(packLanguage)) {
                targets.add(new Target(LanguageModuleDefaults.Role.BIBLE, "en"));
            }

            // bibleId is set only for an active Bible in the pack language. The catalog snapshot
            // is loaded at most once per run, on the first missing module.
            String bibleId = null;
            MyBibleCatalogRepository.CatalogSnapshot snapshot = null;
            boolean missingDownload = false;
            for (Target target : targets) {
                if (isStopped()) return Result.retry();
                // Targets without a pinned abbreviation first look for the language's first choice
                // among installed modules.
                String abbreviation = target.abbreviation != null ? target.abbreviation
                        : LanguageModuleDefaults.choices(target.language, target.role).get(0);
                ModuleType type = LanguageModuleDefaults.type(target.role);
                ModuleDescriptor local = findInstalled(installed, abbreviation, type);
                if (local == null) {
                    if (snapshot == null) {
                        snapshot = new MyBibleCatalogRepository(context).load(false);
                    }
                    // The catalog may resolve to a different abbreviation than the first choice,
                    // so the installed list is checked again below before downloading.
                    MyBibleCatalogEntry entry = target.abbreviation == null
                            ? LanguageModuleDefaults.catalogChoice(snapshot.getEntries(),
                                    target.language, target.role)
                            : catalogEntry(snapshot.getEntries(),
                                    target.abbreviation, type);
                    if (entry == null) {
                        throw new IOException("No compatible default module in the catalog for "
                                + target.language + "/" + target.role);
                    }
                    local = findInstalled(installed, entry.getAbbreviation(), type);
                    if (local == null) {
                        // The loop continues instead of returning, so every missing module starts
                        // downloading in the same run. The retry at the end lets a later run find
                        // them installed.
                        enqueueIfNeeded(context, entry);
                        missingDownload = true;
                        continue;
                    }
                }
                // An inactive installed module satisfies the target and is not downloaded again,
                // but it never becomes the default.
                if (local.isActive() && target.role == LanguageModuleDefaults.Role.BIBLE
                        && target.language.equals(packLanguage)) {
                    bibleId = local.getId();
                }
            }
            if (missingDownload) return Result.retry();
            return finalizeLanguage(context, catalog, packLanguage, bibleId, donePrefKey);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return Result.retry();
        } catch (Exception e) {
            // Any failure here is treated as recoverable; the work is retried.
            Log.w(TAG, "Language study modules are not ready yet; setup will retry", e);
            return Result.retry();
        }
    }

    /**
     * Returns the first entry of the given type whose abbreviation matches ignoring case, or null.
     * doWork turns null into an IOException, which leads to a retry.
     */
    @Nullable
    private static MyBibleCatalogEntry catalogEntry(
            List<MyBibleCatalogEntry> entries, String abbreviation, ModuleType type) {
        for (MyBibleCatalogEntry entry : entries) {
            if (type == entry.getType() && abbreviation.equalsIgnoreCase(entry.getAbbreviation())) {
                return entry;
            }
        }
        return null;
    }

    private Result finalizeLanguage(Context context, SqliteModuleCatalog catalog, String language,
            @Nullable String installedBibleId, String donePrefKey)
            throws IOException, InterruptedException {
        // Rechecks under the lock, because the display language may have changed while downloads
        // were running.
        if (!BibleModuleSyncLock.tryAcquire()) return Result.retry();
        try {
            if (!language.equals(AppLanguage.displayLocale(context).getLanguage())) {
                return Result.success();
            }
            BibleAppearance bibleAppearance = appearance(context);

            if (installedBibleId != null && !bibleAppearance.hasExplicitDefaultTranslation()) {
                // Re-reads the module, since it may have been removed or deactivated after the
                // earlier list; in that case the run retries rather than pointing the default at
                // it.
                ModuleDescriptor refreshed = catalog.get(installedBibleId);
                if (refreshed == null || !refreshed.isActive()) return Result.retry();
                // Read before the default is changed, so the previous automatic translation can be
                // migrated to the new one.
                String replacedId = bibleAppearance.automaticSourceTranslation();
                BibleSyncActivitySignals.internal(() -> {
                    bibleAppearance.setAutomaticDefaultTranslation(installedBibleId, language);
                    // Migration runs only when a different module was the automatic default. The
                    // last-read module, standalone reader and workspaces are then moved from the
                    // old id to the new one.
                    if (replacedId != null && !replacedId.equals(installedBibleId)) {
                        if (replacedId.equals(bibleAppearance.getLastReadModule())) {
                            bibleAppearance.setLastReadModule(installedBibleId);
                        }
                        StandaloneReaderStore.migrateDefaultModule(context, replacedId,
                                installedBibleId);
                        BibleServices.get(context).workspaces()
                                .migrateDefaultBibleModule(replacedId, installedBibleId);
                    }
                });
            }
            // commit() writes synchronously, so a failed write becomes an IOException. doWork
            // catches it and retries rather than reporting success without the flag.
            if (!context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(donePrefKey, true).commit()) {
                throw new IOException("Could not persist language module setup");
            }
            return Result.success();
        } finally {
            // Released on every path, including the early success returns above.
            BibleModuleSyncLock.release();
        }
    }

    /**
     * One module to ensure is installed. A non-null abbreviation pins that exact catalog
     * abbreviation instead of the language's default choices.
     */
    private static final class Target {
        final LanguageModuleDefaults.Role role;
        final String language;
        @Nullable final String abbreviation;

        Target(LanguageModuleDefaults.Role role, String language) {
            this(role, language, null);
        }

        Target(LanguageModuleDefaults.Role role, String language, @Nullable String abbreviation) {
            this.role = role;
            this.language = language;
            this.abbreviation = abbreviation;
        }
    }

    private void enqueueIfNeeded(Context context, @Nullable MyBibleCatalogEntry entry)
            throws Exception {
        if (entry == null) throw new IOException("Required MyBible module is not present in the registry");
        // Skips enqueueing while a download or import for the same entry is still in progress, so
        // retries do not start duplicate downloads.
        if (!hasPendingDownloadOrImport(context, entry)) {
            new MyBibleModuleDownloadController(context).enqueue(entry);
        }
    }

    private static boolean hasPendingDownloadOrImport(
            Context context, MyBibleCatalogEntry entry) throws IOException, InterruptedException {
        String key = MyBibleModuleDownloadController.entryKey(entry);
        List<WorkInfo> infos;
        try {
            // Blocks for up to 10 seconds. A timeout or execution failure becomes an IOException,
            // and the whole run retries.
            infos = WorkManager.getInstance(context)
                    .getWorkInfosByTag(MyBibleModuleDownloadController.entryTag(key))
                    .get(10, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException("Could not check the existing module download", e);
        }
        ImportSessionStore sessions = new ImportSessionStore(context);
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) return true;

            // Failed or cancelled downloads are ignored, so a fresh download is enqueued for them.
            if (info.getState() != WorkInfo.State.SUCCEEDED) continue;
            String importSessionId = info.getOutputData().getString("import_session");
            if (importSessionId == null) continue;
            ImportSession session = sessions.loadSession(importSessionId);
            // A missing import session counts as not pending.
            if (session == null) continue;
            ImportSession.Phase phase = session.getPhase();
            if (phase == ImportSession.Phase.QUEUED
                    || phase == ImportSession.Phase.PREPARING
                    || phase == ImportSession.Phase.PREPARED
                    || phase == ImportSession.Phase.COMMITTING) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static ModuleDescriptor findInstalled(
            List<ModuleDescriptor> installed, String abbreviation, ModuleType type) {
        // An active module is returned as soon as it is found; otherwise the first inactive match
        // is returned, or null if nothing matches.
        ModuleDescriptor inactive = null;
        for (ModuleDescriptor module : installed) {
            if (module.getType() != type
                    || !abbreviation.equalsIgnoreCase(module.getAbbreviation())) continue;
            if (module.isActive()) return module;
            if (inactive == null) inactive = module;
        }
        return inactive;
    }

    private static BibleAppearance appearance(Context context) {
        // A new BibleAppearance is built on each call, so doWork and finalizeLanguage each read
        // the current preferences. Writes use apply(), which saves in the background.
        final android.content.SharedPreferences prefs = context.getSharedPreferences(
                "bible-appearance-v1", Context.MODE_PRIVATE);
        return new BibleAppearance(new BibleAppearance.PreferenceStore() {
            @Override public String get(String key, String fallback) {
                return prefs.getString(key, fallback);
            }
            @Override public void put(String key, String value) {
                prefs.edit().putString(key, value).apply();
            }
        });
    }
}
