package com.lanrilor.workspace.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.launcher.IconUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.notification.BaseNotification;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationListAdapter;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.SSOLoginActivity;

import java.util.List;

/**
 * Fragment for the inbox preference. It populates the notifications in a list
 * and handles when the user clicks on an item.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InboxPreferenceFragment extends PreferenceFragment {

    private ListView listView;
    private NotificationListAdapter adapter;
    private List<BaseNotification> notifications;

    /**
     * Receiver for any new messages. Refreshes the list view.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Received new message...");
            // The adapter is first set by populateList in onCreateView, so a message that arrives
            // before the inbox is built does not refresh the list.
            if (adapter != null) {
                //only refresh if inbox initialized
                notifications = NotificationHelper.getAll();
                // The notifications are re-read and a new adapter is built, rather than the
                // existing adapter being updated. populateList also calls listener.refresh().
                populateList(contentView);
            }
            // Aborting applies only to ordered broadcasts. It stops lower-priority receivers from
            // getting the message, so an open inbox takes the place of a status-bar notification.
            if (isOrderedBroadcast()) {
                // If we're listening to order broadcasts, abort broadcast inside
                // InboxActivity
                abortBroadcast();
                Logger.info("Update the InboxActivity with new message directly. No need to put a notification in the status bar.");
            }
        }
    };


    /**
     * Listener for whenever a user clicks on an item in the list
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        // Steps run in this order: run the notification, mark it read in storage, refresh the
        // host, then restyle the tapped row. position indexes the same notifications list the
        // adapter was built from.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	// Run the notification
            NotificationHelper.executeNotification(getActivity(), notifications.get(position));
            // Mark this notification as 'read'
            NotificationHelper.markRead(notifications.get(position));
            listener.refresh();

            //now change read notification color and style
            Logger.debug("Changing read notification color and style");
            BaseNotification notification =notifications.get(position);

            Spannable spannableContent = new SpannableString(notification.getDescription());
            spannableContent.setSpan(new StyleSpan(Typeface.NORMAL), 0, notification.getDescription().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The tapped row is recoloured at once. adapter.markRead keeps the read state when
            // rows are rebound after notifyDataSetChanged.
            TextView currentView = (TextView)view.findViewById(R.id.listview_content);
            currentView.setTextColor(getActivity().getResources().getColor(R.color.secondary_text));

            Logger.debug("setting notification as read");
            adapter.markRead(position);
            adapter.notifyDataSetChanged();
        }
    };


    private View contentView;
    InboxListener listener;
    
    /**
     * Requires notifications, listView and listener to be set. An empty list still gets an
     * adapter, and the empty-list text is shown instead of hidden.
     */
    private void populateList(View contentView) {
        
        TextView emptyListTextView = (TextView) contentView.findViewById(R.id.empty_list);

        //if there is nothing to display in the list, also display text indicating so
        if (notifications.isEmpty()) {
            emptyListTextView.setVisibility(View.VISIBLE);
        } else {
            emptyListTextView.setVisibility(View.GONE);
        }

        // Adapter will take the array of notifications and take its contents and display them into the listview
        adapter= new NotificationListAdapter(getActivity().getApplicationContext(),
                getActivity(), notifications);
        listView.setAdapter(adapter);
        listener.refresh();
    }

    /**
     * The host activity must implement InboxListener. A failed cast is rethrown as a
     * ClassCastException carrying the activity's description.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (InboxListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNotificationSelected");
        }
    }

    /**
     * notifications and listView must be set before populateList, which reads both. The receiver
     * is registered last and unregistered in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.activity_inbox, container, false);
        // The preference is absent unless the hierarchy defines the "notifications" key, so the
        // icon is only set when it is found.
        Preference pref = (Preference) findPreference("notifications");
        if (pref != null) {
            BitmapDrawable defaultIcon =  (BitmapDrawable)getResources().getDrawable(R.drawable.workspace_setting);
            pref.setIcon(IconUtils.createIcon(WorkspaceApp.k(), defaultIcon));
        }
        notifications = NotificationHelper.getAll();
        listView = (ListView) contentView.findViewById(android.R.id.list);
        populateList(contentView);
        listView.setOnItemClickListener(itemClickListener);
        
        

        // Register for the intent done when a new notification has been sent to the device. */
        IntentFilter filter = new IntentFilter("com.lanrilor.agent.action.notification");
        getActivity().registerReceiver(notificationReceiver, filter);
        return contentView;
    }
    
    /*
     * Get state of Workspace SSO: 1 authenticated, 2 not authenticated, 3 passcode expired
     */
    private int getSsoState() {
        SsoUtility ssoUtility = SsoUtility.getInstance();
        
        // Passcode expiry is checked first, so an expired passcode returns 3 even when the SSO
        // session is authenticated.
        if (AppWrapperSettings.isPasscodeExpired(WorkspaceApp.k(), WorkspaceApp.k().getPackageName())) {
            // Passcode is expired
            return 3;
        } else if (!ssoUtility.isSsoAuthenticated(getActivity().getPackageName())) {
            // Not Authenticated
            return 2;
        } else {
            // Authenticated
            return 1;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        switch (getSsoState()) {
            case 1:
                // Authenticated: clear Notification
                NotificationHelper2.clearAllNotifications(getActivity(), true);
                break;
            case 2:
                // Not authenticated: ask user for SSO credentials
                Intent loginIntent = new Intent(getActivity(), SSOLoginActivity.class);
                if (SsoUtility.getInstance().isPasscodeAuthEnabled()) {
                    // Ask for Passcode
                    loginIntent.putExtra("dialog_type", 12);
                } else {
                    // Ask for LanriLor password
                    loginIntent.putExtra("dialog_type", 1);
                }
                // Request code 6 here and 7 below are not told apart, because onActivityResult
                // switches only on resultCode.
                startActivityForResult(loginIntent, 6);
                break;
            case 3:
                // Passcode is expired. Ask user for Lanrilor Credential
                loginIntent = new Intent(getActivity(), SSOLoginActivity.class);
                loginIntent.putExtra("dialog_type", 4);
                startActivityForResult(loginIntent, 7);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Results other than OK or CANCELED fall through and leave the activity open.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // SSO Login is successful, clear all notification
                NotificationHelper2.clearAllNotifications(getActivity(), true);
                break;
            case Activity.RESULT_CANCELED:
                // SSO Login was unsuccessful. Hence finish InboxActivity 
                getActivity().finish();
                Logger.info("Finishing InboxActivity as user hasn't entered SSO password.");
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(notificationReceiver);
    }
    
    
    /**
     * Called after the list is rebuilt and after a tapped item is marked read.
     */
    public interface InboxListener {
        public void refresh();
    }
}
