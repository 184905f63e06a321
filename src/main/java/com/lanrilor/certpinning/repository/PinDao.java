package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;

import java.util.List;

/**
 * @exclude
 *
 * Interface that abstracts data access to host/pin data. Allows client code
 * to target multiple backing storage.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface PinDao {
    /**
     * Deletes every host record and every key record. The two tables are emptied by separate
     * calls, not as one step.
     */
    void clear();

    /**
     * Insert a new key into the database.
     * @param key the new key.
     * @return the id of the key.
     */
    long insertKey(KeyRecord key);

    /**
     * Insert a host into the database.
     * @param hostRecord the host record.
     * @return the id of the host.
     */
    long insertHost(HostRecord hostRecord);

    /**
     * Query pinned keys for the the selected host.
     * @param selection specifies a host to select from
     * @return the pinned keys for the host.
     */
    List<KeyRecord> queryKeys(Selection2 selection);

    /**
     * Query hosts known to this database.
     * @param selection specifies a host name.
     * @return the hosts with this name.
     */
    List<HostRecord> queryHosts(HostSelection selection);

    /**
     * Update a key already in the database.
     * @param key the key to update, found by id.
     * @return the number of affected records
     */
    int updateKey(KeyRecord key);

    /**
     * Query all hosts.
     * @return all known hosts.
     */
    List<HostRecord> queryAllHosts();
}
