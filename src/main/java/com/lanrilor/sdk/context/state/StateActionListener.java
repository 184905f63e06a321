/*
 * Callback contract for SDK actions, each delivered with a key-value payload.
 */
package com.lanrilor.sdk.context.state;

import com.lanrilor.sdk.context.SDKAction;

import java.util.Map;

public interface StateActionListener
{
    void onAction(SDKAction action, Map<String, Object> payload);
}
