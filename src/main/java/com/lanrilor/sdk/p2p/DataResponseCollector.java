/*
 * Gathers peer responses for one fetchData call. Each response is compared with the best Bundle so
 * far and counted by protocol version. Once enough v1 and v2 responses have arrived, the latch
 * opens so awaitResult returns before its timeout. The shared timeout policy is marked inactive on
 * completion and active while responses are still outstanding.
 */
package com.lanrilor.sdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.lanrilor.util.Logger;

import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DataResponseCollector implements DataResponseListener {
    private final AtomicReference<Bundle> result = new AtomicReference<>();
    private final CountDownLatch latch = new CountDownLatch(1);

    private final Comparator<Bundle> comparator;
    private int expectedV1;
    private int expectedV2;
    private Context context;
    private int v1Count;
    private int v2Count;

    public DataResponseCollector(Context context, int minAppVersion, Comparator<Bundle> comparator) {
        this.comparator = comparator;
        this.expectedV1 = Math.min(PeerPackages.getV1Packages(context).size(), minAppVersion);
        // One fewer than the v2 package count, matching requestInitialData, which treats a
        // one-entry v2 list as having no peers; capped at minAppVersion. For example, 4 v2
        // packages with minAppVersion 2 gives 2, and an empty list gives -1, which every count
        // already meets.
        this.expectedV2 = Math.min(PeerPackages.getV2Packages(context).size() - 1, minAppVersion);
        this.context = context;
    }

    @Override
    public synchronized void onDataResponse(ComponentName from, Channel channel, Bundle bundle, int version) {
        Logger.debug("P2PDataHelper","onDataResponse - from=" + from);
        final Bundle current = result.get();
        // The first response is always kept, even a null one; BaseChannel's comparator returns -1
        // when isNewerData(bundle, current), so a newer incoming bundle replaces the held one.
        if (current == null || comparator.compare(current, bundle) < 0) {
            result.set(bundle);
        }

        countResponse(version);
        checkCompletion();
    }

    private void checkCompletion() {
        if (v1Count >= expectedV1 && v2Count >= expectedV2) {
            TimeoutPolicyProvider.getInstance(context).setActive(false);
            latch.countDown();
        } else {
            TimeoutPolicyProvider.getInstance(context).setActive(true);
        }
    }

    private void countResponse(int version) {
        if (version == 1) {
            v1Count++;
        } else {
            v2Count++;
        }
    }

    /**
     * Waits until all expected responses arrived or the timeout passed.
     *
     * @return the preferred data received so far, or null if none was received.
     */
    public Bundle awaitResult(int timeout, TimeUnit timeUnit) throws InterruptedException {

        // An expired timeout is not an error; the best result so far is returned, or null if
        // nothing arrived.
        latch.await(timeout, timeUnit);

        return result.get();
    }
}
