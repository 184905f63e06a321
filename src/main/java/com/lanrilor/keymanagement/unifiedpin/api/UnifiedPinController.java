/*
 * Contract for a channel that obtains a PIN, delivers the resulting token, and escrows, stores or
 * clears PIN material. Requests such as requestPin return a TaskFuture of Boolean. Outcomes arrive
 * through Listener callbacks or through the blocking take and poll calls, which use a timeout and
 * a tag. Listeners are added and removed explicitly; PbeInitHandler adds itself before requestPin
 * and removes itself in onInitResult.
 */
package com.lanrilor.keymanagement.unifiedpin.api;

import android.content.ComponentName;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.task.TaskFuture;

import java.util.concurrent.TimeUnit;

public interface UnifiedPinController extends Channel
{

    TaskFuture<Boolean> requestPin();

    TaskFuture<Boolean> waitForPin(boolean showNotification, int timeout, TimeUnit unit, int tag);

    void setPinData(byte[] pin, TokenBase token);

    void setPinResult(TokenBase token);

    /**
     * Blocks for up to the given timeout and throws InterruptedException if the waiting thread is
     * interrupted.
     */
    TokenBase takePinResult(int timeout, TimeUnit unit, int tag) throws InterruptedException;

    TokenBase pollPinResult(int timeout, TimeUnit unit, int tag) throws InterruptedException;

    /**
     * PbeInitHandler calls this right after a successful static-passcode initialize3.
     */
    public void clearPin();

    /** Drops the in-memory token; the stored one stays. */
    void reset();

    /**
     * UnifiedPinNotificationManager posts a visible notification only when this returns true;
     * otherwise it only saves an id.
     */
    boolean isPinAvailable();

    TaskFuture<Boolean> escrowPinWithFlag(EscrowRequestImpl request, byte[] pinBytes,
                                          AuthMetaData authMetaData, boolean forceRekey);

    TaskFuture<Boolean> escrowPin(EscrowRequestImpl request, byte[] pinBytes,
                                  AuthMetaData authMetaData);

    /**
     * Unlocks the SDK context with the passcode the master key is stored under, for a token of
     * the given version. The outcome goes to Listener.onDataReceived.
     */
    TaskFuture<Boolean> unlock(EscrowRequestImpl request, byte[] pinBytes, int version);


    public interface Listener
    {

        /**
         * PbeInitHandler leaves this empty.
         */
        void onServiceConnected(ComponentName name,
                                UnifiedPinController component, TokenBase liveTokenModel);

        /**
         * PbeInitHandler proceeds on true and starts its PIN-entry step on false.
         */
        void onInitResult(boolean result);

        void onDataResult(boolean result, byte[] data);

        void onDataReceived(boolean result, byte[] data);
    }

    void storePin(byte[] pinBytes, byte[] salt,
                  AuthMetaData metaData);

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

}
