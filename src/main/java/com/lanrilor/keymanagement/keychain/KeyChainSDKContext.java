package com.lanrilor.keymanagement.keychain;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.PreferenceKeyStore;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinNotificationSync;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.SDKContextProvider;
import com.lanrilor.util.Logger;

/**
 * SDK context that makes the passcode required and loads OpenSSL before passcode based initialization.
 */
public class KeyChainSDKContext extends SDKContextImpl
{
  /**
   * Factory that creates {@link KeyChainSDKContext} instances.
   */
  public static class KeyChainContextFactory implements SDKContextProvider
  {
    @Override
    public SDKContext getSdkContext()
    {
      return new KeyChainSDKContext();
    }
  }

  @Override
  public synchronized void initialize(final Context context) throws IllegalArgumentException
  {
    super.initialize(context);
  }

  @Override
  public synchronized void configureCrypto(final Context context, final CryptoStore cryptoStore)
      throws IllegalArgumentException
  {
    super.configureCrypto(context, cryptoStore);
  }

  /**
   * Make "passcode" a required item.
   *
   * @param context  -- {@link Context} allow the caller to pass in the context.
   * @param passcode -- required item.
   */
  @Override
  public synchronized void initialize(final Context context, final byte[] passcode) throws SDKContextException,
                                                                                          IllegalArgumentException
  {

    Logger.debug("KeyChainSDKContext", "init with passcode");
    if (passcode == null) {
      throw new SDKContextException("passcode is required");
    }

    initOpenSSL(context);

    super.initialize(context, passcode);

  }

  @Override
  public synchronized boolean changePassword(final Context context, final byte[] currentPassword,
                                             final byte[] newPassword)
      throws SDKContextException, IllegalArgumentException
  {
    Logger.debug("KeyChainSDKContext", "updatePasscode");
    boolean verified = false;

    initOpenSSL(context);

    final CryptoStore existingCrypto = getCryptoKey();

    // No crypto store configured yet: create one from the given passcodes.
    if (existingCrypto == null) {
      final CryptoStore store = new PreferenceKeyStore(currentPassword, newPassword, context);
      if (!TextUtils.isEmpty(store.getEncodedKey())) {
        verified = true;
        configureCrypto(context, store);
      }
    }
    else {
      verified = existingCrypto.matchesKey(currentPassword, newPassword);
    }

    return verified;
  }

  // Loads OpenSSL once if it is not loaded yet.
  private void initOpenSSL(final Context context)
  {
    OpenSSLManager openSSLManager = OpenSSLManager.getInstance();
    if (openSSLManager == null) {
      try {
        OpenSSLManager.initialize(context.getApplicationContext());

      }
      catch (OpenSSLLoadException e) {
        throw new RuntimeException("could not load openssl", e);
      }
      Logger.error("KeyChainSDKContext", "SITHOpenSSL initialized");
    }
  }

  @Override
  public void refresh()
  {
    super.refresh();

    syncChannelIfReady();
  }

  /**
   * Cancels the UnifiedPin notification on all apps when the crypto store is available and unlocked.
   */
  private void syncChannelIfReady()
  {
    boolean cryptoStoreReady = getCryptoKey() != null && getCryptoKey().isUnlocked();
    if (cryptoStoreReady) {
      UnifiedPinNotificationSync.cancelNotificationOnAllApps(getContext());
    }
  }
}
