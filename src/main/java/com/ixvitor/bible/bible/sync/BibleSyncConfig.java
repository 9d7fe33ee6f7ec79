package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BibleSyncConfig {
    public static final String PREFERENCES = "bible-sync-v1";
    public static final String WORK_NAME = "bible-cloud-sync";

    private static final String DEVICE_ID = "device_id";
    private static final String LEGACY_DEVICE_ID = "legacy_device_id";
    private static final String SYNC_MODE = "sync_mode";
    private static final String FREQUENCY_HOURS = "frequency_hours";
    private static final String WIFI_ONLY = "wifi_only";
    private static final String NOTES = "notes";
    private static final String BOOKMARKS = "bookmarks";
    private static final String HIGHLIGHTS = "highlights";
    private static final String PROGRESS = "progress";
    private static final String SETTINGS = "settings";
    private static final String MODULES = "modules";
    private static final String WORKSPACES = "workspaces";
    private static final String LAST_SYNC_AT = "last_sync_at";
    private static final String SETTINGS_TIME = "settings_updated_at";
    private static final String SETTINGS_FINGERPRINT = "settings_fingerprint";
    private static final String DEVICES_CACHE = "devices_cache";
    private static final String DEVICES_CACHE_ACCOUNT = "devices_cache_account";
    private static final String ACTIVE_ACCOUNT = "active_drive_account";
    private static final String REMOTE_REVISION_ACCOUNT = "remote_revision_account";
    private static final String REMOTE_REVISION = "remote_revision";
    private static final Object STATE_LOCK = new Object();
    private static final String PROCESS_ACTIVITY_EPOCH = UUID.randomUUID().toString();
    private final SharedPreferences preferences;
    private final Context appContext;

    public BibleSyncConfig(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    synchronized JSONObject traversalCheckpoint(String account, String root) {
        try {
            JSONObject value = new JSONObject(preferences.getString("status_traversal_checkpoint", "{}"));
            return account.equals(value.optString("account"))
                    && root.equals(value.optString("root"))
                    && value.optJSONObject("status") != null
                    && value.optLong("generation", 0L) > 0
                    && !value.optString("id").isEmpty()
                    ? value : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    synchronized void saveTraversalCheckpoint(
            String account,
            String root,
            StatusChain.Status status) throws IOException {
        try {
            JSONObject value = new JSONObject()
                    .put("account", account)
                    .put("root", root)
                    .put("id", status.id)
                    .put("generation", status.generation)
                    .put("status", DriveStatusStore.encode(status));
            if (value.toString().equals(preferences.getString("status_traversal_checkpoint", "")))
                return;
            if (!preferences.edit().putString("status_traversal_checkpoint", value.toString()).commit())
                throw new IOException(AppText.get(R.string.ui_impossible_de_conserver_le_point_de_reprise_de_synchronisa_848998f));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    public synchronized String deviceId() {
        synchronized (STATE_LOCK) {
            String value = preferences.getString(DEVICE_ID, null);
            String stableId = stableAndroidDeviceId();
            if (stableId == null) {
                if (value != null && !value.isEmpty()) return value;
                value = UUID.randomUUID().toString();
                requireCommitted(
                        preferences.edit().putString(DEVICE_ID, value).commit(),
                        "identifiant de cet appareil"
                );
                return value;
            }
            if (!stableId.equals(value)) {
                SharedPreferences.Editor editor = preferences.edit();
                JSONArray known = legacyDeviceIds();
                if (value != null && !value.isEmpty() && !containsId(known, value))
                    known.put(value);
                editor.putString("legacy_device_ids", known.toString());
                if (value != null && !value.isEmpty()
                        && preferences.getString(LEGACY_DEVICE_ID, "").isEmpty())
                    editor.putString(LEGACY_DEVICE_ID, value);
                if (editor.putString(DEVICE_ID, stableId).commit()) {
                    return stableId;
                }
                if (value == null || value.isEmpty())
                    requireCommitted(false, "identifiant stable de cet appareil");
            }
            return value;
        }
    }

    private String stableAndroidDeviceId() {
        final String value;
        try {
            value = Settings.Secure.getString(
                    appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (value == null || value.trim().isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("bible-sync-device-v1\u0000" + appContext.getPackageName()
                            + '\u0000' + value.trim()).getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder result = new StringBuilder(32);
            for (int i = 0; i < 16; i++) {
                result.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return "android-" + result;
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    public synchronized String legacyDeviceId() {
        synchronized (STATE_LOCK) {
            return preferences.getString(LEGACY_DEVICE_ID, "");
        }
    }

    public synchronized JSONArray legacyDeviceIds() {
        synchronized (STATE_LOCK) {
            JSONArray values;
            try {
                values = new JSONArray(preferences.getString("legacy_device_ids", "[]"));
            } catch (JSONException ignored) {
                values = new JSONArray();
            }
            String legacy = preferences.getString(LEGACY_DEVICE_ID, "");
            if (!legacy.isEmpty() && !containsId(values, legacy))
                values.put(legacy);
            return values;
        }
    }

    public synchronized void linkFormerDevice(String formerDeviceId, String formerLegacyIdsJson)
            throws IOException {
        synchronized (STATE_LOCK) {
            JSONArray additions;
            try {
                additions = new JSONArray(formerLegacyIdsJson);
            } catch (JSONException error) {
                throw new IOException(error);
            }
            JSONArray known = legacyDeviceIds();
            additions.put(formerDeviceId);
            String currentDeviceId = deviceId();
            for (int i = 0; i < additions.length(); i++) {
                String identifier = additions.optString(i).trim();
                if (!identifier.isEmpty() && !identifier.equals(currentDeviceId)
                        && !containsId(known, identifier))
                    known.put(identifier);
            }
            if (!preferences.edit()
                    .putString("legacy_device_ids", known.toString())
                    .commit()) {
                throw new IOException("Device identity could not be saved");
            }
        }
    }

    private static boolean containsId(JSONArray identifiers, String searched) {
        for (int i = 0; i < identifiers.length(); i++)
            if (searched.equals(identifiers.optString(i))) return true;
        return false;
    }

    public synchronized BibleSyncMode mode() {
        synchronized (STATE_LOCK) {
            String stored = preferences.getString(SYNC_MODE, null);
            if (stored != null) {
                try {
                    return BibleSyncMode.valueOf(stored);
                } catch (IllegalArgumentException ignored) {
                    // Valeur inconnue : on se rabat sur la fréquence enregistrée.
                }
            }
            if (!preferences.contains(FREQUENCY_HOURS))
                return BibleSyncMode.ON_BACKGROUND;
            return preferences.getInt(FREQUENCY_HOURS, 0) > 0
                    ? BibleSyncMode.PERIODIC
                    : BibleSyncMode.MANUAL;
        }
    }

    public synchronized void setMode(BibleSyncMode mode) {
        synchronized (STATE_LOCK) {
            if (mode == null)
                throw new IllegalArgumentException(AppText.get(R.string.ui_bible_sync_mode_is_required_deda9c1));
            SharedPreferences.Editor editor = preferences.edit().putString(SYNC_MODE, mode.name());
            if (mode == BibleSyncMode.MANUAL) editor.putInt(FREQUENCY_HOURS, 0);
            else if (mode == BibleSyncMode.PERIODIC
                    && preferences.getInt(FREQUENCY_HOURS, 0) <= 0)
                editor.putInt(FREQUENCY_HOURS, 24);
            editor.apply();
        }
    }

    public int frequencyHours() {
        return preferences.getInt(FREQUENCY_HOURS, 24);
    }

    public void setFrequencyHours(int hours) {
        if (hours != 0 && hours != 6 && hours != 12 && hours != 24 && hours != 168)
            throw new IllegalArgumentException("Unsupported Bible sync frequency");
        preferences.edit()
                .putInt(FREQUENCY_HOURS, hours)
                .putString(SYNC_MODE, (hours > 0 ? BibleSyncMode.PERIODIC : BibleSyncMode.MANUAL).name())
                .apply();
    }

    public boolean wifiOnly() {
        return preferences.getBoolean(WIFI_ONLY, false);
    }

    public void setWifiOnly(boolean enabled) {
        preferences.edit().putBoolean(WIFI_ONLY, enabled).apply();
    }

    public boolean syncNotes() {
        return preferences.getBoolean(NOTES, true);
    }

    public void setSyncNotes(boolean value) {
        setScope(NOTES, value);
    }

    public boolean syncBookmarks() {
        return preferences.getBoolean(BOOKMARKS, true);
    }

    public void setSyncBookmarks(boolean value) {
        setScope(BOOKMARKS, value);
    }

    public boolean syncHighlights() {
        return preferences.getBoolean(HIGHLIGHTS, true);
    }

    public void setSyncHighlights(boolean value) {
        setScope(HIGHLIGHTS, value);
    }

    public boolean syncProgress() {
        return preferences.getBoolean(PROGRESS, true);
    }

    public void setSyncProgress(boolean value) {
        setScope(PROGRESS, value);
    }

    public boolean syncSettings() {
        return preferences.getBoolean(SETTINGS, true);
    }

    public void setSyncSettings(boolean value) {
        setScope(SETTINGS, value);
    }

    public boolean syncModules() {
        return preferences.getBoolean(MODULES, true);
    }

    public void setSyncModules(boolean value) {
        setScope(MODULES, value);
    }

    public boolean syncWorkspaces() {
        return preferences.getBoolean(WORKSPACES, true);
    }

    public void setSyncWorkspaces(boolean value) {
        setScope(WORKSPACES, value);
    }

    private void setScope(String scope, boolean enabled) {
        synchronized (STATE_LOCK) {
            Set<String> pending = new HashSet<>(
                    preferences.getStringSet("pending_scopes", Collections.emptySet())
            );
            if (enabled && !preferences.getBoolean(scope, true)) pending.add(scope);
            if (!enabled) pending.remove(scope);
            requireCommitted(
                    preferences.edit()
                            .putBoolean(scope, enabled)
                            .putStringSet("pending_scopes", pending)
                            .putLong("scope_sequence", scopeSequence() + 1L)
                            .commit(),
                    "scope de synchronisation"
            );
        }
    }

    public long acceptedScopeSequence() {
        synchronized (STATE_LOCK) {
            return preferences.getLong("accepted_scope_sequence", -1L);
        }
    }

    public long scopeSequence() {
        synchronized (STATE_LOCK) {
            return preferences.getLong("scope_sequence", 0L);
        }
    }

    public synchronized void acceptSelectedStatus(
            String account,
            String statusId,
            long generation,
            String baseline,
            long snapshotActivity,
            String snapshotOperationId,
            String remoteBaseline,
            long snapshotScopeSequence
    ) throws IOException {
        synchronized (STATE_LOCK) {
            if (snapshotScopeSequence != scopeSequence())
                throw new AuthoritativeBibleSync.ConflictException();
            acceptStatus(account, statusId, generation, baseline,
                    snapshotActivity, snapshotOperationId, remoteBaseline);
        }
    }

    public Set<String> pendingScopes() {
        synchronized (STATE_LOCK) {
            return new HashSet<>(preferences.getStringSet("pending_scopes", Collections.emptySet()));
        }
    }

    public synchronized boolean uncertainActivity() {
        synchronized (STATE_LOCK) {
            return preferences.getBoolean("uncertain_activity", false)
                || hasPendingActivity()
                    && (preferences.getInt("activity_boot", -2)
                            != bootCount()
                        || bootCount() < 0
                            && !PROCESS_ACTIVITY_EPOCH.equals(
                                preferences.getString("activity_process", "")));
        }
    }

    public long lastSyncAt() {
        return preferences.getLong(LAST_SYNC_AT, 0L);
    }

    public void setLastSyncAt(long value) {
        preferences.edit().putLong(LAST_SYNC_AT, value).apply();
    }

    public long settingsUpdatedAt() {
        return preferences.getLong(SETTINGS_TIME, 0L);
    }

    public String settingsFingerprint() {
        return preferences.getString(SETTINGS_FINGERPRINT, "");
    }

    public void setSettingsState(long updatedAt, String fingerprint) {
        preferences.edit()
                .putLong(SETTINGS_TIME, updatedAt)
                .putString(SETTINGS_FINGERPRINT, fingerprint)
                .apply();
    }

    public synchronized String cachedDevices() {
        synchronized (STATE_LOCK) {
            String account = preferences.getString(ACTIVE_ACCOUNT, "");
            String cachedAccount = preferences.getString(DEVICES_CACHE_ACCOUNT, "");
            if (account.isEmpty() || !account.equals(cachedAccount)) {
                return "[]";
            }
            return preferences.getString(DEVICES_CACHE, "[]");
        }
    }

    public synchronized void setCachedDevices(String devicesJson) {
        synchronized (STATE_LOCK) {
            String account = preferences.getString(ACTIVE_ACCOUNT, "");
            if (account.isEmpty()) return;
            preferences.edit()
                    .putString(DEVICES_CACHE, devicesJson)
                    .putString(DEVICES_CACHE_ACCOUNT, account)
                    .apply();
        }
    }

    public synchronized boolean setCachedDevices(String devicesJson, String drivePermissionAccount) {
        synchronized (STATE_LOCK) {
            String owner = drivePermissionAccount == null ? "" : drivePermissionAccount.trim();
            String active = preferences.getString(ACTIVE_ACCOUNT, "");
            if (owner.isEmpty() || !owner.equals(active)) return false;
            preferences.edit()
                    .putString(DEVICES_CACHE, devicesJson)
                    .putString(DEVICES_CACHE_ACCOUNT, owner)
                    .apply();
            return true;
        }
    }

    public synchronized void setActiveAccount(String account) {
        synchronized (STATE_LOCK) {
            String value = account == null ? "" : account.trim();
            SharedPreferences.Editor editor = preferences.edit().putString(ACTIVE_ACCOUNT, value);
            if (!value.equals(preferences.getString(ACTIVE_ACCOUNT, ""))) {
                editor.remove(LAST_SYNC_AT)
                        .remove(SETTINGS_TIME)
                        .remove(SETTINGS_FINGERPRINT);
            }
            requireCommitted(editor.commit(), "compte Google actif");
        }
    }

    public synchronized int cachedDeviceCount() {
        synchronized (STATE_LOCK) {
            Set<String> identifiers = new HashSet<>();
            try {
                JSONArray devices = new JSONArray(cachedDevices());
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device == null) continue;
                    String id = device.optString("id", "").trim();
                    if (!id.isEmpty()) identifiers.add(id);
                }
            } catch (Exception ignored) {
                // Aucun cache exploitable.
            }
            return identifiers.size();
        }
    }

    public synchronized boolean hasIncomingContent(String account, String statusId) {
        synchronized (STATE_LOCK) {
        String incomingAccount = preferences.getString(REMOTE_REVISION_ACCOUNT, "");
        String incoming = account.equals(incomingAccount)
                ? preferences.getString(REMOTE_REVISION, "") : "";
        return baselineHash(account).isEmpty()
                || !incoming.startsWith("status2:")
                || !incoming.endsWith(":" + statusId);
        }
    }

    public synchronized boolean hasExplicitMode() {
        synchronized (STATE_LOCK) {
            return preferences.contains(SYNC_MODE) || preferences.contains(FREQUENCY_HOURS);
        }
    }

    public synchronized boolean hasRemoteChanges(String account, String revision) {
        synchronized (STATE_LOCK) {
            return account != null && !account.isEmpty()
                    && revision != null && !revision.isEmpty()
                    && account.equals(preferences.getString(REMOTE_REVISION_ACCOUNT, null))
                    && !revision.equals(preferences.getString(REMOTE_REVISION, null));
        }
    }

    public synchronized boolean hasRemoteRevisionForAccount(String account) {
        synchronized (STATE_LOCK) {
            return account != null && !account.isEmpty()
                    && account.equals(preferences.getString(REMOTE_REVISION_ACCOUNT, null))
                    && !preferences.getString(REMOTE_REVISION, "").isEmpty();
        }
    }

    public synchronized void setRemoteRevision(String account, String revision) {
        synchronized (STATE_LOCK) {
            if (account == null || account.isEmpty() || revision == null || revision.isEmpty())
                return;
            if (account.equals(preferences.getString(REMOTE_REVISION_ACCOUNT, ""))
                    && revision.equals(preferences.getString(REMOTE_REVISION, "")))
                return;
            requireCommitted(preferences.edit()
                    .putString(REMOTE_REVISION_ACCOUNT, account)
                    .putString(REMOTE_REVISION, revision)
                    .commit(), AppText.get(R.string.ui_revision_distante_78e1eca));
        }
    }

    public synchronized void noteUserActivity() {
        synchronized (STATE_LOCK) {
            preferences.edit()
                    .putBoolean("uncertain_activity", uncertainActivity())
                    .putLong("activity_sequence", activitySequence() + 1L)
                    .putLong("activity_elapsed", SystemClock.elapsedRealtime())
                    .putInt("activity_boot", bootCount())
                    .putString("activity_process", PROCESS_ACTIVITY_EPOCH)
                    .apply();
        }
    }

    private int bootCount() {
        return Settings.Global.getInt(
                appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    public synchronized long activitySequence() {
        synchronized (STATE_LOCK) {
            return preferences.getLong("activity_sequence", 0L);
        }
    }

    public synchronized boolean hasPendingActivity() {
        synchronized (STATE_LOCK) {
            return activitySequence() > preferences.getLong("accepted_activity_sequence", 0L);
        }
    }

    public synchronized long activityAt(long targetDelay) {
        synchronized (STATE_LOCK) {
            long marked = preferences.getLong("activity_elapsed", -1L);
            long elapsed = SystemClock.elapsedRealtime();
            if (marked < 0L || marked > elapsed
                    || preferences.getInt("activity_boot", -2) != bootCount())
                return 0L;
            if (bootCount() < 0
                    && !PROCESS_ACTIVITY_EPOCH.equals(
                        preferences.getString("activity_process", "")))
                return 0L;
            if (activitySequence() <= preferences.getLong("accepted_activity_sequence", 0L))
                return 0L;
            return Math.max(0L, targetDelay - (elapsed - marked));
        }
    }

    public synchronized void acknowledgeActivity(long activitySequence) {
        synchronized (STATE_LOCK) {
            requireCommitted(preferences.edit()
                    .putLong("accepted_activity_sequence", Math.max(
                            activitySequence,
                            preferences.getLong("accepted_activity_sequence", 0L)
                    ))
                    .commit(), AppText.get(R.string.ui_activite_synchronisee_66fac43));
        }
    }

    static void requireCommitted(boolean committed, String content) {
        if (!committed)
            throw new IllegalStateException(
                    "Impossible d’enregistrer " + content + AppText.get(R.string.ui_sur_cet_appareil_2a42c55));
    }

    private static String accountKey(String account) {
        return Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public synchronized String statusId(String account) {
        synchronized (STATE_LOCK) {
            return preferences.getString("status_id_" + accountKey(account), "");
        }
    }

    public synchronized long statusGeneration(String account) {
        synchronized (STATE_LOCK) {
            return preferences.getLong("status_generation_" + accountKey(account), 0L);
        }
    }

    public synchronized String baselineHash(String account) {
        synchronized (STATE_LOCK) {
            return account.equals(preferences.getString("baseline_local_account", ""))
                    ? preferences.getString(
                            "baseline_hash_" + accountKey(account), "") : "";
        }
    }

    public synchronized String remoteBaselineHash(String account) {
        synchronized (STATE_LOCK) {
            return account.equals(
                    preferences.getString("baseline_local_account", ""))
                    ? preferences.getString(
                            "remote_baseline_hash_" + accountKey(account), "") : "";
        }
    }

    public synchronized String statusRoot(String account) {
        synchronized (STATE_LOCK) {
            return preferences.getString("status_root_" + accountKey(account), "");
        }
    }

    public synchronized void setStatusRoot(String account, String rootId)
            throws IOException {
        synchronized (STATE_LOCK) {
            if (!preferences.edit().putString(
                    "status_root_" + accountKey(account), rootId).commit())
                throw new IOException(AppText.get(R.string.ui_le_statut_initial_na_pas_pu_etre_memorise_ba1dbd5));
        }
    }

    public synchronized void acceptStatus(
            String account,
            String statusId,
            long generation,
            String baseline,
            long snapshotActivity
    ) throws IOException {
        synchronized (STATE_LOCK) {
            acceptStatus(account, statusId, generation, baseline,
                    snapshotActivity, "");
        }
    }

    public synchronized String acceptedRestoreOperation() {
        synchronized (STATE_LOCK) {
            return preferences.getString("accepted_restore_operation", "");
        }
    }

    public synchronized void acceptStatus(
            String account,
            String statusId,
            long generation,
            String baseline,
            long snapshotActivity,
            String snapshotOperationId
    ) throws IOException {
        acceptStatus(account, statusId, generation, baseline, snapshotActivity,
                snapshotOperationId, baseline);
    }

    public synchronized void acceptStatus(
            String account,
            String statusId,
            long generation,
            String baseline,
            long snapshotActivity,
            String snapshotOperationId,
            String remoteBaseline
    ) throws IOException {
        synchronized (STATE_LOCK) {
            if (!account.equals(preferences.getString(ACTIVE_ACCOUNT, "")))
                throw new IOException(AppText.get(R.string.ui_le_compte_google_a_change_pendant_la_synchronisation_8e29407));
            if (!preferences.edit()
                    .putString("status_id_" + accountKey(account), statusId)
                    .putLong("status_generation_" + accountKey(account), generation)
                    .putString("baseline_hash_" + accountKey(account), baseline)
                    .putString("remote_baseline_hash_" + accountKey(account), remoteBaseline)
                    .putLong("accepted_scope_sequence", scopeSequence())
                    .putString("baseline_local_account", account)
                    .putString("accepted_restore_operation", snapshotOperationId)
                    .remove("pending_scopes")
                    .remove("uncertain_activity")
                    .putLong("accepted_activity_sequence", Math.max(
                            snapshotActivity,
                    preferences.getLong("accepted_activity_sequence", 0L)))
            .putLong(LAST_SYNC_AT, System.currentTimeMillis())
            .commit()) {
                throw new IOException(AppText.get(R.string.ui_le_statut_local_na_pas_pu_etre_enregistre_73e5678));
            }
        }
    }
}
