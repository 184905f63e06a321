package com.lanrilor.login.ui.settings;

import com.lanrilor.login.ui.settings.views.SdkHeaderCategoryView;

import java.util.List;

/**
 * Implemented by the activity hosting the settings list; it is handed the category views once
 * they are built, so it can add its own headers to them.
 */
public interface SettingsListProvider {

    void registerCategories(List<SdkHeaderCategoryView> categories);
}
