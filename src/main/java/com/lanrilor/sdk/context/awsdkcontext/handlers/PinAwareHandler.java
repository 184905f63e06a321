/*
 * Base for handlers that choose between a direct flow and a unified pin flow. The direct flow
 * applies when the context is not a UnifiedPinAppContext, or when the model is neither debuggable
 * nor auto recoverable, meaning a valid session plus a last user. Subclasses must set context
 * themselves.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

public abstract class PinAwareHandler extends BaseHandler
{
    protected Context context;
    private boolean isAutoRecoverable(SDKDataModel model) {
        return model.isSessionValid() && model.hasLastUser();
    }

    protected boolean isUnifiedPinManaged() {
        return context != null && context instanceof UnifiedPinAppContext;
    }

    protected boolean isDirectFlow(SDKDataModel model) {
        return !isUnifiedPinManaged() ||
                (!model.isDebuggable() && !isAutoRecoverable(model));
    }
}
