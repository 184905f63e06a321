/*
 * Keeps restriction flags for each app package in one shared instance, merges them into a single
 * active set with a logical OR, and applies that set to the device. Settings are read through
 * AppWrapperSettings, stored under their package id, and every add, remove or clear rebuilds the
 * active set from scratch. Removing or clearing also drops the package's entry from the preference
 * cache. When the last package is gone, the device settings recorded earlier by saveDeviceState
 * are put back and the record is emptied.
 */
package com.lanrilor.workspace.appwrapper;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class AppWrapperManager {
    /**
     * A map in which a missing key reads as false, so callers never have to handle a null Boolean.
     */
    public static class RestrictionMappings extends HashMap<RestrictionType, Boolean> {
        @Override
		public Boolean get(Object key) {
            // Routes the plain Map lookup through getValue, so code holding this as an ordinary
            // HashMap also gets false for absent keys.
            return getValue(key);
        }

        public Boolean getValue(Object key) {
            // For example, with no CAMERA entry this returns false, and a stored true returns
            // true.
            return super.get(key) == null ? false : super.get(key);
        }

        /**
         * Merges the other map into this one with a logical OR. Only keys present in either map
         * are written, so a key absent from both stays absent and is later skipped by
         * applyRestrictions. Example: this {WIFI:false} merged with {WIFI:true, CAMERA:false}
         * gives {WIFI:true, CAMERA:false}.
         */
        void mergeFrom(final RestrictionMappings maps) {
            for (final RestrictionType key : RestrictionType.values()) {
                if (containsKey(key) || maps.containsKey(key)) {
                    put(key, getValue(key) || maps.getValue(key));
                }
            }
        }
    }

    public enum RestrictionType {
        AUTHENTICATION,
        BLUETOOTH,
        WIFI,
        CAMERA,
        CLIPBOARD,
        VPN_ONDEMAND,
        ALLOW_OFFLINE,
        ROOT
    }

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * shared state.
     */
    private static AppWrapperManager instance = new AppWrapperManager();

    public static AppWrapperManager getInstance() {
        return instance;
    }

	//Contains the list of all packages which have app wrapper settings
    Hashtable<String, RestrictionMappings> packageRestrictions = new Hashtable<String, RestrictionMappings>();
    
    //Contains the list of all active wrapper settings
    RestrictionMappings activeRestrictions = new RestrictionMappings();
    /**
     * Device settings captured by saveDeviceState; restoreDeviceState reads them and then empties
     * the map.
     */
    RestrictionMappings deviceStates = new RestrictionMappings();

    /**
     * Preference cache keyed by package id; an entry is removed whenever that package's
     * restrictions are dropped.
     */
    AppWrapperPreferences restrictionCache = new AppWrapperPreferences();

    private AppWrapperManager() {
    	
    }

    /**
     * The mappings must not be null, because a Hashtable rejects null values.
     */
    void loadRestrictions(Context context, String packageId) {
        this.setRestrictions(packageId, AppWrapperSettings.getRestrictionMappings(context, packageId));
    }

    void setRestrictions(String packageId, RestrictionMappings restrictions) {
        packageRestrictions.put(packageId, restrictions);
        // Passes this package id, so a VPN started during the recompute targets the package that
        // was just loaded.
        recomputeRestrictions(packageId);
    }

    public void clearRestrictions() {
        // remove all restrictions
        for (final String packageId : packageRestrictions.keySet()) {
            restrictionCache.removeKey(packageId);
        }
        packageRestrictions.clear();
        // With the table now empty, the recompute restores the saved device state.
        refreshRestrictions();
    }

    boolean hasNoRestrictions() {
        return packageRestrictions.isEmpty();
    }

    boolean hasRestrictions(String packageId) {
        return packageRestrictions.containsKey(packageId);
    }

    /**
     * Copies the key set first, because removeRestrictions changes the Hashtable during the loop.
     * The match ignores case, so "Com.App" is kept when packageId is "com.app". Each removal
     * triggers a full recompute.
     */
    synchronized void removeOtherRestrictions(String packageId) {
        for (final String key : new ArrayList<String>(packageRestrictions.keySet())) {
            if (!key.equalsIgnoreCase(packageId)) {
                removeRestrictions(key);
            }
        }
    }

    void removeRestrictions(String packageId) {
        packageRestrictions.remove(packageId);
        restrictionCache.removeKey(packageId);
        refreshRestrictions();
    }

    private void refreshRestrictions() {
        // No package id is available here, so the VPN_ONDEMAND case receives null as its package.
        recomputeRestrictions(null);
    }

    private synchronized void recomputeRestrictions(final String packageId) {
        // Clearing first keeps the flags of a removed package from lingering in the merged result.
        activeRestrictions.clear();
        if (packageRestrictions.size() == 0) {
            restoreDeviceState();
        } else {
            for (final RestrictionMappings restrictions : packageRestrictions.values()) {
                activeRestrictions.mergeFrom(restrictions);
            }

            // Applies the whole merged set, not only the changed package's flags, so every present
            // key is applied again on each recompute.
            applyRestrictions(packageId, activeRestrictions);
        }
    }

    public void restoreDeviceState() {
        // Only BLUETOOTH and CAMERA entries act, and only when their saved value is true. Clearing
        // afterwards makes a repeated call do nothing until the next save.
        for (final RestrictionType key : deviceStates.keySet()) {
            switch (key) {
                case BLUETOOTH:
                    if (deviceStates.getValue(RestrictionType.BLUETOOTH)) {
                        AppWrapperSettings.enableBluetooth();
                    }
                    break;
                case CAMERA:
                    if (deviceStates.getValue(RestrictionType.CAMERA)) {
                        AppWrapperSettings.initEnterpriseManagerFallback();
                    }
                    break;
            }
        }
        deviceStates.clear();
    }

    public void saveDeviceState() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and then no BLUETOOTH
        // entry is recorded or restored.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            deviceStates.put(RestrictionType.BLUETOOTH, adapter.isEnabled());
        }

        deviceStates.put(RestrictionType.CAMERA, AppWrapperSettings.isWifiConnectionActive());
    }

    void applyRestrictions(String packageId, RestrictionMappings map) {
        // Keys stored as false are also passed on, so each key's case decides what a false value
        // does.
        for (RestrictionType key : map.keySet()) {
        	final boolean value = map.getValue(key);
            applyRestriction(packageId, key, value);
        }
    }

    public boolean isRestricted(RestrictionType key) {
        // Reads the merged set, so any package restricting a key makes it restricted; keys no
        // package set are false.
        return activeRestrictions.getValue(key);
    }

    void applyRestriction(String packageId, RestrictionType key, boolean enabled) {
        // Only CAMERA and VPN_ONDEMAND have effects; other keys are ignored. CAMERA acts only
        // while isWifiConnectionActive is true, and the VPN is started whatever the enabled value
        // is.
        switch (key) {
            case CAMERA:
                if (AppWrapperSettings.isWifiConnectionActive()) {
                    if (enabled) {
                        AppWrapperSettings.initEnterpriseManager();
                    } else {
                    	AppWrapperSettings.initEnterpriseManagerFallback();
                    }
                }
                break;
            // VPN On-demand
            case VPN_ONDEMAND:
                AppWrapperSettings.startVpn(packageId);
                break;

        }
    }


}
