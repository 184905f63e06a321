package com.lanrilor.workspace.state.callback;

/**
 * ApplicationStateManager posts these calls to the main thread.
 */
public interface StateChangeListener {

    /**
     * See {@link com.lanrilor.workspace.state.ApplicationStateManager#getState()} for state codes that will be passed to this method.
     *
     * @param applicationState the new application state
     */
    void onStateChanged(int applicationState);
}
