/*
 * Declares the escrow operations that DefaultEscrowKeyManager implements: storing a derived key,
 * posting it to the server, fetching it back, and tracking and clearing the escrowed flag.
 */
package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;

public interface EscrowKeyManager {
    void clearEscrow() throws IllegalAccessException, NoSuchMethodException;

    String fetchEscrowKey(Context context, UnifiedPinStore unifiedPinStore);

    boolean isEscrowAllowed() throws IllegalAccessException, NoSuchMethodException;

    boolean isEscrowed();

    DefaultEscrowKeyManager.Result sendEscrowKey(Context context, UnifiedPinStore unifiedPinStore);

    void setEscrowKey(byte[] bArr) throws IllegalAccessException, NoSuchMethodException;
}
