package com.lanrilor.clipboard;

/**
 * SDK app can use the instance of this class to get the clip policy of the current application
 */
public interface ClipPolicyProvider {
    /**
     * Returns the app's clip policy, used for copy decisions.
     */
    ClipPolicy getClipPolicy();
}
