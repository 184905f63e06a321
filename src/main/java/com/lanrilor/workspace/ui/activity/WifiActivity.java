/*
 * Lists Wi-Fi profiles loaded from WifiProfileGroup and marks each one installed or not, depending
 * on whether WifiConfigHelper finds it configured. Tapping a profile opens an options dialog to
 * install it, uninstall it or install its certificate. The dialog item index selects the action,
 * and the certificate option appears only when the profile has a certificate UUID. The certificate
 * path runs only when the enterprise manager reports it is not supported: it shows a confirmation
 * dialog, removes any stored Wi-Fi notification for the profile and starts CertificateInstaller
 * with the device trust store key. The profiles list is loaded and its installed flags set once in
 * onCreate, while populateList rebuilds the layout and adapter on create, resume and restart.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.model.CertificateInstaller;
import com.lanrilor.core.ProfileKeys;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationPersistence;
import com.lanrilor.workspace.profile.ProfileSettings;
import com.lanrilor.workspace.profile.group.CertificateProfileGroup;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;
import com.lanrilor.workspace.ui.AppListAdapter2;
import com.lanrilor.workspace.utility.DeviceUtility;
import com.lanrilor.workspace.utility.WifiConfigHelper;

import java.util.List;
import java.util.Map;

public class WifiActivity extends Activity {

    /**
     * Loaded once in onCreate and handed to every adapter that populateList creates, so the
     * installed flags set in checkInstalledProfiles carry over to later rebuilds.
     */
    private List<ProfileSettings> profiles;

    /**
     * Set to this activity in onCreate before any method that uses it; the dialogs and toasts use
     * it as their context.
     */
    private Context context;

    private ListView listView;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ProfileSettings settings = (ProfileSettings) parent.getItemAtPosition(position);

            // The switch below keys on these positions: 0 installs, 1 uninstalls, 2 installs the
            // certificate. A null or empty certificate UUID drops the third entry, so case 2
            // cannot be chosen for such a profile.
            String options[] = {context.getString(R.string.dialog_install_option), context.getString(R.string.dialog_uninstall_option), context.getString(R.string.dialog_wifi_profile_install_cert)};
            if (settings.getCertificateUuid() == null || settings.getCertificateUuid().contentEquals("")) {
                String replacement[] = {context.getString(R.string.dialog_install_option), context.getString(R.string.dialog_uninstall_option)};
                options = replacement;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.dialog_option_select_title));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A new enterprise manager is created on each option click and used both in
                    // case 2 and in the check after the switch.
                    BaseEnterpriseManager em = EnterpriseManagerFactory.create();
                    switch (item) {
                        // INSTALL
                        case 0:
                            // A non-negative result shows the installed toast and exactly -1 shows
                            // the failure toast. For example, a result of -2 shows no toast at
                            // all, though the dialog is still dismissed.
                            int retval = WifiConfigHelper.setupAndEnable(settings);
                            if (retval >= 0) {
                                Toast.makeText(context, context.getText(R.string.dialog_wifi_profile_installed), Toast.LENGTH_LONG).show();
                            } else if (retval == -1) {
                                Toast.makeText(context, context.getText(R.string.dialog_wifi_profile_failed_install), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                            break;
                        // UNINSTALL
                        case 1:
                            boolean success = WifiConfigHelper.removeNetworkBySsid(settings);
                            if (success) {
                                Toast.makeText(context, context.getText(R.string.dialog_wifi_profile_uninstalled), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, context.getText(R.string.dialog_wifi_profile_failed_uninstall), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                            break;
                        // INSTALL CERTIFICATE
                        case 2:
                            dialog.dismiss();
                            // The certificate dialog appears only when the enterprise manager is
                            // unsupported and a certificate matches the UUID; otherwise this
                            // option only closes the options dialog.
                            if (!em.isSupported()) {
                                LayoutInflater factory = LayoutInflater.from(context);
                                final View certDetailsView = factory.inflate(R.layout.cert_dialog, null);
                                AlertDialog.Builder dialogBuilderForCert = new AlertDialog.Builder(context);
                                CertificateProfileGroup certificate = CertificateProfileGroup.getCertificateByUuid(context, settings.getCertificateUuid());
                                if (certificate != null) {
                                    final CertificateDefinitionAnchorApp cert = new CertificateDefinitionAnchorApp(certificate);
                                    // A password counts as present only if it is non-null and not
                                    // blank after trimming; in that case the message includes the
                                    // trust store key, otherwise it shows the credential storage
                                    // notice.
                                    boolean certificateRequiresPassword = cert.getPassword() != null && !cert.getPassword().trim().equals("");
                                    final String trustStoreKey = DeviceUtility.getTrustStoreKey2();
                                    String certMessage = certificateRequiresPassword ? context.getString(R.string.certificate_install_password_notification, trustStoreKey) : context.getString(R.string.cert_cred_storage_pwd_notification);
                                    dialogBuilderForCert.setMessage(certMessage).setView(certDetailsView).setCancelable(false)
                                            .setPositiveButton(context.getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            if (context instanceof Activity) {
                                                                Toast.makeText(context, context.getString(R.string.certificate_install_prompt), Toast.LENGTH_LONG).show();
                                                                // The map links a profile identifier to a
                                                                // notification's unique id. Both the posted
                                                                // notification and its persisted entry are removed
                                                                // before the install starts.
                                                                Map<String, String> wifiNotificationMap = NotificationPersistence.loadMap(ProfileKeys.WIFI_NOTIFICATION_KEY);
                                                                if (wifiNotificationMap != null) {
                                                                    String uniqueId = wifiNotificationMap.get(settings.getIdentifier());
                                                                    if (uniqueId != null) {
                                                                        NotificationHelper.removeByUniqueId(uniqueId);
                                                                        NotificationPersistence.removeFromPersistence(settings.getIdentifier(), ProfileKeys.WIFI_NOTIFICATION_KEY);
                                                                    }
                                                                }
                                                                if (cert != null) {
                                                                    CertificateInstaller.install(context, cert, trustStoreKey);
                                                                }
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    });

                                    AlertDialog alert11a = dialogBuilderForCert.create();
                                    alert11a.show();
                                }
                            }
                            break;
                    }

                    // Runs after every option, not only the certificate one, whenever the
                    // enterprise manager is unsupported, and passes the profile's certificate
                    // UUID, which is null or empty for profiles without a certificate.
                    if (!em.isSupported()) {
                        new WifiProfileGroup().applyCertificateProfile(settings.getCertificateUuid());
                    }
                }
            });
            AlertDialog alertWifi = builder.create();
            alertWifi.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before checkInstalledProfiles, which passes it to WifiConfigHelper.
        context = this;

        profiles = WifiProfileGroup.loadWifiProfiles();
        checkInstalledProfiles();
    }

    @Override
    protected void onResume() {
        Logger.debug("WifiActivity.onResume");
        super.onResume();
        WorkspaceApp.activate();
        // A restart runs this after onRestart's own call, so the list is built twice in that case.
        populateList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        populateList();
    }

    private void populateList() {
        // Reinflates the whole layout each time, so the list view, empty view and adapter are new
        // on every call; the empty view appears when profiles is empty.
        setContentView(R.layout.wifi_view);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        AppListAdapter2 adapter = new AppListAdapter2(this, profiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Each flag is set explicitly to true or false, so a profile is marked installed only if it
     * was configured when this ran; it runs only from onCreate.
     */
    private void checkInstalledProfiles() {
        for (ProfileSettings profile : profiles) {
            if (WifiConfigHelper.isNetworkConfigured(context, profile)) {
                profile.setInstalled(true);
            } else {
                profile.setInstalled(false);
            }
        }
        populateList();
    }
}
