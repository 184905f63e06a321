package com.lanrilor.sdk;

/**
 * Clears the data the SDK keeps for the app.
 */
public interface SDKClearAction {

    enum Type {
        ALL
    }

    void clearData(Type type);
}
