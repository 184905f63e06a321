package com.lanrilor.keymanagement.unifiedpin.api;

import android.content.Intent;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;

/**
 *  Unified Pin AppContext Interface
 *
 *  Interface that provides basic necessary dependencies for
 *  unified pin controllers and services to function properly.
 */

public interface UnifiedPinAppContext
{

    /**
     * Get EscrowKeyManager
     *
     * @return EscrowKeyManager
     */
    public EscrowKeyManager getEscrowManager();


    /**
     * Get pin state
     *
     * @return TokenCrypto object
     */
    public TokenCrypto getPinState();


    /**
     * Get NotificationActionIntent
     *
     * @return action intent for resuming the notification
     */
    public Intent getNotificationIntent();


    /**
     * Returns the TokenStorage for PIN settings. Callers cast the application context or the SDK
     * init context to this interface, so those objects must implement it.
     */
    public TokenStorage getPinSettings();

    /**
     * Get UnifiedPinController
     *
     * @return UnifiedPinController
     */
    public UnifiedPinController getController();

    /**
     * Get Sdk Component
     *
     * @return UnifiedPinSdkComponent
     */
    public UnifiedPinSdkComponent getSdkComponent();

    /**
     * Get Pbe NotificationManager
     *
     * @return NotificationManager for Pbe
     */
    public UnifiedPinNotifier getNotifier();
}
