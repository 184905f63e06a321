/*
 * Settings detail fragment that shows a single header row leading to the store page of the
 * workspace app. onCreateView builds the row with its intent and registers this fragment as the
 * row's click listener; onHeaderClick then launches that intent. One string resource serves as the
 * toolbar title, the category title and the row title.
 */
package com.lanrilor.login.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;
import com.lanrilor.util.Logger;

import java.util.Collections;

/**
 * Shown in place of the workspace app when it is not installed: one row that opens the app's
 * store page, from where the available apps can be had.
 */
public class AvailableAppSettingDetails extends Fragment implements SettingsTitleProvider, CustomHeader.HeaderClickListener {

    @Override
    public int getTitleResId() {
        return AppResources.ComplianceErrorCodes.availableAppsTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SdkHeaderCategoryView view = new SdkHeaderCategoryView(inflater.getContext());
        view.setTitle(AppResources.ComplianceErrorCodes.availableAppsTitle);
        CustomHeader header = new CustomHeader();
        header.titleResId = AppResources.ComplianceErrorCodes.availableAppsTitle;
        header.styleResId = AppResources.DrawableResources.appsStyle;
        // The market scheme is handled only where an app on the device accepts it, which is why
        // the launch below catches ActivityNotFoundException.
        header.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanrilor.vmworkspace"));
        header.setClickListener(this);
        view.setCustomHeadersList(Collections.singletonList(header));
        return view;
    }

    @Override
    public void onHeaderClick(CustomHeader header) {
        try {
            // When nothing can handle the intent, the click only logs a warning and the screen
            // stays as it is.
            startActivity(header.intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("AvailableAppSettingDetails", "No store app to open the workspace app page");
        }
    }
}
