/*
 * Immutable snapshot of one Drive entry, built by DriveClient or by DriveEndpoint after it hashes
 * a download. The shorter constructors fill unknown fields: etag becomes null, version becomes -1,
 * which sameContent treats as not comparable, and createdMillis copies modifiedMillis.
 * Classification goes by MIME type alone: the folder type counts as a folder, any other
 * "application/vnd.google-apps." type is neither a folder nor an ordinary file, and a null type is
 * neither.
 */
package com.ixvitor.bible.storage;

public final class DriveItem {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    public final String id;
    public final String name;
    public final String mimeType;
    public final String md5;
    public final long size;
    public final long modifiedMillis;
    /** Drive HTTP ETag, when available. */
    public final String etag;
    /** Drive logical object version, when available. */
    public final long version;
    /** Creation instant; defaults to the modification time when not given. */
    public final long createdMillis;

    public DriveItem(String id, String name, String mimeType, String md5,
            long size, long modifiedMillis) {
        this(id, name, mimeType, md5, size, modifiedMillis, null, -1L);
    }

    public DriveItem(String id, String name, String mimeType, String md5,
            long size, long modifiedMillis, String etag, long version) {
        this(id, name, mimeType, md5, size, modifiedMillis, etag, version,
                modifiedMillis);
    }

    public DriveItem(String id, String name, String mimeType, String md5,
            long size, long modifiedMillis, String etag, long version,
            long createdMillis) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.md5 = md5;
        this.size = size;
        this.modifiedMillis = modifiedMillis;
        this.etag = etag;
        this.version = version;
        this.createdMillis = createdMillis;
    }

    public boolean isFolder() { return FOLDER_MIME.equals(mimeType); }

    /**
     * For example "text/plain" returns true, while the folder MIME type returns false, so walk
     * checks isFolder before calling this.
     */
    public boolean isOrdinaryFile() {
        return mimeType != null
                && !mimeType.startsWith("application/vnd.google-apps.");
    }
}
