/*
 * Runs a delay step and then reports code 1 with no data to a weakly held callback; a failure
 * raised during the delay is forwarded to that callback instead. One data model is created in the
 * constructor and supplies both the delay length and the server address.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.DelayHandler;

import java.lang.ref.WeakReference;

/**
 * Runs a delay step and reports completion to the listener.
 */
public class ConfigFetcher {

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly; once it is
     * collected, both success and failure are dropped without notice.
     */
    private WeakReference<AWSdkContextOps.ResultCallback> listenerRef;
    private SDKDataModel dataModel;

    public ConfigFetcher(AWSdkContextOps.ResultCallback listener) {
        listenerRef = new WeakReference<>(listener);
        dataModel = new SDKDataModelImpl();
    }


    /**
     * Given to the delay step as its callback; its successes are not final results, so only
     * failures reach the caller.
     */
    private AWSdkContextOps.ResultCallback errorListener = new AWSdkContextOps.ResultCallback() {

        @Override
        public void onSuccess(int i, Object data) {
            //Intermediate results are ignored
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
     * Read when start runs, not at construction, so it uses whatever timeout the model holds at
     * that moment.
     */
    private long getTimeout() {
        return dataModel.getEulaContent().getTimeout();
    }

    private BaseHandler completionChain = new BaseHandler() {
        @Override
        public void process(SDKDataModel dataModel) {
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onSuccess(1, null);
            }
        }
    };

    /**
     * The delay step passes the model on to completionChain, which is the only place success is
     * reported.
     */
    public void start() {
        BaseHandler delayerHandler = new DelayHandler(errorListener, getTimeout());
        delayerHandler
                .setNext(completionChain)
                .process(dataModel);
    }

    public String getServerAddress() {
        return dataModel.getEulaContent().getServerAddress();
    }
}
