package com.lanrilor.certpinning.service;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.certpinning.SSLPinningContext;
import com.lanrilor.certpinning.repository.HostIdSelection;
import com.lanrilor.certpinning.repository.HostRecord;
import com.lanrilor.certpinning.repository.HostSelection;
import com.lanrilor.certpinning.repository.KeyRecord;
import com.lanrilor.certpinning.repository.PinDao;
import com.lanrilor.task.ThreadPools;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main class to manage the lifecycle of pinned keys for a target host.
 *
 * Important classes it utilizes is the {@link PinningHandler} chain which
 * handles fetching keys from the remote resources. {@link PinnedKeys} is used
 * to temporarily hold key data fetched from remote systems
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SslPinningTrustService {
    private final ThreadPools.PooledExecutor executor = new ThreadPools.PooledExecutor("TrustService", 10);
    private final Context context;
    private final PinningOverride pinningConfig;
    private final SSLPinningContext pinningContext;

    public SslPinningTrustService(Context context, PinningOverride pinningConfig) {
        this.context = context;
        // The context must implement SSLPinningContext, or this cast throws ClassCastException
        // during construction.
        this.pinningContext = (SSLPinningContext) context;
        this.pinningConfig = pinningConfig;
    }

    // autodiscovery -> trust service -> pinning settings.
    private PinningHandler createAutoDiscoveryChain() {
        // Each handler calls its successor. The settings handler ends the chain with null.
        return new AutoDiscoveryHandler(new TrustServiceHandler(new SslPinningSettingsHandler(null)));
    }


    /**
     * Returns the key strings pinned for a host name. The list is empty when no host matches or
     * the host has no keys.
     */
    private List<String> pinnedKeysFor(String hostname) {
        List<String> keys = Collections.emptyList();
        PinDao pinDao = pinningContext.getPinDao();
        List<HostRecord> hostRecordsList = pinDao.queryHosts(new HostSelection(hostname));
        if (hostRecordsList.size() > 0) {
            // If several host records share the name, only the first one is used.
            long hostId = hostRecordsList.get(0).id;
            List<KeyRecord> keysList = pinDao.queryKeys(new HostIdSelection(hostId));
            if (keysList.size() > 0) {
                keys = new ArrayList<>(keysList.size());
                for (KeyRecord key : keysList) {
                    keys.add(key.key);
                }
            }
        }
        return keys;
    }

    private PinningHandler createDeviceServicesHandler() {
        return new DeviceServicesHandler(context, pinningContext.getTrustServiceUrl());
    }

    /**
     * The same host refetches through autodiscovery; a different host goes to device services.
     * newHost must be non-null whenever a server address is configured.
     */
    public void refresh(String newHost) {
        if (isSameHost(newHost)) {
            fetchFromAutoDiscovery();
        } else {
            fetchFromDeviceServices();
        }
    }

    public boolean fetchFromAutoDiscovery() {
        // the handler chain will cause a request against multiple servers
        boolean success = createAutoDiscoveryChain().handle(pinningConfig);
        Logger.info("SSLPinningTrustService", "fetching from AD pinning result = " + success);
        return success;
    }

    /**
     * Sync with the trust service to update pinned keys for the configured server.
     * @return true if the pinned keys were fetched.
     */
    public boolean fetchFromDeviceServices() {
        boolean success;
        // Both a server address and a trust service URL are required, because the device services
        // handler signs its request with that URL.
        if (pinningConfig.getServerAddress() != null
                && !TextUtils.isEmpty(pinningContext.getTrustServiceUrl())) {
            if (pinnedKeysFor(pinningConfig.getServerAddress().getHost()).isEmpty()) {
                success = fetchFromAutoDiscovery();
            } else {
                // the host already has pinned keys, so device services can be asked directly.
                PinningHandler pinningHandler = createDeviceServicesHandler();
                success = pinningHandler.handle(pinningConfig);
            }
        } else {
            success = false;
        }
        Logger.info("SSLPinningTrustService", "fetching from DS pinning result = " + success);
        return success;
    }

    /**
     * The comparison ignores case, so "Mail.Example.com" matches "mail.example.com".
     */
    protected boolean isSameHost(String newHost) {
        return pinningConfig.getServerAddress() != null
                && newHost.equalsIgnoreCase(pinningConfig.getServerAddress().getHost());
    }
}
