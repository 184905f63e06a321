/*
 * Storage contract for profile groups: find a group by type, create one, and save one.
 */
package com.lanrilor.bizlib.profile;

public interface ProfileRepository
{
    ProfileGroup findGroup(String type);

    ProfileGroup createGroup(String type, String name, int status, String error);
    
    boolean saveGroup(ProfileGroup group);
}
