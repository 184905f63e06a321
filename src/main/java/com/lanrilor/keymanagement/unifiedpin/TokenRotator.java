/*
 * Rotates the unified-pin token and reports the outcome through an AWSdkContextOps.ResultCallback.
 * requestRotation first registers or unregisters the p2p receivers, then picks a path: a
 * debuggable build that needs rotation goes to rotateFromOldToken, a debuggable build that does
 * not succeeds at once, and any other build goes to rotateFromV3. The rotating paths load the
 * current token, add this object as a controller listener and pass the stored master key and the
 * token to setPinData. The answer comes back in onDataReceived, which removes the listener and
 * reports success with code 10 or a rotation failure. The casts of the application context mean
 * the application must implement UnifiedPinAppContext.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.P2pUtils;
import com.lanrilor.sdk.p2p.TimeoutPolicy;
import com.lanrilor.sdk.p2p.TimeoutPolicyProvider;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NotificationUtility;

import java.util.Random;

/**
 * Rotate tokens if required
 *
 */
public class TokenRotator implements UnifiedPinController.Listener
{
  private Context context;
  private SDKDataModel dataModel;
  private AWSdkContextOps.ResultCallback callback;
  private final int retryLimit = 10;

  public TokenRotator(Context context, SDKDataModel dataModel, AWSdkContextOps.ResultCallback callback)
  {
    // The application context is kept so that later casts to UnifiedPinAppContext, ChannelRegistry
    // and IntentProvider apply to the application object.
    this.context = context.getApplicationContext();
    this.dataModel = dataModel;

    // A null callback is replaced by one that ignores success and logs failures, so the rest of
    // the class calls the callback without null checks.
    if (callback == null)
    {
      this.callback = new AWSdkContextOps.ResultCallback()
      {
        @Override
        public void onSuccess(int reason, Object data)
        {
          //rotation doesn't return data
        }

        @Override
        public void onFailure(LanriLorSDKException ex)
        {
          Logger.error("TokenRotation", "An issue has occurred with token rotation", ex);
        }
      };
    }
    else
    {
      this.callback = callback;
    }
  }

  /**
   * Registers the p2p receivers, or unregisters them and clears the first run flag.
   */
  private void registerChannel(boolean debugMode)
  {
    Logger.debug("PBERotate", "PBE: registerChannel called" + debugMode);

    // requestRotation passes isDeviceRegistered here, so a registered device gets receivers.
    // Otherwise the receivers are removed and the first-run flag is cleared.
    if (debugMode)
    {
      P2pUtils.registerReceivers(context);
    }
    else
    {
      this.dataModel.setFirstRun(false);
      P2pUtils.unregisterReceivers(context);
    }
  }

  /**
   * method used to rotate password using old passcode
   */
  private void rotateFromOldToken()
  {
    final TokenBase token = getCurrentToken();
    // With no token there is nothing to rotate. The code shows the no-token notification when
    // allowed, turns off debug mode, marks first run and still reports success with code 10.
    if (token == null)
    {
      Logger.debug("PBERotate", "PBE: rotateFromOldToken: rotateFromV3: token is null: " + (token == null));

      showRotationNotification(false);
      dataModel.setDebugMode(false);
      dataModel.setFirstRun(true);
      callback.onSuccess(10, null);
      return;
    }

    // A token that already has rs1 ends the method here, with no notification and no callback.
    if (token.hasRs1())
    {
      return;
    }


    byte[] oldPassword = PbeKeyStorage.getMasterKey(context);

    // An empty master key makes rotation impossible. The SDK context holder is reset and the
    // splash activity is started instead of calling the callback.
    if(ByteUtils.isEmpty(oldPassword))
    {
      SDKContextHolder.reset();
      Logger.warn("PBERotate", "PBE: Fail to get the Passcode, restart the launcher activity");
      SDKSessionManager.startSplashActivity(context);
    }
    else
    {
      // The listener is added before setPinData, so the result of this request reaches
      // onDataReceived.
      showRotationNotification(true);
      ((UnifiedPinAppContext) this.context).getController().addListener(this);
      ((UnifiedPinAppContext) this.context).getController().setPinData(oldPassword, token);
    }
  }

