/*
 * Read-only settings detail screen listing the registered account's user name, server host and
 * group id. onCreateView reads the three values from the SDK's secure preferences each time the
 * view is created. It shows them as subtitles under their hint titles in one category view, so a
 * recreated view reflects the stored values at that moment.
 */
package com.lanrilor.login.ui.settings.accountsettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.SettingsTitleProvider;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the account the app is registered with: user name, server and group id.
 */
public class AccountSettingDetailsFragment extends Fragment implements SettingsTitleProvider {

    /**
     * Sets only a title and a subtitle on the row; no intent or click listener is attached here.
     */
    private static CustomHeader row(int titleResId, String value) {
        CustomHeader header = new CustomHeader();
        header.titleResId = titleResId;
        header.subtitle = value;
        return header;
    }

    @Override
    public int getTitleResId() {
        return AppResources.ComplianceErrorCodes.defaultAccountName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
        List<CustomHeader> rows = new ArrayList<>(3);
        // Missing keys give empty subtitles rather than null. The order of these adds is the
        // display order: user name, server, group id.
        rows.add(row(AppResources.ComplianceErrorCodes.username_hint, preferences.getString("username", "")));
        rows.add(row(AppResources.ComplianceErrorCodes.serverUrlHint, preferences.getString("host", "")));
        rows.add(row(AppResources.ComplianceErrorCodes.groupIdHint, preferences.getString("groupId", "")));

        SdkHeaderCategoryView view = new SdkHeaderCategoryView(inflater.getContext());
        view.setTitle(AppResources.ComplianceErrorCodes.defaultAccountName);
        view.setCustomHeadersList(rows);
        return view;
    }
}
