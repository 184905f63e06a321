/*
 * Shows a live status panel for the device's network connection and two messaging services. It
 * inflates a custom layout and, once the activity exists, looks up the status views and fills
 * them. updateStatus sets the network type text, the Wi-Fi SSID line and the connection icon. It
 * then either marks the service icons not ok or hands off to updateAwcmStatus, which marks them
 * ok. A receiver registered in onResume and unregistered in onPause reruns updateStatus on each
 * connectivity change or AWCM start broadcast.
 */
package com.lanrilor.workspace.settings;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NetworkPreferenceFragment extends PreferenceFragment {

    /**
     * One instance per fragment, reused for each onResume and onPause pair of register and
     * unregister calls.
     */
    private final BroadcastReceiver connectionReceiver = new ConnectivityReceiver();
    private TextView networkTypeView;
    private TextView wifiSsidView;
    private TextView awcmTextView;
    private LinearLayout gcmStatusLayout;
    private View gcmDivider;
    private ImageView gcmStatusIcon;
    private ImageView awcmStatusIcon;
	
    /**
     * It only receives between onResume and onPause, so the getActivity() calls inside
     * updateStatus run while the fragment is attached.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the displayed network information
            updateStatus();
        }
    }


	 @Override
	    public View onCreateView(LayoutInflater inflater,
	                             ViewGroup container,
	                             Bundle savedInstanceState) {
	        super.onCreateView(inflater, container, savedInstanceState);
	        // The views in this layout are not read from the returned view here. They are looked
	        // up later through getActivity() in onActivityCreated.
	        View contentView = inflater.inflate(R.layout.network_preference_status, container, false);
	        return contentView;
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

	        // These four fields must be set before updateStatus runs. It dereferences both icons,
	        // and when connected it calls updateAwcmStatus, which uses all four.
	        gcmStatusLayout = (LinearLayout) getActivity().findViewById(R.id.gcm_status_layout);	        
	        gcmDivider = getActivity().findViewById(R.id.divider_between_gcm_and_awcm_status);
	        gcmStatusIcon = (ImageView) getActivity().findViewById(R.id.gcm_status);
	        awcmStatusIcon = (ImageView) getActivity().findViewById(R.id.awcm_status);
	        updateStatus();
	        updateAwcmStatus();
	    }

	    private void updateStatus() {
	        String notConnected = getActivity().getResources().getString(R.string.not_connected);
	        networkTypeView = (TextView) getActivity().findViewById(R.id.network_type);

	        String networkType = getNetworkType();
	        wifiSsidView = (TextView) getActivity().findViewById(R.id.wifi_ssid);
	        // Case-insensitive: "WIFI" shows the Wi-Fi label and makes the SSID line visible.
	        // "MOBILE" shows the mobile data label. Any other type name, including the
	        // not_connected text, is shown as is, and the SSID line is hidden but keeps its space.
	        if (networkType.equalsIgnoreCase("WIFI")) {
	            networkTypeView.setText(getActivity().getResources().getString(R.string.wifi));
	            wifiSsidView.setVisibility(View.VISIBLE);
	            wifiSsidView.setText(getActivity().getResources().getString(R.string.connected_to) + " " + getWifiSsid());
	        } else {
	            if (networkType.equalsIgnoreCase("MOBILE")) {
	                networkTypeView.setText(getActivity().getResources().getString(R.string.mobile_data_connection));
	            } else {
	                networkTypeView.setText(networkType);
	            }
	            wifiSsidView.setVisibility(View.INVISIBLE);
	        }
	        ImageView status = (ImageView)getActivity().findViewById(R.id.image_connection_status);
	        if(networkType.equalsIgnoreCase(getString(R.string.not_connected))) {
	            status.setImageResource(R.drawable.status_not_ok);
	            
	            // isShown is true only when the icon and all its ancestors are visible. So the GCM
	            // icon is marked not ok only while its row is showing, and the AWCM icon is marked
	            // in both branches.
	            if (gcmStatusIcon.isShown()) {
	                gcmStatusIcon.setImageResource(R.drawable.status_not_ok);
	                awcmStatusIcon.setImageResource(R.drawable.status_not_ok);
	            } else {
	                awcmStatusIcon.setImageResource(R.drawable.status_not_ok);
	            }
	            	            
	        } else {
	            status.setImageResource(R.drawable.status_ok);   
	            updateAwcmStatus();
	        }
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        // Paired with the unregister in onPause, so the receiver is registered once per
	        // resume. Unregistering a receiver that is not registered throws
	        // IllegalArgumentException.
	        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	        //broadcast of awcm service
	        intentFilter.addAction("com.lanrilor.awcm.connection.AWCM_STARTED");
	        getActivity().registerReceiver(connectionReceiver, intentFilter);
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	        getActivity().unregisterReceiver(connectionReceiver);
	    }
	    
	    /**
	     * Sets the AWCM status text and shows the GCM and AWCM statuses as ok
	     */
	    private void updateAwcmStatus(){
	    	WorkspacePreferences preference = WorkspacePreferences.getInstance();
	    	
	    	awcmTextView = (TextView) getActivity().findViewById(R.id.awcm);
	        String brandName = WorkspaceApp.k().getString(R.string.package_brand);
	        String cloudMessage = WorkspaceApp.k().getString(R.string.Lanrilor_cloud_messaging);

            String text = cloudMessage;
            // The Lanrilor_cloud_messaging string is used as a format string, with brandName as
            // its only argument.
            awcmTextView.setText(String.format(text, brandName));
            
            awcmStatusIcon.setVisibility(View.VISIBLE);
            awcmStatusIcon.setImageResource(R.drawable.status_ok);
            // Making the GCM row and its divider visible is what lets gcmStatusIcon.isShown()
            // return true in a later disconnected updateStatus call.
            gcmStatusLayout.setVisibility(View.VISIBLE);
            gcmStatusIcon.setImageResource(R.drawable.status_ok);
            gcmDivider.setVisibility(View.VISIBLE);
	    }

	    private String getWifiSsid() {
	        Context context = getActivity();
	        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        String wifiSSID = wifiInfo.getSSID();
	        return wifiSSID;
	    }

	    private String getNetworkType() {
	        ConnectivityManager cnnManager =
	                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo network = cnnManager.getActiveNetworkInfo();
	        // This fallback text is what updateStatus compares against to choose the not-ok icons.
	        String networkType = getString(R.string.not_connected);
	        if (network != null && network.isConnected())
	            networkType = network.getTypeName();
	        return networkType;
	    }
	}
