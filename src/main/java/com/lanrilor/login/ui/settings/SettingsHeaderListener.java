package com.lanrilor.login.ui.settings;

import com.lanrilor.login.ui.settings.model.CustomHeader;

/**
 * The fragment that opens the detail screen of a clicked settings header.
 */
public interface SettingsHeaderListener extends CustomHeader.HeaderClickListener {
}
