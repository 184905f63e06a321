/*
 * Handles a model that is not debuggable and uses username/password authentication (minimum length
 * 2), has an account name and has no stored pin token. For it, a pin built from the model's
 * passcode is stored through the unified pin controller taken from the listener's context; every
 * other case continues at once. The handler registers as a controller listener before storePin.
 * onDataReceived removes it, then continues on success or reports
 * SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE through next4 on failure. Of the callbacks, only
 * onDataReceived and onFailure act.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.Logger;

/**
 * Class responsible for processing the chain responsible for user input rotation
 *
 */
public class UserInputRotationHandler extends BaseHandler implements UnifiedPinController.Listener, AWSdkContextOps.ResultCallback{

	private SDKDataModel model;
	private ChainCallbacks.Listener callback;
	private AWSdkContextOps.SdkInitParams rotationHelper;
	/**
	 * Receives every failure from this handler, and the chain does not continue past it.
	 */
	private AWSdkContextOps.ResultCallback next4;

	public UserInputRotationHandler(ChainCallbacks.Listener callbackListener, AWSdkContextOps.SdkInitParams helper,
                                    AWSdkContextOps.ResultCallback next4)
    {
		callback = callbackListener;
		this.next4 = next4;
		rotationHelper = helper;
	}

	@Override
	public void onSuccess(int protocol, Object response)
    {
		//Not Used
	}

	@Override
	public void onServiceConnected(ComponentName name, UnifiedPinController controller, TokenBase token)
    {
		//not used
	}

	@Override
	public void onFailure(LanriLorSDKException exception)
	{
		// A failure is forwarded without proceeding, so the chain stops at this handler.
		next4.onFailure(exception);
	}


	@Override
	public void process(SDKDataModel chainModel)
	{
		model = chainModel;
		notifyStep(model);
		if (!model.isDebuggable()) {
			Logger.debug("UserInputRotationHandler", "SITHLogin: First time launch, user is not yet initialized.");
			// 2: username/password authentication
			if(model.getMinLength() == 2 && !TextUtils.isEmpty(model.getAccountName()) && !((UnifiedPinAppContext) callback.getContext()).getPinState().hasToken()) {
				Logger.debug("UserInputRotationHandler", "SITHLogin: Authentication type is username/password.");
				((UnifiedPinAppContext) callback.getContext()).getController().addListener(this);
				// The same passcode chars feed both the byte secret and the auth metadata, so the
				// two describe one credential.
				char[] secretKey = model.getPasscode(2);
				// storePin takes the secret as bytes, while authenticate takes the char form.
				byte[] secret = ByteConverter.charsToBytes(secretKey);
				((UnifiedPinAppContext) callback.getContext()).getController().storePin(PbeKeyStorage.getMasterKey(callback.getContext()), secret, model.getAuthMetaData(secretKey, 2));
			} else {
				// A username/password check that does not match goes straight on without touching
				// the controller.
				proceed(chainModel);
			}
		}
		else {
			proceed(chainModel);
		}
	}

	@Override
	public void onInitResult(boolean b)
    {

	}

	@Override
	public void onDataResult(boolean b, byte[] bytes)
	{
	  //not used
	}

	@Override
	public void onDataReceived(boolean success, byte[] data)
	{
		((UnifiedPinAppContext) callback.getContext()).getController().removeListener(this);
		if(success) {
			proceed(model);
		}
		else {
			onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
		}
	}
}
