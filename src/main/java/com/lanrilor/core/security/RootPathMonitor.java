/*
 * Watches system binary directories for changes. The constructor builds the path list from the
 * fixed defaults plus each PATH entry, and sizes the observer array to match. startMonitoring then
 * attaches and starts one RootFileObserver per path.
 */
package com.lanrilor.core.security;

import com.lanrilor.util.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RootPathMonitor {
    private List<String> watchedPaths;
    private RootFileObserver [] observers;
    private static final String [] defaultPaths = {"/system", "/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin"};

    public RootPathMonitor() {
        watchedPaths = buildWatchedPaths();
        observers = new RootFileObserver[watchedPaths.size()];
    }

    public void startMonitoring() {
        for (int i = 0 ; i < watchedPaths.size() ; i++) {
            observers[i] = new RootFileObserver(watchedPaths.get(i));
            observers[i].startWatching();
        }
        Logger.verbose("RootAttemptObserver", "Directories are being monitored");
    }

    private List buildWatchedPaths() {
        List<String> paths = new LinkedList<>(Arrays.asList(defaultPaths));
        String PATH = System.getenv("PATH");
        // Entries are split on colons, and any entry already present, default or earlier, is
        // skipped. For example, /sbin:/usr/bin:/sbin adds only /usr/bin.
        for (String path : PATH.split(":")) {
            if (!paths.contains(path))
                paths.add(path);
        }

       return paths;
    }
}
