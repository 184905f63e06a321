/*
 * Selects key rows that belong to one host, by binding the host id as a decimal string to the
 * host_id column.
 */
package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;

/**
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class HostIdSelection implements Selection2 {
    long hostId;

    public HostIdSelection(long hostId) {
        this.hostId = hostId;
    }

    @Override
    public String whereClause() {
        return "host_id = ?";
    }

    @Override
    public String[] whereArgs() {
        return new String[]{"" + hostId};
    }
}
