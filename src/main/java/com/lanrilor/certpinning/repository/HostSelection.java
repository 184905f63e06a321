/*
 * Selects host rows whose host column equals a given name. The name is lowercased when the
 * selection is built and then bound as the single query argument.
 */
package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.lanrilor.storage.schema.CertificatePinningHostSchema;

/**
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class HostSelection implements Criteria {
    String host;

    /**
     * Construct host selection criteria.
     * @param host the host name to select.
     */
    public HostSelection(String host) {
        // A null or empty name is kept as it is, since calling toLowerCase on null would throw.
        // For example, "Server.TEST" becomes "server.test".
        this.host = TextUtils.isEmpty(host) ? host : host.toLowerCase();
    }

    @Override
    public String whereClause() {
        return CertificatePinningHostSchema.hostColumn + " = ?";
    }

    @Override
    public String[] whereArgs() {
        return new String[] { host };
    }
}
