/*
 * Builds a fixed list of login handlers, links each to the next when started, and runs them on one
 * shared data model, ending in a step that reports success. Handler failures come in through an
 * internal callback that clears the active flag and forwards them to the caller's callback. UI
 * step events and service progress events pass through delegates to listeners supplied by the
 * caller. The caller's callback and both step listeners are held only weakly, so results are
 * dropped once the caller stops holding them. Handlers may be inserted into the list, but links
 * are made only in start.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.security.CompromiseDetector;
import com.lanrilor.keymanagement.unifiedpin.PbeInitHandler;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.AnchorSsoRecoverHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CheckEulaHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConfigurationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConsoleCertPinningHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConsolePinningHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.CopyPasteHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.DeviceIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.EnrollmentCheckHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.EulaUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.InitCommonIdHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MasterHmacValidationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.MdmStatusHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PasscodeUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PhonePermissionHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.RegisterByAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.PbeChannelChangeHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UnifiedPinInitHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UnifiedPinUpgradeHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UserInformationFetchHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.UserInputRotationHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.anchor.FetchPasswordHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.anchor.FetchServerDetailsAnchorHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.AutoDiscoveryUiHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.FetchServerDetailsP2pHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.HandlerStep;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.IdentityCheckHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.UserInputServerHandler;
import com.lanrilor.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs the login splash handler chain
 */
public class LoginSplashChain {

