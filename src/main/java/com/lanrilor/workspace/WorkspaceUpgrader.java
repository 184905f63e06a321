/*
 * Brings stored app data up to upgrade version 8 by running numbered migration steps in order.
 * upgrade reads the recorded version and calls upgradeRange, which runs each step whose number
 * lies above from and at or below to. Each step writes its own number with
 * setUpgradeManagerVersion, so the next upgrade starts after the last recorded step.
 */
package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.db.CertificateDbAdapter;
import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.policysigning.PolicySigningManager;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.session.SecureChannelFactory;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.LauncherModel;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.database.DatabaseAccess;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.wizard.WizardStage;

public class WorkspaceUpgrader {

    public void upgradeRange(Context context, int from, int to) {

        // Example: from 5 to 8 runs migrateV6, migrateV7 and migrateV8, and from 0 runs all eight
        // steps.
        if (from <= 0 && to >= 1) {
            migrateV1(context);
        }
        if (from <= 1 && to >= 2) {
            migrateV2(context);
        }
        if (from <= 2 && to >= 3) {
            // Step 3 does no data work and only records the version.
            WorkspacePreferences.getInstance().setUpgradeManagerVersion(3);
        }
        if (from <= 3 && to >= 4) {
            migrateV4();
        }
        if (from <= 4 && to >= 5) {
            migrateV5();
        }
        if (from <= 5 && to >= 6) {
            migrateV6();
        }
        if (from <= 6 && to >= 7) {
            migrateV7();
        }
        if (from <= 7 && to >= 8) {
            migrateV8();
        }
    }


    private void migrateV8() {
        WorkspacePreferences.getInstance().setStringByKey("trsps_key", null);
        WorkspacePreferences.getInstance().setUpgradeManagerVersion(8);
    }

    private void migrateV7() {
        // Cancels queued downloads before copying SsoUtility's workspace SSO state into the global
        // SSO preference.
        AppDownloader.getInstance().cancelPendingDownloads();

        WorkspacePreferences.getInstance().setGlobalSsoEnabled(SsoUtility.getInstance().isSsoEnabledForWorkspace());
        WorkspacePreferences.getInstance().setUpgradeManagerVersion(7);
    }

    private void migrateV6() {
        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        PolicySigningManager.initialize(settings.getUserName(), settings.getUserName(),
                LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext()),
                WorkspaceApp.getPackageId(), settings.getConsoleVersion(), settings.getKeyCredentials());

        // Security mode is on when either passcode SSO or username/password authentication is in
        // use and off otherwise; it is set before the key retrieval and the session and SSO
        // updates that follow.
        if (SsoUtility.getInstance().isPasscodeSsoEnabled() || SecurePinUtils.isUsernamePasswordAuth()) {
            KeyUtils.setSecurityMode(true);
        } else {
            KeyUtils.setSecurityMode(false);
        }


       SecurePinUtils.retrieveKeyAfterUnlock();
       SecurePinUtils.updateSessionState();
       SecurePinUtils.updateSsoForApps();

        WorkspacePreferences.getInstance().setUpgradeManagerVersion(6);
    }

    private void migrateV1(Context context) {
        // getVersion2 is read before the key lock is taken and gates the anchor import below.
        int version = DatabaseAccess.getDatabaseManager().getVersion2();
        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        WorkspaceKeyManager.acquireLock();
        if (version >= 16) {
            // Database version 16 or later: import the certificate anchors.
            importCertificateAnchors();
        }

        // The host name is reset to empty before connecting; any exception is logged and version 1
        // is still recorded.
        try {
            settings.meetsSecurityLevel(SecurityLevel.UNKNOWN);
            settings.setHostName("");
            SecureChannelFactory.connectSecureChannel(WorkspaceApp.getAppContext(), settings);
        } catch (Exception e) {
            Logger.error("Unable to establish secure channel.", e);
        }

        WorkspacePreferences.getInstance().setUpgradeManagerVersion(1);
    }

    private void migrateV2(Context context) {
        WorkspacePreferences.getInstance().setPostEnrollWizardStage(WizardStage.Completed);

        final ProfileAdapter idPkMap = ProfileDatabaseManager.getInstance();
        idPkMap.relinkProfiles();

        // When branding is enabled, WorkspaceIntentService is started with action
        // BrandingSettingsV2, which builds a BrandingProfileGroup and applies it with force.
        if (WorkspacePreferences.getInstance().isBrandingEnabled()) {
            Intent intent = new Intent(context, WorkspaceIntentService.class);
            intent.setAction("BrandingSettingsV2");
            context.startService(intent);
        }

        WorkspacePreferences.getInstance().setUpgradeManagerVersion(2);
    }

    private void migrateV4() {
        WorkspaceKeyManager.acquireLock();
        // Unlike the other steps, version 4 is recorded before this step's work, so a run
        // interrupted after this line counts the step as done on the next upgrade.
        WorkspacePreferences.getInstance().setUpgradeManagerVersion(4);
        SSOPreferences.getInstance().setTempDerivedToken(null);
        SSOPreferences.getInstance().setDerivedKey(null);
        LauncherModel.upgradeWorkspaceIntents();
        WorkspacePreferences.getInstance().setDontShowAgain(false);
    }

    private void migrateV5() {
        LauncherModel.cleanupShortcuts();
        WorkspacePreferences.getInstance().setUpgradeManagerVersion(5);
    }

    public void upgrade(Context context) {
        // Target version 8 matches the last step, so a stored version of 8 or more does nothing.
        final int kCurrentVersion = WorkspacePreferences.getInstance().getUpgradeManagerVersion();
        final int kUpgradeToVersion = 8;

        if (kCurrentVersion < kUpgradeToVersion) {
            upgradeRange(context, kCurrentVersion, kUpgradeToVersion);
        }
    }


    private void importCertificateAnchors() {
        final ProfileAdapter profileAdapter = ProfileDatabaseManager.getInstance();
        final CertificateDbAdapter certDbAdapter = new CertificateDbAdapter(WorkspaceApp
                .getAppContext());

        // Each profile group of the certificate profile type is added to the certificate database
        // adapter as a CertificateDefinitionAnchorApp.
        for (ProfileGroup certProfGrp : profileAdapter.getGroupsByProfile("com.lanrilor.android.certificate")) {
            certDbAdapter.addCertificate(new CertificateDefinitionAnchorApp(certProfGrp));
        }
    }
}
