/*
 * Samples the stored profile list: collect rebuilds profiles from every ProfileConfig that
 * ProfileDatabaseManager returns, and createSource hands this sampler to a ProfileSerializer that
 * later reads the same list.
 */
package com.lanrilor.workspace.profile2;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.interrogator.Sampler;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileSampler extends Sampler {
    public List<Profile> profiles = new ArrayList<Profile>();
    public ProfileSampler() {
        super(SamplerType.PROFILE_LIST);
    }

    @Override
    protected SampleSource createSource() {
        return new ProfileSerializer(this);
    }

    @Override
    protected void collect() {
        // The list is locked while it is cleared and refilled, so other code synchronizing on it
        // never sees a half-built list; an empty database leaves it empty.
        synchronized (profiles) {
            profiles.clear();
            for (ProfileConfig entry : ProfileDatabaseManager
                    .getInstance().getAllProfiles()) {
                Profile profile = Profile.create(entry);
                this.profiles.add(profile);
            }
        }
    }
}
