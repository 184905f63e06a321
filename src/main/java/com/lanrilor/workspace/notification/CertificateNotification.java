/*
 * Shows a confirmation dialog for installing the certificate whose profile uuid arrives as the
 * wipe payload, then installs it or reports its install status, and clears the notification.
 * performAction builds the dialog, and only its OK button reaches installCertificate, which is
 * followed by reapplying the Wi-Fi certificate profile with the same uuid. takeAction takes a
 * separate route: it opens WifiActivity from the application context.
 */
package com.lanrilor.workspace.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.model.CertificateInstaller;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.profile.group.CertificateProfileGroup;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;
import com.lanrilor.workspace.ui.activity.WifiActivity;
import com.lanrilor.workspace.utility.DeviceUtility;

import java.util.Date;

public class CertificateNotification extends BaseNotification {

    /**
     * Static, so every instance reports this same type through getType.
     */
    public static final NotificationType type = NotificationType.INSTALL_WIFI_CERTIFICATE;

    /**
     * Set once from wipePayload, this uuid is used both to look up the certificate profile and to
     * reapply the Wi-Fi certificate profile.
     */
    private final String profileId;

    public CertificateNotification(String title, String message, Date date, String payload, String wipePayload, int repeat) {
        super(title, message, date, payload, wipePayload, repeat);
        profileId = wipePayload;
    }

    @Override
    public NotificationType getType() {
        return type;
    }

    @Override
    public void takeAction() {
        Logger.enter("CertNotification takeAction");
        Intent intent = new Intent(WorkspaceApp.getAppContext(), WifiActivity.class);
        // Starting an activity from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(intent);
    }

    @Override
    public void performAction(Context context) {
        Logger.enter("CertNotification takeAction");
        showInstallDialog(context, this);
    }

    private void showInstallDialog(final Context context, final BaseNotification notification) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.certificate_install_title);
        CertificateProfileGroup pg = CertificateProfileGroup.getCertificateByUuid(context, applyDefaults());

        // If no certificate profile exists for the uuid, no dialog is shown and the notification
        // stays in place.
        if(pg == null)
            return;
        final CertificateDefinitionAnchorApp certificate = new CertificateDefinitionAnchorApp(pg);
        // True only for a non-null password that is not blank after trimming, and it picks which
        // of the two messages the dialog shows.
        boolean countBool = certificate.getPassword()!= null && !certificate.getPassword().trim().equals("");

        final String trusted_key = DeviceUtility.getTrustStoreKey2();

        if(countBool) {

            // The password message is formatted with the trust store key, so the user sees the key
            // before confirming.
            builder.setMessage(context.getString(R.string.certificate_install_password_notification, trusted_key));
        }else {
            builder.setMessage(context.getString(R.string.cert_cred_storage_pwd_notification));
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The certificate is installed first, and then the Wi-Fi certificate profile with
                // the same uuid is reapplied.
                installCertificate(context,certificate, trusted_key, notification);
                new WifiProfileGroup().applyCertificateProfile(applyDefaults());
                dialog.dismiss();
            }
        });

        // Cancel changes nothing, so the notification remains and the user can try again.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();

    }

    private void installCertificate(Context context, CertificateDefinitionAnchorApp certificate, String trusted_key, BaseNotification notification){
        // There are three outcomes: installFail shows a failure toast, NotDefined hands the
        // certificate and key to CertificateInstaller without a toast, and any other status shows
        // a success toast.
        LanriLorEnum.InstallStatus status = EnterpriseManagerFactory.create().getCertificateInstallStatus(certificate);
        final int message;
        if(status == LanriLorEnum.InstallStatus.installFail) {
            message = R.string.certificate_install_fail;
            Toast.makeText(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getResources().getString(message), Toast.LENGTH_LONG).show();
        }else if( status == LanriLorEnum.InstallStatus.NotDefined) {
            CertificateInstaller.install(context, certificate, trusted_key);
        }else{
            message = R.string.certificate_install_success;
            Toast.makeText(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getResources().getString(message), Toast.LENGTH_LONG).show();
        }
        // These calls run after every branch, so even a failed install clears the status bar entry
        // and drops this notification.
        NotificationHelper2.cancelNotification874();
        NotificationHelper.removeNotification(notification);

    }

    /**
     * Returns profileId unchanged.
     */
    private String applyDefaults(){
        return profileId;
    }
}
