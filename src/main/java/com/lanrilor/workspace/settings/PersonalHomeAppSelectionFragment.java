package com.lanrilor.workspace.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.HomeAppHelper;
import com.lanrilor.workspace.WorkspaceNotifier;

import java.util.HashMap;

@SuppressLint("NewApi")
public class PersonalHomeAppSelectionFragment extends PreferenceFragment { 

	/**
	 * appLabels[i] is the label for packageNames[i]. Both are filled by loadApps from one HashMap,
	 * so their order is hash order, not alphabetical.
	 */
	String[] appLabels;
	String[] packageNames;
	private WorkspacePreferences settings;
	private String currentPackage;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		//get the current default app id
		settings = WorkspacePreferences.getInstance();
        // Read once when the view is created. Selecting another app below does not update this
        // field.
        currentPackage = settings.getPersonalFavouriteHomeAppId();
		
		loadApps();
		
		//get the app id of the user currently selected favourite 
		String selectedHomeApp = settings.getPersonalFavouriteHomeAppId();
		
		View contentView = inflater.inflate(R.layout.homeapp_selection, container, false);

		ListView list = (ListView)contentView.findViewById(android.R.id.list);

		list.setAdapter(new ArrayAdapter<String>(WorkspaceApp.k(),android.R.layout.simple_list_item_single_choice, appLabels));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// When nothing is saved, no row is checked. The first package that matches, ignoring case,
		// is checked.
		if(selectedHomeApp!=null){
			//find the app in the package list first
			for(int i=0;i<packageNames.length;i++){
				if(packageNames[i].equalsIgnoreCase(selectedHomeApp)){
					list.setItemChecked(i, true); //set that app
					break;
				}
			}
		}

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//reset the previously selected home app if another one is chosen
				if (!currentPackage.equalsIgnoreCase(packageNames[position])) {
					// The previous home app is reset only when a different package is picked.
					// Picking the same one again just saves it.
					HomeAppHelper.resetHomeApp(
							getActivity(), currentPackage);
				}
				
				//update the settings for the home app id
				settings.setPersonalFavouriteHomeAppId(packageNames[position]);

			}

		});

		return contentView;
	}

	/**
	 * Loads the home apps, except this app and the lockdown launcher
	 * 
	 */
	private void loadApps() {

		// This local name hides the field of the same name. Here it is this app's own package,
		// which is removed from the list.
		String currentPackage = getActivity().getPackageName();
		String lockdownPackage = WorkspaceNotifier.getLockdownLauncherPackage();
		
		//home app labels keyed by package name
		HashMap<String, String> homeAppLabels = WorkspaceNotifier.getHomeAppLabels(); 
		
		//exclude this app and the lockdown launcher
		homeAppLabels.remove(currentPackage);
		homeAppLabels.remove(lockdownPackage); 
		
		//create an array of corresponding app labels, for each element in above
		appLabels = homeAppLabels.values().toArray(new String[homeAppLabels.size()]);
		
		//this will have an array of corresponding packages, matching to the above labels
		packageNames = homeAppLabels.keySet().toArray(new String[homeAppLabels.size()]);
	
	}


}