    /**
     * Passed to most handlers as their result callback. Intermediate successes are ignored, and a
     * failure ends the run. The active flag is cleared before forwarding, so isSplashActive
     * already returns false while the caller handles the failure.
     */
    private AWSdkContextOps.ResultCallback listener = new AWSdkContextOps.ResultCallback() {
        @Override
        public void onSuccess(int i, Object data) {}

        @Override
        public void onFailure(LanriLorSDKException e) {
            splashActive = false;
            Logger.error("SDKLoginSplashChain", e);
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onFailure(e);
            }
        }
    };

    /**
     *  Forwards step callbacks to the weakly held step listener.
     */
    private BaseStepHandler.StepListener listenerDelegate = new BaseStepHandler.StepListener() {
        @Override
        public void onStep(int step, HandlerStep params) {
            // Looked up on every event, so a step listener collected since construction simply
            // stops receiving steps.
            BaseStepHandler.StepListener listener = delegateRef.get();
            if (listener != null) {
                listener.onStep(step, params);
            }
        }

        @Override
        public void onStepWithData(int code, HandlerStep step, Object data) {
            BaseStepHandler.StepListener listener = delegateRef.get();
            if(listener != null) {
                listener.onStepWithData(code, step, data);
            }
        }
    };

    /**
     * Attached to the data model in start, so handlers report progress through the model. Each
     * event is forwarded only while the weakly held service listener still exists.
     */
    private BaseHandler.StepListener serviceListenerDelegate = new BaseHandler.StepListener() {
        @Override
        public void onStep(int step, int max, String message) {
            BaseHandler.StepListener listener = serviceListenerRef.get();
            if (listener != null) {
                listener.onStep(step, max, message);
            }
        }
    };

    /**
     * None of these three targets is kept alive here; whoever owns this chain must hold them
     * strongly for as long as it wants results.
     */
    private WeakReference<AWSdkContextOps.ResultCallback> listenerRef;
    private WeakReference<BaseStepHandler.StepListener> delegateRef;
    private WeakReference<BaseHandler.StepListener> serviceListenerRef;

    /**
     * Position in this list is the run order. The refresh handler is added last so that
     * addChainsBeforeRefresh can locate it.
     */
    private List<BaseHandler> chainSteps;
    private SDKDataModel dataModel;
    private BaseHandler refreshChain;
    private CompromiseDetector compromiseDetector;

    /**
     * Field initializers, including the callbacks and the completion step, run before this body,
     * so buildChain can already hand them to handlers.
     */
    public LoginSplashChain(AWSdkContextOps.ResultCallback listener, BaseStepHandler.StepListener stepListener, SessionListener sessionListener, BaseHandler.StepListener srvcListener) {
        listenerRef = new WeakReference<>(listener);
        delegateRef = new WeakReference<>(stepListener);
        serviceListenerRef = new WeakReference<>(srvcListener);
        dataModel = new SDKDataModelImpl(sessionListener.getContext());
        // Must be assigned before buildChain is called, because buildChain reads this field rather
        // than the parameter.
        this.sessionListener = sessionListener;
        refreshChain = new PasscodeUiHandler(listenerDelegate, sessionListener);
        compromiseDetector = new CompromiseDetector();
        buildChain();
        SDKContextHolder.getInstance().initialize(sessionListener.getContext());
    }

    /**
     * Each handler is given whatever it needs among listener, listenerDelegate, sessionListener
     * and context. Position alone fixes when each one sees the data model; 31 handlers are added
     * in all.
     */
    private void buildChain() {
            Context context = sessionListener.getContext();
            chainSteps = new ArrayList<>();
            chainSteps.add(new DeviceIdHandler(sessionListener));
            chainSteps.add(new InitCommonIdHandler(context));
            chainSteps.add(new FetchServerDetailsAnchorHandler(sessionListener, listener, sessionListener.isAvailable()));
            chainSteps.add(new FetchServerDetailsP2pHandler(sessionListener, listener));
            chainSteps.add(new PhonePermissionHandler(listenerDelegate, sessionListener.getContext()));
            chainSteps.add(new PbeInitHandler(listenerDelegate, listener, sessionListener));
            chainSteps.add(new EnrollmentCheckHandler(listener));
            chainSteps.add(new FetchPasswordHandler(sessionListener, listener));
            chainSteps.add(new UserInputServerHandler(listenerDelegate));
            chainSteps.add(new AutoDiscoveryUiHandler(listenerDelegate));
            chainSteps.add(new ConsolePinningHandler(sessionListener, listener));
            chainSteps.add(new MdmStatusHandler(sessionListener, listener));
            chainSteps.add(new ConfigurationHandler(listener, sessionListener));
            chainSteps.add(new IdentityCheckHandler(listenerDelegate, sessionListener));
            chainSteps.add(new RegisterByAnchorHandler(listener, true, context));
            chainSteps.add(new PbeChannelChangeHandler(listenerDelegate, sessionListener));
            chainSteps.add(new RegisterByAnchorHandler(listener, true, context));
            // Fully qualified because the imported handler in the handlers package has the same
            // simple name.
            chainSteps.add(new com.lanrilor.sdk.context.awsdkcontext.serverdetails.PbeChannelChangeHandler(listenerDelegate, context, sessionListener, listener));
            chainSteps.add(new MasterHmacValidationHandler(context));
            chainSteps.add(new AnchorSsoRecoverHandler(listenerDelegate));
            chainSteps.add(new MasterHmacValidationHandler(context));
            chainSteps.add(new ConfigurationHandler(listener, sessionListener));
            chainSteps.add(new UserInformationFetchHandler(listener, context));
            chainSteps.add(new CopyPasteHandler(context));
            chainSteps.add(new ConsoleCertPinningHandler(sessionListener, listener));
            chainSteps.add(new CheckEulaHandler(listener));
            chainSteps.add(new EulaUiHandler(listenerDelegate));
            chainSteps.add(new UnifiedPinInitHandler(sessionListener, listener));
            chainSteps.add(new UnifiedPinUpgradeHandler(listenerDelegate, sessionListener));
            chainSteps.add(new UserInputRotationHandler(sessionListener, sessionListener, listener));
            chainSteps.add(refreshChain);
    }

    /**
     * Links are rebuilt on every call, so handlers inserted since construction are included in the
     * run.
     */
    public void start() {
        splashActive = true;
        dataModel.setMaxLength(0);
        // Set here rather than in the constructor so the count includes any inserted handlers;
        // with only the built list it is 31.
        dataModel.setMinLength(chainSteps.size());
        dataModel.setStepListener(serviceListenerDelegate);
        // Stops one short of the end: each step i is linked to step i+1, so with 31 steps the
        // pairs run from 0→1 to 29→30.
        for (int i = 0; i < chainSteps.size() - 1; i++) {
            chainSteps.get(i).setNext(chainSteps.get(i + 1));
        }
        chainSteps.get(chainSteps.size()-1).setNext(completionChain);
        // Only the first step is called directly; every later step runs only if the one before
        // passes the model on.
        chainSteps.get(0).process(dataModel);
    }

    public void setServerSource(SDKDataModel.ServerSource source) {
        dataModel.setServerSource(source);
    }

    /**
     * Inserts the handlers, in order, just before the refresh handler. For example, with [A, B, R]
     * and handlers [X, Y], X goes in at 2, the index moves to 3, and Y goes in there, giving [A,
     * B, X, Y, R]. If the refresh handler is first (index 0) or absent (index -1), the handlers
     * are appended to the end instead.
     */
    public void addChainsBeforeRefresh(List<BaseHandler> handlers) {
        int index = chainSteps.indexOf(refreshChain);
        for (BaseHandler handler : handlers) {
            if (index > 0) {
                chainSteps.add(index, handler);
                index++;
            } else {
                chainSteps.add(handler);
            }
        }
    }

    /**
     * An index past the end is clamped to the list size, so the handlers are appended. A negative
     * index makes ArrayList.add throw IndexOutOfBoundsException. Incrementing the index after each
     * add keeps the given handlers in their order.
     */
    public void insertChainsAt(List<BaseHandler> handlers, int index) {
        if (index > chainSteps.size()) {
            index = chainSteps.size();
        }
        for (BaseHandler handler : handlers) {
            chainSteps.add(index, handler);
            index++;
        }
    }

    // true while the chain is running
    private boolean splashActive;
    private SessionListener sessionListener;

    /**
     * Reached only after every step has passed the model on. It reports code 1 with no data before
     * clearing the active flag, so isSplashActive still returns true while the caller handles
     * onSuccess.
     */
    private BaseHandler completionChain = new BaseHandler() {
        @Override
        public void process(SDKDataModel dataModel) {
            AWSdkContextOps.ResultCallback listener = listenerRef.get();
            if (listener != null) {
                listener.onSuccess(1, null);
            }
            splashActive = false;
        }
    };


    public void setUnlocked(boolean unlocked) {
        dataModel.setUnlocked(unlocked);
    }

    // Set by the splash screen: a retry after an error, a success reported by another app's
    // screen, and a result received from it.
    private boolean restartFlag;
    private boolean otherAppSucceeded;
    private boolean resultReceived;

    public void setRestartFlag(boolean restart) {
        this.restartFlag = restart;
    }

    public void setOtherAppSucceeded(boolean succeeded) {
        this.otherAppSucceeded = succeeded;
    }

    public void setResultReceived(boolean received) {
        this.resultReceived = received;
    }

    /**
     * Replaces the callback that getListener hands out, usually with one wrapping it; the handlers
     * already built keep the one they were given.
     */
    public void setCallback(AWSdkContextOps.ResultCallback callback) {
        this.listener = callback;
    }

    public void setSplashActive(boolean active) {
        this.splashActive = active;
    }

    public boolean isSplashActive() {
        return splashActive;
    }

    public AWSdkContextOps.ResultCallback getListener() {
        return listener;
    }

    public void setRegistrationFlag(final boolean flag) {
        dataModel.setRegistrationState(flag, true);
    }

    /**
     * Returns the registration token. TextUtils.isEmpty treats null and "" alike, so either one
     * falls back to the passcode hash.
     */
    public String getServerUrl() {
        String serverToken = dataModel.getRegistrationToken();
        if (TextUtils.isEmpty(serverToken)) {
            return dataModel.getPasscodeHash();
        }
        return serverToken;
    }

    public void setSecureMode(boolean isSecure) {
        dataModel.setSecureMode(isSecure);
    }

    public SDKDataModel.ServerSource getServerSource() {
        return dataModel.getServerSource();
    }
}
