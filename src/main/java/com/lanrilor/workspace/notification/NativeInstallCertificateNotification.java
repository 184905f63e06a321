/*
 * Notification that asks the user, through a dialog, to install a certificate. performAction looks
 * up the certificate profile by the payload and chooses a message depending on whether the
 * certificate has a password. On OK it checks the install status, then either installs the
 * certificate or shows a toast, and afterwards removes the stored notification. Cancel only closes
 * the dialog.
 */
package com.lanrilor.workspace.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.model.CertificateInstaller;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.profile.group.CertificateProfileGroup;
import com.lanrilor.workspace.utility.DeviceUtility;

import java.util.Date;

/**
 * Native install certificate notification
 */
public class NativeInstallCertificateNotification extends BaseNotification {
    public static final NotificationType TYPE = NotificationType.NATIVE_INSTALL_CERTIFICATE;
    /**
     * Copy of the payload taken at construction; it is the key passed to
     * CertificateProfileGroup.getCertificateByUuid.
     */
    private final String certificatePayload;

    public NativeInstallCertificateNotification(String title, String description, Date receivedDate, String uniqueId,
                                         String payload, int readState) {
        super(title, description, receivedDate, uniqueId, payload, readState);
        certificatePayload = payload;
    }

    @Override
    public NotificationType getType() {
        return TYPE;
    }

    @Override
    public void takeAction() {

    }

    @Override
    public void performAction(Context context) {
        Logger.enter("CertNotification takeAction");
        showInstallDialog(context, this);
    }

    /**
     * Shows a pop up dialog to notify user to install certificate
     *
     * @param context
     * @param notification
     */
    private void showInstallDialog(final Context context, final BaseNotification notification) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.certificate_install_title);
        CertificateProfileGroup certificateProfileGroup = CertificateProfileGroup.getCertificateByUuid(context, getCertificatePayload());
        // When no profile matches, no dialog appears and the notification stays, so tapping it
        // does nothing until the profile exists.
        if (certificateProfileGroup == null) {
            return;
        }
        final CertificateDefinitionAnchorApp certificateDefinitionAnchorApp =
                new CertificateDefinitionAnchorApp(certificateProfileGroup);
        boolean isPwdPresent = false;
        // The password counts only when it has non-blank text; a whitespace-only password selects
        // the credential-storage message.
        if (certificateDefinitionAnchorApp.getPassword() != null && !certificateDefinitionAnchorApp.getPassword().trim().equals("")) {
            isPwdPresent = true;
        }
        // Read once and captured by the OK handler, so the message text and
        // CertificateInstaller.install use the same trust store value.
        final String trustStoreType = DeviceUtility.getTrustStoreKey2();
        String notificationMessage = isPwdPresent ? context.getString(R.string.certificate_install_password_notification, trustStoreType)
                : context.getString(R.string.cert_cred_storage_pwd_notification);
        dialogBuilder.setMessage(notificationMessage);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                // The status is checked when OK is clicked, not when the dialog opens. installFail
                // shows a failure toast, NotDefined runs CertificateInstaller.install, and any
                // other status shows the success toast.
                LanriLorEnum.InstallStatus installStatus = EnterpriseManagerFactory.create().getCertificateInstallStatus(certificateDefinitionAnchorApp);
                if (installStatus == LanriLorEnum.InstallStatus.installFail) {
                    Toast.makeText(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getResources().getString(R.string.certificate_install_fail), Toast.LENGTH_LONG).show();
                } else if (installStatus == LanriLorEnum.InstallStatus.NotDefined) {
                    CertificateInstaller.install(context, certificateDefinitionAnchorApp, trustStoreType);
                } else {
                    Toast.makeText(WorkspaceApp.getAppContext(), WorkspaceApp.getAppContext().getResources().getString(R.string.certificate_install_success), Toast.LENGTH_LONG).show();
                }
                // Runs for every status, failure included. The stored notification is therefore
                // deleted and NotificationHelper2.cancelNotification886 is called whatever the
                // outcome.
                NotificationHelper.removeNotification(notification);
                NotificationHelper2.cancelNotification886();
                dialog.dismiss();
            }
        });

        // Cancel does nothing else, so the notification stays in the list and can be opened again.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                //Do nothing, just close the dialog
            }
        });
        dialogBuilder.show();
    }

    private String getCertificatePayload() {
        return certificatePayload;
    }

}
