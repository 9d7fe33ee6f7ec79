/*
 * Imports Bible module databases, given either as a single file or packed in a ZIP, in two
 * persisted phases driven by a caller-supplied session ID. prepare copies the source into a
 * per-session staging directory while hashing it, matches every ZIP local entry against its
 * central directory record, and extracts rejected entries into a quarantine directory. It then
 * inspects each staged database and records one ImportSession.Item per input in the
 * ImportSessionStore. commit reloads that stored session, re-verifies each staged file, copies it
 * atomically to its final path and registers it in the ModuleCatalog, saving progress after every
 * item. Because each phase reloads and saves the session, an interrupted prepare or commit can be
 * called again, and a finished commit returns its saved report.
 */
package com.ixvitor.bible.bible.importer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.ModuleFiles;
import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.format.ModuleId;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.repository.ModuleCatalog;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * MyBible module import use case.
 *
 * <p>The import flow is intentionally split into two explicit phases:</p>
 *
 * <ol>
 *     <li>{@link #prepare(Uri, String, ImportProgress, CancellationSignal)}
 *         safely copies the user-selected source into isolated staging storage,
 *         validates every archive entry and SQLite module, and computes SHA-256.</li>
 *     <li>{@link #commit(ImportSession, CollisionPolicy, ImportProgress, CancellationSignal)}
 *         publishes only files that were completely staged and verified.
 *         Duplicate and unsupported entries are handled per entry and never
 *         prevent a verified module from being imported.</li>
 * </ol>
 *
 * <p>Published module files remain copy-on-import only. The user's source
 * file is only read and copied, never mutated.</p>
 */
public final class ModuleImporter {

    /**
     * Per-file cap of 2 GiB (2,147,483,648 bytes), enforced through addBounded on every copy and
     * hash: the single source file, the staged ZIP itself, each extracted entry, and re-hashes of
     * staged or published files.
     */
    private static final long MAX_SINGLE_FILE_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Default archive budget of 8 GiB; it is also the upper bound that the constructor allows for
     * expandedArchiveLimit.
     */
    private static final long MAX_EXPANDED_ARCHIVE_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * Checked twice: against the central directory's declared count and again while streaming
     * local entries, so an archive whose local stream holds more entries than it declares still
     * stops at entry 10,001.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 10_000;
    /**
     * StorageCheck re-queries usable space only after this many bytes (8 MiB) have been written,
     * not after every 32 KiB buffer.
     */
    private static final long STORAGE_CHECK_INTERVAL = 8L * 1024L * 1024L;
    /**
     * Minimum free space StorageCheck demands; when a check is created it requires the larger of
     * this reserve and the entry's declared size.
     */
    private static final long PREPARATION_RESERVE_BYTES = 8L * 1024L * 1024L;

    private final Context context;
    private final ModuleCatalog catalog;
    private final ModuleFiles files;
    private final ImportSessionStore sessions;
    /**
     * Decides whether a staged file is a supported module and reports its type, metadata and
     * dependency-only flag; it runs during preparation and again in verifyStaged just before
     * publishing.
     */
    private final ModuleSchemaInspector inspector = new ModuleSchemaInspector();
    /**
     * Total decompressed-byte budget given to ArchivePolicy for one archive; it also serves as the
     * progress denominator while entries are extracted.
     */
    private final long expandedArchiveLimit;

    public ModuleImporter(Context context, ModuleCatalog catalog) {
        this(context, catalog, MAX_EXPANDED_ARCHIVE_BYTES);
    }

    /**
     * Test seam allowing a smaller expanded archive budget than the
     * production one.
     */
    ModuleImporter(
            Context context,
            ModuleCatalog catalog,
            long expandedArchiveLimit
    ) {
        // Rejects zero, negative or over-large budgets, so a budget always lies between 1 and 8
        // GiB.
        if (expandedArchiveLimit < 1L
                || expandedArchiveLimit > MAX_EXPANDED_ARCHIVE_BYTES) {
            throw new IllegalArgumentException(
                    "Invalid expanded archive test budget");
        }
        // Only the application context is kept in the field; it supplies the content resolver used
        // by open and displayName.
        this.context = context.getApplicationContext();
        this.catalog = catalog;
        // Both helpers are keyed by session ID: files resolves staging, quarantine and published
        // module paths, and sessions persists ImportSession and ImportReport state.
        this.files = new ModuleFiles(context);
        this.sessions = new ImportSessionStore(context);
        this.expandedArchiveLimit = expandedArchiveLimit;
    }

    /**
     * These accessors read persisted state, so a caller can find a session by ID and decide
     * whether to call prepare or commit again.
     */
    public ImportSession loadSession(String sessionId) throws IOException {
        return sessions.loadSession(sessionId);
    }

    public ImportReport loadReport(String sessionId) throws IOException {
        return sessions.loadReport(sessionId);
    }

    public List<ImportSession> recentSessions() throws IOException {
        return sessions.recentSessions();
    }

    public List<ImportSession> recentSessions(int maxSessions)
            throws IOException {
        return sessions.recentSessions(maxSessions);
    }

    /** Copies and validates the source into staging storage. */
    public ImportSession prepare(
            Uri source,
            String sessionId,
            ImportProgress progress,
            CancellationSignal cancellationSignal
    ) throws IOException {
        // An already prepared session is returned unchanged without reading the source again, even
        // if a different Uri is passed.
        ImportSession session = sessions.loadSession(sessionId);
        if (session != null
                && session.getPhase() == ImportSession.Phase.PREPARED) {
            return session;
        }
        // Once a commit has started, files and catalog rows may already exist for the session's
        // items; preparing again would clear those items, so the caller must retry commit.
        if (session != null && session.isCommitStarted()) {
            throw new IOException(
                    "A commit has already started; retry commit instead of preparing this session again"
            );
        }
        if (session == null) {
            session = new ImportSession(sessionId, source.toString());
        }
        // The session is reset and saved as PREPARING, with no items, before any copying, so an
        // interrupted run never leaves stale items beside new staged files.
        session.setSourceUri(source.toString());
        session.setPhase(ImportSession.Phase.PREPARING);
        session.setFailure(null);
        session.setWarning(null);
        session.setCommitStarted(false);
        session.clearItems();
        sessions.save(session);

        File stagingDirectory = files.stagingDirectory(sessionId);
        // Leftovers from an earlier attempt are removed; the staging directory itself is kept.
        clearDirectory(stagingDirectory);

        // This lookup runs outside the try block, so a failure here propagates without the session
        // being marked FAILED.
        String displayName = displayName(source);
        try {
            throwIfCancelled(cancellationSignal);
            // The branch is chosen only by the display-name suffix, ignoring case: "Modules.ZIP"
            // takes the archive path, while any other name, such as "ABC.SQLite3", is treated as
            // one database file.
            if (displayName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                prepareArchive(
                        source,
                        displayName,
                        session,
                        stagingDirectory,
                        progress,
                        cancellationSignal
                );
            } else {
                prepareSingle(
                        source,
                        displayName,
                        session,
                        stagingDirectory,
                        progress,
                        cancellationSignal
                );
            }
            session.setPhase(ImportSession.Phase.PREPARED);
            sessions.save(session);
            return session;
        } catch (IOException | RuntimeException exception) {
            // Cancellation is judged after the failure by re-reading the signal and the thread's
            // interrupt flag, so any failure that coincides with a cancel is recorded as
            // CANCELLED.
            session.setPhase(
                    isCancelled(cancellationSignal)
                            ? ImportSession.Phase.CANCELLED
                            : ImportSession.Phase.FAILED
            );
            session.setFailure(safeMessage(exception));
            sessions.save(session);
            // RuntimeExceptions are wrapped so callers only ever see IOException; the original
            // stays attached as the cause.
            throw exception instanceof IOException
                    ? (IOException) exception
                    : new IOException(
                    AppText.get(R.string.ui_module_import_preparation_failed_278b05b),
                    exception
            );
        }
    }

    /** Commits a prepared session with the user's explicit duplicate policy. */
    public ImportReport commit(
            ImportSession session,
            CollisionPolicy collisionPolicy,
            ImportProgress progress,
            CancellationSignal cancellationSignal
    ) throws IOException {
        // The stored session is authoritative; only the ID of the object passed in is used.
        ImportSession current = sessions.loadSession(session.getSessionId());
        if (current == null) {
            throw new IOException("Import session is missing");
        }
        // A COMPLETED session with a saved report returns that report, so repeating commit is
        // idempotent; without a report, the phase check below rejects the call.
        if (current.getPhase() == ImportSession.Phase.COMPLETED) {
            ImportReport report = sessions.loadReport(session.getSessionId());
            if (report != null) {
                return report;
            }
        }
        // FAILED or CANCELLED sessions may commit again only if a commit had already begun; a
        // failed preparation (commitStarted false) cannot be committed.
        boolean retrying = current.isCommitStarted()
                && (current.getPhase() == ImportSession.Phase.FAILED
                || current.getPhase() == ImportSession.Phase.CANCELLED);
        // PARTIAL is accepted so failed entries can be retried. Items published in an earlier run
        // then match findDuplicate, because the catalog holds the same ID, type and hash, and they
        // are reported as DUPLICATE instead of being republished.
        if (current.getPhase() != ImportSession.Phase.PREPARED
                && current.getPhase() != ImportSession.Phase.COMMITTING
                && current.getPhase() != ImportSession.Phase.PARTIAL
                && !retrying) {
            throw new IOException("Import session is not prepared");
        }
        // commitStarted is persisted before anything is published; from then on, prepare refuses
        // to reset this session.
        current.setPhase(ImportSession.Phase.COMMITTING);
        current.setCommitStarted(true);
        sessions.save(current);

        List<ImportReport.EntryResult> results = new ArrayList<>();
        boolean partial = false;
        int done = 0;
        int total = current.getItems().size();

        // The loop works by index because setItem replaces the item at the same position with an
        // updated copy.
        for (int index = 0; index < current.getItems().size(); index++) {
            ImportSession.Item item = current.getItems().get(index);
            throwIfCancelled(cancellationSignal);
            // Items rejected during preparation never reach publishing; they are reported with
            // their quarantine file name and make the run partial.
            if (!item.isSupported()) {
                results.add(new ImportReport.EntryResult(
                        item.getDisplayName(),
                        item.getModuleId(),
                        "QUARANTINED",
                        false,
                        item.getReason(),
                        item.getOriginalPath(),
                        item.getQuarantineFileName()
                ));
                partial = true;
                done++;
                progress.onProgress(
                        "commit",
                        done,
                        total,
                        item.getDisplayName()
                );
                continue;
            }

            try {
                // A duplicate must match on module ID, type and hash, and its installed file must
                // still hash to the same value; otherwise the item goes on to be published.
                ModuleDescriptor duplicate = findDuplicate(item);
                if (duplicate != null) {
                    // Under REPLACE_AFTER_VERIFY, the installed identical module is registered
                    // again and its active homonyms are deactivated, so it becomes the active
                    // module for that abbreviation.
                    if (collisionPolicy
                            == CollisionPolicy.REPLACE_AFTER_VERIFY) {
                        replaceHomonyms(duplicate);
                    }
                    // A duplicate counts as a success and does not make the run partial.
                    results.add(new ImportReport.EntryResult(
                            item.getDisplayName(),
                            duplicate.getId(),
                            "DUPLICATE",
                            true,
                            AppText.get(R.string.ui_un_contenu_identique_est_deja_installe_ab35007
                                    ) +
                                    ModuleName.displayName(
                                            duplicate.getOriginalFilename()
                                    ) +
                                    " (" +
                                    ModuleName.displayName(item.getDisplayName()) +
                                    ").",
                            item.getOriginalPath(),
                            null
                    ));
                    current.setItem(
                            index,
                            item.withPublished(true, item.getReason())
                    );
                    done++;
                    progress.onProgress(
                            "commit",
                            done,
                            total,
                            item.getDisplayName()
                    );
                    sessions.save(current);
                    continue;
                }

                // stagedFile rejects a missing or malformed stage name before any path is built
                // from it.
                File stagedFile = stagedFile(
                        current.getSessionId(),
                        item.getStageName()
                );
                // The staged file is hashed and inspected again so that any change between
                // preparation and commit fails this item instead of being published.
                verifyStaged(item, stagedFile, cancellationSignal);
                File destination = files.file(item.getModuleId());
                // The staged file is copied rather than moved, so it stays available if this item
                // has to be retried.
                publishFile(stagedFile, destination, item, cancellationSignal);

                // The prepared SHA-256 is stored as the descriptor's source hash, which
                // findDuplicate compares on later imports.
                ModuleDescriptor descriptor = new ModuleDescriptor(
                        item.getModuleId(),
                        ModuleName.parse(item.getDisplayName()).getAbbreviation(),
                        item.getType(),
                        item.getDisplayName(),
                        item.getSha256(),
                        item.getMetadata(),
                        true
                );
                // Homonyms are collected only under REPLACE_AFTER_VERIFY and only after the file
                // is published; other policies leave existing modules active.
                List<String> replacedIds = collisionPolicy
                        == CollisionPolicy.REPLACE_AFTER_VERIFY
                        ? activeCollisions(descriptor)
                        : Collections.emptyList();
                // The SQLite catalog performs registration and deactivation together in
                // replaceVerified. Other catalogs register first, then deactivate; on failure they
                // set every listed homonym active again, attach any restore errors as suppressed
                // exceptions, and rethrow.
                if (catalog instanceof SqliteModuleCatalog) {
                    ((SqliteModuleCatalog) catalog).replaceVerified(
                            replacedIds,
                            descriptor
                    );
                } else {
                    try {
                        catalog.register(descriptor);
                        for (String replacedId : replacedIds) {
                            catalog.setActive(replacedId, false);
                        }
                    } catch (IOException recordFailure) {
                        for (String replacedId : replacedIds) {
                            try {
                                catalog.setActive(replacedId, true);
                            } catch (IOException restoreFailure) {
                                recordFailure.addSuppressed(restoreFailure);
                            }
                        }
                        throw recordFailure;
                    }
                }

                // The item is marked published only after the catalog update has succeeded.
                current.setItem(
                        index,
                        item.withPublished(true, item.getReason())
                );
                results.add(new ImportReport.EntryResult(
                        item.getDisplayName(),
                        item.getModuleId(),
                        "IMPORTED",
                        true,
                        null,
                        item.getOriginalPath(),
                        null
                ));
            } catch (IOException | RuntimeException exception) {
                // A failing item is recorded and the loop goes on. If its file was already
                // published, a retry finds the identical bytes at the destination and publishFile
                // returns without copying.
                results.add(new ImportReport.EntryResult(
                        item.getDisplayName(),
                        item.getModuleId(),
                        "FAILED",
                        false,
                        safeMessage(exception),
                        item.getOriginalPath(),
                        item.getQuarantineFileName()
                ));
                partial = true;
            }
            // Saving after each item keeps a durable record of which items are published if the
            // process stops mid-commit.
            done++;
            progress.onProgress("commit", done, total, item.getDisplayName());
            sessions.save(current);
        }

        // A preparation warning, such as the unverifiable sidecar notice for content URIs, is
        // appended to the final message.
        String message = partial
                ? "Some entries were preserved for review or retry"
                : "Import completed";
        if (current.getWarning() != null) {
            message += ". " + current.getWarning();
        }
        ImportReport report = new ImportReport(
                current.getSessionId(),
                partial
                        ? ImportReport.Status.PARTIAL
                        : ImportReport.Status.COMPLETED,
                results,
                message
        );
        // A PARTIAL phase keeps the session eligible for another commit, as the phase check above
        // allows.
        current.setPhase(
                partial
                        ? ImportSession.Phase.PARTIAL
                        : ImportSession.Phase.COMPLETED
        );
        // The report is saved before the session turns COMPLETED, so a completed session normally
        // has a report for the early return above.
        sessions.saveReport(report);
        sessions.save(current);
        return report;
    }

    /** Discards staging files while leaving any verified published files intact. */
    public void discard(ImportSession session) throws IOException {
        // Only the staging directory is removed; the quarantine directory and the published module
        // files are left in place.
        File stagingDirectory = files.stagingDirectory(session.getSessionId());
        clearDirectory(stagingDirectory);
        // A failed delete is tolerated only if the directory has already gone.
        if (!stagingDirectory.delete() && stagingDirectory.exists()) {
            throw new IOException("Unable to discard import staging files");
        }
    }

    private void prepareSingle(
            Uri source,
            String displayName,
            ImportSession session,
            File stagingDirectory,
            ImportProgress progress,
            CancellationSignal cancellationSignal
    ) throws IOException {
        // For a local file, a non-empty sibling "-wal" file means SQLite still holds writes
        // outside the main database, so the import is refused.
        if ("file".equalsIgnoreCase(source.getScheme())) {
            File companion = new File(source.getPath() + "-wal");
            if (companion.isFile() && companion.length() > 0L) {
                String reason = AppText.get(R.string.ui_le_fichier_source_est_incomplet_choisissez_un_export_termi_a98bf29
                        );
                // The rejection is saved as an unsupported item before throwing, so its reason
                // survives; prepare's catch then marks the session FAILED.
                session.add(new ImportSession.Item(
                        null,
                        displayName,
                        null,
                        null,
                        null,
                        0L,
                        false,
                        false,
                        false,
                        reason,
                        Collections.emptyMap(),
                        displayName,
                        null
                ));
                sessions.save(session);
                throw new IOException(reason);
            }
        } else if ("content".equalsIgnoreCase(source.getScheme())) {
            // A content URI gives no access to sibling files, so the import goes ahead and only a
            // warning is recorded.
            session.setWarning(
                    "This single SAF document import cannot verify whether the provider has an adjacent non-empty -wal sidecar. Export a checkpointed database or coherent ZIP when the source may have been open for writing."
            );
        }
        // Staging names are a random UUID plus ".module", which is the only form stagedFile
        // accepts during commit.
        File staged = new File(
                stagingDirectory,
                UUID.randomUUID() + ".module"
        );
        CopyResult copied;
        try (InputStream inputStream = open(source)) {
            copied = copyAndHash(
                    inputStream,
                    staged,
                    MAX_SINGLE_FILE_BYTES,
                    null,
                    progress,
                    displayName,
                    cancellationSignal
            );
        }
        // The inspection runs on the staged copy, never on the user's source.
        addInspected(
                session,
                staged,
                displayName,
                copied.bytes,
                copied.sha256,
                inspector.inspect(staged, displayName),
                displayName
        );
    }

    /**
     * Copies the whole ZIP into staging, reads its central directory, then streams local entries
     * in order, matching each to a central record. Accepted entries are staged and rejected ones
     * are extracted to quarantine. Members are inspected only after all bytes are read and WAL
     * pairs are marked.
     */
    private void prepareArchive(
            Uri source,
            String displayName,
            ImportSession session,
            File stagingDirectory,
            ImportProgress progress,
            CancellationSignal cancellationSignal
    ) throws IOException {
        File archive = new File(
                stagingDirectory,
                UUID.randomUUID() + ".zip"
        );
        // The staged archive itself is bounded by the per-file cap, so a ZIP over 2 GiB fails
        // while it is being copied.
        try (InputStream inputStream = open(source)) {
            copyAndHash(
                    inputStream,
                    archive,
                    MAX_SINGLE_FILE_BYTES,
                    null,
                    progress,
                    displayName,
                    cancellationSignal
            );
        }

        List<ArchiveMember> members = new ArrayList<>();
        List<String> orphanedPaths = new ArrayList<>();
        try {
            // The central directory is parsed first so each streamed entry is checked against its
            // declared sizes and symbolic-link flag rather than against local header data alone.
            Map<String, Deque<CentralInfo>> centralEntries =
                    centralDirectory(archive, cancellationSignal);
            // One policy instance per archive accumulates decompressed bytes across all entries.
            ArchivePolicy archivePolicy =
                    new ArchivePolicy(expandedArchiveLimit);
            int entryCount = 0;
            // Java's ZipInputStream still decodes names flagged as UTF-8 as UTF-8, like
            // centralDirectory does, so a name decodes the same way on both sides and can be
            // looked up.
            try (ZipInputStream zip = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(archive)),
                    Charset.forName("CP437")
            )) {
                ZipEntry zipEntry;
                while ((zipEntry = zip.getNextEntry()) != null) {
                    throwIfCancelled(cancellationSignal);
                    entryCount++;
                    if (entryCount > MAX_ARCHIVE_ENTRIES) {
                        throw new IOException("Archive has too many entries");
                    }
                    String entryName = zipEntry.getName();
                    // Records are consumed in order per name: if "a.SQLite3" appears twice, the
                    // second local entry takes the second central record.
                    CentralInfo info = nextInfo(
                            centralEntries,
                            entryName
                    );
                    // An entry absent from the central directory is not fatal; it is still
                    // extracted, but into quarantine.
                    String policyError =
                            info == null
                                    ? "Entry is missing from the ZIP central directory"
                                    : null;
                    ArchivePolicy.Entry policyEntry = null;
                    if (policyError == null) {
                        try {
                            // Two kinds of rejection: an IllegalArgumentException quarantines only
                            // this entry, while LimitExceededException aborts the whole archive.
                            policyEntry = ArchivePolicy.inspectModuleArchiveEntry(
                                    entryName,
                                    info.size,
                                    info.compressedSize,
                                    info.symbolicLink,
                                    entryCount
                            );
                            archivePolicy.accept(policyEntry);
                        } catch (ArchivePolicy.LimitExceededException exception) {
                            throw new IOException(
                                    exception.getMessage(),
                                    exception
                            );
                        } catch (IllegalArgumentException exception) {
                            policyError = exception.getMessage();
                        }
                    }
                    File stagedEntry = null;
                    if (!zipEntry.isDirectory()) {
                        // Accepted entries go to staging as ".module", rejected ones to quarantine
                        // as ".bin" for review, and directory entries get no file at all.
                        stagedEntry = policyError == null
                                ? new File(
                                stagingDirectory,
                                UUID.randomUUID() + ".module"
                        )
                                : new File(
                                files.quarantineDirectory(
                                        session.getSessionId()
                                ),
                                UUID.randomUUID() + ".bin"
                        );
                    }
                    MessageDigest digest = sha256();
                    // Before the first byte, free space must cover the larger of the declared size
                    // and the 8 MiB reserve.
                    StorageCheck storageGuard =
                            stagedEntry == null
                                    ? null
                                    : new StorageCheck(
                                    stagedEntry,
                                    info == null ? 0L : info.size
                            );
                    OutputStream outputStream =
                            stagedEntry == null
                                    ? null
                                    : new BufferedOutputStream(
                                            new FileOutputStream(stagedEntry)
                                    );
                    long actualBytes = 0L;
                    try {
                        byte[] buffer = new byte[32 * 1024];
                        while (true) {
                            throwIfCancelled(cancellationSignal);
                            // Every entry, rejected or not, is decompressed in full so that its
                            // real size and hash are known and its bytes count against the archive
                            // budget.
                            int read = zip.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // The real size is capped at 2 GiB per entry, whatever size the
                            // central directory declares.
                            actualBytes = addBounded(
                                    actualBytes,
                                    read,
                                    MAX_SINGLE_FILE_BYTES
                            );
                            try {
                                // Exceeding the budget shared by all entries aborts the whole
                                // archive.
                                archivePolicy.recordBytes(read);
                            } catch (
                                    ArchivePolicy.LimitExceededException exception
                            ) {
                                throw new IOException(
                                        exception.getMessage(),
                                        exception
                                );
                            }
                            digest.update(buffer, 0, read);
                            if (outputStream != null) {
                                storageGuard.wrote(read);
                                outputStream.write(buffer, 0, read);
                            }
                            progress.onProgress(
                                    "archive_entry",
                                    archivePolicy.actualBytes(),
                                    expandedArchiveLimit,
                                    entryName
                            );
                            throwIfCancelled(cancellationSignal);
                        }
                    } catch (IOException | RuntimeException exception) {
                        // The partly written file is removed before rethrowing; the outer catch
                        // then quarantines the archive.
                        if (stagedEntry != null) {
                            stagedEntry.delete();
                        }
                        throw exception;
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    // Empty directory entries carry nothing to import.
                    if (zipEntry.isDirectory() && actualBytes == 0L) {
                        continue;
                    }
                    // A size mismatch only quarantines this entry; any earlier policy error is
                    // kept.
                    if (info != null
                            && info.size != actualBytes
                            && policyError == null) {
                        policyError =
                                "Archive entry size did not match its central directory";
                    }
                    // The ratio uses real decompressed bytes against the declared compressed size;
                    // a declared compressed size of zero with real data always fails, and this
                    // aborts the whole archive.
                    if (info != null
                            && actualBytes > 0L
                            && (info.compressedSize == 0L
                            || ArchivePolicy.exceedsRatio(
                            actualBytes,
                            info.compressedSize,
                            ArchivePolicy.isModuleDatabaseOrDirectory(entryName)
                    ))) {
                        throw new IOException(
                                "Archive entry exceeds the compression ratio limit"
                        );
                    }
                    // Directories never get a staged file, so their data is hashed and discarded
                    // and the entry is recorded as an error.
                    if (zipEntry.isDirectory() && policyError == null) {
                        policyError = "Archive directory contains file data";
                    }
                    String entrySha256 = hex(digest.digest());
                    // Accepted entries take ArchivePolicy's display name; rejected ones fall back
                    // to the last path segment.
                    members.add(new ArchiveMember(
                            entryName,
                            policyEntry == null
                                    ? basename(entryName)
                                    : policyEntry.displayName(),
                            stagedEntry,
                            actualBytes,
                            entrySha256,
                            policyError
                    ));
                }
            }

            // Central directory records never matched by a local entry.
            for (Map.Entry<String, Deque<CentralInfo>> remaining :
                    centralEntries.entrySet()) {
                // Each central record left unmatched becomes one orphan, so a name listed twice
                // but stored once yields one orphan path.
                for (int i = 0; i < remaining.getValue().size(); i++) {
                    orphanedPaths.add(remaining.getKey());
                }
            }
        } catch (IOException | RuntimeException exception) {
            // The length is read before the move. The archive goes to quarantine and a single
            // unsupported item with the failure message stands for the whole archive.
            long archiveBytes = archive.length();
            String quarantine = moveToQuarantine(
                    archive,
                    session.getSessionId(),
                    cancellationSignal
            );
            session.add(new ImportSession.Item(
                    null,
                    displayName,
                    null,
                    null,
                    null,
                    archiveBytes,
                    false,
                    false,
                    false,
                    safeMessage(exception),
                    Collections.emptyMap(),
                    displayName,
                    quarantine
            ));
            throw exception instanceof IOException
                    ? (IOException) exception
                    : new IOException(
                    "Unable to read ZIP archive",
                    exception
            );
        }

        // The archive is kept in quarantine only when orphans exist, since their bytes were never
        // extracted; otherwise every entry is already staged and the ZIP is deleted.
        String archiveQuarantine = null;
        if (!orphanedPaths.isEmpty()) {
            archiveQuarantine = moveToQuarantine(
                    archive,
                    session.getSessionId(),
                    cancellationSignal
            );
        } else if (
                archive.exists() && !archive.delete()) {
            throw new IOException(
                    "Unable to remove the staged ZIP archive"
            );
        }

        // This must run before inspection so that databases paired with a non-empty WAL are
        // quarantined instead of being inspected and staged.
        markWalCohorts(members);

        for (ArchiveMember member : members) {
            // The archive's name replaces bare member names, so members called ".SQLite3" in
            // different archives get distinct public names.
            String publicArchiveName =
                    resolveArchiveMemberName(
                            displayName,
                            member.displayName
                    );
            ModuleSchemaInspector.Inspection inspection = null;
            // Only members without an error are inspected; an unsupported result becomes the
            // member's error.
            if (member.error == null) {
                inspection = inspector.inspect(
                        member.stagedFile,
                        publicArchiveName
                );
                if (!inspection.isSupported()) {
                    member.error = inspection.getReason();
                }
            }
            if (member.error != null) {
                // Members rejected during extraction already sit in quarantine under their own
                // name. Directories point to the archive's quarantine copy, which is null without
                // orphans. Members still in staging (WAL pairs or failed inspections) are moved
                // now.
                String quarantine = member.stagedFile == null
                        ? archiveQuarantine
                        : member.stagedFile.getName();
                if (member.stagedFile != null
                        && member.stagedFile.getParentFile().equals(
                        stagingDirectory
                )) {
                    quarantine = moveToQuarantine(
                            member.stagedFile,
                            session.getSessionId(),
                            cancellationSignal
                    );
                }
                session.add(new ImportSession.Item(
                        null,
                        publicArchiveName,
                        null,
                        member.sha256,
                        inspection == null ? null : inspection.getType(),
                        member.bytes,
                        false,
                        false,
                        false,
                        member.error,
                        inspection == null ? Collections.emptyMap() : inspection.getMetadata(),
                        member.sourcePath,
                        quarantine
                ));
            } else {
                addInspected(
                        session,
                        member.stagedFile,
                        publicArchiveName,
                        member.bytes,
                        member.sha256,
                        inspection,
                        member.sourcePath
                );
            }
            // Saving after each member keeps the recorded items in step with the files that have
            // been moved.
            sessions.save(session);
        }

        for (String orphanedPath : orphanedPaths) {
            // Orphans carry no bytes or hash of their own; they refer to the quarantined archive
            // that still contains them.
            session.add(new ImportSession.Item(
                    null,
                    orphanedPath,
                    null,
                    null,
                    null,
                    0L,
                    false,
                    false,
                    false,
                    "Central directory entry has no matching local record",
                    Collections.emptyMap(),
                    orphanedPath,
                    archiveQuarantine
            ));
        }
        if (!orphanedPaths.isEmpty()) {
            sessions.save(session);
        }
    }

    private void addInspected(
            ImportSession session,
            File staged,
            String displayName,
            long bytes,
            String sha256
    ) throws IOException {
        addInspected(
                session,
                staged,
                displayName,
                bytes,
                sha256,
                inspector.inspect(staged, displayName),
                null
        );
    }

    private void addInspected(
            ImportSession session,
            File staged,
            String displayName,
            long bytes,
            String sha256,
            ModuleSchemaInspector.Inspection inspection
    ) throws IOException {
        addInspected(
                session,
                staged,
                displayName,
                bytes,
                sha256,
                inspection,
                null
        );
    }

    /**
     * Turns one inspected file into a session item in one of four ways: unsupported (quarantined
     * with its reason), unparseable name (quarantined, then the whole preparation fails), already
     * installed (staged copy deleted), or new (staged name kept for commit).
     */
    private void addInspected(
            ImportSession session,
            File staged,
            String displayName,
            long bytes,
            String sha256,
            ModuleSchemaInspector.Inspection inspection,
            String originalPath
    ) throws IOException {
        if (!inspection.isSupported()) {
            String quarantine = moveToQuarantine(
                    staged,
                    session.getSessionId(),
                    null
            );
            session.add(new ImportSession.Item(
                    null,
                    displayName,
                    null,
                    sha256,
                    inspection.getType(),
                    bytes,
                    false,
                    false,
                    false,
                    inspection.getReason(),
                    inspection.getMetadata(),
                    originalPath,
                    quarantine
            ));
            sessions.save(session);
            return;
        }

        ModuleType type = inspection.getType();
        String moduleId;
        try {
            moduleId = ModuleId.of(
                    ModuleName.parse(displayName).getAbbreviation(),
                    type,
                    sha256
            );
        } catch (RuntimeException exception) {
            // The thrown IOException escapes prepareArchive's member loop as well, so the
            // remaining members are not recorded and prepare marks the session FAILED.
            moveToQuarantine(staged, session.getSessionId(), null);
            throw new IOException("Invalid MyBible module name", exception);
        }
        ModuleDescriptor duplicate =
                findDuplicate(moduleId, type, sha256);
        // Nothing will be published, so the staged copy is deleted and the item takes the
        // installed module's ID. At commit, findDuplicate matches that ID again; if the installed
        // copy has vanished, the null stage name makes stagedFile fail that item.
        if (duplicate != null) {
            staged.delete();
            session.add(new ImportSession.Item(
                    null,
                    displayName,
                    duplicate.getId(),
                    sha256,
                    type,
                    bytes,
                    true,
                    inspection.isDependencyOnly(),
                    true,
                    AppText.get(R.string.ui_un_contenu_identique_est_deja_installe_ab35007
                            ) +
                            ModuleName.displayName(
                                    duplicate.getOriginalFilename()
                            ) +
                            " (" +
                            ModuleName.displayName(displayName) +
                            ").",
                    duplicate.getMetadata(),
                    originalPath,
                    null
            ));
        } else {
            // The metadata is copied into an ordered mutable map so the dependency-only marker can
            // be added without changing the inspection's map.
            Map<String, String> importMetadata =
                    new LinkedHashMap<>(inspection.getMetadata());
            if (inspection.isDependencyOnly()) {
                importMetadata.put(
                        "bible.content_state",
                        "dependency_only"
                );
            }
            session.add(new ImportSession.Item(
                    staged.getName(),
                    displayName,
                    moduleId,
                    sha256,
                    type,
                    bytes,
                    true,
                    inspection.isDependencyOnly(),
                    false,
                    null,
                    importMetadata,
                    originalPath,
                    null
            ));
        }
        sessions.save(session);
    }

    /**
     * Requires the file to exist, to keep the exact size and hash recorded at preparation, and to
     * still inspect as a supported module of the same type; any mismatch throws.
     */
    private void verifyStaged(
            ImportSession.Item item,
            File staged,
            CancellationSignal cancellationSignal
    ) throws IOException {
        if (!staged.isFile()) {
            throw new IOException(
                    "Staged module is missing; resume preparation from its source"
            );
        }
        CopyResult current =
                hashFile(
                        staged,
                        MAX_SINGLE_FILE_BYTES,
                        cancellationSignal
                );
        if (!item.getSha256().equals(current.sha256)
                || item.getBytes() != current.bytes) {
            throw new IOException("Staged module changed after verification");
        }
        ModuleSchemaInspector.Inspection inspection = inspector.inspect(
                staged,
                item.getDisplayName()
        );
        if (!inspection.isSupported()
                || inspection.getType() != item.getType()) {
            throw new IOException(
                    "Staged module failed the final schema verification"
            );
        }
    }

    /**
     * An existing destination with the same hash makes this a no-op, and one with a different hash
     * throws. Otherwise the staged file is copied to a hidden temporary file in the destination
     * directory, verified, and renamed into place, so the final path never holds a partial file.
     */
    private void publishFile(
            File staged,
            File destination,
            ImportSession.Item item,
            CancellationSignal cancellationSignal
    ) throws IOException {
        if (destination.exists()) {
            CopyResult existing = hashFile(
                    destination,
                    MAX_SINGLE_FILE_BYTES,
                    cancellationSignal
            );
            if (!existing.sha256.equals(item.getSha256())) {
                throw new IOException(
                        "Module ID already exists with different bytes"
                );
            }
            return;
        }
        File temporary = new File(
                destination.getParentFile(),
                "." + destination.getName() + "." + UUID.randomUUID() + ".tmp"
        );
        try {
            copyAndHash(
                    new FileInputStream(staged),
                    temporary,
                    MAX_SINGLE_FILE_BYTES,
                    null,
                    ImportProgress.NONE,
                    item.getDisplayName(),
                    cancellationSignal
            );
            verifyStaged(
                    item,
                    temporary,
                    cancellationSignal
            );
            throwIfCancelled(cancellationSignal);
            // The rename is the last step that cancellation can stop; the finally block then only
            // deletes a temporary file that was left behind.
            if (!temporary.renameTo(destination)) {
                throw new IOException(
                        "Unable to atomically publish the verified module file"
                );
            }
        } finally {
            temporary.delete();
        }
    }

    /**
     * Used for duplicates: it gives the installed descriptor the same activation handling as a
     * newly published module under REPLACE_AFTER_VERIFY.
     */
    private void replaceHomonyms(ModuleDescriptor replacement)
            throws IOException {
        List<String> homonymIds = activeCollisions(replacement);
        if (catalog instanceof SqliteModuleCatalog) {
            ((SqliteModuleCatalog) catalog).replaceVerified(
                    homonymIds,
                    replacement
            );
            return;
        }
        try {
            catalog.register(replacement);
            for (String id : homonymIds) {
                catalog.setActive(id, false);
            }
        } catch (IOException exception) {
            for (String id : homonymIds) {
                try {
                    catalog.setActive(id, true);
                } catch (IOException restoreFailure) {
                    exception.addSuppressed(restoreFailure);
                }
            }
            throw exception;
        }
    }

    /**
     * Example: an active bible "ABC" with ID A is installed and a new "ABC" bible with a different
     * hash gets ID B; this returns [A]. Inactive entries, other types and the same ID are left
     * out.
     */
    private List<String> activeCollisions(ModuleDescriptor replacement)
            throws IOException {
        List<String> ids = new ArrayList<>();
        for (ModuleDescriptor descriptor : catalog.list()) {
            if (descriptor.isActive()
                    && descriptor.getType() == replacement.getType()
                    && descriptor.getAbbreviation().equals(
                    replacement.getAbbreviation()
            )
                    && !descriptor.getId().equals(replacement.getId())) {
                ids.add(descriptor.getId());
            }
        }
        return ids;
    }

    private ModuleDescriptor findDuplicate(ImportSession.Item item)
            throws IOException {
        // Items without a hash or type, such as orphans or rejected archive members, are never
        // treated as duplicates.
        if (item.getSha256() == null || item.getType() == null) {
            return null;
        }
        return findDuplicate(
                item.getModuleId(),
                item.getType(),
                item.getSha256()
        );
    }

    private ModuleDescriptor findDuplicate(
            String moduleId,
            ModuleType type,
            String sha256
    ) throws IOException {
        if (moduleId == null) {
            return null;
        }
        // A catalog row counts only if its file on disk still hashes to the same value (hex
        // compared ignoring case); a row whose file is missing or altered is skipped.
        for (ModuleDescriptor descriptor : catalog.list()) {
            if (descriptor.getId().equals(moduleId)
                    && descriptor.getType() == type
                    && descriptor.getSourceSha256().equalsIgnoreCase(sha256)) {
            File file = files.file(descriptor.getId());
            if (!file.isFile() || !hashFile(
                    file,
                    MAX_SINGLE_FILE_BYTES,
                    null
            ).sha256.equalsIgnoreCase(sha256)) {
                continue;
            }
            return descriptor;
            }
        }
        return null;
    }

    private File stagedFile(String sessionId, String stageName)
            throws IOException {
        // Null names (duplicate or rejected items) and anything other than hex digits and hyphens
        // before ".module" are refused, so no path separators or ".." can appear.
        if (stageName == null
                || !stageName.matches("[0-9a-fA-F-]+\\.module")) {
            throw new IOException("Import staging filename is invalid");
        }
        File directory = files.stagingDirectory(sessionId);
        File file = new File(directory, stageName);
        // The canonical path must lie strictly inside the staging directory; the separator suffix
        // stops a sibling directory with the same prefix from passing.
        if (!file.getCanonicalPath().startsWith(
                directory.getCanonicalPath() + File.separator
        )) {
            throw new IOException("Unsafe staging path");
        }
        return file;
    }

    /**
     * Tries a rename first and falls back to copy and delete; it returns only the random ".bin"
     * file name, which the items record. The fallback copy is bounded by the 2 GiB cap.
     */
    private String moveToQuarantine(
            File file,
            String sessionId,
            CancellationSignal cancellationSignal
    ) throws IOException {
        File quarantineDirectory = files.quarantineDirectory(sessionId);
        File destination = new File(
                quarantineDirectory,
                UUID.randomUUID() + ".bin"
        );
        if (!file.renameTo(destination)) {
            try (InputStream inputStream = new FileInputStream(file)) {
                copyAndHash(
                        inputStream,
                        destination,
                        MAX_SINGLE_FILE_BYTES,
                        null,
                        ImportProgress.NONE,
                        destination.getName(),
                        cancellationSignal
                );
            }
            if (!file.delete()) {
                throw new IOException(
                        "Unable to remove staged quarantined entry"
                );
            }
        }
        return destination.getName();
    }

    /** Copies and hashes the stream into the destination; always closes the stream. */
    private CopyResult copyAndHash(
            InputStream inputStream,
            File destination,
            long maxBytes,
            ArchivePolicy archivePolicy,
            ImportProgress progress,
            String displayName,
            CancellationSignal cancellationSignal
    ) throws IOException {
        // The input is declared as a resource, so it is closed even when opening the destination
        // fails. Any failure deletes the partly written destination before rethrowing.
        MessageDigest digest = sha256();
        long total = 0L;
        try (InputStream input = inputStream;
             OutputStream outputStream = new BufferedOutputStream(
                     new FileOutputStream(destination)
             )) {
            // Before the first write, the reserve must be free in the destination directory.
            StorageCheck storageGuard =
                    new StorageCheck(destination, 0L);
            byte[] buffer = new byte[32 * 1024];
            int read;
            // Cancellation is checked once per 32 KiB buffer, after each read and before the bytes
            // are counted or written.
            while ((read = input.read(buffer)) != -1) {
                throwIfCancelled(cancellationSignal);
                total = addBounded(total, read, maxBytes);
                if (archivePolicy != null) {
                    try {
                        archivePolicy.recordBytes(read);
                    } catch (
                            ArchivePolicy.LimitExceededException exception
                    ) {
                        throw new IOException(
                                exception.getMessage(),
                                exception
                        );
                    }
                }
                storageGuard.wrote(read);
                digest.update(buffer, 0, read);
                outputStream.write(buffer, 0, read);
                // A total of -1 tells the listener that the overall size is unknown.
                progress.onProgress(
                        "prepare",
                        total,
                        -1L,
                        displayName
                );
            }
        } catch (IOException | RuntimeException exception) {
            destination.delete();
            throw exception;
        }
        return new CopyResult(total, hex(digest.digest()));
    }

    /**
     * Re-reads a file and returns its size and hash without writing anything; the per-file cap
     * also bounds the time spent hashing.
     */
    private CopyResult hashFile(
            File file,
            long maxBytes,
            CancellationSignal cancellationSignal
    ) throws IOException {
        MessageDigest digest = sha256();
        long total = 0L;
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                throwIfCancelled(cancellationSignal);
                total = addBounded(total, read, maxBytes);
                digest.update(buffer, 0, read);
            }
        }
        return new CopyResult(total, hex(digest.digest()));
    }

    /**
     * File URIs are opened directly, and everything else goes through the content resolver; a null
     * stream means the provider can no longer supply the document.
     */
    private InputStream open(Uri source) throws IOException {
        if ("file".equalsIgnoreCase(source.getScheme())) {
            return new FileInputStream(new File(source.getPath()));
        }
        InputStream inputStream = context.getContentResolver()
                .openInputStream(source);
        if (inputStream == null) {
            throw new IOException("Selected SAF document is no longer available");
        }
        return inputStream;
    }

    /**
     * For content URIs, the provider's display name is preferred. Query errors and missing values
     * fall back to the URI's last path segment, and only an empty fallback fails.
     */
    private String displayName(Uri source) throws IOException {
        if ("file".equalsIgnoreCase(source.getScheme())) {
            return new File(source.getPath()).getName();
        }
        try (Cursor cursor = context.getContentResolver().query(
                source,
                new String[]{ OpenableColumns.DISPLAY_NAME },
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME
                );
                if (column >= 0 && !cursor.isNull(column)) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the last path segment below.
        }
        String fallback = source.getLastPathSegment();
        if (fallback == null || fallback.isEmpty()) {
            throw new IOException("Selected SAF document has no filename");
        }
        return fallback;
    }

    /**
     * Reads the central directory itself instead of trusting local headers. The result maps each
     * decoded name to its records in directory order, which nextInfo consumes.
     */
    private static Map<String, Deque<CentralInfo>> centralDirectory(
            File archive,
            CancellationSignal cancellationSignal
    ) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
            // The end record is 22 bytes and may be followed by a comment of at most 65,535 bytes,
            // so the last 65,557 bytes always contain it; shorter files are read whole.
            int searchLength = (int) Math.min(file.length(), 65_557L);
            byte[] tail = new byte[searchLength];
            file.seek(file.length() - searchLength);
            file.readFully(tail);
            int eocdOffset = -1;
            // Scanning backwards from the last position that leaves 22 readable bytes picks the
            // signature nearest the end of the file.
            for (int index = tail.length - 22; index >= 0; index--) {
                if (readU32(tail, index) == 0x06054B50L) {
                    eocdOffset = index;
                    break;
                }
            }
            if (eocdOffset < 0) {
                throw new IOException("ZIP end record is missing");
            }
            // Both values are little-endian fields of the end record: a 16-bit total entry count
            // at offset 10 and a 32-bit central directory offset at offset 16.
            int entryCount = readU16(tail, eocdOffset + 10);
            long centralOffset = readU32(tail, eocdOffset + 16);
            // All-ones values in these fields mean the real values are stored in ZIP64 records,
            // which this parser does not read.
            if (entryCount == 0xFFFF
                    || centralOffset == 0xFFFF_FFFFL) {
                throw new IOException(
                        "ZIP64 archives are not supported by this import"
                );
            }
            if (entryCount > MAX_ARCHIVE_ENTRIES) {
                throw new IOException("Archive has too many entries");
            }
            // The offset is taken from the start of the file, so an archive with data in front of
            // it fails the header signature check below.
            file.seek(centralOffset);
            Map<String, Deque<CentralInfo>> result = new HashMap<>();
            for (int i = 0; i < entryCount; i++) {
                throwIfCancelled(cancellationSignal);
                // Each central header has a fixed 46-byte part, read here, followed by
                // variable-length name, extra and comment fields.
                byte[] header = new byte[46];
                file.readFully(header);
                if (readU32(header, 0) != 0x02014B50L) {
                    throw new IOException("Invalid ZIP central directory");
                }
                int flags = readU16(header, 8);
                int nameLength = readU16(header, 28);
                int extraLength = readU16(header, 30);
                int commentLength = readU16(header, 32);
                long compressedSize = readU32(header, 20);
                long uncompressedSize = readU32(header, 24);
                long externalAttributes = readU32(header, 38);
                byte[] nameBytes = new byte[nameLength];
                file.readFully(nameBytes);
                // The extra field and comment are skipped so the pointer lands on the next header.
                file.seek(
                        file.getFilePointer() + extraLength + commentLength
                );
                // Names are decoded as UTF-8 only when the entry's flag bit 0x0800 is set, and as
                // CP437 otherwise.
                Charset charset = (flags & 0x0800) == 0
                        ? Charset.forName("CP437")
                        : StandardCharsets.UTF_8;
                String entryName = new String(nameBytes, charset);
                // The upper 16 bits of the external attributes hold the Unix mode, and its
                // file-type bits are compared with the symbolic-link type.
                boolean symbolicLink =
                        (externalAttributes >>> 16 & 0xF000) == 0xA000;
                // A list per name keeps duplicate names, in directory order, instead of letting a
                // later record overwrite an earlier one.
                result.computeIfAbsent(
                        entryName,
                        ignored -> new ArrayDeque<>()
                ).add(
                        new CentralInfo(
                                uncompressedSize,
                                compressedSize,
                                symbolicLink
                        )
                );
            }
            return result;
        }
    }

    private static CentralInfo nextInfo(
            Map<String, Deque<CentralInfo>> centralEntries,
            String entryName
    ) {
        Deque<CentralInfo> values = centralEntries.get(entryName);
        // A missing name or one whose records are used up returns null, which the caller treats as
        // an entry missing from the directory.
        return values == null || values.isEmpty()
                ? null
                : values.removeFirst();
    }

    private static long addBounded(
            long current,
            long increment,
            long limit
    ) throws IOException {
        // The comparison is written as current > limit - increment so the sum itself never
        // overflows. Example: with a 2 GiB limit, current at the limit minus 10 and an increment
        // of 32,768, it throws; a negative increment always throws.
        if (increment < 0L || current > limit - increment) {
            throw new IOException("Import exceeds the size limit");
        }
        return current + increment;
    }

    private static String basename(String path) {
        // "dir/sub/x.SQLite3" gives "x.SQLite3", a name without "/" is returned whole, and null
        // gives an empty string.
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return path == null ? "" : path.substring(slash + 1);
    }

    /**
     * Names bare members after their archive, with the result always spelled ".SQLite3". Example:
     * "ABC.zip" with ".SQLite3" gives "ABC.SQLite3"; "ABC.commentaries.zip" with
     * ".commentaries.SQLite3" gives "ABC.commentaries.SQLite3", since the archive's own suffix is
     * removed first.
     */
    private static String resolveArchiveMemberName(
            String zipName,
            String memberDisplayName
    ) {
        String zipBase = basename(zipName);
        if (zipBase.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            zipBase = zipBase.substring(
                    0,
                    zipBase.length() - ".zip".length()
            );
        }
        if (".SQLite3".equalsIgnoreCase(memberDisplayName)) {
            return zipBase + ".SQLite3";
        }
        String lower =
                memberDisplayName.toLowerCase(Locale.ROOT);
        String suffix = null;
        for (String candidate : new String[]{
                ".commentaries",
                ".dictionary",
                ".crossreferences",
                ".subheadings",
                ".plan",
                ".devotions"
        }) {
            // Only an exact bare suffix name matches: "x.commentaries.SQLite3" is not equal to
            // ".commentaries.sqlite3", so it keeps its own name.
            if (lower.equals(candidate + ".sqlite3")) {
                suffix = candidate;
                break;
            }
        }
        if (suffix != null) {
            for (String candidate : new String[]{
                    ".commentaries",
                    ".dictionary",
                    ".crossreferences",
                    ".subheadings",
                    ".plan",
                    ".devotions"
            }) {
                if (zipBase.toLowerCase(Locale.ROOT).endsWith(candidate)) {
                    zipBase = zipBase.substring(
                            0,
                            zipBase.length() - candidate.length()
                    );
                    break;
                }
            }
            // An archive base name that is empty after stripping (".commentaries.zip") leaves the
            // member's own name in place.
            return zipBase.isEmpty()
                    ? memberDisplayName
                    : zipBase + suffix + ".SQLite3";
        }
        return memberDisplayName;
    }

    /**
     * Example: members "m/ABC.SQLite3" and a non-empty "m/ABC.SQLite3-wal" both get errors and are
     * quarantined, because the database alone would be incomplete. Empty WAL files and WALs
     * without a matching ".sqlite3" main file are left unchanged.
     */
    private static void markWalCohorts(List<ArchiveMember> members) {
        Map<String, ArchiveMember> mainDatabases = new HashMap<>();
        for (ArchiveMember member : members) {
            // putIfAbsent keeps the first member for each path, so with duplicate names only the
            // first is paired with a WAL.
            mainDatabases.putIfAbsent(member.sourcePath, member);
        }
        for (ArchiveMember member : members) {
            if (!member.sourcePath.endsWith("-wal")
                    || member.bytes <= 0L) {
                continue;
            }
            String mainName = member.sourcePath.substring(
                    0,
                    member.sourcePath.length() - 4
            );
            if (!mainName.toLowerCase(Locale.ROOT).endsWith(".sqlite3")) {
                continue;
            }
            ArchiveMember main = mainDatabases.get(mainName);
            if (main == null) {
                continue;
            }
            String reason = AppText.get(R.string.ui_le_module_est_incomplet_dans_cette_archive_choisissez_un_e_9f26c5a
                    );
            main.error = reason;
            member.error = "WAL sidecar belongs to " + main.sourcePath
                    + " and was quarantined with it";
        }
    }

    private static void throwIfCancelled(CancellationSignal cancellationSignal)
            throws IOException {
        // The thread's interrupt flag also counts as cancellation; it is only read here, never
        // cleared.
        if (isCancelled(cancellationSignal)) {
            throw new IOException("Import was cancelled");
        }
    }

    private static boolean isCancelled(CancellationSignal cancellationSignal) {
        return (cancellationSignal != null
                && cancellationSignal.isCanceled())
                || Thread.currentThread().isInterrupted();
    }

    private static void clearDirectory(File directory) throws IOException {
        // A missing directory lists as null and is left alone; the directory passed in is emptied
        // but not deleted, and the first undeletable child stops the cleanup with an error.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    clearDirectory(child);
                }
                if (!child.delete()) {
                    throw new IOException(
                            "Unable to clean incomplete import staging"
                    );
                }
            }
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(exception);
        }
    }

    /**
     * Gives two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters; this is
     * the form compared against stored hashes.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(
                    Locale.ROOT,
                    "%02x",
                    value & 0xFF
            ));
        }
        return builder.toString();
    }

    /**
     * ZIP fields are little-endian: bytes 0x50 0x4B read as 0x4B50. The & 0xFF masks stop sign
     * extension of negative bytes.
     */
    private static int readU16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF)
                | (bytes[offset + 1] & 0xFF) << 8;
    }

    /**
     * The result is held in a long so values of 2^31 and above stay positive.
     */
    private static long readU32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL)
                | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16
                | (bytes[offset + 3] & 0xFFL) << 24;
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // Exceptions without a message are reported by their simple class name, so stored failures
        // are never blank.
        return message == null || message.trim().isEmpty()
                ? throwable.getClass().getSimpleName()
                : message;
    }

    private static final class CopyResult {
        /**
         * The number of bytes copied or read, paired with their lowercase hex SHA-256.
         */
        final long bytes;
        final String sha256;

        CopyResult(long bytes, String sha256) {
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    private static final class CentralInfo {
        /**
         * Sizes are the declared uncompressed and compressed sizes from the central directory,
         * read as unsigned 32-bit values; extracted data is checked against them.
         */
        final long size;
        final long compressedSize;
        final boolean symbolicLink;

        CentralInfo(
                long size,
                long compressedSize,
                boolean symbolicLink
        ) {
            this.size = size;
            this.compressedSize = compressedSize;
            this.symbolicLink = symbolicLink;
        }
    }

    /**
     * Checks the parent directory's usable space when created and again
     * after every {@link #STORAGE_CHECK_INTERVAL} written bytes.
     */
    private static final class StorageCheck {
        private final File directory;
        private long sinceCheck;

        StorageCheck(File file, long minimumBytes) throws IOException {
            // The directory is the absolute parent of the file being written; if it is null,
            // ensureRoom skips every check.
            this.directory =
                    file.getAbsoluteFile().getParentFile();
            ensureRoom(Math.max(minimumBytes, PREPARATION_RESERVE_BYTES));
        }

        void wrote(int count) throws IOException {
            // Example: with 32 KiB writes, space is checked again after every 256 buffers (8 MiB),
            // each time requiring the reserve to be free.
            sinceCheck += count;
            if (sinceCheck < STORAGE_CHECK_INTERVAL) {
                return;
            }
            sinceCheck = 0L;
            ensureRoom(PREPARATION_RESERVE_BYTES);
        }

        private void ensureRoom(long additionalBytes) throws IOException {
            if (directory != null && !ArchivePolicy.hasRoomFor(directory.getUsableSpace(), additionalBytes)) {
                throw new IOException("Not enough free storage to import this module");
            }
        }
    }

    private static final class ArchiveMember {
        /**
         * sourcePath is the raw ZIP entry name, used to pair databases with their WAL files;
         * displayName is the name used for inspection and naming.
         */
        final String sourcePath;
        final String displayName;
        /**
         * Null for directory entries; in staging for accepted entries and in quarantine for those
         * rejected during extraction.
         */
        final File stagedFile;
        final long bytes;
        final String sha256;
        /**
         * Mutable because it is set after extraction, first by markWalCohorts and then by a failed
         * inspection.
         */
        String error;

        ArchiveMember(
                String sourcePath,
                String displayName,
                File stagedFile,
                long bytes,
                String sha256,
                String error
        ) {
            this.sourcePath = sourcePath;
            this.displayName = displayName;
            this.stagedFile = stagedFile;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.error = error;
        }
    }
}
