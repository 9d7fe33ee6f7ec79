/*
 * Pure checks on an update manifest: whether it describes a newer build of the expected package
 * with the fixed APK path and a hexadecimal SHA-256, and which failures deserve a retry.
 */
package com.ixvitor.bible.update;

import com.ixvitor.bible.BuildConfig;

import java.io.IOException;

import org.json.JSONObject;

/** Validation pure du manifeste, sans Android ni réseau. */
public final class UpdateManifestPolicy {
    private UpdateManifestPolicy() {}

    public static boolean available(JSONObject manifest, String expectedPackage,
                                    int installedCode) {
        return manifest != null
                && expectedPackage.equals(manifest.optString("applicationId"))
                && versionCode(manifest) > installedCode
                && BuildConfig.UPDATE_APK_PATH.equals(manifest.optString("apkUrl"))
                && manifest.optString("sha256", "").matches("(?i)[a-f0-9]{64}");
    }

    public static long versionCode(JSONObject manifest) {
        // Missing or negative codes become 0, which available rejects for any non-negative
        // installed code.
        return manifest == null ? 0L : Math.max(0L, manifest.optLong("versionCode", 0L));
    }

    public static boolean retryable(Throwable exception) {
        return exception instanceof IOException;
    }
}
