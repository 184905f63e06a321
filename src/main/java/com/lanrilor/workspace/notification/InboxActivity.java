/*
 * Lists the stored notifications from NotificationHelper and lets the user open one, which runs it
 * and marks it read. Lifecycle overrides forward to the delegate from
 * DelegateUtils.attachDelegate, so the real setup happens in onCreate2, onResume2 and onPause2.
 * onResume2 checks the login state and may launch SSOLoginActivity, then registers a receiver that
 * reloads the list. onPause2 unregisters that receiver, so the two calls must stay paired.
 */
package com.lanrilor.workspace.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.SSOLoginActivity;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.ui.activity.delegate.ActivityDelegate;
import com.lanrilor.workspace.ui.activity.delegate.DelegateUtils;

import java.util.List;

/**
 * This class implements the list view of messages that have notified the agent of
 * service updates.
 */
public class InboxActivity extends BaseActivity implements ActivityDelegate
{

    /**
     * The list with the notifications.
     */
    private ListView listView;

    /**
     * The items for the listview.
     **/
    private List<BaseNotification> items;

    /**
     * Local context.
     **/
    private Context context = this;

    /**
     * The adapter that manages the listview.
     **/
    private NotificationListAdapter adapter;

    /**
     * Assigned in onCreate before any other lifecycle override reads it.
     */
    private ActivityDelegate lifecycleCallbacks;

    /**
     * Event handler for receiving a notification.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.info("Received new message...");
            // The list is reloaded only once an adapter exists, and the whole adapter is rebuilt
            // rather than the new message appended.
            if (adapter != null)
            {
                // reset data set.
                items = NotificationHelper.getAll();
                updateAdapter();
            }
            // abortBroadcast applies only to ordered broadcasts, so a normal broadcast just
            // refreshes the list.
            if (isOrderedBroadcast())
            {
                // Stop the broadcast. There is no need or message replace if InboxActivity is in the front.
                abortBroadcast();
                Logger.info("Update the InboxActivity with new message directly. " +
                        "No need to put a notification in the status bar.");
            }
        }
    };

    /**
     * Event handler for clicking on an item in the listview.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, final int position, long id)
        {
            /* Select a notification and select what to do with it. */
            NotificationHelper.executeNotification(context, items.get(position));

            // Mark the message as read.
            NotificationHelper.markRead(items.get(position));

            Logger.debug("Changing read notification color and style");
            BaseNotification notification = items.get(position);

            SpannableString content = new SpannableString(notification.getDescription());
            content.setSpan(new StyleSpan(Typeface.NORMAL), 0, notification.getDescription().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) view.findViewById(R.id.listview_content)).setTextColor(context.getResources().getColor(
                    R.color.secondary_text));
            Logger.debug("setting notification as read");
            // Besides recolouring the clicked row's view, the adapter is told the row is read and
            // then asked to redraw.
            adapter.markRead(position);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        lifecycleCallbacks = DelegateUtils.attachDelegate(this, this);
        lifecycleCallbacks.onCreate2(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        lifecycleCallbacks.onResume2();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        lifecycleCallbacks.onPause2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result code is checked, so both login requests started in onResume2, codes 6
        // and 7, are handled alike.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                // User has authenticated; clear the notifications.
                NotificationHelper2.clearAllNotifications(this, true);
                break;
            case Activity.RESULT_CANCELED:
                // Cancelling the login closes the inbox instead of leaving the list on screen.
                finish();
                Logger.info("Finishing InboxActivity as user hasn't entered SSO password.");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void updateAdapter()
    {
        TextView emptylist = (TextView) findViewById(R.id.empty_list);
        // items must be non-null here; the empty-list text shows only when it has no entries.
        if (items.isEmpty())
        {
            emptylist.setVisibility(View.VISIBLE);
        }
        else
        {
            emptylist.setVisibility(View.GONE);
        }

        // A new adapter replaces the old one on every call, keeping it bound to the same list the
        // click listener reads.
        adapter = new NotificationListAdapter(getApplicationContext(), this, items);
        listView.setAdapter(adapter);
    }

    private int getLoginState() {
        SsoUtility ssoUtility = SsoUtility.getInstance();
        // Passcode expiry is checked first, so an expired passcode gives 3 even when SSO is also
        // unauthenticated. Otherwise 2 means not SSO-authenticated and 1 means logged in.
        return AppWrapperSettings.isPasscodeExpired(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getPackageName()) ? 3 : !ssoUtility.isSsoAuthenticated(getPackageName()) ? 2 : 1;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        // The layout must be set before findViewById. The list is loaded and bound before the
        // click listener is attached.
        setContentView(R.layout.activity_inbox);
        items = NotificationHelper.getAll();
        listView = (ListView) findViewById(android.R.id.list);
        updateAdapter();
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onPostResume2() {

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifecycleCallbacks.onPostResume2();
    }

    @Override
    public void onResume2() {
        // The receiver below is registered whatever the login state, even while SSOLoginActivity
        // is being started.
        switch (getLoginState()) {
            case 2:
                Intent intent = new Intent(this, SSOLoginActivity.class);

                if (SsoUtility.getInstance().isPasscodeAuthEnabled()) {
                    intent.putExtra("dialog_type", 12);
                } else {
                    intent.putExtra("dialog_type", 1);
                }

                startActivityForResult(intent, 6);
                break;
            case 3:
                Intent passcodeIntent = new Intent(this, SSOLoginActivity.class);
                passcodeIntent.putExtra("dialog_type", 4);
                startActivityForResult(passcodeIntent, 7);
                break;
            case 1:
                // User is logged in; clear any notifications still present.
                NotificationHelper2.clearAllNotifications(this, true);
                break;
        }
        IntentFilter intentFilter = new IntentFilter("com.lanrilor.agent.action.notification");
        // Paired with unregisterReceiver in onPause2.
        registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    public void onPause2() {
        unregisterReceiver(messageReceiver);
    }

    @Override
    public void onNewIntent2(Intent intent) {

    }

    @Override
    public void onSaveInstanceState2(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy2() {

    }
}