  /**
   * Method used to request reset password from other app.
   */
  private void rotateFromV3()
  {
    final TokenBase token = getCurrentToken();

    Logger.debug("PBERotate", "PBE: rotateFromV3 " + (token != null ? token.isEmpty() : null));

    final TokenCrypto pinState = ((UnifiedPinAppContext) context).getPinState();
    // Rotation starts only when a token exists and ep1 is not valid. A token with rs1 reports
    // failure because it must first come from an initialized other app. Any other case succeeds,
    // with first run set to whether the device is registered.
    if (token != null && !pinState.isEp1Valid())
    {
      if (!token.hasRs1())
      {
        ((UnifiedPinAppContext) this.context).getController().addListener(this);
        ((UnifiedPinAppContext) this.context).getController().setPinData(PbeKeyStorage.getMasterKey(context), token);
      }
      else
      {
        Logger.warn("PBERotate", "PBE: Need to init other app firstly to get the token.");
        callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION));
      }
    }
    else
    {
      Logger.debug("PBERotate", "PBE: rotateFromV3: rotateFromV3: token is null: " + (token == null));

      dataModel.setFirstRun(dataModel.isDeviceRegistered());
      callback.onSuccess(10, null);
    }
  }

  @Override
  public void onInitResult(final boolean success)
  {
    // not used
  }

  /**
   * The listener is removed first, so each setPinData request produces one callback.
   */
  @Override
  public void onDataReceived(final boolean success, final byte[] data)
  {
    ((UnifiedPinAppContext) this.context).getController().removeListener(this);
    if (success)
    {
      dataModel.setDebugMode(false);
      dataModel.setFirstRun(dataModel.isDeviceRegistered());
      callback.onSuccess(10, null);
    }
    else
    {
      callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_INIT_ROTATION_FAILURE));
    }
  }

  @Override
  public void onDataResult(final boolean success, final byte[] bytes)
  {
    //not used
  }

  @Override
  public void onServiceConnected(final ComponentName serviceName, final UnifiedPinController channelManager,
                                 final TokenBase currentData)
  {
    //not used
  }

  private Notification buildRotationNotification(String msg)
  {
    // Tapping the notification opens the application's launch intent. Request code 0 with
    // FLAG_UPDATE_CURRENT reuses one pending intent and updates it.
    PendingIntent intent =  PendingIntent.getActivities(context,
        0,
        new Intent[]{((AWSdkContextOps.IntentProvider) context.getApplicationContext()).getLaunchIntent()},
        PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sdk_framework_sso");

    builder.setContentTitle(context.getString(R.string.rotation_notification_title))
        .setSmallIcon(NotificationUtility.getNotificationIcon(context))
        .setContentText(msg)
        .setContentIntent(intent)
        .setAutoCancel(true);
    return builder.build();
  }

  private void showRotationNotification(boolean fromOldKey)
  {
    // The notice appears only when the context is a ChannelRegistry whose isAvailable2 is false
    // and the pin is enabled; in every other case nothing is shown.
    if (context instanceof ChannelRegistry && !((ChannelRegistry) context).isAvailable2() && dataModel.isPinEnabled())
    {
      String msg;
      if (!fromOldKey)
      {
        msg = context.getString(R.string.rotation_no_token_message);
      }
      else
      {
        msg = context.getString(R.string.rotation_started_message);
      }

      Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The random id is in the range 0 to 19999, so successive notices usually get distinct ids
      // instead of replacing each other.
      manager.notify(new Random().nextInt(20000), buildRotationNotification(msg));
    }
  }

  private TokenBase getCurrentToken()
  {
    TokenStorage keyManager =
        ((UnifiedPinAppContext) context).getPinSettings();

    // The cached token is used when present. Otherwise, if retrieveToken returns true, the call
    // blocks up to the timeout configured for the controller's channel key. An interrupt is logged
    // and null is returned, which callers treat as no token.
    TokenBase current = keyManager.getCachedToken();
    if (current == null)
    {
      if (keyManager.retrieveToken())
      {
        //wait for the token to be retrieved when rotating
        TimeoutPolicy timeoutPolicy = TimeoutPolicyProvider.getInstance(context);
        String channelName = ((UnifiedPinAppContext) context).getController().getChannelKey();
        try
        {
          current = keyManager.getToken(timeoutPolicy.getTimeout(channelName), timeoutPolicy.getTimeUnit(channelName));
        }
        catch (InterruptedException ex)
        {
          Logger.error("PBEStorage", "Token retrieval from storage failed", ex);
        }
      }
    }
    return current;
  }

  /**
   * public method to request rotation, the callback will handle if success or failure.
   */
  public void requestRotation()
  {
    registerChannel(dataModel.isDeviceRegistered());

    if (dataModel.isDebuggable())
    {
      if (dataModel.isRotationRequired())
      {
        Logger.debug("PBERotate", "SITH PBE: requestForRotate called");
        rotateFromOldToken();
      } // Rotate
      else
      {
        Logger.debug("PBERotate", "SITH PBE: rotation not needed");
        callback.onSuccess(10, null);
      }
    }
    else
    {
      Logger.debug("PBERotate", "PBE: requestTokenFromChannel called");
      rotateFromV3();
    }
  }
}
