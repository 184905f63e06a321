package com.lanrilor.keymanagement.unifiedpin;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinSdkComponent;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.BaseChannel;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TokenRotationChannel extends BaseChannel implements UnifiedPinSdkComponent
{
  private Context context;

  private final UnifiedPinAppContext pinContext;

  public static final String buildChangePasscodeKey(Context context)
  {
    try
    {
      SharedPreferences preferences = getSharedPreferences(context);
      Method hostMethod = SharedPreferences.class
          .getMethod(StringDecoder.decode("", '\u00d7', '\u0004'), String.class, String.class);
      Object[] hostArgs = {"host", ""};
      Object hostValue;
      try
      {
        hostValue = hostMethod.invoke(preferences, hostArgs);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
      String host = ((String) hostValue).toLowerCase();

      if (!host.startsWith("http") && !host.startsWith("https"))
      {
        host = "https://" + host;
      }

      String hostName = TextUtils.isEmpty(host) ? "" : Uri.parse(host).getHost();
      StringBuilder builder = new StringBuilder().append(hostName);

      SharedPreferences groupPreferences = getSharedPreferences(context);
      Method groupIdMethod = SharedPreferences.class
          .getMethod(StringDecoder.decode("", '\u00d1', '\u0088', '\u0001'), String.class, String.class);
      Object[] groupIdArgs = {"groupId", ""};
      Object groupId;
      try
      {
        groupId = groupIdMethod.invoke(groupPreferences, groupIdArgs);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
      return builder.append((String) groupId).append("unifiedpin_change_passcode").toString();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public TokenRotationChannel(Context context, final Looper looper)
  {
    super(context, looper);
    this.context = context;
    this.pinContext = (UnifiedPinAppContext) context.getApplicationContext();
  }

  /**
   * Rotate with our old password in the background while the app is running.
   */
  private void rotateInBackground(TokenBase token)
  {
    Logger.debug("PBERotate", "rotateInBackgroundWhileAppRunning token " + (token != null ? token.isEmpty() : null));

    if (token == null) return;

    if (!token.hasRs1())
    {
      final CountDownLatch latch = new CountDownLatch(1);

      ((UnifiedPinAppContext) this.context).getController().addListener(new UnifiedPinController.Listener()
      {
        @Override
        public void onServiceConnected(final ComponentName name, final UnifiedPinController controller,
                                       final TokenBase token)
        {
        } //not used

        @Override
        public void onInitResult(final boolean success)
        {
        } //not used

        @Override
        public void onDataResult(final boolean success, final byte[] bytes)
        {

        } //not used

        @Override
        public void onDataReceived(final boolean success, final byte[] bytes)
        {
          ((UnifiedPinAppContext) TokenRotationChannel.this.context).getController().removeListener(this);

          Logger.debug("PBERotate", "background onRotationComplete completed " + success);

          if (success)
          {
            setRotateFlag(false); //done rotating
          }
          latch.countDown();
        }
      });

      //use the password passed via InitSettings, if available, to rotate in the background
      byte[] oldPasscode = PbeKeyStorage.getMasterKey(context);
      if (oldPasscode != null)
      {
        Logger.debug("PBERotate", "Starting background rotation oldPasscode using InitSettings ");
        ((UnifiedPinAppContext) this.context).getController().setPinData(oldPasscode, token);
      }
      else
      {
        byte[] oldTokenKey = ((UnifiedPinAppContext) context).getPinState().encryptToken(token);
        Logger.debug("PBERotate", "Starting background rotation oldPasscode using token from channel oldTokenKey: "
            + (oldTokenKey != null));
        ((UnifiedPinAppContext) context).getController().setPinData(oldTokenKey, token);
      }

      try
      {
        if (!latch.await(60L, TimeUnit.SECONDS))
        {
          Logger.warn("PBERotate", "could not set flag for rotate - timeout");
        }
      }
      catch (InterruptedException e)
      {
        Logger.error("PBERotate", "could not set flag for rotate", e);
      }
    }
  }


  @Override
  public Bundle fetchLocalData(final int duration, final TimeUnit unit) throws InterruptedException
  {

    Logger.debug("PBEChannelChange", "Change channel getLocalData read value from AM");
    return readLocalData(duration, unit);
  }

  @Override
  public Bundle fetchData(final int i, final TimeUnit timeUnit, final int minCount) throws InterruptedException
  {
    return null;
  }

  private Bundle readLocalData(final int duration, final TimeUnit unit)
  {
    UnifiedPinAppContext appContext = (UnifiedPinAppContext) this.context;

    //an exception implies no data
    Bundle bundle = null;
    try
    {
      bundle = appContext.getController().fetchLocalData(duration, unit);
    }
    catch (Exception ex)
    {
      Logger.debug("PBEChannelChange", "error " + ex.getMessage());
    }

    return bundle;
  }

  /**
   * @return String - unique name of channel.
   */
  @Override
  public String getChannelName()
  {
    return "DefaultTokenChangeChannel";
  }

  /**
   * Stores the rotate flag in the secure preferences.
   *
   * @param rotateFlag boolean to determine if flag is set
   */
  @SuppressLint("CommitPrefEdits")
  public void setRotateFlag(final boolean rotateFlag)
  {
    try
    {
      Logger.debug("PBEStorage", "setFlagForRotate " + rotateFlag);

      SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
      Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0004', '\u0004'));
      Object[] editorArgs = new Object[0];
      Object editor;
      try
      {
        editor = editorMethod.invoke(securePreferences, editorArgs);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
      ((SharedPreferences.Editor) editor).putBoolean("unifiedPinRotateKey", rotateFlag).commit();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Receives the channel value and starts a background rotation when needed.
   *
   * @param paramsBundle
   */
  @Override
  public boolean storeData(final Bundle paramsBundle)
  {
    boolean changed = false;
    if (paramsBundle != null)
    {
      TokenBase receivedToken = TokenUtil.fromBundle(paramsBundle);

      //rotate if the token does not unlock, or if the key is not valid and the token has no rs1
      if (!receivedToken.unlockWith(pinContext.getPinState(), true) ||
          (!pinContext.getPinState().isEp1Valid() && !receivedToken.hasRs1()))
      {
        setRotateFlag(true);
        rotateInBackground(receivedToken);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Given the bundle for the new data and the old data, determine if the new data is different than the old data.
   *
   * @param newData -- Bundle for the new data
   * @param oldData -- Bundle for the old data
   * @return return true if the new key is different than the old key.
   */
  @Override
  protected boolean isNewerData(Bundle newData, Bundle oldData)
  {
    TokenBase token = TokenUtil.fromBundle(newData);
    TokenBase old = TokenUtil.fromBundle(oldData);
    Logger.debug("PBEChannelChange", "oldToken is " + (old != null));

    //New token should exist and not be the same as the old one
    return (token != null && (old == null || !old.matches(token)));
  }

  @Override
  public boolean isPersistent()
  {
    return false;
  }

  @Override
  public String getChannelKey()
  {
    return buildChangePasscodeKey(context);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
