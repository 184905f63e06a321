/*
 * Prepares key material after login, once isDirectFlow has ruled out skipping the step. With the
 * SDK context idle, it fetches the escrow key in the background, decodes and stores it, writes it
 * to the model and then continues as the key-store route does. When useEscrow is set, it only
 * fetches the escrow key and checks that it decodes. Otherwise it reads the master key and, in
 * passcode mode 2 when encrypting the hashed credential gives null, stores the pin through the
 * unified-pin controller and waits for its data callback. Failures go to the callback passed in
 * and do not continue the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;

public class InitWithEscrowKeyHandler extends PinAwareHandler
{
    private SDKDataModel dataModel;
    /**
     * Receives only failures, which end the chain here; success is shown only by calling proceed.
     */
    private AWSdkContextOps.ResultCallback callback;
    /**
     * When the SDK context is not idle, selects escrow-key verification over the key-store route.
     */
    private boolean useEscrow;
    private AWSdkContextOps.AuthRequest authRequest;

    public InitWithEscrowKeyHandler(final Context context, AWSdkContextOps.ResultCallback callback, boolean useEscrow, AWSdkContextOps.AuthRequest authRequest){
        this.callback=callback;
        this.context = context;
        this.authRequest = authRequest;
        this.useEscrow = useEscrow;
    }

    /**
     * The listener is added before storePin is called and removes itself on its first
     * onDataReceived, so each call handles one result: success proceeds and failure reports
     * SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE. The other three listener methods do nothing.
     */
    private void fetchEscrowKey(final byte[] pbkey){
        UnifiedPinController controller = ((UnifiedPinAppContext)context).getController();
        controller.addListener(new UnifiedPinController.Listener() {
            @Override
            public void onServiceConnected(ComponentName componentName, UnifiedPinController UnifiedPinController, TokenBase token) {

            }

            @Override
            public void onInitResult(boolean success) {

            }

            @Override
            public void onDataResult(boolean success, byte[] data) {

            }

            @Override
            public void onDataReceived(boolean success, byte[] key) {
                ((UnifiedPinAppContext)context).getController().removeListener(this);
                if(success)
                    proceed(dataModel);
                else
                    callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
            }
        });

        ((UnifiedPinAppContext)context).getController().storePin(pbkey, authRequest.getLoginInfo().getHashedCredential(),
                dataModel.getAuthMetaData(authRequest.getLoginInfo().getCredentialChars(), 2));
    }

    private void initFromKeyStore(){
        byte[] templateBytes = PbeKeyStorage.getMasterKey(context);

        // The escrow pin route runs only when the passcode mode is 2 and encryptBytes returns null
        // for the hashed credential; any other mode or a non-null result proceeds directly.
        if(dataModel.getLoginSettingsHelper().getPasscodePolicy().getPasscodeMode() == 2 &&
                ((UnifiedPinAppContext)context).getPinState().encryptBytes(authRequest.getLoginInfo().getHashedCredential()) == null){
            fetchEscrowKey(templateBytes);
        }
        else
            proceed(dataModel);
    }


    private void initEscrowKey(){
        // The key is fetched, decoded and stored inside the submitted Callable, and the returned
        // string is then handed to the success callback.
        DefaultTaskSubmitter.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                String escrowKeyStr = ((UnifiedPinAppContext)context).getEscrowManager().fetchEscrowKey(context, dataModel.getUnifiedPinStore());
                byte[] key = ((UnifiedPinAppContext)context).getPinState().decodeBase64(escrowKeyStr);
                SDKContextHolder.getInstance().storeKey(context, key);
                return escrowKeyStr;
            }
        }).addCallback(new TaskCallback<String>() {
            @Override
            public void onSuccess(String escrowkey) {
                // The raw escrow string, not the decoded bytes, is written to secure storage
                // before the key-store check runs.
                dataModel.writeSecureValue("init_escrow_key", (CharSequence) escrowkey);
                dataModel.isInitialized();
                initFromKeyStore();
            }

            @Override
            public void onFailure(Exception ex) {
                callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
            }
        });

    }

    private void verifyEscrowKey(){
        DefaultTaskSubmitter.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return ((UnifiedPinAppContext)context).getEscrowManager().fetchEscrowKey(context, dataModel.getUnifiedPinStore());
            }
        }).addCallback(new TaskCallback<String>() {
            @Override
            public void onSuccess(String escrowkey) {
                // A key that decodes to null is passed to this same onFailure, so it is reported
                // as SDK_FORGOT_PASSCODE_FAILED like a fetch error.
                if(((UnifiedPinAppContext) context).getPinState().decodeBase64(escrowkey) == null)
                    onFailure(new Exception("Cannot decrypt from key using escrow"));
                else
                    proceed(dataModel);
            }

            @Override
            public void onFailure(Exception ex) {
                Logger.verbose("InitWithEscrowKeyhandle", "Escrow key verification failed", ex);
                callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_FORGOT_PASSCODE_FAILED));
            }
        });

    }

    @Override
    public void process(SDKDataModel data) {
        dataModel=data;
        notifyStep(data);
        if(isDirectFlow(data))
            proceed(data);
        else
        {
            // The order of checks matters: an idle SDK context always takes the full escrow setup,
            // even when useEscrow is false.
            if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE)
                initEscrowKey();
            else if(useEscrow)
                verifyEscrowKey();
            else
                initFromKeyStore();
        }
    }
}
