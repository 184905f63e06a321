/*
 * A profile setting compared by its key and its whole list of values.
 */
package com.lanrilor.sdk.profile;

import java.util.List;

/**
 * One setting of the SDK profile: a key and its values.
 */
public class ProfileItem {

    private String key;
    private List<ProfileValueHelper> values;

    public String getKey() {
        return key;
    }

    public List<ProfileValueHelper> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // This also rejects null. Both fields compare null-safely, and the lists compare element
        // by element in order, so the same values in another order are not equal.
        if (!(o instanceof ProfileItem)) {
            return false;
        }
        ProfileItem other = (ProfileItem) o;
        return (key == null ? other.key == null : key.equals(other.key))
                && (values == null ? other.values == null : values.equals(other.values));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items always hash alike.
        return 31 * (key != null ? key.hashCode() : 0) + (values != null ? values.hashCode() : 0);
    }

    @Override
    public String toString() {
        return key + "=" + values;
    }
}
