/*
 * Checks an authentication request through a three-step chain of credential validation, unified
 * PIN handling and escrow-key initialization, then reports the outcome to a weakly held callback.
 * A failure in any step is forwarded by callbackListener, and reaching the end reports code 1 with
 * no data. The locked and dirty flags are read only when start builds the handlers, so they take
 * effect only if set before start. The getters read the data model, which is built on the context
 * held by the global context holder.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import android.content.Context;
import android.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.InitWithEscrowKeyHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UnifiedPinHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ValidateCredentialsHandler;

import java.lang.ref.WeakReference;

/**
 * Runs the credential validation chain and reports the result to the listener.
 */
public class ServerInfoFetcher {


    private WeakReference<AWSdkContextOps.ResultCallback> listenerRef;
    private SDKDataModel dataModel;
    private Context context;
    private boolean locked;
    private boolean dirty;

    public ServerInfoFetcher(AWSdkContextOps.ResultCallback listener) {
        listenerRef = new WeakReference<>(listener);
        // Uses whatever context the global holder has when this object is constructed; the data
        // model and the handlers made in start share that context.
        context = SDKContextHolder.getInstance().getContext();
        dataModel = new SDKDataModelImpl(context);
    }

    /**
     * Step successes are not final results, so only failures reach the caller; success comes from
     * completionChain.
     */
    private AWSdkContextOps.ResultCallback callbackListener = new AWSdkContextOps.ResultCallback() {
        @Override
        public void onSuccess(int i, Object data) {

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
     * The pair holds the build number first and the SDK version second.
     */
    public Pair<Integer, Integer> getScreenSize() {
        return new Pair<Integer, Integer>(dataModel.getBuildNumber(), dataModel.getSdkVersion());
    }

    private BaseHandler completionChain = new BaseHandler() {
        @Override
        public void process(SDKDataModel model) {
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onSuccess(1, null);
            }
        }
    };

    /**
     * New handlers are made on each call, but they all work on the same data model, so values left
     * by earlier runs remain.
     */
    public void start(AWSdkContextOps.AuthRequest request) {
        ValidateCredentialsHandler validateCredentialsHandler = new ValidateCredentialsHandler(callbackListener, request);
        UnifiedPinHandler unifiedPinHandler = new UnifiedPinHandler(context, callbackListener, request, locked);
        InitWithEscrowKeyHandler escrowKeyHandler = new InitWithEscrowKeyHandler(context, callbackListener, dirty, request);
        validateCredentialsHandler
                .setNext(unifiedPinHandler.setNext(escrowKeyHandler.setNext(completionChain)))
                .process(dataModel);
    }

    public void setCached(boolean useCache) {
        dataModel.setLoggedIn(useCache);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    /**
     * True only when the session is valid and the model also reports debuggable.
     */
    public boolean isReady() {
        return dataModel.isSessionValid() && dataModel.isDebuggable();
    }

    /**
     * Returns the account name stored in the data model.
     */
    public String getSessionToken() {
        return dataModel.getAccountName();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns the passcode type from the data model.
     */
    public int getServerVersion() {
        return dataModel.getPasscodeType();
    }
}
