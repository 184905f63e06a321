/*
 * Applies stored branding profile groups to the workspace. For each group it reads the settings
 * and writes the enable flag and the toolbar and text colors into WorkspacePreferences. It also
 * picks one wallpaper URL and one company logo URL for the device and starts background downloads
 * of those images into the app's files directory. A local broadcast is sent once all groups are
 * processed, so listeners can refresh their branding. The matches override instead clears the app
 * wrapper settings of the group's profile, resets branding and sends the same broadcast.
 */
package com.lanrilor.workspace.profile.group;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.utility.FileDownloader;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrandingProfileGroup extends ProfileGroup {

    /**
     * Constructor for the branding profile group
     */
    public BrandingProfileGroup() {
        // Both constructors register the profile type "BrandingSettingsV2", which is the same type
        // string isInstallable uses to look up groups in the profile database.
        super("Branding", "BrandingSettingsV2");
    }

    public BrandingProfileGroup(String identifier, int status, String uuid) {
        super("Branding", "BrandingSettingsV2", identifier, status, uuid);

    }

    @Override
    public CharSequence getSummary() {
        return getDescription();
    }

    @Override
    public boolean isInstallable() {
        // This applies every stored branding group whose status is not 1, not just this instance.
        // It returns true whenever the apply loop completes, because applyBrandingProfiles has no
        // other return path.
        boolean isSuccess = applyBrandingSettings("BrandingSettingsV2");
        return isSuccess;
    }

    public boolean applyBrandingWithForce(boolean isForce) {
        // With isForce set to true, groups already at status 1 are applied again. This lets a
        // caller re-push branding without changing group statuses.
        boolean isSuccess = applyBrandingProfiles("BrandingSettingsV2", isForce);
        return isSuccess;
    }

    protected static boolean applyBrandingSettings(String brandingType) {
        return applyBrandingProfiles(brandingType, false);
    }

    /**
     * Each group's settings overwrite the shared preferences, so when several groups qualify, the
     * last one in database order decides the final colors and background URL. The broadcast at the
     * end is sent even when no group qualifies.
     */
    protected static boolean applyBrandingProfiles(String brandingType, boolean isForce) {
        String backgroundImageUrl = "";
        String companyImageUrl = "";
        boolean brandingEnabled = false;
        Vector<ProfileGroup> brandingProfiles = ProfileDatabaseManager.getInstance().getGroupsByProfile(brandingType);

        Logger.info("applying BRANDING profile");

        for (ProfileGroup group : brandingProfiles) {
            // Already installed groups (status 1) are skipped unless forced
            if (!isForce && group.getStatus() == 1) {
                continue;
            }
            // Reset Properties
            brandingEnabled = false;
            backgroundImageUrl = "";
            companyImageUrl = "";
            // Background keys run 0 to 3 from Small to XLarge. Logo keys are 0 for phone, 1 for
            // phone high-res, 2 for tablet and 3 for tablet high-res. The resource integers read
            // below select one of these slots as an override.
            HashMap<Integer, String> backgroundUrls = new HashMap<Integer, String>();
            HashMap<Integer, String> logoUrls = new HashMap<Integer, String>();

            // check if brading is enabled
            List<ProfileSetting> brandingEnableSetting = group.getSettings();

            WorkspacePreferences preferences = WorkspacePreferences.getInstance();

            int bgWallpaper = WorkspaceApp.getAppContext().getResources().getInteger(R.integer.background_image_id);
            int companyLogoId = WorkspaceApp.getAppContext().getResources().getInteger(R.integer.company_logo);


            for (ProfileSetting profileSetting : brandingEnableSetting) {
                if (profileSetting.getName().equalsIgnoreCase("EnableBranding")) {
                    String enableBrandingValue = profileSetting.getValue();
                    // Boolean.parseBoolean yields true only for "true" in any letter case. Any
                    // other value, including an empty or misspelled one, disables branding and
                    // triggers a reset.
                    brandingEnabled = Boolean.parseBoolean(enableBrandingValue);

                    preferences.setBrandingEnabled(brandingEnabled);
                    if (!brandingEnabled) {
                        // The reset zeroes all three colors and deletes the wallpaper file.
                        // Because it runs inside the settings loop, it wipes color settings that
                        // appeared earlier in the list, while color settings that come later in
                        // the list are still written.
                        resetBranding();
                    }
                }

                // Check if toolbar color is customized
                try {
                    if (profileSetting.getName().equalsIgnoreCase("ToolbarColor")) {
                        String toolbarColor = profileSetting.getValue();
                        // Colors are parsed as signed decimal ints, so an opaque ARGB color such
                        // as black arrives as -16777216. A non-numeric or hex-prefixed value
                        // throws NumberFormatException, which the catch below swallows, leaving
                        // that one color preference unchanged.
                        preferences.setToolbarColor(Integer.parseInt(toolbarColor));
                    }
                    // Check if toolbar text color is customized
                    if (profileSetting.getName().equalsIgnoreCase("ToolbarTextColor")) {
                        String toolbarTextColor = profileSetting.getValue();
                        preferences.setTextColor(Integer.parseInt(toolbarTextColor));
                    }
                    // Check if Primary text color is customized
                    if (profileSetting.getName().equalsIgnoreCase("PrimaryTextColor")) {
                        String primaryTextColor = profileSetting.getValue();
                        preferences.setPrimaryTextColor(Integer.parseInt(primaryTextColor));
                    }
                } catch (NumberFormatException ignore) {
                } // invalid color values are ignored

                // check different resolution wallpaper enable/disable
                if (profileSetting.getName().equalsIgnoreCase("BackgroundSmall")) {
                    backgroundUrls.put(0, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("BackgroundMedium")) {
                    backgroundUrls.put(1, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("BackgroundLarge")) {
                    backgroundUrls.put(2, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("BackgroundXLarge")) {
                    backgroundUrls.put(3, profileSetting.getValue());
                }

                // check different resolution logo enable/disable
                if (profileSetting.getName().equalsIgnoreCase("CompanyLogoPhone")) {
                    logoUrls.put(0, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("CompanyLogoPhoneHighRes")) {
                    logoUrls.put(1, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("CompanyLogoTablet")) {
                    logoUrls.put(2, profileSetting.getValue());
                }
                if (profileSetting.getName().equalsIgnoreCase("CompanyLogoTabletHighRes")) {
                    logoUrls.put(3, profileSetting.getValue());
                }

            }

            // When the override slot is empty, the largest available size wins. For example, with
            // bgWallpaper 1, Medium empty, and Small and Large set, the loop from 3 down picks
            // Large at key 2. If no slot has a value, the URL stays "" and the stored preference
            // is not touched.
            if (backgroundUrls.get(bgWallpaper) == null || backgroundUrls.get(bgWallpaper).equalsIgnoreCase("")) {
                // check if override is not defined then check available urls from max resolution to min.
                for (int i = 3; i >= 0; i--) {
                    if (backgroundUrls.get(i) != null && !backgroundUrls.get(i).equalsIgnoreCase("")) {
                        backgroundImageUrl = backgroundUrls.get(i);
                        preferences.setBackgroundImageUrl(backgroundImageUrl);
                        break;
                    }
                }
            } else {
                // override found for background image.
                backgroundImageUrl = backgroundUrls.get(bgWallpaper);
                preferences.setBackgroundImageUrl(backgroundImageUrl);
            }

            // If override not present, prefer the high res url. If tablet check from tablet settings.
            if (logoUrls.get(companyLogoId) != null && !logoUrls.get(companyLogoId).equalsIgnoreCase("")) {

                companyImageUrl = logoUrls.get(companyLogoId);
            } else if (UiUtils.isTablet(WorkspaceApp.getAppContext())) {
                // check high res available url for tablet, if not found use normal availble url for tablet
                if (logoUrls.get(3) != null && !logoUrls.get(3).equalsIgnoreCase("")) {
                    companyImageUrl = logoUrls.get(3);
                } else {
                    companyImageUrl = logoUrls.get(2);
                }

            } else if (logoUrls.get(1) != null && !logoUrls.get(1).equalsIgnoreCase("")) {
                // high res available url for phone
                companyImageUrl = logoUrls.get(1);
            } else {
                // normal url for phone
                companyImageUrl = logoUrls.get(0);
            }

            // The background URL preference has already been written above even when branding is
            // disabled. Only the downloads and the wallpaper deletion depend on the flag.
            if (brandingEnabled) {
                // The length check rejects null, empty and one-character values before a download
                // is attempted.
                if (backgroundImageUrl != null && backgroundImageUrl.length() > 1) {
                    FileDownloader backgroundDownloader = new FileDownloader(backgroundImageUrl, "wallpaper", WorkspaceApp.getAppContext());
                    // A fresh single-thread executor is created per image. submit returns at once,
                    // so the download runs asynchronously and this method does not wait for it.
                    // The catch sees only failures to submit the task, not errors raised during
                    // the download.
                    ExecutorService backgroundExecutorService = Executors.newSingleThreadExecutor();
                    try {
                        backgroundExecutorService.submit(backgroundDownloader);
                    } catch (Exception e) {
                        Logger.error("error in downlaoding Background Image: " + e.getMessage());
                    }
                } else {
                    Logger.info("Received invalid URL to download background image / no custom wallpaper is set for the LG");
                    // With no usable URL, the stored "wallpaper" file is deleted so that an older
                    // custom wallpaper does not stay in place.
                    File file = new File(WorkspaceApp.getAppContext().getFilesDir().toString() + File.separator + "wallpaper");
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (companyImageUrl != null && companyImageUrl.length() > 1) {
                    FileDownloader companyImageDownloader = new FileDownloader(companyImageUrl, "company_logo", WorkspaceApp.getAppContext());
                    ExecutorService logoExecutorService = Executors.newSingleThreadExecutor();
                    try {
                        logoExecutorService.submit(companyImageDownloader);
                    } catch (Exception e) {
                        // If the logo download cannot be submitted, any previously saved
                        // "company_logo" file is removed.
                        File file = new File(WorkspaceApp.getAppContext().getFilesDir().toString() + File.separator + "company_logo");
                        if (file.exists()) {
                            file.delete();
                        }
                        Logger.error("error in downlaoding company logo: " + e.getMessage());
                    }
                } else {
                    Logger.info("Received invalid URL to download company image , no image set for Phone/Tablet");
                }
            }
        }
        // LocalBroadcastManager delivers only inside this process. Receivers must register for
        // exactly this action string.
        broadcastBrandingApplied();
        return true;
    }

    @Override
    public boolean matches(ProfileGroup group) {
        // The group's UUID is mapped to its profile id, and that profile's app wrapper settings
        // are cleared. Branding is then reset and announced. The result is true in every case.
        String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
        Logger.info("AppwrapperBranding : groupRemoved id : " + profileId);
        AppWrapperSettings.clearProfileSettings(profileId);
        resetBranding();
        broadcastBrandingApplied();
        return true;
    }

    /**
     * This turns branding off, sets all three colors to 0 and deletes the wallpaper file.
     * File.delete returns false rather than throwing when the file is absent. The company_logo
     * file is left in place.
     */
    public static void resetBranding() {
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        preferences.setBrandingEnabled(false);
        preferences.setPrimaryTextColor(0);
        preferences.setToolbarColor(0);
        preferences.setTextColor(0);
        File file = new File(WorkspaceApp.getAppContext().getFilesDir().toString() + File.separator + "wallpaper");
        file.delete();
    }

    public static void broadcastBrandingApplied() {
        Intent intent = new Intent("com.lanrilor.workspace.action.APPLY_BRANDING");
        LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(intent);
    }


    @Override
    public boolean canUpgradeTo(ProfileGroup newProfile) {
        // The upgrade decision is fully delegated to the inherited shouldReplace.
        return shouldReplace(newProfile);
    }

    public String getDescription() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_branding_profile_description);
    }

    /**
     * Resets the app wrapper restrictions of the profile when it carries no branding group.
     * @param updatedProfile profile with settings as per the console
     * @return always true
     */
    @Override
    public boolean isAllowed(ProfileConfig updatedProfile) {
        // The loop returns at the first BrandingProfileGroup payload or subclass instance, so in
        // that case no restrictions are reset.
        for (ProfileGroup profileGroup: updatedProfile.getPayloads()){
            if (profileGroup instanceof BrandingProfileGroup){
                return true;
            }
        }

        String identifier = updatedProfile.getIdentifier();
        Context context = WorkspaceApp.getAppContext();
        // The reset is keyed by the updated profile's identifier, not by this group's UUID.
        AppWrapperSettings.resetRestrictions(context, identifier);
        return true;

    }

    /**
     * Returns the display name of this profile group.
     */
    @Override
    public String getDisplayName() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_brand_profile_name);
    }

    @Override
    public boolean isHidden() {
        return true;
    }

}
