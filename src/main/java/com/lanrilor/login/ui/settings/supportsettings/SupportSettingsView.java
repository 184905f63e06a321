/*
 * Callback through which the presenter hands a new helpdesk pair to its view.
 */
package com.lanrilor.login.ui.settings.supportsettings;

import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;

interface SupportSettingsView
{
    void onSettingsChanged(CredentialPair settings);
}
