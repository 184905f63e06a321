/*
 * Builds a flat profile record from a ProfileConfig, which stays reachable through source;
 * ProfileSerializer reads name, version, description and apps from it.
 */
package com.lanrilor.workspace.profile2;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;

import java.util.Vector;

public class Profile {
    public String name = "";
    public String version = "";
    public String description = "";
    public Vector<ProfileApp> apps = new Vector<ProfileApp>();

    public final ProfileConfig source;

    private Profile(ProfileConfig source) {
        this.source = source;
    }

    public static Profile create(ProfileConfig source) {
        Profile profile = new Profile(source);
        profile.name = source.getName();
        profile.version = source.getIdentifier();
        // Version and description both take the identifier, so they serialize to the same bytes.
        profile.description = source.getIdentifier();
        // One ProfileApp per payload group, kept in the payload iteration order.
        for (ProfileGroup entry : source.getPayloads()) {
            ProfileApp profileApp = ProfileApp.create(entry);
            profile.apps.add(profileApp);
        }

        return profile;
    }
}
