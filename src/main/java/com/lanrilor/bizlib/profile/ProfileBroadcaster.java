/*
 * Keeps a singleton registry that maps profile group types to package names, and sends each
 * registered package an explicit broadcast when a group of that type changes. Callers register
 * packages through registerPackage. broadcastProfileUpdate then looks up the group's type and
 * sends one intent per package through sendProfileBroadcast, which carries the group's status
 * flag, type and UUID. SDK packages get a separate message type with no group extras.
 */
package com.lanrilor.bizlib.profile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanrilor.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends broadcasts to registered apps when profile groups change.
 */
public class ProfileBroadcaster
{
    /**
     * Created by the first getInstance call that has a non-null context, and that context is kept
     * for all later broadcasts.
     */
    private static ProfileBroadcaster instance;
    private Context context;
    private Map<String, Set<String>> groupPackages;
    private Set<String> sdkPackages;

    // Intent action for when an SDK profile changes
    private static final String PROFILE_BROADCAST_ACTION = "com.lanrilor.sdk.PROFILE_BROADCAST_ACTION";
    // Message Types
    private static final String PROFILE_BROADCAST_MESSAGE_TYPE = "profile_broadcast";
    private static final String SDK_PROFILE_BROADCAST_MESSAGE_TYPE = "sdk_profile_broadcast";

    private ProfileBroadcaster(final Context context)
    {
        this.context = context;
        groupPackages = new HashMap<String, Set<String>>();
        // Backed by a ConcurrentHashMap, so membership checks and changes can come from several
        // threads.
        sdkPackages = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    /**
     * Returns null when the context is null, and then neither creates nor returns the instance.
     * Once the instance exists, the contexts of later calls are ignored.
     */
    public static ProfileBroadcaster getInstance(final Context context)
    {
        ProfileBroadcaster output = null;
        if(context != null)
        {
            if (instance == null)
            {
                instance = new ProfileBroadcaster(context);
            }
            output = instance;
        }

        return output;
    }

    /**
     * Registers a package to receive a broadcast when a profile group of the given type changes.
     *
     * @param packageName  The package that receives the broadcasts.
     * @param profileGroup The profile group type.
     */
    public void registerPackage(final String packageName, final String profileGroup)
    {
        Set<String> packages;
        // Reuses the existing set for a known group type, while a new set is stored by the put
        // below. Adding the same package twice leaves one entry.
        if (groupPackages.containsKey(profileGroup))
        {
            packages = groupPackages.get(profileGroup);
        }
        else
        {
            packages = new HashSet<String>();
        }
        packages.add(packageName);
        groupPackages.put(profileGroup, packages);
    }

    public void broadcastProfileUpdate(ProfileGroup group, int status)
    {
        String groupType = group.getType();
        // Null when no package has registered for this type, and then nothing is sent.
        Set<String> packages = groupPackages.get(groupType);
        if (packages != null)
        {
            for (String pkg : packages)
            {
                sendProfileBroadcast(pkg, group, status, PROFILE_BROADCAST_MESSAGE_TYPE);
            }
        }
    }

    /**
     * Notifies the given SDK app of the update, if it is a registered SDK package.
     */
    void notifySdkUpdate(final String packageName)
    {
    	// Sends only to a non-empty name that is already in sdkPackages.
    	if (!TextUtils.isEmpty(packageName) && sdkPackages.contains(packageName))
        {
            // The group is null, so only the action, package and message type are set, and the
            // status value 4 has no effect on the intent.
            sendProfileBroadcast(packageName, null, 4, SDK_PROFILE_BROADCAST_MESSAGE_TYPE);
            Logger.verbose("LanriLorSDK", "SDK profile update broadcast sent to " + packageName);
        }
    }
    
    private void sendProfileBroadcast(final String packageName, final ProfileGroup group, final int status, final String messageType){
        // True only for status -1 or 1. For example, the status 3 sent on removal gives false.
        boolean groupStatus = status == -1 || status == 1;
        Intent intent = new Intent();
        intent.setAction(PROFILE_BROADCAST_ACTION);
        // Makes the intent explicit to one package, so only that app receives it.
        intent.setPackage(packageName);
        intent.putExtra("message_type", messageType);
        if (group != null)
        {
        	intent.putExtra("profileGroupStatus", groupStatus);
        	intent.putExtra("profileGroupType", group.getType());
        	intent.putExtra("profileGroupUUID", group.getUuid());
        }
        context.sendBroadcast(intent);
    }
}
