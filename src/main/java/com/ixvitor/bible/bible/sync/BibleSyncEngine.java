/*
 * Shared types of the Bible sync and the device registry kept next to the status chain. Each
 * installation that completed a sync writes one member-<deviceId>.json record into the sync
 * folder; readDevices lists those records, devicesJson and cachedDevices move them to and from the
 * JSON cached in BibleSyncConfig, and allDevicesKeepFontsLocal tells whether every active device
 * keeps its fonts out of the shared snapshot.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.os.Build;

import com.ixvitor.bible.bible.ui.SyncDeviceArtwork;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Results, progress and device records of the signed-in Bible sync. */
final class BibleSyncEngine {
    /** A device record is a small JSON file; anything larger is not read. */
    private static final int MAX_DEVICE_BYTES = 64 * 1024;

    private BibleSyncEngine() { }

    /** Receives the stage name, a readable detail and a percentage, or -1 when unknown. */
    interface SyncProgressListener { void onStage(String stage, String detail, int percent); }

    /**
     * What remoteState found: a revision string for the remote data, whether this device has
     * something to fetch, the legacy device and module counts, and the located chain for sync.
     */
    static final class RemoteState {
        final String revision;
        final boolean dirty;
        final int devices;
        final int modules;
        final AuthoritativeBibleSync.Discovery discovery;

        RemoteState(String revision, boolean dirty, int devices, int modules) {
            this(revision, dirty, devices, modules, null);
        }

        RemoteState(String revision, boolean dirty, int devices, int modules,
                AuthoritativeBibleSync.Discovery discovery) {
            this.revision = revision;
            this.dirty = dirty;
            this.devices = devices;
            this.modules = modules;
            this.discovery = discovery;
        }
    }

    /** Outcome of a completed sync. */
    static final class SyncResult {
        final List<Device> devices;
        /** True when remote data was written into this device. */
        final boolean applied;
        final long workspaceMutationSequence;
        final String accountId;
        final String revision;
        final boolean workspacesChanged;

        SyncResult(List<Device> devices, boolean applied, long workspaceMutationSequence,
                String accountId, String revision, boolean workspacesChanged) {
            this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
            this.applied = applied;
            this.workspaceMutationSequence = workspaceMutationSequence;
            this.accountId = accountId;
            this.revision = revision;
            this.workspacesChanged = workspacesChanged;
        }
    }

    /** One member record; the JSON keys are the ones SyncDeviceArtwork reads from the cache. */
    static final class Device {
        final String id;
        final String name;
        final String model;
        final String formFactor;
        final long lastSyncAt;
        final boolean retired;
        final long retiredAt;
        final String legacyDeviceId;
        final List<String> legacyDeviceIds;
        /** Written true by installations whose snapshots never carry font files. */
        final boolean fontsLocal;

        Device(String id, String name, String model, String formFactor, long lastSyncAt,
                boolean retired, long retiredAt, String legacyDeviceId,
                List<String> legacyDeviceIds, boolean fontsLocal) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.formFactor = formFactor;
            this.lastSyncAt = lastSyncAt;
            this.retired = retired;
            this.retiredAt = retiredAt;
            this.legacyDeviceId = legacyDeviceId;
            this.legacyDeviceIds = Collections.unmodifiableList(new ArrayList<>(legacyDeviceIds));
            this.fontsLocal = fontsLocal;
        }

        static Device from(JSONObject json) {
            ArrayList<String> legacy = new ArrayList<>();
            JSONArray ids = json.optJSONArray("legacyDeviceIds");
            if (ids != null) for (int i = 0; i < ids.length(); i++) {
                String value = ids.optString(i).trim();
                if (!value.isEmpty()) legacy.add(value);
            }
            return new Device(json.optString("id").trim(), json.optString("name"),
                    json.optString("model"), json.optString("formFactor"),
                    json.optLong("lastSyncAt"), json.optBoolean("retired"),
                    json.optLong("retiredAt"), json.optString("legacyDeviceId"), legacy,
                    json.optBoolean("fontsLocal"));
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("model", model)
                    .put("formFactor", formFactor)
                    .put("lastSyncAt", lastSyncAt)
                    .put("retired", retired)
                    .put("retiredAt", retiredAt)
                    .put("legacyDeviceId", legacyDeviceId)
                    .put("legacyDeviceIds", new JSONArray(legacyDeviceIds))
                    .put("fontsLocal", fontsLocal);
        }
    }

    private static String recordName(String deviceId) {
        return "member-" + deviceId + ".json";
    }

    /**
     * Writes or overwrites this installation's member record with its model, form factor, the
     * Drive time of this sync and the former ids it replaced.
     */
    static void rememberDevice(Context context, DriveClient client, String folderId,
            String deviceId) throws IOException {
        BibleSyncConfig config = new BibleSyncConfig(context);
        String name = recordName(deviceId);
        DriveItem existing = null;
        for (DriveItem candidate : client.findChildren(folderId, "name='" + name + "'"))
            if (!candidate.isFolder() && name.equals(candidate.name)) {
                existing = candidate;
                break;
            }
        JSONArray legacyIds = config.legacyDeviceIds();
        ArrayList<String> legacy = new ArrayList<>();
        for (int i = 0; i < legacyIds.length(); i++) legacy.add(legacyIds.optString(i));
        Device device = new Device(deviceId, (Build.MANUFACTURER + ' ' + Build.MODEL).trim(),
                Build.MODEL, SyncDeviceArtwork.current(context) == SyncDeviceArtwork.Kind.TABLET
                        ? "tablet" : "phone",
                client.serverTimeMillis(), false, 0L, config.legacyDeviceId(), legacy, true);
        byte[] bytes;
        try {
            bytes = device.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        client.upload(folderId, name, existing == null ? null : existing.id,
                new ByteArrayInputStream(bytes), bytes.length, null, "application/json");
    }

    /** Reads every member record of the sync folder, in listing order. */
    static List<Device> readDevices(Context context, DriveClient client, String folderId)
            throws IOException {
        ArrayList<Device> devices = new ArrayList<>();
        for (DriveItem item : client.findChildren(folderId, "name contains 'member-'")) {
            if (item.isFolder() || !item.name.startsWith("member-") || !item.name.endsWith(".json")
                    || item.size > MAX_DEVICE_BYTES) continue;
            Device device = Device.from(SyncJson.parse(
                    SyncJson.read(client.download(item.id), MAX_DEVICE_BYTES)));
            if (!device.id.isEmpty()) devices.add(device);
        }
        return devices;
    }

    /** The device list last cached for the active account; an unreadable cache reads as empty. */
    static List<Device> cachedDevices(Context context) {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            JSONArray cached = new JSONArray(new BibleSyncConfig(context).cachedDevices());
            for (int i = 0; i < cached.length(); i++) {
                JSONObject device = cached.optJSONObject(i);
                if (device != null) devices.add(Device.from(device));
            }
        } catch (JSONException ignored) {
            // Nothing usable is cached.
        }
        return devices;
    }

    static JSONArray devicesJson(List<Device> devices) {
        JSONArray result = new JSONArray();
        try {
            for (Device device : devices) result.put(device.toJson());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /**
     * True when the folder holds at least one active member and every active member keeps its
     * fonts local, so font entries left in an older snapshot need not be carried forward.
     */
    static boolean allDevicesKeepFontsLocal(Context context, DriveClient client, String folderId)
            throws IOException {
        boolean any = false;
        for (Device device : readDevices(context, client, folderId)) {
            if (device.retired) continue;
            if (!device.fontsLocal) return false;
            any = true;
        }
        return any;
    }
}
