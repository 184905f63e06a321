package com.lanrilor.test;

import android.os.FileObserver;
import java.io.File;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * FileObserver on the host: Android's watched paths (/system, PATH) give no events here, so
 * nothing is watched. Robolectric's own shadow opens an inotify instance for every observer and
 * frees it only on garbage collection; each application start makes a dozen, which soon exceeds
 * the host's limit of inotify instances.
 */
@Implements(FileObserver.class)
public class HostFileObserver {

    @Implementation
    protected void __constructor__(String path, int mask) {
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
    }

    @Implementation
    protected void startWatching() {
    }

    @Implementation
    protected void stopWatching() {
    }
}
