/*
 * Obtains Google Drive access tokens through the Play services authorization client and ties them
 * to one Drive account, identified by the user's permissionId from a Drive identity lookup.
 * Interactive authorize and finishAuthorization run that lookup on a single background thread and
 * store the id in private preferences. token() and bound providers later re-authorize silently,
 * check that the stored id still matches the expected account, and cache the last verified token
 * to skip repeat lookups. An epoch counter, bumped by each authorization and by disconnect, makes
 * any slower earlier lookup fail instead of overwriting newer state.
 */
package com.ixvitor.bible.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriveAuth implements TokenProvider {
    public static final String DRIVE_SCOPE =
            "https://www.googleapis.com/auth/drive.file";

    private static final String PREFS = "drive_authorization";
    private static final String IDENTITY_KEY = "drive_permission_id";
    /**
     * One thread shared by all instances, so identity lookups and preference writes from
     * interactive authorization run one at a time, in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Last token whose permissionId matched the stored identity; tokenFor returns an equal token
     * without another network lookup. It is volatile because it is written on the IO thread and
     * read by token() callers.
     */
    private volatile String lastToken;
    /**
     * Incremented by every authorize, finishAuthorization and disconnect; a lookup that completes
     * after a newer increment is rejected.
     */
    private final AtomicLong authorizationEpoch = new AtomicLong();

    public DriveAuth(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * onToken receives the account permissionId, not the access token, and it runs on the IO
     * thread after the lookup.
     */
    public void authorize(Activity activity, Consumer<IntentSender> onConsentNeeded,
                          Consumer<String> onToken, Consumer<Exception> onError) {
        final long epoch = authorizationEpoch.incrementAndGet();
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                .build();
        Identity.getAuthorizationClient(activity)
                .authorize(request)
                .addOnSuccessListener(result -> deliverResult(result, epoch,
                        onConsentNeeded, onToken, onError))
                .addOnFailureListener(onError::accept);
    }

    /**
     * Handles the result of the consent screen. If consent is still required at this point, it
     * reports ConsentRequiredException instead of opening consent again. It takes its own epoch,
     * so it supersedes the lookup from the authorize call that led here.
     */
    public void finishAuthorization(Intent data, Consumer<String> onToken,
                                    Consumer<Exception> onError) {
        final long epoch = authorizationEpoch.incrementAndGet();
        try {
            AuthorizationResult result = Identity.getAuthorizationClient(appContext)
                    .getAuthorizationResultFromIntent(data);
            deliverResult(result, epoch, intent -> onError.accept(
                    new ConsentRequiredException()), onToken, onError);
        } catch (ApiException e) {
            onError.accept(e);
        } catch (Exception e) {
            onError.accept(e);
        }
    }

    /**
     * Takes one of three paths: a missing result is an error, a pending intent means the user must
     * consent, and otherwise the access token is checked away from the calling thread.
     */
    private void deliverResult(AuthorizationResult result, long epoch,
                               Consumer<IntentSender> onConsentNeeded, Consumer<String> onToken,
                               Consumer<Exception> onError) {
        if (result == null) {
            onError.accept(new IOException("Google authorization returned no result"));
        } else if (result.getPendingIntent() != null) {
            try {
                onConsentNeeded.accept(result.getPendingIntent().getIntentSender());
            } catch (Exception e) {
                onError.accept(e);
            }
        } else {
            String access = result.getAccessToken();
            if (access == null || access.trim().isEmpty()) {
                onError.accept(new IOException("Google authorization returned no Drive access token"));
            } else {
                IO.execute(() -> {
                    try {
                        String identity = fetchPermissionId(access);
                        // This check runs after the network call because a disconnect or a newer
                        // authorization may have happened meanwhile. For example, if authorize
                        // takes epoch 3 and another call takes epoch 4, the first lookup fails
                        // here.
                        if (authorizationEpoch.get() != epoch) {
                            throw new IOException("Drive authorization was superseded");
                        }
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so tokenFor sees the new identity immediately.
                        prefs.edit().putString(IDENTITY_KEY, identity).apply();
                        lastToken = access;
                        onToken.accept(identity);
                    } catch (Exception e) {
                        // A failed lookup also drops the cached token, so the next tokenFor
                        // verifies again.
                        lastToken = null;
                        onError.accept(e);
                    }
                });
            }
        }
    }

    @Override
    public String token() throws IOException {
        return tokenFor(accountId());
    }

    /**
     * Returns a provider fixed to one account, so a later change of stored identity makes its
     * token() fail rather than silently switch accounts.
     */
    public TokenProvider bindAccount(String expectedAccountId) throws IOException {
        if (expectedAccountId == null || expectedAccountId.isEmpty()) {
            throw new ConsentRequiredException();
        }
        return new BoundTokenProvider(expectedAccountId);
    }

    /**
     * Blocks for up to 30 s of silent authorization plus a network lookup, hence the main-thread
     * check. The stored identity is checked before and after authorizing because a disconnect or
     * new authorization may change it in between.
     */
    private String tokenFor(String expectedAccountId) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Drive authorization cannot run on the UI thread");
        }
        String stored = prefs.getString(IDENTITY_KEY, null);
        if (stored == null || stored.isEmpty()) throw new ConsentRequiredException();
        if (!stored.equals(expectedAccountId)) throw new AccountMismatchException();
        try {
            AuthorizationRequest request = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                    .build();
            AuthorizationResult result = Tasks.await(Identity.getAuthorizationClient(appContext)
                    .authorize(request), 30, TimeUnit.SECONDS);
            // The silent path cannot show UI, so needing consent is reported to the caller as
            // ConsentRequiredException.
            if (result == null || result.getPendingIntent() != null) {
                throw new ConsentRequiredException();
            }
            String access = result.getAccessToken();
            if (access == null || access.trim().isEmpty()) {
                throw new ConsentRequiredException();
            }
            if (!expectedAccountId.equals(prefs.getString(IDENTITY_KEY, null))) {
                lastToken = null;
                throw new AccountMismatchException();
            }
            // A token equal to the cached one was already verified, so the identity lookup is
            // skipped.
            if (access.equals(lastToken)) return access;
            String identity = fetchPermissionId(access);
            String current = prefs.getString(IDENTITY_KEY, null);
            // Both must match: the fetched id proves the token belongs to the expected account,
            // and the reread preference shows nothing changed during the lookup.
            if (!expectedAccountId.equals(identity) || !expectedAccountId.equals(current)) {
                lastToken = null;
                throw new AccountMismatchException();
            }
            lastToken = access;
            return access;
        } catch (ConsentRequiredException | AccountMismatchException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to obtain Drive authorization", e);
        }
    }

    @Override
    public void invalidate() {
        clearRejectedToken();
    }

    /**
     * A missing identity is reported as needing reconnection.
     */
    public String accountId() throws IOException {
        String identity = prefs.getString(IDENTITY_KEY, null);
        if (identity == null || identity.isEmpty()) throw new ConsentRequiredException();
        return identity;
    }

    /**
     * The epoch is bumped first so an in-flight lookup cannot store an identity after the revoke.
     * The finally block clears local state even when the revoke fails or times out.
     */
    public void disconnect() throws IOException {
        authorizationEpoch.incrementAndGet();
        try {
            Tasks.await(Identity.getAuthorizationClient(appContext)
                    .revokeAccess(RevokeAccessRequest.builder()
                            .setScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                            .build()), 30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IOException("Unable to disconnect Google Drive", e);
        } finally {
            lastToken = null;
            prefs.edit().remove(IDENTITY_KEY).apply();
        }
    }

    /**
     * Also forgets the stored identity, so token() needs a new interactive authorization;
     * clearRejectedToken keeps the identity.
     */
    public void invalidateAuthorization() {
        clearCachedToken(true);
    }

    public void clearRejectedToken() {
        clearCachedToken(false);
    }

    /**
     * The field is read and cleared before the blocking call so other threads stop using the token
     * at once. A failed or timed-out remote clear, with a wait of up to 15 s, is ignored.
     */
    private void clearCachedToken(boolean disconnect) {
        String token = lastToken;
        lastToken = null;
        if (disconnect) prefs.edit().remove(IDENTITY_KEY).apply();
        if (token == null) return;
        try {
            ClearTokenRequest request = ClearTokenRequest.builder().setToken(token).build();
            Tasks.await(Identity.getAuthorizationClient(appContext)
                    .clearToken(request), 15, TimeUnit.SECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the user's permissionId, which serves as the account identity. A non-2xx status, a
     * body over 65,536 bytes, malformed JSON, a missing user object or an empty id all become an
     * IOException.
     */
    private static String fetchPermissionId(String access) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://www.googleapis.com/drive/v3/about?fields=user(permissionId)")
                .openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Authorization", "Bearer " + access);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Drive identity lookup failed (HTTP " + status + ")");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The size is checked before each write, and reads are at most 4096 bytes, so
                    // the buffer never holds more than 65,536 bytes.
                    if (total > 65_536) throw new IOException("Drive identity response is too large");
                    bytes.write(buffer, 0, read);
                }
                JSONObject object = new JSONObject(new String(
                        bytes.toByteArray(), StandardCharsets.UTF_8));
                String id = object.getJSONObject("user").optString("permissionId", "");
                if (id.isEmpty()) throw new IOException("Drive did not return an account identity");
                return id;
            } catch (JSONException e) {
                throw new IOException("Invalid Drive identity response", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each token() call re-checks against the account captured at bind time; invalidate drops the
     * shared cached token for every provider of this instance.
     */
    private final class BoundTokenProvider implements TokenProvider {
        private final String expectedAccountId;

        BoundTokenProvider(String expectedAccountId) {
            this.expectedAccountId = expectedAccountId;
        }

        @Override
        public String token() throws IOException {
            return tokenFor(expectedAccountId);
        }

        @Override
        public void invalidate() {
            clearRejectedToken();
        }
    }

    /**
     * It extends IOException so it passes through methods declared to throw IOException, and
     * tokenFor rethrows it unwrapped.
     */
    public static final class ConsentRequiredException extends IOException {
        public ConsentRequiredException() {
            super("Reconnect Google Drive to continue");
        }
    }

    /**
     * Thrown when the stored identity differs from the account the caller expects.
     */
    public static final class AccountMismatchException extends IOException {
        public AccountMismatchException() {
            super("The connected Drive account changed; rebind this pair before syncing");
        }
    }
}
