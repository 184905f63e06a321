/*
 * Builds the settings screen's header tree: a single category view, titled from app resources,
 * that holds an account row and an available-apps row. Each row names the fragment class it opens
 * through className. The category view gets the row list before it is returned in a one-element
 * list.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.AvailableAppSettingDetails;
import com.lanrilor.login.ui.settings.accountsettings.AccountSettingDetailsFragment;
import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;

import java.util.ArrayList;
import java.util.List;

public class SettingsHeaderBuilder {

    public static List<SdkHeaderCategoryView> createCategoryHeaders(Context context) {
        List<SdkHeaderCategoryView> headers = new ArrayList<>(1);

        SdkHeaderCategoryView sdkHeaderCategoryView = new SdkHeaderCategoryView(context);
        sdkHeaderCategoryView.setBottomShadowVisibility(true);
        sdkHeaderCategoryView.setTopShadowVisibility(false);
        sdkHeaderCategoryView.setTitle(AppResources.ComplianceErrorCodes.categoryTitle);
        List<CustomHeader> headerList = new ArrayList<>(2);
        CustomHeader accountHeader = new CustomHeader();
        SDKDataModel sdkDataModel = new SDKDataModelImpl(context);
        // TextUtils.isEmpty covers both null and empty, so a device without a registration token
        // shows the default account name. The getter is called a second time for the non-empty
        // branch.
        accountHeader.title = TextUtils.isEmpty(sdkDataModel.getRegistrationToken()) ? context.getString(AppResources.ComplianceErrorCodes.defaultAccountName) : sdkDataModel.getRegistrationToken();
        accountHeader.styleResId = AppResources.DrawableResources.accountStyle;
        accountHeader.className = AccountSettingDetailsFragment.class.getName();
        headerList.add(accountHeader);

        CustomHeader appsHeader = new CustomHeader();
        // Sets a resource id rather than a literal title, so getTitle resolves it against the
        // current resources when the row is shown.
        appsHeader.titleResId = AppResources.ComplianceErrorCodes.availableAppsTitle;
        appsHeader.styleResId = AppResources.DrawableResources.appsStyle;
        appsHeader.className = AvailableAppSettingDetails.class.getName();
        headerList.add(appsHeader);

        sdkHeaderCategoryView.setCustomHeadersList(headerList);
        headers.add(sdkHeaderCategoryView);

        return headers;
    }
}
