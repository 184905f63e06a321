/*
 * Serves as the application-level UnifiedPinAppContext, creating each unified-pin component on
 * first request and returning the same instance afterwards. The controller is built on the token
 * storage, so the first getController call also creates the storage through getPinSettings. A
 * static initializer installs the KeyChain SDK context provider, and the constructor then resets
 * the SDK context holder with the given context.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.keymanagement.keychain.KeyChainSDKContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinNotifier;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinSdkComponent;
import com.lanrilor.keymanagement.unifiedpin.escrow.DefaultEscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.login.ui.activity.SDKSplashActivity;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;

public class UnifiedPinContextImpl implements UnifiedPinAppContext
{

  private final Context context;
  private UnifiedPinNotificationManager settings;
  private TokenStorage keyManager;
  private UnifiedPinController tokenChannel;
  private UnifiedPinSdkComponent passcodeChannel;
  private DefaultEscrowKeyManager escrowKeyManager;
  private TokenCrypto tokenStore;

  /**
   * Runs once when the class loads, before any constructor calls SDKContextHolder, so every
   * instance sees the KeyChain provider.
   */
  static
  {
    // Set the provider once for all instances.
    SDKContextHolder.setProvider(new KeyChainSDKContext.KeyChainContextFactory());
  }

  public UnifiedPinContextImpl(Context context)
  {
    this.context = context;
    SDKContextHolder.getInstance().reset(context);
  }

  /**
   * Returns the main looper, which is used by both the token storage and the channels. Being
   * protected, subclasses may supply a different one.
   */
  protected Looper getLooper()
  {
    return Looper.getMainLooper();
  }

  public UnifiedPinNotificationManager getSettings()
  {
    if (settings == null)
      settings = new UnifiedPinNotificationManager(context.getApplicationContext());
    return settings;
  }

  @Override
  public synchronized TokenStorage getPinSettings()
  {
    if (keyManager == null)
      keyManager = KeyUtils.getTokenStorage(context.getApplicationContext(), getLooper());
    return keyManager;
  }

  @Override
  public EscrowKeyManager getEscrowManager()
  {
    if (escrowKeyManager == null)
    {
      escrowKeyManager = new DefaultEscrowKeyManager(context.getApplicationContext());
    }
    return escrowKeyManager;
  }

  @Override
  public UnifiedPinNotifier getNotifier()
  {
    return getSettings();
  }

  @Override
  public Intent getNotificationIntent()
  {
    Intent launchIntent = null;

    // Prefers the application's own launch intent and falls back to the splash activity when the
    // application is not an IntentProvider or returns null.
    if (context.getApplicationContext() instanceof AWSdkContextOps.IntentProvider)
    {
      launchIntent = ((AWSdkContextOps.IntentProvider) context.getApplicationContext()).getLaunchIntent();
    }

    if (launchIntent == null)
    {
      launchIntent = new Intent(context, SDKSplashActivity.class);
    }
    return launchIntent;
  }

  @Override
  public synchronized UnifiedPinController getController()
  {
    // getPinSettings is synchronized on the same object, so calling it here re-enters the lock
    // without blocking.
    if (tokenChannel == null)
      tokenChannel = new UnifiedPinKeys(
          context.getApplicationContext(),
          getLooper(),
          getPinSettings());

    return tokenChannel;
  }

  @Override
  public synchronized UnifiedPinSdkComponent getSdkComponent()
  {
    // TokenRotationChannel casts the context it receives to UnifiedPinAppContext, so it is given
    // the application context.
    if (passcodeChannel == null)
      passcodeChannel = new TokenRotationChannel(
          context.getApplicationContext(),
          getLooper());

    return passcodeChannel;
  }

  @Override
  public synchronized TokenCrypto getPinState()
  {
    // Unlike the other components, the pin state is built from the context exactly as passed to
    // the constructor.
    if (tokenStore == null)
      tokenStore = new PbeKeyStorage(context);

    return tokenStore;
  }
}
