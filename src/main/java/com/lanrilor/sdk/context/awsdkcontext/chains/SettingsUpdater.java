/*
 * Runs short server-details chains from three entry points (an email, stored credentials or a
 * key), each ending in server-details validation and a completion step. All runs share one data
 * model created in the constructor, so values stored by an earlier call remain visible to later
 * ones. A failure in any step is forwarded to the weakly held callback, and success reports code 1
 * with the model's credentials.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.QrCodeServerDetailsHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.ServerDetailsValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.ValidateEmailHandler;

import java.lang.ref.WeakReference;

/**
 * Orchestrates settings updates
 */
public class SettingsUpdater {

    private WeakReference<AWSdkContextOps.ResultCallback> listenerRef;
    private SDKDataModel dataModel;

    public SettingsUpdater(AWSdkContextOps.ResultCallback listener) {
        listenerRef = new WeakReference<>(listener);
        dataModel = new SDKDataModelImpl();
    }

    /**
     * Shared by every handler built here; step successes are not final results, so only failures
     * reach the caller.
     */
    private AWSdkContextOps.ResultCallback callbackListener = new AWSdkContextOps.ResultCallback() {

        @Override
        public void onSuccess(int i, Object data) {
            //intermediate results are ignored
        }

        @Override
        public void onFailure(LanriLorSDKException e) {
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onFailure(e);
            }
        }
    };

    /**
     * Reads the credentials from the model it is given, which is the shared data model, so the
     * result reflects whatever the earlier steps stored there.
     */
    private BaseHandler completionChain = new BaseHandler() {
        @Override
        public void process(SDKDataModel model) {
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onSuccess(1, model.getCredentials());
            }
        }
    };

    /**
     * The email is checked first, and validation runs only if that step passes the model on.
     */
    public void fetchByKey(String email) {
        ValidateEmailHandler validateEmailHandler = new ValidateEmailHandler(callbackListener, email);
        ServerDetailsValidationHandler serverDetailsValidationHandler = new ServerDetailsValidationHandler(callbackListener);
        validateEmailHandler.setNext(serverDetailsValidationHandler.setNext(completionChain))
                .process(dataModel);
    }

    /**
     * The credential is stored before validation runs, so the validation step sees it in the
     * model.
     */
    public void saveSetting(String acctName, String password) {
        dataModel.storeCredential(acctName, password);
        ServerDetailsValidationHandler chain = new ServerDetailsValidationHandler(callbackListener);
        chain.setNext(completionChain).process(dataModel);
    }

    /**
     * The key-based details step runs first, and validation runs only if it passes the model on.
     */
    public void removeByKey(String key) {
        QrCodeServerDetailsHandler handler = new QrCodeServerDetailsHandler(callbackListener, key);
        ServerDetailsValidationHandler serverDetailsValidationHandler = new ServerDetailsValidationHandler(callbackListener);
        handler.setNext(serverDetailsValidationHandler.setNext(completionChain))
                .process(dataModel);
    }
}
