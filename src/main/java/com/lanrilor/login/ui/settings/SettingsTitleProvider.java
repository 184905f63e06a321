package com.lanrilor.login.ui.settings;

/**
 * A settings screen that names the toolbar title to show while it is displayed.
 */
public interface SettingsTitleProvider {

    int getTitleResId();
}
