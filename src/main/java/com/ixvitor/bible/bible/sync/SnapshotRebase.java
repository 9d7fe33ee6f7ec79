/*
 * Performs a three-way merge of JSON snapshots, where base is the common ancestor and local and
 * remote are two edited versions. merge recurses through the tree: a side equal to the base yields
 * to the other, objects merge key by key, arrays whose elements have unique ids merge row by row,
 * and objects with id or moduleId merge as records field by field, with their version fields
 * recomputed. When no structural merge applies, preferLocalTie picks the side. Values are compared
 * through SyncJson.canonical, and a null result means the key or row is removed.
 */
package com.ixvitor.bible.bible.sync;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SnapshotRebase {
    /**
     * These fields are skipped in the per-field record merge and rebuilt from both records
     * afterwards.
     */
    private static final Set<String> VERSION_FIELDS = new HashSet<>(Arrays.asList(
            "revision", "updated_at", "updatedAt", "updatedBy"));

    /**
     * The message is a localized prefix followed directly by the ids string.
     */
    static final class Conflict extends IOException {
        Conflict(String ids) {
            super(AppText.get(R.string.ui_des_modifications_locales_non_envoyees_sont_conservees_un__88b6350)
                    + ids);
        }
    }

    static JSONObject reconcile(JSONObject base, JSONObject local, JSONObject remote)
            throws IOException {
        return reconcile(base, local, remote, false);
    }

    /**
     * preferLocalTie decides for local only when neither equality, structure nor record timestamps
     * settle the merge.
     */
    static JSONObject reconcile(JSONObject base, JSONObject local,
                                JSONObject remote, boolean preferLocalTie)
            throws IOException {
        return (JSONObject) merge(base, local, remote, preferLocalTie);
    }

    /**
     * Two nulls are equal and a single null never is; other values are compared by canonical
     * string, not by reference.
     */
    private static boolean equal(Object left, Object right) throws IOException {
        if (left == null || right == null) return left == right;
        return SyncJson.canonical(left).equals(SyncJson.canonical(right));
    }

    private static Object merge(Object base, Object local, Object remote,
                                boolean preferLocalTie)
            throws IOException {
        // Order matters: a local value that is unchanged or already equal to remote gives remote,
        // and only then does an unchanged remote give local. With base 1, local 1, remote 2 the
        // result is 2; with base 1, local 3, remote 1 it is 3.
        if (equal(local, base) || equal(local, remote)) return remote;
        if (equal(remote, base)) return local;
        // A default local value without a base yields to the remote value.
        if (base == null && isAndroidDefault(local)) return remote;
        try {
            if (local instanceof JSONObject && remote instanceof JSONObject) {
                JSONObject baseObject = base instanceof JSONObject
                        ? (JSONObject) base : null;
                JSONObject localObject = (JSONObject) local;
                JSONObject remoteObject = (JSONObject) remote;
                // Both sides must be records; a record against a plain object is merged as a plain
                // object.
                if (isRecord(localObject) && isRecord(remoteObject)) {
                    return mergeRecord(baseObject, localObject, remoteObject,
                            preferLocalTie);
                }
                // A missing base becomes an empty object, so every key is merged as if newly
                // added.
                return mergeObject(baseObject == null ? new JSONObject()
                        : baseObject, localObject, remoteObject, preferLocalTie);
            }
            if (local instanceof JSONArray && remote instanceof JSONArray) {
                JSONArray baseArray = base instanceof JSONArray
                        ? (JSONArray) base : new JSONArray();
                LinkedHashMap<String, Object> baseRows = rows(baseArray);
                LinkedHashMap<String, Object> localRows = rows((JSONArray) local);
                LinkedHashMap<String, Object> remoteRows =
                        rows((JSONArray) remote);
                // If any array lacks unique ids, the arrays are not merged row by row and one
                // whole side is taken.
                if (baseRows == null || localRows == null || remoteRows == null) {
                    return preferLocalTie ? local : remote;
                }
                JSONArray result = new JSONArray();
                // Remote rows keep remote order, then rows only in local follow; rows only in the
                // base are never visited and so are dropped.
                Set<String> ids = new LinkedHashSet<>(remoteRows.keySet());
                ids.addAll(localRows.keySet());
                for (String id : ids) {
                    Object localRow = localRows.get(id);
                    Object baseRow = baseRows.get(id);
                    // A local tombstone for a row missing from the base is
                    // treated as if the row were absent locally.
                    if (baseRow == null && localRow instanceof JSONObject
                            && ((JSONObject) localRow).optInt("deleted", 0)
                            != 0) {
                        // For example, a local tombstone for id a with no base and no remote row
                        // merges as three nulls and yields null, so the row is dropped.
                        localRow = null;
                    }
                    Object merged = merge(
                            baseRow, localRow, remoteRows.get(id),
                            preferLocalTie);
                    if (merged != null) result.put(merged);
                }
                return result;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Reached for scalars or mismatched types that both sides changed.
        return preferLocalTie ? local : remote;
    }

    private static JSONObject mergeObject(JSONObject base, JSONObject local,
                                          JSONObject remote,
                                          boolean preferLocalTie)
            throws IOException, JSONException {
        JSONObject result = new JSONObject();
        for (String key : keys(base, local, remote)) {
            Object merged = merge(
                    base.opt(key), local.opt(key), remote.opt(key),
                    preferLocalTie);
            // A key whose merge gives null is left out, which is how deletions on one side carry
            // through.
            if (merged != null) result.put(key, merged);
        }
        return result;
    }

    // Merges two edited records field by field; falls back to the newer whole
    // record when there is no base, the deletion flag changed, or a field conflicts.
    private static JSONObject mergeRecord(
            JSONObject base, JSONObject local, JSONObject remote,
            boolean preferLocalTie) throws IOException, JSONException {
        // The newer record, by timestamp, is the fallback for every case below.
        JSONObject newest = newer(local, remote, preferLocalTie)
                ? local : remote;
        // Without a base, or if either side changed the deleted flag against the base, the whole
        // newer record wins.
        if (base == null || deletionChanged(base, local, remote)) return newest;
        JSONObject result = new JSONObject();
        try {
            for (String key : keys(base, local, remote)) {
                if (VERSION_FIELDS.contains(key)) continue;
                Object baseValue = base.opt(key);
                Object localValue = local.opt(key);
                Object remoteValue = remote.opt(key);
                Object value;
                // These are merge's own rules, except that two differing scalar edits abort the
                // field merge.
                if (equal(localValue, baseValue) || equal(localValue, remoteValue)) {
                    value = remoteValue;
                } else if (equal(remoteValue, baseValue)) {
                    value = localValue;
                } else if ((localValue instanceof JSONObject
                        && remoteValue instanceof JSONObject)
                        || (localValue instanceof JSONArray
                        && remoteValue instanceof JSONArray)) {
                    // Nested values break ties toward whichever record is newer, not toward the
                    // caller's preference.
                    value = merge(
                        baseValue, localValue, remoteValue,
                        newer(local, remote, preferLocalTie));
                } else {
                    // The exception only carries control out of the loop and is caught below.
                    throw new FieldConflict();
                }
                if (value != null) result.put(key, value);
            }
        } catch (FieldConflict abandon) {
            return newest;
        }
        // For example, local revision 4 and remote revision 6 give 7; a missing revision counts as
        // 0.
        if (local.has("revision") || remote.has("revision")) {
            result.put("revision", Math.max(
                    local.optLong("revision"), remote.optLong("revision")) + 1);
        }
        // Timestamps take the larger of the two sides, without an increment.
        for (String key : new String[]{"updated_at", "updatedAt"}) {
            if (local.has(key) || remote.has(key)) {
                result.put(key, Math.max(
                    local.optLong(key), remote.optLong(key)));
            }
        }
        // updatedBy comes from the newer record and is left out when that record has none.
        if (newest.has("updatedBy")) {
            result.put("updatedBy", newest.opt("updatedBy"));
        }
        return result;
    }

    private static boolean isRecord(JSONObject value) {
        return value.has("id") || value.has("moduleId");
    }

    private static boolean deletionChanged(JSONObject base, JSONObject local,
                                           JSONObject remote) {
        int baseDeleted = base.optInt("deleted", 0);
        return local.optInt("deleted", 0) != baseDeleted
                || remote.optInt("deleted", 0) != baseDeleted;
    }

    private static final class FieldConflict extends Exception {
        FieldConflict() {
            // No message, no cause, no suppression and no stack trace keep this control-flow
            // exception cheap.
            super(null, null, false, false);
        }
    }

    /**
     * For example, left at 100 and right at 90 gives true; equal timestamps return preferLeftTie.
     */
    private static boolean newer(JSONObject left, JSONObject right,
                                 boolean preferLeftTie) {
        long leftUpdatedAt = timestamp(left);
        long rightUpdatedAt = timestamp(right);
        return leftUpdatedAt != rightUpdatedAt
                ? leftUpdatedAt > rightUpdatedAt : preferLeftTie;
    }

    private static long timestamp(JSONObject value) {
        // The larger of the two timestamp fields is used, with a missing field counting as 0.
        return Math.max(
            value.optLong("updated_at", 0), value.optLong("updatedAt", 0));
    }

    private static boolean isAndroidDefault(Object value) {
        // JSON null, the empty string, false and any numeric zero count as defaults.
        return value == JSONObject.NULL || "".equals(value)
                || Boolean.FALSE.equals(value)
                || value instanceof Number
                && ((Number) value).doubleValue() == 0;
    }

    private static Set<String> keys(JSONObject... objects) {
        // The sorted set gives a deduplicated union of keys in a fixed order, and null objects add
        // nothing.
        Set<String> result = new TreeSet<>();
        for (JSONObject object : objects) {
            if (object != null) object.keys().forEachRemaining(result::add);
        }
        return result;
    }

    private static LinkedHashMap<String, Object> rows(JSONArray array)
            throws IOException {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            String id;
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // The id comes from "id", falling back to "moduleId"; an object with neither makes
                // the whole array unkeyed.
                id = object.optString("id", object.optString("moduleId", ""));
                if (id.isEmpty()) return null;
            } else {
                // Scalars are keyed by their canonical form, so repeated equal scalars count as
                // duplicates.
                id = SyncJson.canonical(value);
            }
            // A duplicate id also makes the array unkeyed, so merge takes a whole side.
            if (result.put(id, value) != null) return null;
        }
        return result;
    }
}
