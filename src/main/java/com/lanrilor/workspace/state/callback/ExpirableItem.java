/*
 * Callbacks for an item held by ObjectExpiryQueue: onExpire after its delay, and onLock on state
 * 1.
 */
package com.lanrilor.workspace.state.callback;

public interface ExpirableItem
{
    void onExpire();
    void onLock();
}
