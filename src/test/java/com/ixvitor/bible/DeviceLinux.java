package com.ixvitor.bible;

import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Robolectric opens files through RandomAccessFile, which refuses a directory; a device opens
 * one read-only, as NoteDraftStore does to sync its folder after each draft.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DeviceLinux extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
