/*
 * Flattens one ProfileGroup into the per-app strings that ProfileSerializer writes, keeping the
 * group in entry.
 */
package com.lanrilor.workspace.profile2;

import com.lanrilor.bizlib.profile.ProfileGroup;

public class ProfileApp {
    public String packageName = "";
    public String label = "";
    public String version = "";

    public final ProfileGroup entry;

    private ProfileApp(ProfileGroup entry) {
        this.entry = entry;
    }

    public static ProfileApp create(ProfileGroup entry) {
        ProfileApp profileApp = new ProfileApp(entry);
        profileApp.packageName = entry.getName();
        // Label and version both take the group's type, so they hold equal strings.
        profileApp.label = entry.getType();
        profileApp.version = entry.getType();
        return profileApp;
    }
}
