package com.lanrilor.workspace.state.launch;

/**
 * Receives the same state codes as StateChangeListener, from ApplicationStateManager.getState().
 */
public interface StateListener {

    /**
     * See {@link com.lanrilor.workspace.state.ApplicationStateManager#getState()} for state codes that will be passed to this method.
     *
     * @param applicationState the new application state
     */
    void onStateChanged(int applicationState);
}
