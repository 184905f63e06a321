/*
 * Holds one authentication record and moves it to and from JSON with Gson. The record covers
 * passcode history, the saved passcode's details, the policy in force, authentication flags,
 * timestamps, a failed offline attempt count and the source app. The @SerializedName strings fix
 * the JSON keys, so a Java field can be renamed without breaking stored strings, but changing a
 * key string can. getAuthMetaDataFromString and convertToString are the two halves of a round
 * trip.
 */
package com.lanrilor.login.ui.jsonmodel;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class AuthMetaData {

    @SerializedName("PasscodeHistory")
    public PasscodeHistory passcodeHistory;

    @SerializedName("PasscodeMetadata")
    public PasscodeMetadata passcodeDetails;

    @SerializedName("PasscodeSettingMetadata")
    public PasscodeSettingMetadata passcodePolicy;

    @SerializedName("authType")
    public int authType;

    @SerializedName("isUserAuthenticated")
    public boolean isUserAuthenticated;

    @SerializedName("lastUserAuthTime")
    public long lastUserAuthTime;

    @SerializedName("currentOfflineAttempts")
    public int currentOfflineAttempts;

    @SerializedName("isPasscodeSet")
    public boolean isPasscodeSet;

    @SerializedName("createTimeStamp")
    public long createTimeStamp;

    @SerializedName("sourcePackage")
    public String sourcePackage;

    @SerializedName("appName")
    public String appName;

    public AuthMetaData(PasscodeHistory passcodeHistory, PasscodeMetadata passcodeDetails, PasscodeSettingMetadata passcodePolicy, int authType, boolean isUserAuthenticated, long lastUserAuthTime, int currentOfflineAttempts, boolean isPasscodeSet, long createTimeStamp, String sourcePackage, String appName) {
        this.passcodeHistory = passcodeHistory;
        this.passcodeDetails = passcodeDetails;
        this.passcodePolicy = passcodePolicy;
        this.authType = authType;
        this.isUserAuthenticated = isUserAuthenticated;
        this.lastUserAuthTime = lastUserAuthTime;
        this.currentOfflineAttempts = currentOfflineAttempts;
        this.isPasscodeSet = isPasscodeSet;
        this.createTimeStamp = createTimeStamp;
        this.sourcePackage = sourcePackage;
        this.appName = appName;
    }

    /**
     * Returns null both for a null or empty string and for malformed JSON, so callers cannot tell
     * those cases apart. Keys absent from the JSON leave their fields at Java defaults such as 0,
     * false or null.
     */
    public static AuthMetaData getAuthMetaDataFromString(String jsonString) {
        if (TextUtils.isEmpty(jsonString))
            return null;

        Gson gson = new Gson();
        try {
            return gson.fromJson(jsonString, AuthMetaData.class);
        } catch (JsonSyntaxException ex) { //NOPMD
            return null;
        }
    }

    /**
     * Gson writes the fields under their serialized names, including the nested history, details
     * and policy objects, and by default leaves out fields that are null.
     */
    public String convertToString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
