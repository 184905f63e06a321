/*
 * Contract the support-settings adapter uses to read the helpdesk pair and register for updates.
 */
package com.lanrilor.login.ui.settings.supportsettings;

import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;

interface SupportSettingsPresenter
{
    CredentialPair getSettings();
    void attachView(SupportSettingsView view);
}
