/*
 * Reacts to SDK events by running compliance task groups, scheduling trust store updates and
 * starting policy refresh. The constructor registers this object with the state manager for
 * running-state changes and actions, and with the shared settings keys notifier. Events flow in
 * from then on. The context, data model and state manager it holds are handed to each policy
 * refresh chain it starts.
 */
package com.lanrilor.sdk.context.state.handlers;

import android.content.Context;

import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.sdk.certificate.SDKTrustStoreManager;
import com.lanrilor.sdk.configuration.SettingsKeysListener;
import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.PolicyRefreshChain;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.sdk.context.state.StateActionListener;

import java.util.Map;
import java.util.Set;

public class StateListenerHandler implements SettingsKeysListener, SDKRunningState.RunningStateListener, StateActionListener
{
    private Context context;
    private SDKDataModel dataModel;
    private SDKStateManager stateManager;

    public StateListenerHandler(Context context, SDKStateManager stateManager, SDKDataModel dataModel)
    {
        this.context = context;
        this.stateManager = stateManager;
        this.stateManager.addRunningStateListener(this);
        this.stateManager.addActionListener(this);
        SDKContextHolder.getInstance().getSettingsKeysNotifier().registerListener(this);
        this.dataModel = dataModel;

    }

    @Override
    public void onSettingsKeys(Set<String> keys)
    {
        // The changed key set is not inspected: any settings keys notification runs compliance
        // group 9 and then schedules a trust store update.
        ComplianceManager.INSTANCE.executeComplianceTaskGroups(9, context);

        SDKTrustStoreManager certificateManager = new SDKTrustStoreManager();
        certificateManager.scheduleTrustStoreUpdate();
    }

    @Override
    public synchronized void onRunningStateChanged(SDKRunningState oldState, SDKRunningState newState)
    {
        // Only REFRESH_HMAC is acted on, and each such change starts a new chain. Because the
        // method is synchronized, concurrent notifications enter it one at a time.
        switch (newState)
        {
            case REFRESH_HMAC:
                PolicyRefreshChain policyRefreshChain = new PolicyRefreshChain(context, dataModel, stateManager);
                policyRefreshChain.start();
                break;
        }
    }

    @Override
    public void onAction(SDKAction action, Map<String, Object> payload)
    {
        // Only APP_START triggers work, running compliance group 10; other actions are ignored.
        switch (action){
            case APP_START:
                ComplianceManager.INSTANCE.executeComplianceTaskGroups(10, context);
        }
    }
}
