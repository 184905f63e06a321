package com.lanrilor.sdk;

import android.content.Context;

import com.lanrilor.sdk.context.SDKContextHolder;

/**
 * The app that runs the SDK, as the anchor app knows it in its diagnostic logs.
 */
final class SDKBase {

    private static SDKBase instance;

    private final String identifier;

    private SDKBase(String identifier) {
        this.identifier = identifier;
    }

    /** Null until the SDK context has an application context. */
    static synchronized SDKBase getInstance() {
        Context context = SDKContextHolder.getInstance().getContext();
        if (instance == null && context != null) {
            instance = new SDKBase(context.getPackageName());
        }
        return instance;
    }

    /** The package name of the app. */
    String getIdentifier() {
        return identifier;
    }
}
