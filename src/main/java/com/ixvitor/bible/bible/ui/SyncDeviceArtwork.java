/*
 * Classifies devices as phone, tablet or unknown and builds the list of synced devices shown
 * alongside the current one. inventory merges server device records and locally cached legacy IDs
 * into identity groups with a small union-find kept in a map. It then picks one representative
 * record per group with preferred and emits it together with the group's other IDs and its latest
 * sync time. remoteDevices feeds inventory the cached device JSON without the local device, and
 * devices turns the current device plus each remote record into a Kind.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.os.Build;

import com.ixvitor.bible.bible.sync.BibleSyncConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncDeviceArtwork {
    public enum Kind { PHONE, TABLET, UNKNOWN }

    private SyncDeviceArtwork() {
    }

    public static Kind current(Context context) {
        // An empty form factor leaves only the model-name patterns in kind able to return TABLET
        // here.
        if (kind("", Build.MODEL) == Kind.TABLET) return Kind.TABLET;
        // Fall back to the screen size when the model name does not identify a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? Kind.TABLET
                : Kind.PHONE;
    }

    public static Kind kind(String formFactor, String model) {
        String compact = compact(model);
        // Model patterns take precedence over the reported form factor; "SM-T510" compacts to
        // "smt510" and matches the first pattern, while "TB-X606F" compacts to "tbx606f" and
        // matches the second, which must match from the start.
        if (compact.matches(".*sm[xt][0-9].*") || compact.matches("tb[a-z]?[0-9].*")
                || compact.contains("tablet") || compact.contains("ipad")
                || compact.contains("galaxytab"))
            return Kind.TABLET;
        if ("tablet".equalsIgnoreCase(formFactor)) return Kind.TABLET;
        if ("phone".equalsIgnoreCase(formFactor)) return Kind.PHONE;
        return Kind.UNKNOWN;
    }

    /**
     * Lowercases and strips every non-alphanumeric character, so "Galaxy Tab S6" becomes
     * "galaxytabs6"; null becomes the empty string.
     */
    private static String compact(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Builds a model|name key for matching records of the same hardware, with the name defaulting
     * to the model; an empty or generic "android" model yields "" so such records are never
     * matched by model.
     */
    private static String modelKey(JSONObject device) {
        String model = compact(device.optString("model"));
        if (model.isEmpty() || model.equals("android")) return "";
        return model + '|' + compact(device.optString("name", device.optString("model")));
    }

    /**
     * Matches the 8-4-4-4-12 hexadecimal UUID layout in either case.
     */
    private static boolean oldRandomId(String id) {
        return id.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /**
     * Follows parent links until an ID maps to itself or is absent; there is no path compression,
     * so each lookup walks the whole chain.
     */
    private static String root(Map<String, String> identities, String id) {
        String parent = identities.get(id);
        while (parent != null && !parent.equals(id)) {
            id = parent;
            parent = identities.get(id);
        }
        return id;
    }

    /**
     * An empty second ID is ignored. Otherwise the root of b is attached under the root of a, so
     * the first argument's group root survives the merge.
     */
    private static void link(Map<String, String> identities, String a, String b) {
        if (b.isEmpty()) return;
        identities.putIfAbsent(a, a);
        identities.putIfAbsent(b, b);
        String ra = root(identities, a), rb = root(identities, b);
        if (!ra.equals(rb)) identities.put(rb, ra);
    }

    /**
     * Returns true when candidate should replace current as a group's representative.
     */
    private static boolean preferred(
            JSONObject candidate,
            JSONObject current,
            String currentId) {
        String candidateId = candidate.optString("id");
        String currentDeviceId = current.optString("id");
        // The record carrying the active local ID wins outright over any other record.
        if (candidateId.equals(currentId) || currentDeviceId.equals(currentId)) {
            return candidateId.equals(currentId);
        }
        // Otherwise the later of last sync or retirement wins; a record retired after its last
        // sync counts by its retirement time.
        long candidateTime = Math.max(
                candidate.optLong("lastSyncAt"), candidate.optLong("retiredAt"));
        long currentTime = Math.max(
                current.optLong("lastSyncAt"), current.optLong("retiredAt"));
        if (candidateTime != currentTime) return candidateTime > currentTime;
        // On equal times a retired record wins, which makes inventory drop the whole group.
        if (candidate.optBoolean("retired") != current.optBoolean("retired"))
            return candidate.optBoolean("retired");
        // Remaining ties prefer "android-" IDs, then the lexicographically smaller ID, so the
        // choice does not depend on input order.
        boolean candidateCanonical = candidateId.startsWith("android-");
        boolean currentCanonical = currentDeviceId.startsWith("android-");
        if (candidateCanonical != currentCanonical) return candidateCanonical;
        return candidateId.compareTo(currentDeviceId) < 0;
    }

    /** Deduplicates the known devices into one row per physical device, merging their legacy IDs. */
    public static List<JSONObject> inventory(
            Context context, BibleSyncConfig cache, JSONArray serverDevices, boolean includeCurrent) {
        try {
            // Builds a map keyed by trimmed ID, keeping for each ID the record with the latest
            // activity time, or on an equal lastSyncAt the retired one.
            String currentId = cache.deviceId(), currentLegacyId = cache.legacyDeviceId();
            LinkedHashMap<String, JSONObject> candidates = new LinkedHashMap<>();
            for (int i = 0; i < serverDevices.length(); i++) {
                JSONObject candidate = serverDevices.optJSONObject(i);
                if (candidate == null) continue;
                String id = candidate.optString("id").trim();
                if (id.isEmpty()) continue;
                JSONObject existing = candidates.get(id);
                long score = Math.max(candidate.optLong("lastSyncAt"), candidate.optLong("retiredAt"));
                long oldScore = existing == null
                        ? -1
                        : Math.max(existing.optLong("lastSyncAt"), existing.optLong("retiredAt"));
                if (existing == null || score > oldScore
                        || (candidate.optLong("lastSyncAt") == existing.optLong("lastSyncAt")
                        && candidate.optBoolean("retired")))
                    candidates.put(id, new JSONObject(candidate.toString()));
            }

            JSONObject localCandidate = new JSONObject()
                    .put("id", currentId)
                    .put("model", Build.MODEL)
                    .put("name", (Build.MANUFACTURER + ' ' + Build.MODEL).trim());
            // Checked before putIfAbsent so it records whether the server itself knows the active
            // local ID.
            boolean activeLocalPresent = candidates.containsKey(currentId);
            candidates.putIfAbsent(currentId, localCandidate);

            // Every candidate starts as its own root; the links that follow merge each record with
            // the legacy IDs it declares, then the local ID with the legacy IDs held in the cache.
            Map<String, String> identities = new HashMap<>();
            for (String id : candidates.keySet()) identities.put(id, id);
            for (Map.Entry<String, JSONObject> entry : candidates.entrySet()) {
                String active = entry.getKey();
                JSONObject device = entry.getValue();
                link(identities, active, device.optString("legacyDeviceId").trim());
                JSONArray linked = device.optJSONArray("legacyDeviceIds");
                if (linked == null) continue;
                for (int j = 0; j < linked.length(); j++)
                    link(identities, active, linked.optString(j).trim());
            }
            link(identities, currentId, currentLegacyId);
            JSONArray localLegacyIds = cache.legacyDeviceIds();
            for (int i = 0; i < localLegacyIds.length(); i++)
                link(identities, currentId, localLegacyIds.optString(i).trim());

            // An old random ID is merged only when its model maps to a single "android-" identity.
            Map<String, Set<String>> rootsByModel = new HashMap<>();
            // Collects, per model key, the distinct group roots of "android-" records.
            for (Map.Entry<String, JSONObject> entry : candidates.entrySet()) {
                String modelKey = modelKey(entry.getValue());
                if (!entry.getKey().startsWith("android-") || modelKey.isEmpty()) continue;
                rootsByModel.computeIfAbsent(modelKey, ignored -> new HashSet<>())
                        .add(root(identities, entry.getKey()));
            }
            for (Map.Entry<String, JSONObject> entry : candidates.entrySet()) {
                Set<String> modelRoots = rootsByModel.get(modelKey(entry.getValue()));
                // A UUID-style record joins a group only when its model key maps to exactly one
                // root; two "android-" groups with the same key leave it unmerged as ambiguous.
                if (oldRandomId(entry.getKey()) && modelRoots != null && modelRoots.size() == 1) {
                    link(identities, entry.getKey(), modelRoots.iterator().next());
                }
            }

            LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject device : candidates.values())
                groups.computeIfAbsent(root(identities, device.getString("id")),
                                ignored -> new ArrayList<>()).add(device);
            List<JSONObject> resolved = new ArrayList<>();
            for (List<JSONObject> group : groups.values()) {
                JSONObject representative = null;
                // lastSync is the newest lastSyncAt across the whole group, not just the
                // representative's.
                long lastSync = 0;
                boolean containsLocal = false;
                for (JSONObject device : group) {
                    containsLocal |= device.getString("id").equals(currentId);
                    lastSync = Math.max(lastSync, device.optLong("lastSyncAt"));
                    if (representative == null
                            || preferred(device, representative, currentId))
                        representative = device;
                }
                // The local group is skipped unless includeCurrent is set and the server listed
                // the active local ID.
                if (containsLocal && (!includeCurrent || !activeLocalPresent)) continue;
                // A group whose chosen representative is retired is dropped entirely.
                if (representative.optBoolean("retired")) continue;
                JSONObject resolvedDevice = new JSONObject(representative.toString());
                Set<String> retiredIds = new TreeSet<>();
                // Gathers every ID in the representative's group, including legacy IDs that never
                // appeared as records, sorted by the TreeSet.
                for (String id : identities.keySet())
                    if (root(identities, id).equals(root(identities, representative.getString("id"))))
                        retiredIds.add(id);
                retiredIds.remove(representative.getString("id"));
                resolvedDevice.put("legacyDeviceIds", new JSONArray(retiredIds));
                resolvedDevice.put("lastSyncAt", lastSync);
                resolved.add(resolvedDevice);
            }
            return Collections.unmodifiableList(resolved);
        } catch (JSONException error) {
            return Collections.emptyList();
        }
    }

    public static List<JSONObject> remoteDevices(Context context, BibleSyncConfig cache) {
        try {
            // includeCurrent is false, so the local device's group never appears among remote
            // devices.
            return inventory(context, cache, new JSONArray(cache.cachedDevices()), false);
        } catch (JSONException error) {
            return Collections.emptyList();
        }
    }

    /** Current device first, then the remote devices. */
    public static List<Kind> devices(Context context, BibleSyncConfig cache) {
        List<Kind> result = new ArrayList<>();
        // The first element is always the current device; remote kinds follow in inventory order.
        result.add(current(context));
        for (JSONObject device : remoteDevices(context, cache)) {
            result.add(kind(device.optString("formFactor"), device.optString("model")));
        }
        return Collections.unmodifiableList(result);
    }
}
