/*
 * Keeps one parsed copy of the SDK profile and tells registered observers which settings changed
 * when the profile is refreshed. The single instance from getInstance loads the profile JSON
 * through the SDKManager, parses it with Gson, then asks the manager to register for update
 * events. Each refreshProfile call refetches and reparses the profile, compares the old and new
 * copies, and passes the new profile plus a map of changed keys to each observer still in the weak
 * set.
 */
package com.lanrilor.sdk;

import android.util.Log;

import com.lanrilor.sdk.profile.ProfileItem;
import com.lanrilor.sdk.profile.ProfileUpdateListener;
import com.lanrilor.sdk.profile.ProfileValueHelper;
import com.lanrilor.sdk.profile.SDKProfile;
import com.lanrilor.sdk.profile.SDKProfileObserver;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class ProfileUpdateNotifier implements ProfileUpdateListener {
	private static ProfileUpdateNotifier instance;
	private SDKManager manager;
	private SDKProfile profile;
	private final String logTag = ProfileUpdateNotifier.class.getName();
	/**
	 * Observers are held weakly through a WeakHashMap-backed set, so an observer nothing else
	 * references can drop out without being removed; the static field is assigned in the
	 * constructor, which the singleton runs once.
	 */
	private static Set<SDKProfileObserver> listeners;

	private ProfileUpdateNotifier(SDKManager manager)
			throws LanriLorSDKException {
		listeners = Collections.newSetFromMap(new WeakHashMap<SDKProfileObserver, Boolean>());
		this.manager = manager;
		loadProfile(); //Load profile first to maintain state
		registerListener(); // Register for further profile update events
	}

	static synchronized ProfileUpdateNotifier getInstance(SDKManager manager)
			throws LanriLorSDKException {
		if (instance == null) {
			instance = new ProfileUpdateNotifier(manager);
		}
		return instance;
	}

	private void registerListener() throws LanriLorSDKException {
		// A false result is only logged, and construction still completes with the profile already
		// loaded.
		boolean registerSuccess = manager.registerSDKProfileUpdateListener();
		if (!registerSuccess)
			Log.e(logTag, "App not authorized to register for SDK ProfileUpdateListener");
	}

	private void loadProfile() throws LanriLorSDKException {
		if (manager == null)
			throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
		String profileString = manager.getSDKProfileJSONString();
		parseProfile(profileString);
	}

	public void parseProfile(String profile) throws LanriLorSDKException {
		SDKProfile appProfile = null;
		Gson gson = new Gson();
		// A null JSON string makes Gson return null, which hasChanged later treats as no change.
		appProfile = gson.fromJson(profile, SDKProfile.class);
		this.profile = appProfile;
	}

	public void registerObserver(SDKProfileObserver observer) {
		listeners.add(observer);
	}

	/**
	 * Synchronized so two refreshes cannot interleave between saving the old profile and reading
	 * the new one.
	 */
	synchronized void refreshProfile() throws LanriLorSDKException {
		SDKProfile oldProfile = this.profile;
		String newProfileStr = manager.getSDKProfileJSONString();
		parseProfile(newProfileStr); // we get an updated this.profile
		SDKProfile newProfile = this.profile;
		if (hasChanged(oldProfile, newProfile)) {
			Map<String, Set<String>> changedSettings = computeChanges(oldProfile, newProfile);
			if (changedSettings.size() > 0) {
				for (SDKProfileObserver listener : listeners) {
					listener.onProfileChanged(this.profile, changedSettings);
				}
			}
		}
	}

	private boolean hasChanged(SDKProfile oldProfile, SDKProfile newProfile) {
		// Profiles are compared by their toString output; all diff work is skipped when no
		// observer is registered or either profile is null.
		return listeners.size() > 0
		       && oldProfile != null
		       && newProfile != null
		       && !oldProfile.toString().equals(newProfile.toString());
	}

	private Map<String, Set<String>> computeChanges(SDKProfile oldProfile, SDKProfile newProfile) {
		Map<String, Set<String>> changes = new HashMap<String, Set<String>>();

		List<ProfileItem> newItems = new LinkedList<ProfileItem>(newProfile.getItems());
		List<ProfileItem> oldItems = new LinkedList<ProfileItem>(oldProfile.getItems());
		List<ProfileItem> intersection = new LinkedList<ProfileItem>(newItems);
		// retainAll and removeAll use ProfileItem.equals, and removeAll drops every equal
		// occurrence, so each list keeps only items with no equal in the other.
		intersection.retainAll(oldItems);
		newItems.removeAll(intersection);
		oldItems.removeAll(intersection);

		// We now have 1) new items that exist in new profile, but not old 2) removed items that exist in old profile, but not new

		// NOTE: we are not ensuring that keys in oldItems == keys in newItems. This is to make sure we capture all key -> setting information from new and old list

		// Retrieve removed settings
		for (ProfileItem oldItem : oldItems) {
			changes.put(oldItem.getKey(),  ProfileValueHelper.toStringSet(oldItem.getValues()));
		}

		// Add new settings to changes map
		for (ProfileItem newItem : newItems) {
			String key = newItem.getKey();
			List<ProfileValueHelper> items = newItem.getValues();
			// A key on both sides gets merged values: old item k with {a} and new item k with {b}
			// leave oldItems [k:{a}] and newItems [k:{b}], so changes maps k to {a, b}.
			if (changes.get(newItem.getKey()) != null) {
				changes.get(newItem.getKey()).addAll(ProfileValueHelper.toStringSet(items));
			} else {
				changes.put(key, ProfileValueHelper.toStringSet(items));
			}

		}

		return changes;
	}
}
