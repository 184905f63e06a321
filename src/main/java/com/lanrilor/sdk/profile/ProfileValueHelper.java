/*
 * A wrapper around one string value, compared by that string, with a helper that flattens a value
 * list into a set.
 */
package com.lanrilor.sdk.profile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One value of a profile item.
 */
public class ProfileValueHelper {

    private String value;

    public String getValue() {
        return value;
    }

    /**
     * A null list gives an empty set, and duplicates collapse. For example, values a, a, null give
     * the set {a, null}, because HashSet keeps one null.
     */
    public static Set<String> toStringSet(List<ProfileValueHelper> values) {
        Set<String> set = new HashSet<>();
        if (values != null) {
            for (ProfileValueHelper v : values) {
                set.add(v.value);
            }
        }
        return set;
    }

    @Override
    public boolean equals(Object o) {
        // Two helpers whose values are both null are equal, which matches hashCode returning 0 for
        // null.
        return o instanceof ProfileValueHelper && (value == null ? ((ProfileValueHelper) o).value == null
                : value.equals(((ProfileValueHelper) o).value));
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a missing value instead of throwing.
        return String.valueOf(value);
    }
}
