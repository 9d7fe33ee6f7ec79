/*
 * Keeps the user's profile: a trimmed display name in private shared preferences and a single
 * avatar PNG under the app's private files directory. saveAvatar reads a picked image through the
 * content resolver, decodes it downsampled, shrinks it to at most 512 pixels on the longest side,
 * applies its EXIF orientation, and writes it to a temporary file that is then moved over the
 * avatar. exportSyncState and replaceSyncState carry the same two values in a JSON object with the
 * image as Base64, and syncCacheStamp yields a value that differs whenever either value changes.
 * Instance methods synchronize on the store, so calls on one instance run one at a time.
 */
package com.ixvitor.bible.bible.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BibleUserProfileStore {
    private static final String PREFERENCES = "bible-user-profile-v1";
    private static final String DISPLAY_NAME = "display_name";
    /**
     * Longest-side pixel limit for avatars written by saveAvatar, and the bound replaceSyncState
     * enforces on incoming images.
     */
    private static final int MAX_AVATAR_SIZE = 512;
    /**
     * Counted in UTF-16 units, as String.length does, after trimming.
     */
    private static final int MAX_NAME_LENGTH = 80;

    /**
     * Snapshot returned by load: displayName is never null, and avatarFile is null when no
     * non-empty avatar exists.
     */
    public static final class Profile {
        public final String displayName;
        public final File avatarFile;

        Profile(String displayName, File avatarFile) {
            this.displayName = displayName == null ? "" : displayName;
            this.avatarFile = avatarFile;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final File avatarFile;

    public BibleUserProfileStore(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The avatar always lives at this one fixed path, so saving a new one replaces the old.
        this.avatarFile = new File(new File(this.context.getFilesDir(), "bible-profile"), "avatar.png");
    }

    public synchronized Profile load() {
        // A zero-length file counts as no avatar.
        File avatar = avatarFile.isFile() && avatarFile.length() > 0 ? avatarFile : null;
        return new Profile(preferences.getString(DISPLAY_NAME, ""), avatar);
    }

    public synchronized void saveDisplayName(String displayName) throws IOException {
        // A null name becomes the empty string, which is stored like any other name.
        String normalized = displayName == null ? "" : displayName.trim();
        if (normalized.length() > MAX_NAME_LENGTH) {
            throw new IOException(AppText.get(R.string.ui_le_nom_doit_contenir_au_maximum_80_caracteres_b53cbb3));
        }
        // commit writes synchronously and reports failure, so a failed write surfaces as an
        // exception instead of being lost silently.
        if (!preferences.edit().putString(DISPLAY_NAME, normalized).commit()) {
            throw new IOException(AppText.get(R.string.ui_le_nom_du_profil_na_pas_pu_etre_enregistre_1877566));
        }
        // Reached only after the name was stored.
        BibleSyncActivitySignals.interaction(context);
    }

    public synchronized void saveAvatar(Uri source) throws IOException {
        if (source == null) {
            throw new IOException(AppText.get(R.string.ui_aucune_photo_na_ete_selectionnee_4ba03c2));
        }
        ContentResolver resolver = context.getContentResolver();
        String mimeType = resolver.getType(source);
        // A null MIME type is let through; the decode steps below still reject non-images.
        if (mimeType != null && !mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
            throw new IOException(AppText.get(R.string.ui_le_fichier_choisi_nest_pas_une_image_6f53847));
        }
        // Orientation is read from its own stream first, because each decode pass below opens a
        // fresh stream.
        int orientation = readOrientation(resolver, source);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) {
                throw new IOException(AppText.get(R.string.ui_cette_photo_ne_peut_pas_etre_ouverte_5557c17));
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException(AppText.get(R.string.ui_cette_photo_na_pas_pu_etre_decodee_b2f9e95));
        }

        BitmapFactory.Options sample = new BitmapFactory.Options();
        // Example: a 4000x3000 photo gives sample size 8, so the decoded bitmap is about 500x375.
        sample.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        Bitmap source_bitmap;
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) {
                throw new IOException(AppText.get(R.string.ui_cette_photo_ne_peut_pas_etre_ouverte_5557c17));
            }
            source_bitmap = BitmapFactory.decodeStream(input, null, sample);
        }
        if (source_bitmap == null) {
            throw new IOException(AppText.get(R.string.ui_cette_photo_na_pas_pu_etre_decodee_b2f9e95));
        }

        Bitmap scaled = null;
        Bitmap oriented = null;
        File temporary = null;
        try {
            // Scaling comes before rotation so the rotation works on the small bitmap.
            scaled = fit(source_bitmap);
            oriented = orient(scaled, orientation);
            File directory = avatarFile.getParentFile();
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
                throw new IOException(AppText.get(R.string.ui_le_dossier_prive_du_profil_na_pas_pu_etre_cree_8a96fbc));
            }
            // The temporary file sits in the target directory so the move below stays on one file
            // system.
            temporary = File.createTempFile("avatar-", ".png", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!oriented.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException(AppText.get(R.string.ui_la_photo_du_profil_na_pas_pu_etre_enregistree_620773f));
                }
                output.flush();
                // Syncing before the move means the renamed file already has its bytes on disk.
                output.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), avatarFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException atomicError) {
                // Fallback when an atomic rename is unavailable; the existing avatar is still
                // replaced.
                Files.move(temporary.toPath(), avatarFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this removes
            // leftovers only when a step failed.
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
            // fit and orient may return their input unchanged, so the identity checks keep any
            // bitmap from being recycled twice.
            if (oriented != null && oriented != scaled) {
                oriented.recycle();
            }
            if (scaled != null && scaled != source_bitmap) {
                scaled.recycle();
            }
            source_bitmap.recycle();
        }
        BibleSyncActivitySignals.interaction(context);
    }

    public synchronized void clearAvatar() throws IOException {
        // A missing avatar is not an error; only a failed delete is.
        if (avatarFile.exists() && !avatarFile.delete()) {
            throw new IOException(AppText.get(R.string.ui_la_photo_du_profil_na_pas_pu_etre_supprimee_f80786f));
        }
    }

    /**
     * Stamp for detecting change: a list holding a copy of all preferences and the avatar's size,
     * modification time and file key (or null without an avatar). List equality compares these
     * element by element.
     */
    public synchronized Object syncCacheStamp() throws IOException {
        List<Object> file = null;
        if (avatarFile.exists()) {
            BasicFileAttributes attributes = Files.readAttributes(avatarFile.toPath(), BasicFileAttributes.class);
            file = Arrays.<Object>asList(
                    attributes.size(), attributes.lastModifiedTime(),
                    String.valueOf(attributes.fileKey()));
        }
        return Arrays.<Object>asList(new HashMap<String, Object>(preferences.getAll()), file);
    }

    public synchronized JSONObject exportSyncState() throws IOException {
        try {
            JSONObject root = new JSONObject();
            // load is re-entrant here because the lock is already held.
            Profile profile = load();
            root.put("displayName", profile.displayName);
            if (avatarFile.isFile()) {
                // Avatars larger than 4 MiB are refused rather than loaded into memory and
                // encoded.
                if (avatarFile.length() > 4L * 1024L * 1024L) {
                    throw new IOException(AppText.get(R.string.ui_la_photo_de_profil_est_trop_volumineuse_896a505));
                }
                root.put("avatar", Base64.encodeToString(
                        Files.readAllBytes(avatarFile.toPath()), Base64.NO_WRAP));
            } else {
                root.put("avatar", JSONObject.NULL);
            }
            return root;
        } catch (JSONException error) {
            throw new IOException(AppText.get(R.string.ui_le_profil_bible_ne_peut_pas_etre_prepare_55a72ef), error);
        }
    }

    public synchronized void replaceSyncState(JSONObject root) throws IOException {
        // displayName must be a string no longer than the name limit, and the avatar key must be
        // present even when its value is JSON null.
        if (root == null || !(root.opt("displayName") instanceof String)
                || !root.has("avatar")
                || root.optString("displayName").length() > MAX_NAME_LENGTH) {
            throw new IOException("Profil Bible invalide.");
        }
        byte[] avatarBytes = null;
        if (!root.isNull("avatar")) {
            if (!(root.opt("avatar") instanceof String)
                    || root.optString("avatar").length() > 4 * 1024 * 1024 * 3 / 2) {
                throw new IOException("Photo de profil invalide.");
            }
            try {
                avatarBytes = Base64.decode(root.optString("avatar"), Base64.DEFAULT);
            } catch (IllegalArgumentException error) {
                throw new IOException("Photo de profil invalide.", error);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Only bounds are decoded; undecodable bytes give no positive size, so the checks
            // below reject them.
            BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, bounds);
            if (avatarBytes.length > 4 * 1024 * 1024 || bounds.outWidth < 1
                    || bounds.outHeight < 1 || bounds.outWidth > MAX_AVATAR_SIZE
                    || bounds.outHeight > MAX_AVATAR_SIZE) {
                throw new IOException("Photo de profil invalide.");
            }
        }

        // A JSON null avatar clears the stored avatar.
        if (avatarBytes == null) {
            clearAvatar();
        } else {
            File directory = avatarFile.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(AppText.get(R.string.ui_dossier_du_profil_inaccessible_c770782));
            }
            // Written through a temporary file in the same directory, like saveAvatar, so the
            // avatar is replaced by a rename.
            File temporary = File.createTempFile("avatar-sync-", ".png", directory);
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(avatarBytes);
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), avatarFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path is already gone, so this deletes only
                // a leftover from a failed write.
                temporary.delete();
            }
        }
        // The name is stored last, through saveDisplayName, which trims it, commits it and emits
        // the interaction signal.
        saveDisplayName(root.optString("displayName"));
    }

    /**
     * Any failure, including an unopenable stream, an unreadable EXIF block or a runtime error
     * from the parser, yields ORIENTATION_NORMAL, so a missing tag never blocks saving.
     */
    static int readOrientation(ContentResolver resolver, Uri source) throws IOException {
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) {
                throw new IOException("Image unavailable");
            }
            return new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (IOException | RuntimeException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns the same bitmap instance when no transform is needed; callers compare references
     * before recycling.
     */
    public static Bitmap orient(Bitmap source, int orientation) {
        Matrix matrix = orientationMatrix(orientation);
        if (matrix.isIdentity()) {
            return source;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
    }

    /**
     * Each array is a row-major 3x3 matrix with zero translation; createBitmap sizes the new
     * bitmap to the transformed bounds. Unknown or normal orientations leave the identity matrix.
     */
    static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        final float[] values;
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                values = new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                values = new float[]{-1, 0, 0, 0, -1, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                values = new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                values = new float[]{0, 1, 0, 1, 0, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                values = new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                values = new float[]{0, -1, 0, -1, 0, 0, 0, 0, 1};
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                values = new float[]{0, 1, 0, -1, 0, 0, 0, 0, 1};
                break;
            default:
                values = null;
                break;
        }
        if (values != null) {
            matrix.setValues(values);
        }
        return matrix;
    }

    /**
     * Doubles the power-of-two sample size until the decoded longest side is at most
     * MAX_AVATAR_SIZE. Example: 3000x2000 tries 1, 2 and 4 (750) and stops at 8 (375). The
     * 536870912 cap keeps the doubling from overflowing an int.
     */
    private static int sampleSize(int width, int height) {
        int size = 1;
        while (Math.max(width / size, height / size) > MAX_AVATAR_SIZE
                && size < 536870912) {
            size *= 2;
        }
        return size;
    }

    /**
     * The sampled decode can still exceed the limit, since sample sizes are powers of two and the
     * decoder may not honour them exactly, so this scales the result down.
     */
    private static Bitmap fit(Bitmap source) {
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= MAX_AVATAR_SIZE) {
            return source;
        }
        // Example: 1024x768 gives ratio 0.5, producing 512x384; Math.max keeps very thin images at
        // least one pixel wide.
        float ratio = MAX_AVATAR_SIZE / (float) largest;
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * ratio)),
                Math.max(1, Math.round(source.getHeight() * ratio)),
                true);
    }
}
