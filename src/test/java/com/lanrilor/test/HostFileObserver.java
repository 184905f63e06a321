package com.lanrilor.test;

import android.os.FileObserver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * Robolectric's FileObserver on the host's file system: a path that the host lacks (Android's
 * /system) is not watched, as inotify on a device gives no events for it, instead of failing.
 */
@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {
    private final List<File> files = new ArrayList<>();

    @Implementation
    @Override
    protected void __constructor__(String path, int mask) {
        files.add(new File(path));
        super.__constructor__(path, mask);
    }

    @Implementation
    @Override
    protected void __constructor__(List<File> files, int mask) {
        this.files.addAll(files);
        super.__constructor__(files, mask);
    }

    @Implementation
    @Override
    protected synchronized void startWatching() throws IOException {
        for (File file : files) {
            if (!file.isDirectory()) {
                return;
            }
        }
        super.startWatching();
    }
}
